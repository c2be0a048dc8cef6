/*
 * Runs the SMS code login screen. The get-code button checks the phone and then posts a getCaptcha
 * request on a new thread. On success, countDown counts the button down once a second from 120 and
 * then re-enables it for resending. The login button validates the phone and code, saves the phone
 * in preferences and calls UserUtils.login; success sets the SMS flag and opens MainActivity,
 * closing every registered activity. An SmsContentObserver tied to the code field is registered in
 * initView. onDestroy unregisters it and sets destroyed, which stops the countdown thread.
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
import com.zalraria.ui.avalidations.validation.VerifyCodeValidation;
import com.zalraria.ui.base.BaseActivity;
import com.zalraria.ui.view.watcher.PhoneNumberTextWatcher;
import com.zalraria.utils.AuthoSharePreference;
import com.zalraria.utils.DialogUtils;
import com.zalraria.utils.HttpUtils;
import com.zalraria.utils.PayUtils;
import com.zalraria.utils.UserUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.xutils.x;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

public class LoginCodeActivity extends BaseActivity  {


	//手机号
    @ViewInject(R.id.edit_user_name)
    private EditText editUserName;
    //验证码
    @ViewInject(R.id.edit_captcha)
    private EditText editCaptcha;
    //手机验证码
    @ViewInject(R.id.btn_get_captcha)
	private TextView btnGetCaptcha;
    //登录
    @ViewInject(R.id.btn_login)
    private Button btnlogin;
    //密码登录
    @ViewInject(R.id.other_login)
    private Button otherlogin;
    //返回上一界面
    @Event(R.id.btn_back)
    private void onBackButtonClick(View v) {
        finish();
        // The back key reaches this method too, through onKeyDown.
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    //获取验证码按钮
    @Event(R.id.btn_get_captcha)
    private void onGetVerifyCodeButtonClick(View v) {
        final String userName = editUserName.getText().toString();
        // An empty field, or a number that fails PayUtils.isMobileNO once spaces are removed, gets
        // a toast and focus, and no request is sent.
        if (TextUtils.isEmpty(userName)
                || !PayUtils.isMobileNO(userName.replace(" ", ""))) {
            Toast.makeText(this, "请输入有效的手机号码", Toast.LENGTH_SHORT)
                    .show();
            editUserName.requestFocus();

            return;
        }
        // httpPost returns the response body as its result, so the request runs on its own thread.
        // An exception escaping sendVerifyCode re-enables the button.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final String tel = userName.replace(" ", "");
                    sendVerifyCode(tel);
                } catch (Exception e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            btnGetCaptcha.setEnabled(true);
                            Toast.makeText(LoginCodeActivity.this, "获取验证码时报错!", Toast.LENGTH_SHORT)
                                    .show();
                        }
                    });
                }
            }
        }).start();
    }

    //注册布局
    @Event(R.id.btn_register)
    private void onRegisterButtonClick(View v) {
        Intent intent = new Intent(this, RegisterActivity.class);
        // The registration screen is started for request 2002.
        this.startActivityForResult(intent, 2002);
    }

   //登录按钮
    @Event(R.id.btn_login)
    private void onloginClick(View v){
        final String userName = editUserName.getText().toString();
        // The code is trimmed and the phone's spaces are removed before validation and login.
        final String userCaptcha = editCaptcha.getText().toString().trim();
        final String tel = userName.replace(" ", "");
        if(formValidator.validate()) {
            // The phone is stored before the login attempt, whatever its outcome.
            AuthoSharePreference.putTel(this, tel);
            login(tel, userCaptcha);
        }
    }
    //密码登录
    @Event(R.id.other_login)
    private void ontherloginClick(View v){
        // Opens LoginActivity without finishing this screen.
        startActivity(new Intent(this,LoginActivity.class));
        overridePendingTransition(R.anim.layout_alpha_in, R.anim.layout_alpha_out);
    }
    private void sendVerifyCode(final String tel) {

        // sendVerifyCode runs on the worker thread, so the dialog and the button change are posted
        // to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DialogUtils.showProgressDialog(LoginCodeActivity.this, "正在请求验证码，请稍后...");
                btnGetCaptcha.setEnabled(false);
            }
        });

        Map<String, String> params = new HashMap<String, String>();
        params.put("cmd", "getCaptcha");
        params.put("organId", getApp().getAppOrganId());
        params.put("tel", tel);
        params.put("type", "4");
        // The request sends cmd, organId, tel and type as form parameters to the web app URL.
        String dataString = HttpUtils.httpPost(App.instance.getRequestUrl().webappUrl(), params);

        // A null response takes the network-failure branch below.
        if (dataString != null) {
            try {
                JSONObject jsonObject = new JSONObject(dataString);
                // A missing success or message key throws, which lands in the catch and re-enables
                // the button.
                Boolean success = jsonObject.getBoolean("success");
                final String message = jsonObject.getString("message");
                if (success) {
                    // On success the button stays disabled, because countDown takes it over.
                    countDown();
                 } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            btnGetCaptcha.setEnabled(true);
                            Toast.makeText(LoginCodeActivity.this, message,
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            } catch (Exception e) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        btnGetCaptcha.setEnabled(true);
                        Toast.makeText(LoginCodeActivity.this, "获取验证码,出现异常",
                                Toast.LENGTH_SHORT).show();
                    }
                });
            } finally {
                // The finally block hides the dialog on both JSON paths; the null path hides it
                // separately in the else branch.
                DialogUtils.hideProgressDialog(this);
            }
        }else{
            DialogUtils.hideProgressDialog(this);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    btnGetCaptcha.setEnabled(true);
                    Toast.makeText(LoginCodeActivity.this, "获取验证码，请检测网络状态",
                            Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

	/**
	 * The thread started by countDown decrements timeout and resets it, and onDestroy sets
	 * destroyed, which the loop checks on each pass.
	 */
	int timeout = 120;
	private volatile boolean destroyed;
	public void countDown() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Starting at 120, the button shows 120, 119 and so on down to 1, about a second
				// apart. After 1 is shown, timeout becomes 0 and the loop ends after the last
				// sleep.
				while (timeout > 0 && !destroyed) {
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
						// An interrupted sleep is ignored and the loop goes on.
						Thread.sleep(1000);
					} catch (Exception ex) {
					}
				}
				// The reset happens even when the loop stopped early, so the next countDown starts
				// again at 120.
				timeout = 120;
				// After onDestroy, the button is not touched.
				if (destroyed) {
					return;
				}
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
    @Override
    protected void initView() {
        super.initView();

        // 设置输入手机号码时，增添分隔
        editUserName.addTextChangedListener(new PhoneNumberTextWatcher(editUserName));

        // 设置表单验证
        this.formValidator = new ViewValidator(this)
                .setButton(btnlogin)
                .add(new EditTextModel(editUserName, new MobileValidation()))
                .add(new EditTextModel(editCaptcha, new VerifyCodeValidation(4)))
                .execute();

        // Registered with notifyForDescendants true, so changes anywhere under the SMS URI notify
        // the observer. onDestroy unregisters it.
        smsContent = new SmsContentObserver(this, editCaptcha);
        getContentResolver().registerContentObserver(Uri.parse("content://sms/"), true, smsContent);
    }
    SmsContentObserver smsContent;
   	public void login(String tel, String captcha) {
   		// Success sets the SMS flag to true, and LoginActivity sets it back to false when shown.
   		UserUtils.login(this, tel, captcha, "1", true, new UserUtils.LoginListener() {
			@Override
			public void finish(boolean loginStatus, final String message) {
				if (loginStatus) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
                            AuthoSharePreference.putisSms(LoginCodeActivity.this,true);
							startActivity(MainActivity.class);
							LoginCodeActivity.this.finish();
							getApp().finishallActivity();
							overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
						}
					});
				} else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(LoginCodeActivity.this, message, Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		});
   	}
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_code);
        getApp().addAllActivity(this);
        x.view().inject(this);
        initView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The countdown thread sees this flag on its next check, within about a second.
        destroyed = true;
        getContentResolver().unregisterContentObserver(smsContent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        // Only the ACTION_DOWN of the back key is consumed. Other keys get the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            onBackButtonClick(null);
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }
}
