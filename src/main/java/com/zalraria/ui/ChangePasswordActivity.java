/*
 * Changes the logged-in user's password after an SMS captcha check. xUtils injection binds the
 * fields and click handlers; initView then requires a logged-in session and registers an SMS
 * content observer, which onDestroy unregisters. Requesting a captcha posts the user's phone
 * number from a worker thread. On success it starts a countdown thread that keeps the button
 * disabled while the shared timeout field counts down. Submitting checks the fields in order, then
 * updatePwd posts both passwords, encrypted together with the phone number; on success it clears
 * the stored login state and sends the user to LoginActivity.
 */
package com.zalraria.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zalraria.App;
import com.zalraria.R;
import com.zalraria.model.UserInfo;
import com.zalraria.ui.base.BaseActivity;
import com.zalraria.utils.AuthoSharePreference;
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

public class ChangePasswordActivity extends BaseActivity {

    @ViewInject(R.id.edit_old_password)
    private EditText editOldPassword;

    @ViewInject(R.id.edit_password)
    private EditText editPassword;

    @ViewInject(R.id.edit_confirm_password)
    private EditText editConfirmPassword;

    @ViewInject(R.id.edit_captcha)
    private EditText editCaptcha;

    @ViewInject(R.id.btn_change_password)
    private Button btnChangePassword;

    @ViewInject(R.id.btn_get_captcha)
    private TextView btnGetCaptcha;

    /**
     * Receives the captcha field and is registered on the SMS provider in initView; onDestroy
     * unregisters it.
     */
    SmsContentObserver smsContent;

    @Event(R.id.icon_back)
    private void onBackButtonClick(View view) {
        finish();
    }

    @Override
    protected void initView() {
        super.initView();

        // finish() only schedules the close, so the observer below is still registered and
        // onDestroy has one to unregister.
        if (!isLoginAndLoadConfig()) {
            finish();
        }
        smsContent = new SmsContentObserver(this, editCaptcha);
        getContentResolver().registerContentObserver(Uri.parse("content://sms/"), true, smsContent);
    }

    @Event(R.id.btn_change_password)
    private void onChangePasswordButtonClick(View view) {
        // Passwords are read as typed, without trimming, so surrounding spaces count toward the
        // length and equality checks; only the captcha is trimmed.
        String oldPassword = editOldPassword.getText().toString();
        String password = editPassword.getText().toString();
        String confirmPassword = editConfirmPassword.getText().toString();
        String verifyCode = editCaptcha.getText().toString().trim();

        // The checks run in this order and stop at the first failure, which shows one toast and
        // focuses the field to correct.
        if (TextUtils.isEmpty(oldPassword)) {
            Toast.makeText(ChangePasswordActivity.this, "请输入原始密码", Toast.LENGTH_SHORT).show();
            editOldPassword.requestFocus();
        } else if (TextUtils.isEmpty(password)) {
            Toast.makeText(ChangePasswordActivity.this, "请输入新密码", Toast.LENGTH_SHORT).show();
            editPassword.requestFocus();
        } else if(password.length()<8){
			Toast.makeText(ChangePasswordActivity.this, "密码长度不能小于8位", Toast.LENGTH_SHORT).show();
			editPassword.requestFocus();
        } else if(!PatternUtils.Matcher(password)){
			Toast.makeText(ChangePasswordActivity.this, "密码需要字母和数字组成", Toast.LENGTH_SHORT).show();
			editPassword.requestFocus();
		} else if (TextUtils.isEmpty(confirmPassword)) {
            Toast.makeText(ChangePasswordActivity.this, "请输入确认密码", Toast.LENGTH_SHORT).show();
            editConfirmPassword.requestFocus();
		} else if(!password.equals(confirmPassword)){
			Toast.makeText(ChangePasswordActivity.this, "新密码与确认密码不一致", Toast.LENGTH_SHORT).show();
			editConfirmPassword.requestFocus();
        } else if (TextUtils.isEmpty(verifyCode)) {
            Toast.makeText(ChangePasswordActivity.this, "请输入验证码", Toast.LENGTH_SHORT).show();
            editCaptcha.requestFocus();
        } else {
            updatePwd(oldPassword, password, verifyCode);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_pwd);
        // Injection must come before initView, which hands editCaptcha to the observer; without it
        // that field would still be null.
        x.view().inject(this);
        initView();
    }

    /**
     * Seconds left in the captcha countdown. The countdown thread decrements it and resets it to
     * 120 when it ends.
     */
    int timeout = 120;

    @Event(R.id.btn_get_captcha)
    private void onGetVerifyCodeButtonClick(View view) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    UserInfo userInfo = getApp().getUserInfo();
                    sendVerifyCode(userInfo.getTel());

                } catch (final Exception ex) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            btnGetCaptcha.setEnabled(true);
                            DialogUtils.alertDialog("错误提示", "获取验证码时报错!", DialogUtils.ICON_ERROR, ChangePasswordActivity.this,
                                    null);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Runs on the worker thread. It first disables the button so the user cannot request again
     * while the post is pending, and each failure path below re-enables it. On success the button
     * stays disabled until countDown finishes.
     */
    private void sendVerifyCode(final String phone) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                btnGetCaptcha.setEnabled(false);
            }
        });
        Map<String, String> keyValues = new HashMap<String, String>();
        keyValues.put("cmd", "getCaptcha");
        keyValues.put("tel", phone);
        keyValues.put("organId", getApp().getAppOrganId());
        keyValues.put("type",  "2");


        String responseString = HttpUtils.httpPost(App.instance.getRequestUrl().webappUrl(), keyValues);
        if (responseString != null) {
            try {
                JSONObject jsonObject = new JSONObject(responseString);
                boolean success = jsonObject.getBoolean("success");
                final String message = jsonObject.getString("message");
                if (success) {
                    countDown();
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            btnGetCaptcha.setEnabled(true);
                            Toast.makeText(ChangePasswordActivity.this, message, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            } catch (final Exception ex) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        btnGetCaptcha.setEnabled(true);
                        Toast.makeText(ChangePasswordActivity.this, "获取验证码，出现异常!", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    btnGetCaptcha.setEnabled(true);
                    Toast.makeText(ChangePasswordActivity.this, "获取验证码，请检测网络状态!", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Each pass shows the current value, decrements timeout and sleeps one second. A full run
     * therefore labels the button 120 down to 1 over about 120 seconds, and it stops early once
     * the activity is destroyed.
     */
    public void countDown() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (timeout > 0 && !isDestroyed()) {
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
                    } catch (Exception ex) {

                    }
                }
                // Reset so the next request counts from 120 again, including when the loop ended
                // early because the activity was destroyed.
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

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in initView.
        getContentResolver().unregisterContentObserver(smsContent);
    }

    /**
     * Shows the progress dialog on the calling UI thread and reads the phone number before
     * starting the worker. The worker posts the change and hides the dialog once the reply
     * arrives.
     */
    public void updatePwd(final String oldpwd,final String newpwd, final String captcha) {
        DialogUtils.showProgressDialog(this, "正在请求修改密码，请稍后...");
        final String tel = getApp().getUserInfo().getTel();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> keyValues = new HashMap<String, String>();
                keyValues.put("cmd", "updatePwd");
                keyValues.put("tel", tel);
                // Both passwords go through PayUtils.encryptPwd with the same phone number that is
                // sent as tel.
                keyValues.put("oldPwd", PayUtils.encryptPwd(tel,oldpwd));
                keyValues.put("newPwd", PayUtils.encryptPwd(tel, newpwd));
                keyValues.put("captcha", captcha);

                String responseString = HttpUtils.httpPost(App.instance.getRequestUrl().webappUrl(), keyValues);
                DialogUtils.hideProgressDialog(ChangePasswordActivity.this);
                // An empty reply is treated like a null one, as a network failure.
                if (responseString != null && !responseString.equals("")) {
                    try {
                        JSONObject jsonObject = new JSONObject(responseString);
                        final boolean success = jsonObject.getBoolean("success");
                        final String message = jsonObject.getString("message");
                        if (success) {

                            // Clears the session user at once, before the dialog appears, so the
                            // old login is dropped even if the dialog is never tapped.
                            getApp().setUserInfo(null);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    btnGetCaptcha.setEnabled(true);
                                    DialogUtils.alertDialog("提示信息", "密码修改成功，请重新登录!",
                                            DialogUtils.ICON_SUCCESS,
                                            ChangePasswordActivity.this, new DialogUtils.DialogListener() {
                                                @Override
                                                public void onClick(int which) {
                                                    AuthoSharePreference.putbigOut(ChangePasswordActivity.this, true);
                                                    AuthoSharePreference.putisSms(ChangePasswordActivity.this, true);
                                                    getApp().setFirstSetLockPattern(true);
                                                    AuthoSharePreference.putisLoginByNumandPsw(ChangePasswordActivity.this, false);
                                                    AuthoSharePreference.putQuickLoginToken(ChangePasswordActivity.this, "");
                                                    App.instance.setLastLoginUser("");
                                                    App.instance.setLastLoginPassword("");
                                                    getApp().setUserInfo(null);
                                                    Intent intent = new Intent(ChangePasswordActivity.this, LoginActivity.class);
                                                    startActivity(intent);
                                                    finish();
                                                }
                                            });
                                }
                            });

                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(ChangePasswordActivity.this, message, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    } catch (final Exception ex) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(ChangePasswordActivity.this, "密码修改失败，请联系客服人员", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(ChangePasswordActivity.this, "密码修改失败，请检测网络状态!", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();
    }
}
