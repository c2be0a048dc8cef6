/*
 * Registers a new user by phone number. The phone field is space-formatted as it is typed. A
 * captcha request posts the number, with spaces removed, to the web app URL and starts a
 * 120-second countdown on the captcha button. An SMS content observer, given the captcha field, is
 * registered in initView and removed in onDestroy. Registration runs the field checks in
 * onRegisterButtonClick, then the form validator, then reg posts the encrypted passwords on a
 * worker thread and posts its view updates back with runOnUiThread. On success the activity
 * returns the registered number to its caller as the REG_USER extra with RESULT_OK.
 */
package com.zalraria.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zalraria.App;
import com.zalraria.R;
import com.zalraria.ui.avalidations.EditTextModel;
import com.zalraria.ui.avalidations.ViewValidator;
import com.zalraria.ui.avalidations.validation.MobileValidation;
import com.zalraria.ui.avalidations.validation.PasswordValidation;
import com.zalraria.ui.avalidations.validation.VerifyCodeValidation;
import com.zalraria.ui.base.BaseActivity;
import com.zalraria.ui.view.watcher.PhoneNumberTextWatcher;
import com.zalraria.utils.DialogUtils;
import com.zalraria.utils.HttpUtils;
import com.zalraria.utils.PatternUtils;
import com.zalraria.utils.PayUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.xutils.x;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

public class RegisterActivity  extends BaseActivity {
	
	@ViewInject(R.id.edit_user_name)
	private EditText editUserName;
	@ViewInject(R.id.edit_password)
	private EditText editPassword;
	@ViewInject(R.id.edit_confirm_password)
	private EditText editConfirmPassword;
	@ViewInject(R.id.edit_captcha)
	private EditText editCaptcha;
	@ViewInject(R.id.btn_get_captcha)
	private TextView btnGetCaptcha;
	@ViewInject(R.id.btn_register)
	private Button   btnRegister;
	@ViewInject(R.id.text_license)
	private TextView textLicense;
	
	SmsContentObserver smsContent;
	
	//120秒倒计时
		int timeout = 120;
		
	
	//取消监听短信
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes the observer registered in initView so the content resolver stops calling into a
		// destroyed activity.
		getContentResolver().unregisterContentObserver(smsContent);
	}
	
	@Event(value = {R.id.btn_back})
	private void onBackButtonClick(View v) {
		finish();
		// The slide transition is applied right after finish, so leaving animates the same way
		// from the back button and from the hardware back key.
		this.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}
	
	@Event(value = { R.id.text_license })
	private void onLicenseTextClick(View v) {
		// The license page is the configured license URL with the app's organ id appended as the
		// organ_id query parameter.
		String url = App.instance.getRequestUrl().licenseUrl() + "?organ_id=" + this.getApp().getAppOrganId();
		WebBrowserActivity.showWebActivity(this,"用户服务协议",url);
	}
	
	@Event(value = { R.id.btn_get_captcha })
	private void onGetVerifyCodeButtonClick(View v) {
		
		final String userName = editUserName.getText().toString();
		// The phone field holds spaces inserted by PhoneNumberTextWatcher, so the number is
		// checked with spaces removed; an empty or invalid number stops here with a toast and puts
		// focus on the field.
		if (TextUtils.isEmpty(userName) || !PayUtils.isMobileNO(userName.replace(" ", ""))) {
			Toast.makeText(this, "请输入有效的手机号码", Toast.LENGTH_SHORT).show();
			editUserName.requestFocus();
			return;
		}
		
		// sendVerifyCode does its HTTP post on the calling thread, so it is run on a new worker
		// thread to keep the network off the UI thread.
		new Thread(new Runnable() {

			@Override
			public void run() {
				try{
					String tel = userName.replace(" ", "");
					sendVerifyCode(tel);
				}catch(Exception e){
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							btnGetCaptcha.setEnabled(true);
							Toast.makeText(RegisterActivity.this, "获取验证码时报错!", Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}).start();
	}
	
	@Event(value = { R.id.btn_register })
	private void onRegisterButtonClick(View v) {
		String userName = editUserName.getText().toString();
		String password = editPassword.getText().toString();
		String confirmPassword = editConfirmPassword.getText().toString();
		// Only the captcha is trimmed; the password is checked and sent exactly as typed.
		String captcha  = editCaptcha.getText().toString().trim();
		
		if (TextUtils.isEmpty(userName)) {
			Toast.makeText(this, "请输入手机号码", Toast.LENGTH_SHORT).show();
			editUserName.requestFocus();
			return;
		}
		if (TextUtils.isEmpty(password)) {
			Toast.makeText(this, "请输入登录密码", Toast.LENGTH_SHORT).show();
			editPassword.requestFocus();
			return;
		}
		// The checks run in order and stop at the first failure, moving focus to that field; for
		// example, a seven-character password fails here before the letter-and-digit pattern or
		// the confirmation is checked.
		if(password.length()<8){
			Toast.makeText(this, "密码长度不能小于8位", Toast.LENGTH_SHORT).show();
			editPassword.requestFocus();
			return;
		}
		if(!PatternUtils.Matcher(password)){
			Toast.makeText(this, "密码需要字母和数字组成",  Toast.LENGTH_SHORT).show();
			editPassword.requestFocus();
			return;
			
		}
		if (TextUtils.isEmpty(confirmPassword)) {
			Toast.makeText(this, "请输入确认密码", Toast.LENGTH_SHORT).show();
			editConfirmPassword.requestFocus();
			return;
		}
		if (!password.equals(confirmPassword)) {
			Toast.makeText(this, "登录密码与确认密码不一致", Toast.LENGTH_SHORT).show();
			editConfirmPassword.requestFocus();
			return;
		}
		if (TextUtils.isEmpty(captcha)) {
			Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show();
			editCaptcha.requestFocus();
			return;
		}
		
		String tel = userName.replace(" ", "");
		// After the explicit checks, the validator built in initView gets a second pass; reg is
		// called only if it also passes, and it gets the number without spaces.
		if(formValidator.validate())
			reg(tel, password, confirmPassword, captcha);
	}
	
	/**
	 * 发送短信验证码
	 * @param tel
	 */
	private void sendVerifyCode(final String tel) {
		
		// Disables the button on the UI thread before the request so further taps cannot send
		// another captcha request while this one is in flight.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				//发送验证码以后,就页面不可用.
				btnGetCaptcha.setEnabled(false);	
			}
		});
		
		// The stripped phone number goes out under the getCaptcha command together with the app's
		// organ id and type 1.
		Map<String,String> map = new HashMap<String, String>();
		map.put("cmd",     "getCaptcha");
		map.put("tel",     tel);
		map.put("organId", this.getApp().getAppOrganId());
		map.put("type",    "1");
		
		String responsXml = HttpUtils.httpPost(App.instance.getRequestUrl().webappUrl(), map);
	    // A null response is treated as a network failure and shown in an error dialog, a reply
	    // with success false shows the server's message, and a parse error shows a generic toast;
	    // all three re-enable the button.
	    if (responsXml != null) {
			try {
				
				JSONObject json = new JSONObject(responsXml);
				
				boolean success = json.getBoolean("success");
				final String message =  json.getString("message");
				
				if (success) {
					// Success leaves the button disabled and hands it to the countdown, which
					// re-enables it when it finishes.
					countDown();
				} else {
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							btnGetCaptcha.setEnabled(true);	
							Toast.makeText(RegisterActivity.this, message, Toast.LENGTH_SHORT).show();
						}
					});
					
				}
			} catch (Exception e1) {
				runOnUiThread(new Runnable() {
					public void run() {
						btnGetCaptcha.setEnabled(true);	
						Toast.makeText(RegisterActivity.this, "获取验证码,出现异常", Toast.LENGTH_SHORT).show();
					}
				});
			}
		}else{
			runOnUiThread(new Runnable() {
				public void run() {
					btnGetCaptcha.setEnabled(true);	
					DialogUtils.alertDialog("错误提示", "获取验证码，请检测网络状态!", DialogUtils.ICON_ERROR, RegisterActivity.this, null);
				}
			});
		}
	  
	}
	
	/**
	 * 启动一个线程,每隔一秒钟减一 
	 */
	public void countDown(){
		// Ticks once per second on a worker thread, showing the remaining seconds on the captcha
		// button until timeout reaches zero or the activity is destroyed; starting from 120, the
		// labels run 120, 119, down to 1 over about two minutes, and then the button is re-enabled
		// with resend text.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// Checking isDestroyed stops the ticking once the activity is gone.
				while(timeout>0 && !isDestroyed()){ 
					final int left = timeout; // the value of this tick, not of when the label is set
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							btnGetCaptcha.setEnabled(false);
							btnGetCaptcha.setText(left + "");
						}
					});
					timeout--; 
					
						try {
							Thread.sleep(1000);
						} catch (Exception e) {  }
					
				}
				timeout = 120;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						btnGetCaptcha.setEnabled(true);
						btnGetCaptcha.setText("重新发送");
					}
				});
				return;
			}
		}).start();
	}
	
	
	@Override
	protected void initView() {
		super.initView();
		//手机号码输入空格格式控制
		editUserName.addTextChangedListener (new PhoneNumberTextWatcher(editUserName));	
		
		// The validator gets the register button and one model per field; the confirmation field's
		// rule is built with the password field itself, and onRegisterButtonClick calls validate()
		// on this validator.
		formValidator =  new ViewValidator(this)
		.setButton(btnRegister)
		.add(new EditTextModel(this.editUserName,new MobileValidation()))
		.add(new EditTextModel(this.editPassword,new PasswordValidation()))
		.add(new EditTextModel(this.editConfirmPassword,new PasswordValidation(this.editPassword)))
		.add(new EditTextModel(this.editCaptcha,new VerifyCodeValidation(4)))
		.execute();
		
		// The license link text wraps the app name in Chinese book-title brackets.
		this.textLicense.setText("《"+App.instance.getAppName()+"用户协议》");
		//监听手机短信
		smsContent = new SmsContentObserver(this, editCaptcha);
		//注册短信变化监听
		this.getContentResolver().registerContentObserver(Uri.parse("content://sms/"), true,smsContent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		// Injection must follow setContentView so the annotated views and @Event handlers resolve
		// against this layout, and must come before initView, which uses those views.
		x.view().inject(this);
		initView();	
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			// The back key reuses the back-button handler, which ignores its view argument, so
			// null is passed; returning true consumes the key so the default back handling does
			// not run as well.
			onBackButtonClick(null);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	public void reg(final String tel,final String password,final String confirmPwd,final String code){
		
		// The progress dialog is shown before the worker starts and is hidden by the worker as
		// soon as the post returns, whatever the outcome.
		DialogUtils.showProgressDialog(this, "正在注册用户，请稍后...");
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {	
					  
				Map<String,String> map = new HashMap<String, String>();
				map.put("cmd",        "regUser");
				map.put("tel", 	      tel);
				// Both password fields are encrypted with the phone number as an input before they
				// are put in the request.
				map.put("password",   PayUtils.encryptPwd(tel, password));
				map.put("confirmPwd", PayUtils.encryptPwd(tel, confirmPwd));
				map.put("captcha",    code);
				
				String responsXml = HttpUtils.httpPost(App.instance.getRequestUrl().webappUrl(),map);
				DialogUtils.hideProgressDialog(RegisterActivity.this);
				// A null or empty response counts as a network failure; a reply whose JSON cannot
				// be read shows the contact-support toast instead.
				if(responsXml!=null&&!responsXml.equals("")){
					try {
						  
						 JSONObject json = new JSONObject(responsXml);
						 boolean flag = json.getBoolean("success");//返回标志
						 final String msg = json.getString("message"); 
						 if(flag){ 
							 // Stored user info is cleared on success before the confirmation
							 // dialog is shown.
							 getApp().setUserInfo(null);
							 runOnUiThread(new Runnable() {
								public void run() {
									btnGetCaptcha.setEnabled(true);
									DialogUtils.alertDialog("提示信息", "注册成功，您现在可以登录了!", DialogUtils.ICON_SUCCESS, RegisterActivity.this, new DialogUtils.DialogListener() {
										
										//取消对话框
										@Override
										public void onClick(int which) {
											//传递一个数据
											Intent intent = new Intent();
											// The caller receives the registered number, with
											// spaces already removed, in the REG_USER extra along
											// with RESULT_OK once the dialog button is clicked.
											intent.putExtra("REG_USER", tel);
											setResult(RESULT_OK, intent);
											//关闭注册页面
											finish();
											overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
										}
									});
								}
							 });
							
						 } else {  
							 runOnUiThread(new Runnable() {
								public void run() {
									Toast.makeText(RegisterActivity.this, msg, Toast.LENGTH_SHORT).show();
								}
							 });
						  }
						 
					} catch (Exception e) {
						runOnUiThread(new Runnable() { 
							public void run() {
								Toast.makeText(RegisterActivity.this,"用户注册失败，请联系客服人员", Toast.LENGTH_SHORT).show(); 
							}
						 });
					}
			 }else{ 
				 runOnUiThread(new Runnable() {
					public void run() { 
						 Toast.makeText(RegisterActivity.this,"用户注册失败，请检测网络状态!", Toast.LENGTH_SHORT).show();
					}
				 });
			 }   
		  } 
	   }).start();	
 }
}
