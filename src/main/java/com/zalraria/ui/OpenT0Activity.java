/*
 * Lets a logged-in merchant apply for D+0 settlement by uploading one photo. Tapping the photo
 * button shows a tip layer, and the tip's button hides it and calls selectPhoto, which reports the
 * chosen path through onPhotoSelected. The file is read into photoBytes on a background thread.
 * Next waits on another thread for that read, then posts cmd applyT0 with the merchant number and
 * the image bytes to ApiConfig.merchantUrl and reports the JSON result. If the merchant's D+0
 * status is "3", the stored refusal reason is shown.
 */
package com.zalraria.ui;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.zalraria.R;
import com.zalraria.config.ApiConfig;
import com.zalraria.ui.base.BasePhotoActivity;
import com.zalraria.utils.DialogUtils;
import com.zalraria.utils.FileUtils;
import com.zalraria.utils.HttpUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 商户D+0开通申请界面
 * 
 */
public class OpenT0Activity extends BasePhotoActivity {
	
	@ViewInject(R.id.layout_photo_tip)
	private RelativeLayout photoTipLayout; // 拍照提示图层
	
	@ViewInject(R.id.imgPhoto)
	private ImageButton photoButton; // 照片选择按钮

	@ViewInject(R.id.layout_refuse)
	private LinearLayout refuseLayout; // 拒绝原因布局，商户拒绝时可见
	
	@ViewInject(R.id.text_refuse_info)
	private TextView refuseInfoText; // 拒绝原因文本

	ProgressDialog progressDialog;
	
	/**
	 * photoSelected becomes true as soon as a path is chosen, which can be before photoBytes is
	 * loaded. The upload therefore waits on photoBytes, and stops if this flag is cleared by a failed load.
	 */
	String photoPath = "";
	/**
	 * The loadPhotoBytes thread writes this and the next-button thread reads it; it stays null
	 * until a read succeeds.
	 */
	byte[] photoBytes = null;
	boolean photoSelected = false;
	
	/**
	 * 实现数据在UI界面显示的方法，此方法仅供界面调用
	 */
	@Override
	protected void initView() {
		super.initView();
		if(!isLoggedIn()) {
			finish();
		}
		
        // 如果商户D+0开通状态为拒绝则显示拒绝原因
		if(getLoginUser().getMerchantT0Status().equals("3")) {
			// The refusal reason comes from the logged-in user's stored data, not from a new
			// request.
			refuseLayout.setVisibility(View.VISIBLE);
			refuseInfoText.setText(getLoginUser().getT0RefuseReason());
		} else {
			refuseLayout.setVisibility(View.GONE);
		}
	}
	
	/**
     * 载入照片文件的二进制字节流
     * @param idx 照片编号
     * @param path 照片本地路径
     */
	public void loadPhotoBytes(final int idx, final String path) {
		new Thread(
			new Runnable() {
				public void run() {
					try {
						byte[] picData = FileUtils.readBytes(path);
						// Only index 1 keeps the bytes; for any other index the file is read and
						// then dropped.
						if(idx == 1) {
							photoBytes = picData;
						}
					} catch (Exception e) {
						// Clearing the flag lets the waiting loop in onNextButtonClick stop
						// instead of polling with no end.
						photoSelected = false;
					}
				}
			}
		).start();
	}
	
    /**
     * 当照片选择后的回调方法
     * @param button 用户点击的照片选择按钮
     * @param photoPath 选择照片在内存卡中的路径
     */
	@Override
	public void onPhotoSelected(ImageButton button, String photoPath) {
		switch(button.getId()) {
		// Only the imgPhoto button is handled; a callback for any other button does nothing.
		case R.id.imgPhoto:
			this.photoPath = photoPath;
			photoSelected = true;
			loadPhotoBytes(1, photoPath);
			break;
		}
	}
	
	/**
	 * 点击返回按钮
	 * 
	 * @param view
	 */
	@OnClick(R.id.btn_back)
	public void onBackButtonClick(View view) {
		finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_open_t0);
		ViewUtils.inject(this);
		
		initView();
	}
	
	/**
	 * 点击下一步按钮
	 * 
	 * @param view
	 */
	@OnClick(R.id.btn_next)
	public void onNextButtonClick(View view) {
		// This checks the flag, not the bytes, so Next can be pressed while the file is still
		// loading.
		if(!photoSelected) {
			Toast.makeText(this, "请选择一张照片", Toast.LENGTH_SHORT).show();
			return;			
		}
		
		progressDialog = ProgressDialog.show(this, "", "正在处理图像，请稍后...");
		
		new Thread(
			new Runnable() {
				public void run() {
					try {
						// 等待照片字节流载入完成
						while(true) {
							// The loop polls every 300 ms and stops once the bytes arrive or a
							// failed read clears photoSelected.
							if(photoBytes != null || !photoSelected)
								break;
							try {
								Thread.sleep(300);
							} catch (InterruptedException e) {
							}
						}						
						// A failed read reaches the outer catch, which dismisses the dialog and
						// shows the error toast.
						if(photoBytes == null)
							throw new Exception("photo not loaded");
						
						Map<String, Object> params = new HashMap<String, Object>();
						// The image bytes go in a separate Object map that is passed to the
						// three-argument HttpUtils.post along with the string command parameters.
						params.put("handheldIdPic", photoBytes);
						
						Map<String, String> cmdParams = new HashMap<String, String>();
						cmdParams.put("cmd", "applyT0");
						cmdParams.put("merchantId", App.getInstance().getUserInfo().getMerchantNo());

						// 访问服务端API接口
						String url = ApiConfig.merchantUrl;
						
						String json = HttpUtils.post(url, cmdParams, params);

						// The dialog is dismissed as soon as the request returns and before
						// parsing, so the branches below only report the result.
						runOnUiThread(new Runnable() { // 在UI线程中关闭进度对话框
							public void run() {
								try {
									if(progressDialog != null) {
										progressDialog.dismiss();
									}									
								} catch (Exception e) { }
							}							
						});	
						
						if(json != null) {
							try {
								JSONObject jsonObject = new JSONObject(json);

								final boolean success = jsonObject.getBoolean("success");
								final String message = jsonObject.getString("message");

								if(success) {
									// 设置返回结果
									setResult(RESULT_OK);
									
									// RESULT_OK is already set, and the activity closes only when
									// the user dismisses the success dialog.
									runOnUiThread(new Runnable() { // 在非UI线程中使用对话框提示
										public void run() {			
											DialogUtils.showDialog("申请提示", "申请开通商户D+0成功，请等待审核", R.drawable.icon_success, OpenT0Activity.this, new DialogUtils.DialogCallback() {
												public void onClick(int index) {
													finish();
												}
											});

										}
									});									
								} else {
									runOnUiThread(new Runnable() { // 在非UI线程中使用Toast提示
										public void run() {			
											// On failure the activity stays open so the user can
											// try again.
											Toast.makeText(OpenT0Activity.this, message, Toast.LENGTH_SHORT).show();
										}
									});									
								}
							} catch (Exception ex) { 
								runOnUiThread(new Runnable() { // 在非UI线程中使用Toast提示
									public void run() {			
										Toast.makeText(OpenT0Activity.this, "申请开通商户D+0失败，请重新调用\"重置终端信息\"!", Toast.LENGTH_SHORT).show();
									}
								});								
							}	
						} else {
							runOnUiThread(new Runnable() { // 在非UI线程中使用Toast提示
								public void run() {			
									Toast.makeText(OpenT0Activity.this, "申请开通商户D+0失败，请检测网络状态!", Toast.LENGTH_SHORT).show();
								}
							});							
						}
					} catch (Exception ex) {
						runOnUiThread(new Runnable() { // 在非UI线程中使用Toast提示
							public void run() {			
								if(progressDialog != null) {
									progressDialog.dismiss();
								}
								Toast.makeText(OpenT0Activity.this, "申请开通商户D+0时报错!", Toast.LENGTH_SHORT).show();
							}
						});						

					}
								
				}
			}
		).start();
	}
	
	/**
	 * 点击拍照提示中下一步按钮
	 * 
	 * @param view
	 */
	@OnClick(R.id.btn_photo_tip)
	public void onPhotoTipButtonClick(View view) {
		photoTipLayout.setVisibility(View.GONE);		
		selectPhoto(photoButton, 498, 420);
	}	
	
	/**
	 * 点击读取照片按钮
	 * 
	 * @param view
	 */
	@OnClick(R.id.imgPhoto)
	public void onUploadPhotoButtonClick(View view) {
		// Tapping the photo only shows the tip, and the picker opens from the tip's own button.
		photoTipLayout.setVisibility(View.VISIBLE);
	}		

}
