/*
 * Screen for applying to open a merchant's D+0 service by uploading a handheld ID photo. Tapping
 * the photo shows a tip layout, and its camera button hides the tip and asks the base class for a
 * photo. The base class reports the chosen file through selectedPicPath, which records the path
 * and sets the selection flag. Next requires that flag, then sends an applyT0 multipart request
 * with the merchant number and the file on a worker thread. The result appears as a toast, or as a
 * success dialog that closes the screen. When the merchant's status is "3", the refusal reason is
 * shown.
 */
package com.zalraria.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalraria.App;
import com.zalraria.R;
import com.zalraria.ui.base.BasePhotoActivity;
import com.zalraria.utils.DialogUtils;
import com.zalraria.utils.HttpUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.xutils.x;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * D+0开通页面
 */
public class OpenD0Activity extends BasePhotoActivity {


    @ViewInject(R.id.imgPhoto)
    private ImageButton mImageButtonUploadPhoto;
    @ViewInject(R.id.layout_refuse)
    private LinearLayout layoutRefuse;
    @ViewInject(R.id.text_refuse_info)
    private TextView textRefuseInfo;
    @ViewInject(R.id.layout_photo_tip)
    private RelativeLayout layoutPhotoTip;
    
    /**
     * Local path of the chosen photo. It is set by selectedPicPath and read when building the
     * upload.
     */
    String handheldIdPicPath = "";
    byte[] handheldIdPic = null;

    /**
     * Becomes true only after selectedPicPath receives a path for imgPhoto, and gates the submit
     * button.
     */
    boolean isSelectPhoto = false;

    @Event(R.id.btn_back)
    private void onBackButtonClick(View view) {
        finish();
    }
    
    @Event(R.id.btn_next)
	private void onNextButtonClick(View view) {
    	if (!isSelectPhoto) {
			Toast.makeText(this, "请选择一张照片", Toast.LENGTH_SHORT).show();
			return;
		} else {
			DialogUtils.showProgressDialog(this, "正在处理图像，请稍后...");
			
			new Thread(new Runnable() {
				@Override
				public void run() {
					
					try {
						Map<String, File> files = new HashMap<String, File>();
						// The server receives the photo under the form field name handheldIdPic.
						files.put("handheldIdPic", new File(handheldIdPicPath));
						Map<String, String> params = new HashMap<String, String>();
						params.put("cmd", "applyT0");
						params.put("merchantId", getApp().getUserInfo().getMerchantNo());
						String responseText = HttpUtils.post(App.instance.getRequestUrl().t0Url(),params,files);
						
						// The dialog is hidden before the reply is inspected, so every outcome in
						// this try clears it.
						DialogUtils.hideProgressDialog(OpenD0Activity.this);
						if(responseText == null){
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(OpenD0Activity.this, "申请开通商户D+0失败，请检测网络状态!", Toast.LENGTH_SHORT).show();
								}
							});
						}else{
							try {
								JSONObject json = new JSONObject(responseText);
								final boolean isSuccess = json.getBoolean("success");
								final String message = json.getString("message");
								if (isSuccess) {
									// The result is set before the success dialog appears, so the
									// caller gets RESULT_OK when the dialog's listener finishes
									// the screen.
									setResult(RESULT_OK);
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											DialogUtils.alertDialog("申请提示", "申请开通商户D+0成功，请等待审核", DialogUtils.ICON_SUCCESS, OpenD0Activity.this, new DialogUtils.DialogListener() {
												@Override
												public void onClick(int option) {
													finish();
												}
											});
										}
									});
                                } else {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(OpenD0Activity.this, message, Toast.LENGTH_SHORT).show();
										}
									});
								}
							} catch (Exception e) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(OpenD0Activity.this, "申请开通商户D+0失败，请重新调用\"重置终端信息\"!", Toast.LENGTH_SHORT).show();
									}
								});
							}
						}
					} catch (Exception e) {
						// Any exception thrown before the inner try, such as during the upload,
						// ends here. The dialog is hidden here as well.
						DialogUtils.hideProgressDialog(OpenD0Activity.this);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(OpenD0Activity.this, "申请开通商户D+0时报错!", Toast.LENGTH_SHORT).show();
							}
						});
                    }
                }
            }).start();
        }
    }

    // 显示拍照提示
    @Event(R.id.imgPhoto)
    private void onUploadPhotoButtonClick(View view) {
    	layoutPhotoTip.setVisibility(View.VISIBLE);
    }
    
    @Event(R.id.btn_start_camera_action)
    private void onPhotoTipButtonClick(View view) {
    	layoutPhotoTip.setVisibility(View.GONE);
    	// Passing the image button lets the base class report the selected path back tied to this
    	// button's id.
    	getPhoto(mImageButtonUploadPhoto, 498, 420);
    }
    
    @Override
    protected void initView() {
    	super.initView();
    	
		// finish() does not stop initView, so the status check below still runs.
		if(!isLoginAndLoadConfig()){
			finish();
		}
		
        // Status "3" shows the refusal layout with the stored reason, and any other status hides
        // it.
        if (getUserInfo().getMerchantT0Status().equals("3")) {
            layoutRefuse.setVisibility(View.VISIBLE);
            textRefuseInfo.setText(getUserInfo().getT0RefuseReason());
        } else {
            layoutRefuse.setVisibility(View.GONE);
        }
    }
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_open_d0);
		x.view().inject(this);
		initView();
	}
    
    
    /**
	 * 选择完成后返回的路径
	 * @param picPath 图片本地路径
	 */
	@Override
	public void selectedPicPath(ImageButton imageView, String picPath) {
		// Only the imgPhoto button's id records a path. Other ids are ignored.
		switch (imageView.getId()) {
			case R.id.imgPhoto:
				handheldIdPicPath = picPath;
				isSelectPhoto = true;
				break;
		default:
			break;
		}
	}

}
