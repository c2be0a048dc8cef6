/*
 * Lets a user reset their login password with a phone number, an SMS captcha and a new password
 * typed twice. The captcha button checks the number on the UI thread, then a worker thread posts
 * the captcha request; on success a second worker thread counts down on the button label before it
 * can be pressed again. The reset button runs its own field checks and the shared form validator,
 * then a worker thread posts the new password, encrypted with the phone number, and shows the
 * outcome. Network calls block their worker threads, and every view change is posted back through
 * runOnUiThread.
 */
package com.zalraria.ui;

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

public class InitPwdActivity extends BaseActivity { 
	
	@ViewInject(R.id.btn_get_captcha)
    private TextView btnGetCaptcha;
	
	@ViewInject(R.id.btn_reset_pwd)
    private Button btnResPwd;

	@ViewInject(R.id.edit_user_name)
    private EditText editUserName;
	
	@ViewInject(R.id.edit_password)
    private EditText editPassword;
	
	@ViewInject(R.id.edit_confirm_password)
    private EditText editConfirmPassword;
	
	@ViewInject(R.id.text_license)
    private TextView textLicense;
	
	@ViewInject(R.id.edit_captcha)
    private EditText editCaptcha;
	
	/**
	 * Finishes with the same slide animation used after a successful reset; the hardware back key
	 * is also routed here.
	 */
	@Event(R.id.btn_back)
	private void onBackButtonClick(View view) {
		finish();
		this.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}
		
	@Event(R.id.btn_get_captcha)
	private void onGetVerifyCodeButtonClick(View view) {
		final String userName = editUserName.getText().toString();
		// Spaces are stripped before the mobile check because the field text may hold them, so
		// "138 0013 8000" is checked as "13800138000".
		if(TextUtils.isEmpty(userName) || !PayUtils.isMobileNO(userName.replace(" ", ""))){
			Toast.makeText(this, "请输入有效的手机号码", Toast.LENGTH_SHORT).show();
			editUserName.requestFocus();
			return ;
		}
		
		// The HTTP call blocks, so it runs off the UI thread; any exception escaping
		// sendVerifyCode re-enables the button so the user can retry.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {					
					String tel = userName.replace(" ", "");					
					sendVerifyCode(tel);
				} catch (Exception e) {					
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							btnGetCaptcha.setEnabled(true);
							Toast.makeText(InitPwdActivity.this, "获取验证码时报错!", Toast.LENGTH_SHORT).show();
						}
					});
				} 
			}
		}).start();
	}

	@Event(R.id.btn_reset_pwd)
	private void onResetPwdButtonClick(View view) {
		final String userName = editUserName.getText().toString();
		final String password = editPassword.getText().toString();
		final String confirmPassword = editConfirmPassword.getText().toString();
		final String captcha = editCaptcha.getText().toString().trim();

		if(TextUtils.isEmpty(userName)){
			Toast.makeText(this, "请输入手机号码", Toast.LENGTH_SHORT).show();
			editUserName.requestFocus();
			return ;
		}
		if(TextUtils.isEmpty(captcha)){
			Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show();
			editCaptcha.requestFocus();
			return ;
		}
		if(TextUtils.isEmpty(password)){
			Toast.makeText(this, "请输入登录密码", Toast.LENGTH_SHORT).show();
			editPassword.requestFocus();
			return ;
		}
		if(password.length()<8){
			Toast.makeText(this, "密码长度不能小于8位", Toast.LENGTH_SHORT).show();
			editPassword.requestFocus();
			return ;
		}
		if(!PatternUtils.Matcher(password)){
			Toast.makeText(this, "密码需要字母和数字组成", Toast.LENGTH_SHORT).show();
			editPassword.requestFocus();
			return ;
		}
		if(TextUtils.isEmpty(confirmPassword)){
			Toast.makeText(this, "请输入确认密码", Toast.LENGTH_SHORT).show();
			editConfirmPassword.requestFocus();
			return ;
		}
		if(!password.equals(confirmPassword)){
			Toast.makeText(this, "登录密码与确认密码不一致", Toast.LENGTH_SHORT).show();
			editConfirmPassword.requestFocus();
			return ;
		}
		
		final String tel = userName.replace(" ", "");
		// Every explicit check above must pass first, so the first failing field gets the toast
		// and focus; the form validator then has the final say before the request is sent.
		if (formValidator.validate()) {
			initPwd(tel, password, confirmPassword, captcha);	
		}
		
	}	
	
	/**
	 * Runs on a worker thread; the button is disabled before the blocking post so repeated taps
	 * cannot fire more requests while one is pending.
	 */
	private void sendVerifyCode(final String tel){
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				btnGetCaptcha.setEnabled(false);
			}
		});
								
		Map<String, String> params = new HashMap<String, String>();
		params.put("cmd", "getCaptcha");
		params.put("organId", getApp().getAppOrganId());
		params.put("tel", tel);
		params.put("type", "3");
    	String retval = HttpUtils.httpPost(App.instance.getRequestUrl().webappUrl(), params);
    	
		// Each failure path (null response, server refusal, unparsable JSON or a missing "success"
		// or "message" key) re-enables the button; only success leaves it disabled and hands it to
		// countDown.
		if (retval != null) { 
			try {
				JSONObject resultJson = new JSONObject(retval);
				boolean success = resultJson.getBoolean("success");
				final String message = resultJson.getString("message");
				
				if(success){ 
					countDown(); 
				}				
				else { 
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							btnGetCaptcha.setEnabled(true);
							Toast.makeText(InitPwdActivity.this, message, Toast.LENGTH_SHORT).show();
						}
					});					
				}
			}catch (Exception e) {
				
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						btnGetCaptcha.setEnabled(true);
						Toast.makeText(InitPwdActivity.this, "获取验证码,出现异常", Toast.LENGTH_SHORT).show();						
					}
				});					
				
			}
		}
		else { 
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					btnGetCaptcha.setEnabled(true);
					Toast.makeText(InitPwdActivity.this, "获取验证码，请检测网络状态", Toast.LENGTH_SHORT).show();
				}
			}); 			
		}       
	}	
	
	/**
	 * Seconds left on the captcha button, shared between the countdown thread and its posted label
	 * updates; it is put back to 120 once a countdown ends.
	 */
	int timeout = 120;
	/**
	 * Updates the label about once a second from a worker thread, so with timeout at 120 the label
	 * shows 120 down to 1, then the button turns back on with the resend text about 120 seconds
	 * later.
	 */
	public void countDown(){
		new Thread(new Runnable() {				
			@Override
			public void run() {
								
				// Checking isDestroyed stops the loop when the activity goes away, so it does not
				// keep posting updates to a closed screen.
				while( timeout > 0 && !isDestroyed() )
				{								
					final int left = timeout; // the value of this tick, not of when the label is set
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							btnGetCaptcha.setEnabled(false);
							btnGetCaptcha.setText(left + "");
						}
					});
					
					// Decremented right after posting, so the captured left value, not timeout, is
					// what the label must show.
					timeout --;
					// An interrupted sleep is ignored and the loop simply goes on to the next
					// tick.
					try{
						Thread.sleep(1000);
					}
					catch(Exception e){
						
					}					
				}
				timeout = 120;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						btnGetCaptcha.setEnabled(true);
						btnGetCaptcha.setText("重新发送");
					}
				});			
			}
		}).start();
	}
	
	/**
	 * Called on the UI thread, so the progress dialog shows before the worker thread starts; the
	 * dialog is hidden before the response is examined, on every path.
	 */
	public void initPwd(final String tel, final String password, final String confirmPwd, final String code)
	{
		DialogUtils.showProgressDialog(InitPwdActivity.this, "正在重置密码，请稍后...");
		new Thread(new Runnable() {				
			@Override
			public void run() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("cmd", "initPwd");
				params.put("tel", tel);
				// Both the password and its confirmation are encrypted with the phone number
				// before sending, so neither goes out as typed.
				params.put("password", PayUtils.encryptPwd(tel, password));
				params.put("confirmPwd", PayUtils.encryptPwd(tel, confirmPwd));
				params.put("captcha", code);
		    	String retval = HttpUtils.httpPost(App.instance.getRequestUrl().webappUrl(), params);
		    	
		    	DialogUtils.hideProgressDialog(InitPwdActivity.this);
		    	
		    	// A null or empty body counts as a network failure and gets its own toast,
		    	// separate from a server refusal.
		    	if (retval != null && !retval.equals(""))
		    	{
		    		try
		    		{
		    			JSONObject resultJson = new JSONObject(retval);
		    			boolean success = resultJson.getBoolean("success");
		    			final String message = resultJson.getString("message");
		    			
		    			if(success){
		    				
			    			getApp().setUserInfo(null); // 清空用户信息
			    			runOnUiThread(new Runnable() {
								@Override
								public void run() {
					    			btnGetCaptcha.setEnabled(true);
					    			// The user leaves the screen only by pressing the dialog
					    			// button, which finishes with the same slide animation as the
					    			// back button.
					    			DialogUtils.alertDialog("提示信息", "密码重置成功，您现在可以登录了!", DialogUtils.ICON_SUCCESS, InitPwdActivity.this, new DialogUtils.DialogListener() {
			    			        	@Override
			    			        	public void onClick(int which) {
			    			        		InitPwdActivity.this.finish();
			    			        		InitPwdActivity.this.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			    			        	}
			    					});
								}
			    			});		    				
		    			}
		    			else {
		    				runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(InitPwdActivity.this, message, Toast.LENGTH_SHORT).show();
								}
							});
		    			}
		    		}
		    		catch (Exception e) {	    			
		    			runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(InitPwdActivity.this, "密码重置失败，请联系客服人员", Toast.LENGTH_SHORT).show();
							}
						});
		    		}
		    	}
		    	else
		    	{
		    		runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(InitPwdActivity.this, "密码重置失败，请检测网络状态!", Toast.LENGTH_SHORT).show();
						}
					});
		    	}//if (retval != null)
			}
		}).start();
	}
	
	@Override
	protected void initView() {
		super.initView();

        editUserName.addTextChangedListener(new PhoneNumberTextWatcher(editUserName));
		// The confirm field's validation is given the password field so it can compare against it,
		// and the captcha rule is built with 4.
		formValidator = new ViewValidator(this)
		.setButton(btnResPwd)
        .add(new EditTextModel(editUserName, new MobileValidation()))
        .add(new EditTextModel(editPassword, new PasswordValidation()))
        .add(new EditTextModel(editConfirmPassword, new PasswordValidation(editPassword)))
        .add(new EditTextModel(editCaptcha, new VerifyCodeValidation(4)))
        .execute(); 
			
		// The observer is handed the captcha field and registered for changes under the SMS
		// content URI and its descendants; onDestroy unregisters it.
		smsContent = new SmsContentObserver(InitPwdActivity.this, editCaptcha);
		getContentResolver().registerContentObserver(Uri.parse("content://sms/"), true, smsContent);
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The layout must be set before injection so the annotated fields and event handlers can
		// find their views, and initView needs those fields injected.
		setContentView(R.layout.activity_init_pwd);
        x.view().inject(this);
        initView();
	}

    SmsContentObserver smsContent;
	@Override
	protected void onDestroy() {
		super.onDestroy();
		getContentResolver().unregisterContentObserver(smsContent);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A back-key press runs the back button handler and returns true, so the default back
		// handling is skipped; other keys go to the superclass.
		boolean result = true;
		if(keyCode == KeyEvent.KEYCODE_BACK 
				&& event.getAction() == KeyEvent.ACTION_DOWN){
			onBackButtonClick(null);
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
}
