/*
 * Shows the logged-in merchant's saved profile: merchant number, masked identity and card,
 * settlement account, fee and withdraw limit. It also lets the user replace the round head image.
 * onCreate measures the screen and injects the views, then initView fills them from the cached
 * user record. The button handlers fetch merchant info in a background task and then open another
 * screen. Tapping the head opens a bottom popup whose shared listener starts either the camera
 * path or a cropping gallery picker. The gallery result comes back in onActivityResult, where it
 * is written to a timestamped file, shrunk and handed to UpHead, which uploads it and updates the
 * image on the UI thread.
 */
package com.zalraria.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalraria.R;
import com.zalraria.model.MerchantInfo;
import com.zalraria.model.UserInfo;
import com.zalraria.ui.base.BasePhotoActivity;
import com.zalraria.ui.view.CircleImageView;
import com.zalraria.utils.NumericUtils;
import com.zalraria.utils.PayUtils;
import com.zalraria.utils.PictureUtils;
import com.zalraria.utils.UserUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.xutils.image.ImageOptions;
import org.xutils.x;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * @descpriton 商户基础资料页面
 */
public class MerchantInfoActivity extends BasePhotoActivity {
	@ViewInject(R.id.text_user_name)
	TextView textUserName;
	@ViewInject(R.id.text_merchant_no)
	TextView textMerchantNo;
	@ViewInject(R.id.text_acc_name)
	TextView textAccName;
	@ViewInject(R.id.text_identity_no)
	TextView textIdentityNo;
	@ViewInject(R.id.text_tel)
	TextView textTel;
	@ViewInject(R.id.text_acc_no)
	TextView textAccNo;
	@ViewInject(R.id.text_branch)
	TextView textBranch;
	@ViewInject(R.id.text_fee)
	TextView textFee;
	@ViewInject(R.id.text_d0_amt)
	TextView textd0Amt;
	@ViewInject(R.id.layout_refuse)
	LinearLayout layoutRefuse;
	@ViewInject(R.id.text_refuse_info)
	TextView textRefuseInfo;
	@ViewInject(R.id.text_change_acc_no)
	TextView textChangeAccNo;
	
	/* 拍照上传头像 */
	
	String uploadPicPath = null;
	/**
	 * Stays null until the head is tapped; onClickListener uses it without a check, which holds
	 * because in the shown code its buttons exist only inside the popup.
	 */
	PopupWindow popupWindow = null;
	@ViewInject(R.id.headimg)
	CircleImageView headimg;
	@ViewInject(R.id.layout_account_head)
	RelativeLayout layout_account_head;
	/**
	 * Set in onCreate before initView; screenHeight picks the crop size requested from the
	 * gallery.
	 */
	int screenWidth;
	int screenHeight;

	@Event(R.id.btn_change_merchant_name)
	private void onChangeMerchantNameButtonClick(View v) {

		// The fetch runs inside doInBackground, and the listener does not look at isSuccess, so
		// the rename screen opens with request code 20 whether or not the fetch succeeded.
		putAsyncTask(new AsyncTask<String, String, Boolean>() {
			@Override
			protected Boolean doInBackground(String... params) {
				UserUtils.getMerchantInfo(MerchantInfoActivity.this, new UserUtils.GetMerchantInfoListener() {

					@Override
					public void finish(boolean isSuccess, MerchantInfo merchantInfo) {
						startActivityForResult(ChangeMerchantNameActivity.class, 20);
					}
				});
				return true;
			}
		});
	}

	@Event(R.id.btn_reg_merc)
	private void onRegMercButtonClick(View v) {

		putAsyncTask(new AsyncTask<String, String, Boolean>() {
			@Override
			protected Boolean doInBackground(String... params) {
				UserUtils.getMerchantInfo(MerchantInfoActivity.this, new UserUtils.GetMerchantInfoListener() {

					@Override
					public void finish(boolean isSuccess, MerchantInfo merchantInfo) {
						startActivity(BindMerchantInfoStep2Activity.class);
						// Finishing is posted with runOnUiThread so it runs on the main thread
						// whichever thread delivers the callback; this page then leaves the back
						// stack, and back from step 2 does not return here.
						runOnUiThread(new Runnable(){

							@Override
							public void run() {
								MerchantInfoActivity.this.finish();								
							}});
						
					}
				});
				return true;
			}
		});
	}

	@Event(R.id.btn_change_acc_no)
	private void onChangeAccNoButtonClick(View v) {

		putAsyncTask(new AsyncTask<String, String, Boolean>() {
			@Override
			protected Boolean doInBackground(String... params) {
				UserUtils.getMerchantInfo(MerchantInfoActivity.this, new UserUtils.GetMerchantInfoListener() {

					@Override
					public void finish(boolean isSuccess, MerchantInfo merchantInfo) {
						// As in the other handlers, the account change screen opens regardless of
						// isSuccess.
						startActivity(ChangeAccountInfoActivity.class);
					}
				});
				return true;
			}
		});

	}

	@Event(R.id.icon_back)
	private void onBackButtonClick(View v) {
		finish();
	}

	@Event(R.id.layout_head)
	private void OnHeadButtonClick(View v) {
		showPopupWindow();
	}

	public View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Shared by the three popup buttons; each branch dismisses the popup first so it is
			// not left showing over the camera or picker.
			switch (v.getId()) {
			case R.id.btn_paizhao:
				if (popupWindow.isShowing()) {
					popupWindow.dismiss();
				}
				getPhoto(headimg);
				break;

			case R.id.btn_xiangce:
				if (popupWindow.isShowing()) {
					popupWindow.dismiss();
				}

				// These extras request a square crop, and return-data asks the picker to send the
				// bitmap inline under "data", which onActivityResult reads when no Uri comes back.
				Intent i = new Intent("android.intent.action.GET_CONTENT");
				i.addCategory(Intent.CATEGORY_OPENABLE);
				i.setType("image/*");
				i.putExtra("crop", "true");
				i.putExtra("aspectX", 1);
				i.putExtra("aspectY", 1);
				// A screen taller than 800 pixels, such as 1920, asks for a 300x300 crop; 800 or
				// fewer gets 200x200.
				if (screenHeight > 800) {
					i.putExtra("outputX", 300);
					i.putExtra("outputY", 300);
				} else {
					i.putExtra("outputX", 200);
					i.putExtra("outputY", 200);
				}
				i.putExtra("return-data", true);
				// Request code 0 is the code onActivityResult treats as a gallery pick.
				MerchantInfoActivity.this.startActivityForResult(i, 0);
				break;

			case R.id.btn_cancle:
				if (popupWindow.isShowing()) {
					popupWindow.dismiss();
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 弹出更改头像提示
	 */
	private void showPopupWindow() {

		// Inflated fresh on every tap, and the new popup replaces the previous one in the field.
		View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.photo_pop_layout, null);
		Button paizhaoButton = (Button) view.findViewById(R.id.btn_paizhao);
		Button xiangceButton = (Button) view.findViewById(R.id.btn_xiangce);
		Button cancleButton = (Button) view.findViewById(R.id.btn_cancle);
		paizhaoButton.setOnClickListener(onClickListener);
		xiangceButton.setOnClickListener(onClickListener);
		cancleButton.setOnClickListener(onClickListener);

		popupWindow = new PopupWindow(MerchantInfoActivity.this);
		// A background drawable is set so touches outside the popup and the back key can dismiss
		// it.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setTouchable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setFocusable(true);
		popupWindow.setContentView(view);
		popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setAnimationStyle(R.style.mystyle);

		// Anchored to the page's root layout, full width and pinned to the bottom.
		popupWindow.showAtLocation(layout_account_head, Gravity.BOTTOM, 0, 0);

	}

	/**
	 * @param uploadPicPath 上传头像的文件的路径
	 */

	public void UpHead(String uploadPicPath) {

		UserUtils.uploadHeadImg(uploadPicPath, this, new UserUtils.UpdateHead() {

			@Override
			public void finish(final boolean isSuccess, final String message, final String path) {

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							if (isSuccess) {
								// On success the image is loaded from the path the upload reports,
								// not from the local file.
								setCurImage(headimg, path);

							} else {
								Toast.makeText(MerchantInfoActivity.this, message, Toast.LENGTH_SHORT).show();
							}
						} catch (Exception e) {
							// Any exception while showing the result becomes a generic
							// upload-error toast instead of a crash.
							Toast.makeText(MerchantInfoActivity.this, "图片上传异常", Toast.LENGTH_SHORT).show();

						}
					}
				});
			}
		});
	}

	/**
	 * @return
	 * @description 生成以时间戳命名的图片路径
	 */
	public String buildFileName() {
		// A millisecond count such as 1234 gives <pictures dir>/1234.jpg, so two calls in the same
		// millisecond return the same path.
		StringBuilder builder = new StringBuilder(String.valueOf(System.currentTimeMillis()));
		builder.append(".jpg");
		String smallPicName = builder.toString();
		final String smallPicPath = getExternalFilesDir(Environment.DIRECTORY_PICTURES) + File.separator + smallPicName;
		return smallPicPath;
	}

	@Override
	protected void initView() {
		super.initView();

		// Without a login and loaded config, the page closes before any user field is read.
		if (!isLoginAndLoadConfig()) {
			finish();
			return;
		}

		UserInfo curUser = getUserInfo();

		textMerchantNo.setText(curUser.getMerchantNo());
		textUserName.setText(curUser.getMerchantName());
		textAccName.setText(curUser.getMerchantName());
		textIdentityNo.setText(PayUtils.formatMaskIdentityNo(curUser.getIdentityNo()));

		textTel.setText(curUser.getTel());
		// Replaces the merchant name written to the same view a few lines above, so the settlement
		// account name is what shows.
		textAccName.setText(curUser.getSettleAccName());
		textAccNo.setText(PayUtils.maskCard(curUser.getSettleCardNo()));
		textBranch.setText(curUser.getSettleBranch());

		// Commission type "2" shows the raw value as a capped amount, e.g. "封顶5元"; any other type
		// is a percentage, e.g. "0.6" becomes "0.60%".
		if (curUser.getCommissionType() != null && curUser.getCommissionType().equals("2")) {
			textFee.setText("封顶" + curUser.getCommission() + "元");
		} else {
			float fee = NumericUtils.parseFloat(curUser.getCommission());
			textFee.setText(String.format("%.2f", fee) + "%");			
		}
		         
		float d0Amt = NumericUtils.parseFloat(curUser.getWithdrawLimit());
		// Concatenating a float keeps one decimal, e.g. 500 shows as 500.0元.
		textd0Amt.setText(d0Amt + "元");

		try {

			ImageOptions options = new ImageOptions.Builder().setCircular(true).setFadeIn(true).build();
			// The URL comes from the app-level user record; any failure while binding is only
			// logged, and the default image stays.
			String headimgUrl = getApp().getUserInfo().getHeadImgUrl();
			if (headimgUrl != null) {

				x.image().bind(headimg, headimgUrl, options);
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		String status = curUser.getMerchantStatus();

		// 显示拒绝原因
		if ((status.equals("1") || status.equals("2"))) {
			// Status 1 or 2 shows the refusal panel with the stored reason; every other status
			// hides it.
			layoutRefuse.setVisibility(View.VISIBLE);
			textRefuseInfo.setText(curUser.getMerchantRefuseInfo());
		} else {
			layoutRefuse.setVisibility(View.GONE);
		}

		if (status.equals("4")) {
			// Only status 4 shows the account-change text.
			textChangeAccNo.setVisibility(View.VISIBLE);
		} else {
			textChangeAccNo.setVisibility(View.GONE);
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result code of 20 re-reads the cached user and refreshes only the shown name; any
		// other result may carry a picked image.
		if (resultCode == 20) {
			UserInfo curUser = getUserInfo();
			textUserName.setText(curUser.getMerchantName());
		} else {

			// 上传头像
			String end = buildFileName();

			// The path is built before the branches so both gallery cases write to the same new
			// file.
			if (requestCode == 0) {
				if (data != null) {
					try {
						Uri uri = data.getData();
						// With no Uri, the picker returned the cropped bitmap inline under "data".
						if (uri == null) {
							Bitmap bitmap = (Bitmap) data.getParcelableExtra("data");
							if (bitmap != null) {
								FileOutputStream fis = null;
								try {
									fis = new FileOutputStream(new File(end));
									// PNG is lossless, so the quality value 90 has no effect on
									// the written file.
									bitmap.compress(Bitmap.CompressFormat.PNG, 90, fis);
									fis.flush();
									fis.close();

									fis = null;
								} catch (FileNotFoundException e) {
									e.printStackTrace();
									// Rethrown so the outer catch shows the error toast and the
									// upload is skipped.
									throw e;
								} catch (IOException e) {
									e.printStackTrace();
									throw e;
								}
								// The written file is read back smaller and saved again, then
								// uploaded; UpHead shows it once the server has it.
								Bitmap b = PictureUtils.getSmallBitmap(end);
								end = PictureUtils.saveBitmap(b, end);
								UpHead(end);
							}
						} else {
							BitmapFactory.Options opts = new BitmapFactory.Options();

							// Decoding at a quarter per side in RGB_565 cuts memory sharply: a
							// 4000x3000 photo becomes 1000x750 at 2 bytes a pixel, about 1.5 MB
							// instead of 48 MB at full size in ARGB_8888.
							opts.inSampleSize = 4;
							opts.inTempStorage = new byte[100 * 1024];
							opts.inPreferredConfig = Bitmap.Config.RGB_565;
							opts.inPurgeable = true; // 同时设置才会有效
							opts.inInputShareable = true;

							InputStream in = getContentResolver().openInputStream(uri);
							Bitmap bm;
							try {
								bm = BitmapFactory.decodeStream(in, null, opts);
							} finally {
								// The stream is closed even if decoding throws.
								if (in != null) {
									in.close();
								}
							}

							// If decoding returns null, nothing is written or uploaded and no
							// message is shown.
							if (bm != null) {
								FileOutputStream fis = null;
								try {
									fis = new FileOutputStream(new File(end));
									bm.compress(Bitmap.CompressFormat.PNG, 90, fis);
									fis.flush();
									fis.close();

									fis = null;
								} catch (FileNotFoundException e) {
									e.printStackTrace();
									throw e;
								} catch (IOException e) {
									e.printStackTrace();
									throw e;
								}
								Bitmap b = PictureUtils.getSmallBitmap(end);
								end = PictureUtils.saveBitmap(b, end);
								UpHead(end);
							}
						}

					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(MerchantInfoActivity.this, "图片出错啦！", Toast.LENGTH_SHORT).show();
					} catch (OutOfMemoryError e) {
						Toast.makeText(MerchantInfoActivity.this, "图片出错啦！", Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
		// Always passed on to the base class after the local handling, whatever the codes.
		super.onActivityResult(requestCode, resultCode, data);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_merchant_info);
		// The screen is measured before injection and initView; only screenHeight is read in the
		// shown code.
		DisplayMetrics metric = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(metric);
		this.screenWidth = metric.widthPixels; // 屏幕宽度（像素）
		this.screenHeight = metric.heightPixels; // 屏幕高度（像素）
		// Injection fills the annotated views and binds the @Event handlers, so it must come
		// before initView, which writes to those views.
		x.view().inject(this);
		initView();

	}

	@Override
	public void selectedPicPath(ImageButton bitmap, String path) {
		// Receives a chosen picture's path, keeps it, and uploads it straight away without the
		// shrink step used for gallery picks.
		this.uploadPicPath = path;
		UpHead(path);
	}
}
