/*
 * Submits the card chosen on the list screen for manual audit together with one identity-and-card
 * photo. onCreate copies QuickPayCreditListActivity.selectAuthCreditCard and finishes at once if
 * it is null; otherwise the form shows that card's details. The photo picker from
 * BasePhotoActivity reports the chosen file through selectedPicPath. The next button then posts
 * the card details and that file as a manualAudit request on a new thread. On success the result
 * is RESULT_OK, and the screen closes when the success dialog is dismissed.
 */
package com.zalraria.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.zalraria.App;
import com.zalraria.R;
import com.zalraria.model.AuthCreditCard;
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

public class QuickPayCreditValidateActivity extends BasePhotoActivity {
	
	/**
	 * Copied once in onCreate, so later changes to the list screen's static field do not affect
	 * this screen.
	 */
	AuthCreditCard selectAuthCreditCard;
	
	@ViewInject(R.id.layout_photo_tip)
	private RelativeLayout layoutPhotoTip;				//图片选项
	@ViewInject(R.id.imgPhoto)
	private ImageButton mImageButtonUploadPhoto;		//选择证件照
	@ViewInject(R.id.et_account_name)
	private EditText editAccountName;	//姓名
	@ViewInject(R.id.et_id_no)			
	private EditText editIdentityId;	//身份证号
	@ViewInject(R.id.et_tel)			
	private EditText editTel;			//手机号
	@ViewInject(R.id.et_credit_card_no)
	private EditText editCreditCardNo;	//信用卡卡号
	
	/**
	 * Written by selectedPicPath together with isSelectPhoto, which gates the next button.
	 */
	String identityAndCardPicPath;	//本地文件路径
	byte[] identityAndCardPic;
	boolean isSelectPhoto = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_quick_pay_credit_validate);
		x.view().inject(this);
		
		selectAuthCreditCard = QuickPayCreditListActivity.selectAuthCreditCard;
		
		if (selectAuthCreditCard == null)
			finish();
		else
			initView();
	}

	@Override
	protected void initView() {
		super.initView();
		
		// finish() only schedules closing, so the fields below are still filled.
		if(!isLoginAndLoadConfig()){
			finish();
		}
		
		// These fields are for display; the request sends the values from selectAuthCreditCard,
		// not what is typed here.
		editAccountName.setText(selectAuthCreditCard.getAcctName());
		editIdentityId.setText(selectAuthCreditCard.getIdentityId());
		editTel.setText(selectAuthCreditCard.getTel());
		editCreditCardNo.setText(selectAuthCreditCard.getAcctNo());
	}

	/***************************************************
	 * These are all button click events, 
	 * click on the back button
	 **************************************************/
		
	@Event(R.id.btn_title_back)
	private void onBackButtonClick(View v) {
		// The list screen treats this cancel like any non-matching result and reloads its list.
		setResult(RESULT_CANCELED);
		finish();
	}
	

	/***************************************************
	 * These are all button click events, 
	 * click the photo tip button
	 **************************************************/

	@Event(R.id.imgPhoto)
	private void onPhotoTipButtonClick(View v)
	{
		layoutPhotoTip.setVisibility(View.GONE);
		// Hides the photo option layer and opens the picker for this button; the chosen path comes
		// back through selectedPicPath, matched on this button's id.
		getPhoto(mImageButtonUploadPhoto, 498, 420);
	}
	

	/***************************************************
	 * These are all button click events, 
	 * click Upload photo button
	 **************************************************/

	@Event(R.id.btn_upload_photo)
	private void onUploadPhotoButtonClick(View v)
	{
		// Shows the option layer again so the user can pick a different photo.
		layoutPhotoTip.setVisibility(View.VISIBLE);
	}
	

	/***************************************************
	 * These are all button click events, 
	 * click the next button
	 **************************************************/

	@Event(R.id.btn_next)
	private void onNextButtonClick(View v)
	{
		// isSelectPhoto is set only in selectedPicPath, so a photo must be picked before anything
		// is sent.
		if (!isSelectPhoto) {
			Toast.makeText(QuickPayCreditValidateActivity.this, "请选择一张照片", Toast.LENGTH_SHORT).show();
		} else {
			DialogUtils.showProgressDialog(this, "正在处理图像，请稍后...");
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// 等待图片路径就绪
						while (identityAndCardPicPath == null) {
							try {
								Thread.sleep(300);
							} catch (InterruptedException e) {
							}
						}
						
						Map<String, File> files = new HashMap<String, File>();
						files.put("identityAndCardPic", new File(identityAndCardPicPath));
						
						Map<String, String> params = new HashMap<String, String>();
						params.put("cmd", "manualAudit");
						params.put("acctNo", selectAuthCreditCard.getAcctNo());		//银行卡号
						params.put("acctName", selectAuthCreditCard.getAcctName());	//持卡人姓名
						params.put("identityId", selectAuthCreditCard.getIdentityId());	//持卡人身份证号
						params.put("tel", selectAuthCreditCard.getTel());			//银行预留手机号
						params.put("merchantId", getApp().getUserInfo().getMerchantNo());	//商户号
						
						String s = null;
						//快捷信用卡人工审核
						s = HttpUtils.post(App.instance.getRequestUrl().quickpayUrl(), params, files);

						// The progress dialog is closed before the reply is examined, so every
						// branch below shows its own feedback.
						DialogUtils.hideProgressDialog(QuickPayCreditValidateActivity.this);
						
						if(s != null) {
							try {
								JSONObject json = new JSONObject(s);
								boolean success = json.getBoolean("success");
								final String message = json.getString("message");
								
								if(success){
									// The result is set here and again when the dialog is
									// dismissed; either way the list screen gets RESULT_OK.
									setResult(RESULT_OK);
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											DialogUtils.alertDialog("提示信息", "提交成功，请等待审核", DialogUtils.ICON_SUCCESS, QuickPayCreditValidateActivity.this, new DialogUtils.DialogListener() {
												@Override
												public void onClick(int v) {
													setResult(RESULT_OK);
													finish();
												}
											});
										}
									});
									// Returning here keeps the failure toast below from showing
									// after a successful submission.
									return;
								}
								
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(QuickPayCreditValidateActivity.this, message, Toast.LENGTH_SHORT).show();
									}
								});
							} catch (Exception e) {
								// Reached when the reply is not JSON or lacks "success" or
								// "message".
								DialogUtils.hideProgressDialog(QuickPayCreditValidateActivity.this, "提交信息时报错!");
							}
						} else {
							//显示错误信息的提示框
							DialogUtils.hideProgressDialog(QuickPayCreditValidateActivity.this, "提交失败，请检测网络状态!");
						}
					} catch (Exception e) {
						DialogUtils.hideProgressDialog(QuickPayCreditValidateActivity.this, "提交信息时报错!");
					}
				}
			}).start();
		}
	}


	@Override
	public void selectedPicPath(ImageButton imgbtn, String path) {
		// Only the imgPhoto button is handled; paths for any other button are ignored.
		switch (imgbtn.getId()) {
			case R.id.imgPhoto: {
				identityAndCardPicPath = path;
				isSelectPhoto = true;
			}
			break;
			default:
				break;
		}
	}
}
