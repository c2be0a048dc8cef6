/*
 * Drives the user-visible side of an APK update download as a DownloadCallback. onDownloadPreare
 * builds and shows the progress dialog and assigns the progress views. onChangeProgress posts each
 * percentage to the handler, which writes it into those views, so it depends on onDownloadPreare
 * having run first. The dialog's cancel button sets the flag that onCancel reports. onCompleted
 * closes the dialog and either starts the installer or shows the error message.
 */
package com.zalraria.widget.upgrade;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zalraria.Constants;
import com.zalraria.R;
import com.zalraria.ui.dialog.CustomDialog;
import com.zalraria.utils.IntentUtil;

import java.io.File;

public class DownloadInstall implements DownloadCallback {
	private String apkPath;
	private String apkVersion;
	private CustomDialog downloadDialog;
	private Context mContext;
	/**
	 * Set to true only by the dialog's cancel button and never reset, so once cancelled, onCancel
	 * keeps returning true.
	 */
	private boolean interceptFlag = false;
	private LayoutInflater inflater;
	private ProgressBar progressView;
	private TextView textView;
	private UpgradeInfo apkInfo;

	public DownloadInstall(Context context, String apkPath, UpgradeInfo apkInfo) {
		this.mContext = context;
		this.apkPath = apkPath;
		this.apkInfo = apkInfo;
		this.apkVersion = apkInfo.getVersion();
		this.inflater = LayoutInflater.from(context);
	}

	private final int UPDATE_UI = 1;

	/**
	 * The no-argument Handler is tied to the looper of the thread that creates this object, so
	 * progress sent from another thread is applied there.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == UPDATE_UI) {
				// obj holds the Integer boxed in onChangeProgress, e.g. 42 shows "进度：42%" and sets
				// the bar to 42.
				int progress = (Integer) msg.obj;
				textView.setText("进度：" + progress + "%");
				progressView.setProgress(progress);

			}
		}
	};

	/**
	 * 安装apk文件
	 * */
	private void installApk() {
		File apkfile = new File(apkPath);
		// A missing file returns quietly, with no installer and no process kill.
		if (!apkfile.exists()) {
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("android.intent.extra.NOT_UNKNOWN_SOURCE", true);
		intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
		intent.setDataAndType(Uri.fromFile(apkfile), "application/vnd.android.package-archive");
		mContext.startActivity(intent);
		// The app's own process ends right after the installer is launched, so no code after this
		// point runs.
		android.os.Process.killProcess(android.os.Process.myPid());

	}

	@Override
	public boolean onCancel() {
		return interceptFlag;
	}

	@Override
	public void onChangeProgress(int progress) {
		Message message = new Message();
		message.what = UPDATE_UI;
		message.obj = progress;
		handler.sendMessage(message);
	}

	@Override
	public void onCompleted(boolean result, String msg) {
		// Any exception from dismissing, installing or showing the toast is swallowed.
		try {
			if (downloadDialog != null)
				downloadDialog.dismiss();
			if (result)
				installApk();
			else
				Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
		}

	}

	@Override
	public void onDownloadPreare() {
		if (IntentUtil.checkSoftStage(mContext)){
			File savePath = new File(Constants.APK_SAVE_PATH);
			// mkdir creates only the last directory level.
			if (!savePath.exists())
				savePath.mkdir();
			CustomDialog.Builder builder = new CustomDialog.Builder(mContext);
			builder.setIcon(0xe6b3).setIconColor(0xFF00FF00).setTitle("正在下载新版本");
			View v = inflater.inflate(R.layout.include_upgrade_progress, null);
			textView = (TextView) v.findViewById(R.id.progressCount_text);
			textView.setText("进度：0%");
			progressView = (ProgressBar) v.findViewById(R.id.progressbar);
			builder.setContentView(v);
			// An update type of "1" gets no cancel button and a dialog that back or outside
			// touches cannot close; null or any other value gets the button.
			if (apkInfo.getUpdateType() == null || !apkInfo.getUpdateType().equals("1"))
				builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							dialog.dismiss();
							interceptFlag = true;
						} catch (Exception e) {
						}
					}
				});
			downloadDialog = builder.create();
			if (apkInfo.getUpdateType() != null && apkInfo.getUpdateType().equals("1")) {
				downloadDialog.setCanceledOnTouchOutside(false);
				downloadDialog.setCancelable(false);
			}
			downloadDialog.show();
		}
	}
}
