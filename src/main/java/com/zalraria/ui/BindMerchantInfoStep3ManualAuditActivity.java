/*
 * Lets the user attach one photo for manual review instead of automatic card verification. A tap
 * on the photo button shows a tip panel, the tip's button opens the photo picker, and
 * selectedPicPath stores the chosen path in the shared MerchantInfo and sets isSelectPhoto. Next
 * is allowed only after a photo is picked; it sets isManualAudit to "1" and opens step 4. On API
 * 23 and above, camera permission is requested when the screen is created.
 */
package com.zalraria.ui;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.zalraria.App;
import com.zalraria.R;
import com.zalraria.model.MerchantInfo;
import com.zalraria.ui.base.BasePhotoActivity;

import org.xutils.x;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

public class BindMerchantInfoStep3ManualAuditActivity extends BasePhotoActivity {

	@ViewInject(R.id.layout_photo_tip)
	private RelativeLayout layoutPhotoTip;

	@ViewInject(R.id.imgPhoto)
	private ImageButton mImageButtonUploadPhoto;

	/**
	 * Same value as the code the step 3 screen uses to open this one; it is used here when opening
	 * step 4.
	 */
	private static final int REQUEST_PHONE_SELECT = 103;

	private MerchantInfo merchantInfo;

	// 动态权限申请
	public static final int CAMERA_REQUEST_CODE = 1001;

	/**
	 * Set only in selectedPicPath; an image restored in initView does not set it, so a photo must
	 * be picked on each visit before Next works.
	 */
	boolean isSelectPhoto = false;

	@TargetApi(Build.VERSION_CODES.M) // 注解忽略版本检测
	public void CheckPermission() {
		// Asks only if camera permission is not yet granted; the answer arrives in
		// onRequestPermissionsResult.
		if (this.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_REQUEST_CODE);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		doNext(requestCode, grantResults);
	}

	// 处理回调结果
	private void doNext(int requestCode, int[] grantResults) {
		if (requestCode == CAMERA_REQUEST_CODE && grantResults.length > 0) {
			int grantResult = grantResults[0];
		}
	}

	private boolean canMakeSmores() {
		// True from API 23 onward, the same condition as the SDK_INT check in onCreate.
		return Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1;
	}

	@Event(R.id.icon_back)
	private void onBackButtonClick(View v) {
		finish();
	}

	@Event(R.id.btn_next)
	private void onNextButtonClick(View v) {
		if (!isSelectPhoto) {
			Toast.makeText(this, "请选择一张照片", Toast.LENGTH_SHORT).show();
			return;
		}
		// Marks MerchantInfo for manual review before step 4 opens.
		merchantInfo.isManualAudit = "1";
		startActivityForResult(BindMerchantInfoStep4Activity.class,REQUEST_PHONE_SELECT);
	}

	@Event(R.id.imgPhoto)
	private void onUploadPhotoButtonClick(View v) {
		// The photo button only shows the tip panel; the picker opens from the tip's own button.
		layoutPhotoTip.setVisibility(View.VISIBLE);
	}

	@Event(R.id.text_upload_photo)
	private void onPhotoTipButtonClick(View v) {
		layoutPhotoTip.setVisibility(View.GONE);
		// The base class later delivers the chosen file path to selectedPicPath.
		getPhoto(mImageButtonUploadPhoto, 498, 420);
	}

	@Override
	protected void initView() {

		super.initView();
		if (!isLoginAndLoadConfig()) {
			finish();
		}
		// Shows a photo chosen on an earlier visit, since the path is kept in the shared
		// MerchantInfo.
		if (merchantInfo.identityAndCardPicPath != null)
			setCurImage(mImageButtonUploadPhoto, merchantInfo.identityAndCardPicPath);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bind_merchant_info_step3_manual_audit);
		App.instance.addBindmerchantActivity(BindMerchantInfoStep3ManualAuditActivity.this);
		x.view().inject(this);
		// The permission request comes before merchantInfo is loaded, so it happens even when the
		// screen then closes for lack of data.
		if (Build.VERSION.SDK_INT >= 23 && canMakeSmores()) {
			CheckPermission();
		}
		merchantInfo = getApp().getMerchantInfo();
		if (merchantInfo == null) {
			finish();
		} else {
			initView();
		}
	}

	@Override
	public void selectedPicPath(ImageButton icon, String selectedPath) {
		// Only the photo button is handled; paths for any other button are ignored.
		switch (icon.getId()) {
			case R.id.imgPhoto:

				merchantInfo.identityAndCardPicPath = selectedPath;
				isSelectPhoto = true;
				processPic(1, selectedPath);
				break;
		}
	}

	public void processPic(final int index, final String curPhotoPath) {
		new Thread(new Runnable() {
			@Override
			public void run() {
			}
		}).start();
	}
}
