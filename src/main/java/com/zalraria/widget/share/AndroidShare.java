/*
 * Shows a bottom-anchored dialog with a grid of six share targets, and sends a tapped target to a
 * QR code screen, the SMS composer, or the share library's ShareAction for the qq and weixin keys.
 * The constructor runs init() to register platform credentials for the current app flavor.
 * onCreate later runs init(Context) to build the item list and grid, then attaches MyAdapter. The
 * grid switches between four and six columns through a one-second polling loop that is cancelled
 * on dismiss. Share outcomes come back through umshareListener and are passed on to the caller's
 * ShareListener.
 */
package com.zalraria.widget.share;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tencent.tauth.Tencent;
import com.umeng.socialize.PlatformConfig;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.zalraria.App;
import com.zalraria.R;
import com.zalraria.ui.QRcodeImgActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class AndroidShare extends Dialog implements AdapterView.OnItemClickListener {

	/**
	 * Converts dp values to pixels. It is set in init(Context), so it holds a real value only
	 * after onCreate has run.
	 */
	private float mDensity;
	private LinearLayout mLayout;
	private GridView mGridView;
	private List<ShareItem> mListData;
	/**
	 * Handler bound to the thread that constructs the dialog; it runs the orientation polling in
	 * work.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Orientation last applied to the grid, 0 for portrait and 1 for landscape; work compares
	 * against it to detect a change.
	 */
	private int mScreenOrientation;

	Activity activity;
	/**
	 * May be null when the one-argument constructor is used, which is why every umshareListener
	 * callback checks it.
	 */
	ShareListener shareListener;
	/**
	 * Share payload. The one-argument constructor leaves all four fields null, so shareMsg then
	 * falls back to the launcher icon.
	 */
	private String shareTitle;
	private String shareMessage;
	private String shareSiteUrl;
	private String shareImagePath;

	Tencent tencent;

	public AndroidShare(Activity activity, String shareTitle,
			String shareMessage, String ImagePath, String siteUrl,
			ShareListener listener) {
		super(activity, R.style.widget_share_dialog_theme);
		this.activity = activity;
		this.shareTitle = shareTitle;
		this.shareMessage = shareMessage;
		this.shareSiteUrl = siteUrl;
		this.shareListener = listener;
		this.shareImagePath = ImagePath;

		// Only the platform credentials are set up here; the views are built later, in onCreate.
		init();
	}

	public AndroidShare(Activity activity) {
		super(activity, R.style.widget_share_dialog_theme);

		this.activity = activity;
		init();
	}

	// 获取SD卡外部存储目录用来保存缓存分享图片
	private File getFileCache() {
		File file = null;
		// Uses a hidden folder (dot plus package name) on external storage when it is mounted,
		// otherwise under the app's internal cache directory.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			file = new File(Environment.getExternalStorageDirectory() + "/."
					+ getContext().getPackageName());
		} else {
			file = new File(getContext().getCacheDir().getAbsolutePath() + "/."
					+ getContext().getPackageName());
		}
		// Creates the folder on first use so callers can write into it directly.
		if (file != null && !file.exists()) {
			file.mkdirs();
		}
		return file;
	}

	private void sendSMS(String shareTitle, String shareMessage,
			String shareSiteUrl) {
		String smsbody = "";
		// Body is the title and message joined by a newline, for example "Offer" and "Save now"
		// give "Offer\nSave now"; the site URL is not added to it.
		smsbody = shareTitle + "\n" + shareMessage;

		Uri smsToUri = Uri.parse("smsto:");
		Intent intent = new Intent(Intent.ACTION_VIEW, smsToUri);
		intent.putExtra("sms_body", smsbody);
		intent.setType("vnd.android-dir/mms-sms");
		// Request code 1002 is how the hosting activity recognises this result in its
		// onActivityResult.
		activity.startActivityForResult(intent, 1002);
	}

	/**
	 * 分享到第三方平台
	 * 
	 * @param activity
	 *            当前的Activity
	 * @param title
	 *            分享标题
	 * @param body
	 *            分享内容
	 * @param image
	 *            分享图片
	 * @param targetUrl
	 *            目标URL
	 * @param item
	 *            分享平台
	 */
	private void shareMsg(Activity activity, String title, String body,
			String image, String targetUrl, ShareItem item) {
		// A null image path switches to the app launcher icon, so a media item is always attached.
		UMImage media = image != null ? new UMImage(activity, image)
				: new UMImage(activity, R.drawable.ic_launcher);
		ShareAction shareAction = new ShareAction(activity);
		shareAction.withTitle(title);
		shareAction.withText(body);
		shareAction.withTargetUrl(targetUrl);
		shareAction.withMedia(media);
		shareAction.setCallback(umshareListener);
		// Maps grid keys to platforms: qqzone to QZONE, weixin to WEIXIN_CIRCLE, weixinhaoyou to
		// WEIXIN, qqhaoyou to QQ. Any other key leaves the platform unset.
		if (item.key.equals("qqzone")) {
			shareAction.setPlatform(SHARE_MEDIA.QZONE);
		} else if (item.key.equals("weixin")) {
			shareAction.setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE);
		} else if (item.key.equals("weixinhaoyou")) {
			shareAction.setPlatform(SHARE_MEDIA.WEIXIN);
		} else if (item.key.equals("qqhaoyou")) {
			shareAction.setPlatform(SHARE_MEDIA.QQ);
		}
		shareAction.share();
	}

	/**
	 * 下载图片
	 * 
	 */
	public String getImagePath(String path, File savePath) throws Exception {
		String name = path.substring(path.lastIndexOf("/") + 1);
		String filename = path.hashCode()
				+ (name.contains(".") ? name.substring(name.lastIndexOf(".")) : "");
		File file = new File(savePath, filename);
		// 如果文件已经下载过了，直接使用，不需要下载了
		if (file.exists()) {
			return file.getAbsolutePath();
		}
		URL url = new URL(path);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		// Downloads into a temp file first, so a broken transfer never appears under the final
		// name.
		File tmpFile = new File(savePath, filename + ".tmp");
		InputStream inputStream = null;
		FileOutputStream fileOutputStream = null;
		try {
			conn.setConnectTimeout(5 * 1000);
			conn.setRequestMethod("GET");
			conn.setDoInput(true);
			// Any status other than 200 falls through to return null.
			if (conn.getResponseCode() == 200) {
				inputStream = conn.getInputStream();
				fileOutputStream = new FileOutputStream(tmpFile);
				byte[] buffer = new byte[1024];
				int len = 0;
				while ((len = inputStream.read(buffer)) != -1) {
					fileOutputStream.write(buffer, 0, len);
				}
				fileOutputStream.close();
				// The path is returned only if the rename succeeds; otherwise the method returns
				// null.
				if (tmpFile.renameTo(file)) {
					return file.getAbsolutePath();
				}
			}
			return null;
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception e) {
				}
			}
			if (fileOutputStream != null) {
				try {
					fileOutputStream.close();
				} catch (Exception e) {
				}
			}
			// Runs on every exit. After a successful rename the temp file is gone, so this only
			// clears partial or failed downloads.
			tmpFile.delete();
			conn.disconnect();
		}
	}

	// 竖屏返回0，横屏返回1
	public int getScreenOrientation() {
		Point pt = new Point();
		Display disp = getWindow().getWindowManager().getDefaultDisplay();
		disp.getSize(pt);
		// A square display counts as portrait, because the comparison uses <=.
		return pt.x <= pt.y ? 0 : 1;
	}

	public void init() {

		// The QQ configuration is applied for every flavor; only the Weixin credentials vary
		// below.
		PlatformConfig.setQQZone("YOUR_QQ_APP_ID", "YOUR_QQ_APP_KEY");
		String packageName = activity.getPackageName();
		// The Weixin credentials are chosen by the App flavor checks. The yinshoubao flavor also
		// checks the exact package name.
		if (App.instance.isRongYiZhiFuApp()) {
			PlatformConfig.setWeixin("YOUR_WEIXIN_APP_ID_1",
					"YOUR_WEIXIN_APP_SECRET_1");
		} else if (App.instance.isYinShouBaoApp()) {
			if (packageName.equals("com.zalraria.oem.yinshoubao")) {
				PlatformConfig.setWeixin("YOUR_WEIXIN_APP_ID_2",
						"YOUR_WEIXIN_APP_SECRET_2");
			} else {
				PlatformConfig.setWeixin("YOUR_WEIXIN_APP_ID_DEFAULT",
						"YOUR_WEIXIN_APP_SECRET_DEFAULT");
			}
		} else if (App.instance.isZhiXinZhiFuApp()) {
			PlatformConfig.setWeixin("YOUR_WEIXIN_APP_ID_3",
					"YOUR_WEIXIN_APP_SECRET_3");
		} else {
			PlatformConfig.setWeixin("YOUR_WEIXIN_APP_ID_DEFAULT",
					"YOUR_WEIXIN_APP_SECRET_DEFAULT");
		}
	}

	void init(Context context) {
		DisplayMetrics metrics = new DisplayMetrics();
		mDensity = context.getResources().getDisplayMetrics().density;

		mListData = new ArrayList<AndroidShare.ShareItem>();
		// The list order is the grid order, and onItemClick relies on it when it indexes by
		// position.
		mListData.add(new ShareItem("weixinhaoyou", "微信好友",
				R.drawable.wechat));
		mListData.add(new ShareItem("weixin", "微信朋友圈", R.drawable.logo_wechatmoments));
		mListData.add(new ShareItem("qqhaoyou", "QQ好友", R.drawable.qq));
		mListData.add(new ShareItem("qqzone", "QQ空间", R.drawable.logo_qzone));
		mListData.add(new ShareItem("qrcode", "二维码", R.drawable.logo_qrcode));
		mListData.add(new ShareItem("sms", "短信", R.drawable.sms));

		mLayout = new LinearLayout(context);
		mLayout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// Margins scale with density, for example 10 at density 2.0 gives 20 px.
		lp.leftMargin = (int) (10 * mDensity);
		lp.rightMargin = (int) (10 * mDensity);
		mLayout.setLayoutParams(lp);
		mLayout.setBackgroundColor(Color.parseColor("#D9DEDF"));

		mGridView = new GridView(context);
		mGridView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));
		mGridView.setGravity(Gravity.CENTER);
		mGridView.setHorizontalSpacing((int) (10 * mDensity));
		mGridView.setVerticalSpacing((int) (10 * mDensity));
		// Extra row width goes into the gaps between the 90 dp columns, not into the columns
		// themselves.
		mGridView.setStretchMode(GridView.STRETCH_SPACING);
		mGridView.setColumnWidth((int) (90 * mDensity));
		mGridView.setHorizontalScrollBarEnabled(false);
		mGridView.setVerticalScrollBarEnabled(false);
		mLayout.addView(mGridView);
	}

	// 检查应用是否安装
	public boolean isAvilible(Context context, String packageName) {
		final PackageManager packageManager = context.getPackageManager();// 获取packagemanager
		List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);// 获取所有已安装程序的包信息
		// A linear scan over every installed package, matching names without regard to case.
		for (int i = 0; i < pinfo.size(); i++) {
			String pn = pinfo.get(i).packageName;
			if (pn.equalsIgnoreCase(packageName)) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before setContentView, because it creates mLayout and mGridView.
		init(getContext());
		setContentView(mLayout);

		// Anchors the dialog window to the bottom of the screen.
		getWindow().setGravity(Gravity.BOTTOM);

		// Sets the starting column count: 4 in portrait, 6 in landscape.
		if (getScreenOrientation() == 0) {
			mScreenOrientation = 0;
			mGridView.setNumColumns(4);
		} else {
			mGridView.setNumColumns(6);
			mScreenOrientation = 1;
		}

		mGridView.setAdapter(new MyAdapter());
		mGridView.setOnItemClickListener(this);

		// The first orientation check runs one second after creation.
		mHandler.postDelayed(work, 1000);

		setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Stops the self-reposting loop in work; without this it would keep running after
				// the dialog closes.
				mHandler.removeCallbacks(work);
			}
		});
	}

	// 每秒检查一次屏幕方向，方向改变时调整列数
	private Runnable work = new Runnable() {
		@Override
		public void run() {
			int orientation = getScreenOrientation();
			// Only a change of orientation triggers a relayout; otherwise it simply reschedules.
			if (orientation != mScreenOrientation) {
				if (orientation == 0) {
					mGridView.setNumColumns(4);
				} else {
					mGridView.setNumColumns(6);
				}
				mScreenOrientation = orientation;
				((MyAdapter) mGridView.getAdapter()).notifyDataSetChanged();
			}
			// Re-posts itself every time, so the loop runs until onDismiss removes it.
			mHandler.postDelayed(work, 1000);
		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int index,
			long arg3) {
		// The position maps straight into mListData, because MyAdapter renders the items in list
		// order.
		ShareItem item = mListData.get(index);

		if (item.key.equals("qrcode")) {
			Intent intent = new Intent(activity, QRcodeImgActivity.class);
			intent.putExtra("SiteUrl", shareSiteUrl);
			activity.startActivity(intent);
		} else if (item.key.equals("sms")) {
			sendSMS(shareTitle, shareMessage, shareSiteUrl);
		} else {
			shareMsg(activity, shareTitle, shareMessage, shareImagePath,
					shareSiteUrl, item);
		}
	}

	public List<ComponentName> queryPackage() {
		List<ComponentName> componentNames = new ArrayList<ComponentName>();
		// Collects every activity that accepts ACTION_SEND with an image type.
		Intent target = new Intent(Intent.ACTION_SEND);
		target.setType("image/*");
		PackageManager packageManager = getContext().getPackageManager();
		List<ResolveInfo> listApps = packageManager.queryIntentActivities(
				target, 0);
		for (ResolveInfo info : listApps) {
			componentNames
					.add(new ComponentName(info.activityInfo.packageName,
							info.activityInfo.name));
		}
		return componentNames;
	}

	private final class MyAdapter extends BaseAdapter {

		public MyAdapter() {
		}

		/**
		 * Builds each cell in code with fixed child ids, so getView can find the icon and label
		 * again in recycled views.
		 */
		private View getItemView() {
			LinearLayout layout = new LinearLayout(getContext());
			layout.setOrientation(LinearLayout.VERTICAL);
			int padding = (int) (10 * mDensity);
			layout.setPadding(padding, padding, padding, padding);
			layout.setGravity(Gravity.CENTER);

			ImageView imageView = new ImageView(getContext());
			layout.addView(imageView);
			imageView.setLayoutParams(new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			imageView.setId(image_id);

			TextView tv = new TextView(getContext());
			layout.addView(tv);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.topMargin = (int) (5 * mDensity);
			tv.setLayoutParams(lp);
			tv.setTextColor(Color.parseColor("#212121"));
			tv.setTextSize(14);
			tv.setId(tv_id);

			return layout;
		}

		private static final int image_id = 0x100;
		private static final int tv_id = 0x200;

		@Override
		public int getCount() {
			return mListData.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// Reuses a recycled cell when one is given and only rebinds its icon and label.
			if (view == null) {
				view = getItemView();
			}
			ImageView logo = (ImageView) view.findViewById(image_id);
			TextView title = (TextView) view.findViewById(tv_id);

			ShareItem item = mListData.get(position);
			logo.setImageResource(item.logo);
			title.setText(item.title);
			return view;
		}

	}

	private class ShareItem {
		public ShareItem(String key, String title, int logo) {
			this.key = key;
			this.title = title;
			this.logo = logo;
		}

		String key;
		String title;
		int logo;
	}

	/**
	 * Receives results from umshareListener: onComplete and onError get fixed status text, and
	 * onCancel gets nothing.
	 */
	public interface ShareListener {
		public void onComplete(String msg);

		public void onError(String msg);

		public void onCancel();
	}

	/**
	 * Adapts the share library's callbacks to ShareListener and ignores which platform reported
	 * the result.
	 */
	UMShareListener umshareListener = new UMShareListener() {

		@Override
		public void onCancel(SHARE_MEDIA arg0) {
			if (shareListener != null) {
				shareListener.onCancel();
			}
		}

		@Override
		public void onError(SHARE_MEDIA arg0, Throwable arg1) {
			if (shareListener != null) {
				shareListener.onError("分享失败");
			}
		}

		@Override
		public void onResult(SHARE_MEDIA arg0) {
			if (shareListener != null) {
				shareListener.onComplete("分享成功");
			}
		}
	};

	@Override
	public void show() {
		super.show();

	}

}
