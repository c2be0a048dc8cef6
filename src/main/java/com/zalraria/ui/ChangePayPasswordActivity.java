/*
 * Lets a logged-in user set a pay password, guarded by the login password and a verification code
 * requested for the account's phone number. The captcha button starts a worker thread that posts
 * getCaptcha to the web app URL. On success, countDown runs a second thread that ticks the button
 * label down once a second and re-enables it at zero. The submit button checks the inputs in a
 * fixed order, then updatePwd posts initPayPwd with both passwords passed through
 * PayUtils.encryptPwd. The volatile destroyed flag, set in onDestroy, lets the countdown thread
 * stop touching views once the screen is gone.
 */
package com.zalraria.ui;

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
import com.zalraria.utils.DialogUtils;
import com.zalraria.utils.HttpUtils;
import com.zalraria.utils.PayUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.xutils.x;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * 提现密码设置
 */
public class ChangePayPasswordActivity extends BaseActivity {

    @ViewInject(R.id.edit_login_password)
    private EditText editLoginPassword;
    @ViewInject(R.id.edit_pay_password)
    private EditText editPayPassword;
    @ViewInject(R.id.edit_confirm_password)
    private EditText editConfirmPassword;
    @ViewInject(R.id.btn_get_captcha)
    private TextView btnGetCaptcha;
    @ViewInject(R.id.edit_captcha)
    private EditText editCaptcha;

    @ViewInject(R.id.btn_change_password)
    private Button btnChangePassword;

    /**
     * Seconds left in the resend countdown; only the countdown thread decrements it, and it is put
     * back to 120 when the loop ends, so the next countdown starts again from 120.
     */
    int timeout = 120;

    /**
     * Written on the main thread in onDestroy and read by the countdown thread, hence volatile, so
     * the loop sees the change without other synchronisation.
     */
    private volatile boolean destroyed;

    @Override
    protected void onDestroy() {
        // Raised before the superclass teardown so that a running countdown exits at its next
        // check and skips its final UI update.
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void initView() {
        super.initView();

        // The click handlers below read the current user's phone number, so the screen is closed
        // when isLoginAndLoadConfig reports false.
        if (!isLoginAndLoadConfig()) {
            finish();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_pay_pwd);
        // Injection must run after setContentView, so the @ViewInject fields and @Event handlers
        // can find their views, and before initView uses them.
        x.view().inject(this);

        initView();
    }

    @Event(R.id.icon_back)
    private void onBackButtonClick(View view) {
        finish();
    }

    @Event(R.id.btn_get_captcha)
    private void onGetVerifyCodeButtonClick(View v) {
        // The network call runs off the main thread; any exception thrown here, including one from
        // getUserInfo or getTel, re-enables the button and shows an error dialog.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    UserInfo user = getApp().getUserInfo();
                    sendVerifyCode(user.getTel());
                } catch (Exception e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            btnGetCaptcha.setEnabled(true);
                            DialogUtils.alertDialog("错误提示", "获取验证码时报错!", DialogUtils.ICON_ERROR, ChangePayPasswordActivity.this, null);

                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Runs on the worker thread. It disables the button first so repeated taps cannot start a
     * second request, then posts and parses a reply of the form {success, message}. Every failure
     * path (server refusal, unparsable reply, null result) re-enables the button and shows a
     * toast; only success leaves it disabled and hands control to countDown.
     */
    private void sendVerifyCode(String acct) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                btnGetCaptcha.setEnabled(false);
            }
        });

        Map<String, String> params = new HashMap<>();
        params.put("cmd", "getCaptcha");
        params.put("tel", acct);
        params.put("organId", getApp().getAppOrganId());
        params.put("type", "4");

        //获取验证码
        String result = HttpUtils.httpPost(App.instance.getRequestUrl().webappUrl(), params);
        // A null result is treated as a network failure and handled in the else branch at the end.
        if (result != null) {
            try {
                JSONObject obj = new JSONObject(result);
                final boolean success = obj.getBoolean("success");
                // getString throws when message is absent, which lands in the catch below and
                // shows the exception toast even when success was true.
                final String message = obj.getString("message");
                if (success) {
                    countDown();
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            btnGetCaptcha.setEnabled(true);
                            Toast.makeText(ChangePayPasswordActivity.this, message, Toast.LENGTH_SHORT).show();
                        }
                    });

                }
            } catch (Exception e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        btnGetCaptcha.setEnabled(true);
                        Toast.makeText(ChangePayPasswordActivity.this, "获取验证码，出现异常!", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    btnGetCaptcha.setEnabled(true);
                    Toast.makeText(ChangePayPasswordActivity.this, "获取验证码，请检测网络状态!", Toast.LENGTH_SHORT).show();
                }
            });

        }
    }

    /**
     * Starts its own thread, so it returns at once to the sendVerifyCode worker. Each tick
     * captures timeout, posts it as the button text, decrements it and sleeps one second. Starting
     * from 120, the label shows 120, 119 … 1, and after about 120 seconds the button shows the
     * resend label and is enabled again.
     */
    public void countDown() {
        new Thread(new Runnable() {
            @Override
            public void run() {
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
                        // An interrupt is swallowed, so that tick simply ends early and the loop
                        // carries on.
                        Thread.sleep(1000);
                    } catch (Exception e) {

                    }
                }
                // The reset comes before the destroyed check, so the counter is back at 120 on
                // both exit paths.
                timeout = 120;
                // After onDestroy the views are not updated, so the thread ends without
                // re-enabling the button.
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


    /**
     * Checks stop at the first failure and focus the field at fault, in this order: login
     * password, pay password, confirmation, equality of the two, then captcha. Only the captcha is
     * trimmed; passwords are compared and sent exactly as typed, so "abc " and "abc" count as
     * different.
     */
    @Event(R.id.btn_change_password)
    private void onChangePasswordButtonClick(View view) {
        String pwd = editLoginPassword.getText().toString();
        String payPwd = editPayPassword.getText().toString();
        String configPayPwd = editConfirmPassword.getText().toString();
        String code = editCaptcha.getText().toString().trim();

        if (TextUtils.isEmpty(pwd)) {
            Toast.makeText(this, "请输入登录密码", Toast.LENGTH_SHORT).show();
            editLoginPassword.requestFocus();
        } else if (TextUtils.isEmpty(payPwd)) {
            Toast.makeText(this, "请输入提现密码", Toast.LENGTH_SHORT).show();
            editPayPassword.requestFocus();
        } else if (TextUtils.isEmpty(configPayPwd)) {
            Toast.makeText(this, "请输入确认密码", Toast.LENGTH_SHORT).show();
            editConfirmPassword.requestFocus();
        } else if (!payPwd.equals(configPayPwd)) {
            Toast.makeText(this, "提现密码密码与确认密码不一致", Toast.LENGTH_SHORT).show();
            editConfirmPassword.requestFocus();
        } else if (TextUtils.isEmpty(code)) {
            Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show();
            editCaptcha.requestFocus();
        }else {
            updatePwd(pwd, payPwd, code);
        }


    }

    /**
     * The phone number is read on the main thread before the worker starts. It is sent as tel and
     * passed as the first argument to PayUtils.encryptPwd for both passwords, while the captcha
     * goes as entered. The progress dialog is hidden from the worker as soon as the post returns,
     * before the reply is inspected.
     */
    public void updatePwd(final String pwd,  final String payPassword, final String code) {

        DialogUtils.showProgressDialog(ChangePayPasswordActivity.this, "正在请求设置提现密码，请稍后...");

        final String acct = getApp().getUserInfo().getTel();

        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> data = new HashMap<>();
                data.put("cmd", "initPayPwd");
                data.put("tel", acct);
                data.put("password", PayUtils.encryptPwd(acct, pwd));
                data.put("payPassword", PayUtils.encryptPwd(acct, payPassword));
                data.put("captcha", code);

                String result = HttpUtils.httpPost(App.instance.getRequestUrl().webappUrl(), data);
                DialogUtils.hideProgressDialog(ChangePayPasswordActivity.this);
                // Unlike sendVerifyCode, an empty reply string is routed to the network-failure
                // toast as well as a null one.
                if (result != null && !result.equals("")) {
                    try {
                        JSONObject obj = new JSONObject(result);
                        final boolean success = obj.getBoolean("success");
                        final String message = obj.getString("message");
                        if (success) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    btnGetCaptcha.setEnabled(true);
                                    // The local flag recording that a pay password is set is
                                    // updated, and the screen closed, only from this dialog's
                                    // click callback after the server has reported success.
                                    DialogUtils.alertDialog("提示信息", "提现密码设置成功", DialogUtils.ICON_SUCCESS, ChangePayPasswordActivity.this, new DialogUtils.DialogListener() {

                                        @Override
                                        public void onClick(int item) {
                                            //设置提现密码设置成功
                                            getApp().getUserInfo().setSetPayPwd(true);
                                            finish();
                                        }
                                    });
                                }
                            });
                        } else {
                            // A refusal shows the server's own message and leaves the fields
                            // filled for another attempt.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(ChangePayPasswordActivity.this, message, Toast.LENGTH_SHORT).show();
                                }
                            });

                        }
                    } catch (Exception e) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(ChangePayPasswordActivity.this, "提现密码设置失败，请联系客服人员", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(ChangePayPasswordActivity.this, "提现密码设置失败，请检测网络状态!", Toast.LENGTH_SHORT).show();
                        }
                    });

                }
            }
        }).start();
    }

}
