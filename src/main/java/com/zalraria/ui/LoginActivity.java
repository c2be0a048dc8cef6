/*
 * Runs the password login screen. The phone number and password are checked by a validator bound
 * to the login button, and the phone's spaces are stripped before UserUtils.login is called. On
 * success the app's first-set flag decides the next step: LockPatternActivity is opened for result
 * 2003, or MainActivity is opened and every registered activity is closed. On start the screen may
 * open LockPatternActivity for result 2001, and onActivityResult maps each result code to a form
 * reset, a prefill or the main screen. A layout listener hides the service phone row while the
 * root layout has shrunk by more than a quarter of the screen height.
 */
package com.zalraria.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalraria.App;
import com.zalraria.R;
import com.zalraria.ui.avalidations.EditTextModel;
import com.zalraria.ui.avalidations.ViewValidator;
import com.zalraria.ui.avalidations.validation.MobileValidation;
import com.zalraria.ui.avalidations.validation.PasswordValidation;
import com.zalraria.ui.base.BaseActivity;
import com.zalraria.ui.view.watcher.PhoneNumberTextWatcher;
import com.zalraria.utils.AuthoSharePreference;
import com.zalraria.utils.DialogUtils;
import com.zalraria.utils.KeyWordUtils;
import com.zalraria.utils.UserUtils;

import org.xutils.x;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/*
登录界面
 */
public class LoginActivity extends BaseActivity {

    //根布局
    @ViewInject(R.id.layout_root)
    private RelativeLayout layoutRoot;
    //密码
    @ViewInject(R.id.edit_password)
    private EditText editPassword;
    //服务电话布局
    @ViewInject(R.id.layout_tel)
    private LinearLayout layoutTel;
    //注册按钮
    @ViewInject(R.id.btn_register)
    private Button btnRegister;
    //登录按钮
    @ViewInject(R.id.btn_login)
    private Button btnLogin;




    //用户名
    @ViewInject(R.id.edit_user_name)
    private EditText editUserName;

    /**
     * Its id goes to KeyWordUtils.pullKeywordTop in initView, together with the root and register
     * button ids.
     */
    @ViewInject(R.id.layout_content)
    private ScrollView layoutContent;
    /**
     * Filled in initView with the number from App.instance.getTel().
     */
    @ViewInject(R.id.texttel)
    private TextView texttel;
    @ViewInject(R.id.txt_right_link)
    private TextView textRightLink;


    //返回按钮
    @Event(R.id.btn_back)
    private void onBackButtonClick(View v) {
        // The back key also reaches this method, through onKeyDown.
        finish();
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }
    //验证码登录按钮
    @Event(R.id.btn_code_login)
    private void onCodeLoginButtonClick(View v) {
        Intent intent = new Intent(this, LoginCodeActivity.class);
        // A RESULT_OK for request 2003 sends the user to the main screen in onActivityResult.
        this.startActivityForResult(intent, 2003);
        overridePendingTransition(R.anim.layout_alpha_in, R.anim.layout_alpha_out);
    }
    //忘记密码
    @Event(R.id.txt_right_link)
    private void onForgotPasswordTextClick(View v){
        startActivity(new Intent(this,InitPwdActivity.class));
    }
    //登录按钮
    @Event(R.id.btn_login)
    private void onLoginButtonClick(View v) {
        final String userName = editUserName.getText().toString();
        final String password = editPassword.getText().toString();
        // The watcher inserts spaces as the number is typed, so "138 0013 8000" becomes
        // "13800138000" here. The password is passed as typed, without trimming.
        final String tel = userName.replace(" ", "");
         //表单验证
        if(formValidator.validate()){
        login(tel, password);
        }

    }

    //注册按钮
    @Event(R.id.btn_register)
    private void onRegisterButtonClick(View v) {
        Intent intent = new Intent(this, RegisterActivity.class);
        // On RESULT_OK, onActivityResult copies the REG_USER extra into the user name field.
        this.startActivityForResult(intent, 2002);
    }

    @Override
    protected void initView() {
        super.initView();

        // 设置表单验证
        this.formValidator = new ViewValidator(this)
                .setButton(btnLogin)
                .add(new EditTextModel(editUserName, new MobileValidation()))
                .add(new EditTextModel(editPassword, new PasswordValidation()))
                .execute();

        texttel.setText(App.instance.getTel());

        // 设置输入手机号码时，增添分隔
        editUserName.addTextChangedListener(new PhoneNumberTextWatcher(editUserName));

        //软键盘弹出时上移内容
        KeyWordUtils.pullKeywordTop(this, layoutRoot.getId(), btnRegister.getId(), layoutContent.getId());

        //获取屏幕高度
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // On a screen 1920 pixels tall, mKeyHeight below becomes 480.
        int height = wm.getDefaultDisplay().getHeight();
        //阀值设置为屏幕高度的1/4
        final int mKeyHeight = height / 4;
        //监听被顶起当软键盘事件
        layoutRoot.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                //只要布局向上弹的高度>屏幕高度的1/4，就认为是软键盘显示了
                if (oldBottom - bottom > mKeyHeight) {
                    // INVISIBLE keeps the row's space in the layout while hiding it.
                    layoutTel.setVisibility(View.INVISIBLE);
                } else if (bottom - oldBottom > mKeyHeight) {//软键盘收起的事件处理
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            layoutTel.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        });

        // 账号在别处登录
        if (getIntent().getBooleanExtra("KICK_LOGIN", false)) {
            // When KICK_LOGIN is set, the pattern unlock attempt and the clearing of the SMS flag
            // wait until the alert's button is pressed.
            DialogUtils.alertDialog("账号信息", "您的账号已经在别处登录", DialogUtils.ICON_INFO, LoginActivity.this, new DialogUtils.DialogListener() {
                @Override
                public void onClick(int which) {
                    showLockPatternActivity();
                    AuthoSharePreference.putisSms(LoginActivity.this,false);
                }
            });
        } else {
            //显示登录界面的时候
            AuthoSharePreference.putisSms(LoginActivity.this,false);
            //判断密码登录是否主动退出
            boolean out=AuthoSharePreference.getbigOut(LoginActivity.this);
            //如果没有主动退出
            if (out==false) {
                showLockPatternActivity();
            }else{//主动退出
                getApp().setFirstSetLockPattern(true);
            }
        }


    }

    // 登录
    public void login(String tel, String password) {
        // Each branch of the listener posts its UI work with runOnUiThread, so it runs on the UI
        // thread whichever thread calls finish.
        UserUtils.login(this, tel, password, "0", false, new UserUtils.LoginListener() {
            @Override
            public void finish(boolean loginStatus, final String message) {
                if (loginStatus) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The result is set before either branch, so the calling activity sees
                            // RESULT_OK both times.
                            setResult(Activity.RESULT_OK);
                            if (getApp().isFirstSetLockPattern()) {
                                // Clearing the flag before launching means later logins go
                                // straight to MainActivity. The extra is false here, while
                                // showLockPatternActivity passes true.
                                getApp().setFirstSetLockPattern(false);
                                Intent intent = new Intent(LoginActivity.this, LockPatternActivity.class);
                                intent.putExtra("LOCK_PATTERN_STATUS", false);
                                LoginActivity.this.startActivityForResult(intent, 2003);
                            } else {
                                startActivity(MainActivity.class);
                                LoginActivity.this.finish();
                                // Closes every activity registered through addAllActivity,
                                // including this one.
                                getApp().finishallActivity();
                                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                            }
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(LoginActivity.this, message, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The registration screen returns the phone it registered in REG_USER.
        if (requestCode == 2002 && resultCode == Activity.RESULT_OK) {
            String tel = data.getStringExtra("REG_USER");
            editUserName.setText(tel);
        } else if (requestCode == 2001 && resultCode == 1002) {
            editUserName.setText("");
            editUserName.requestFocus();

            getApp().setFirstSetLockPattern(true);
        } else if (requestCode == 2001 && resultCode == 1001) {
            String userName = getApp().getLastLoginUser();
            // A null or empty last user leaves the fields untouched, but the first-set flag is
            // still set below.
            if (userName != null && !userName.equals("")) {
                editUserName.setText(userName);
                editPassword.requestFocus();
            }

            getApp().setFirstSetLockPattern(true);
        } else if (requestCode == 2001 && resultCode == Activity.RESULT_OK) {
            startActivity(MainActivity.class);
            finish();
            getApp().finishallActivity();
            overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
        }else if (requestCode == 2003 && resultCode == Activity.RESULT_OK) {
            startActivity(MainActivity.class);
            finish();
            getApp().finishallActivity();
            overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
        }
        // Runs after the branches for every request and result code.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Registering here lets finishallActivity close this screen later. Injection must come
        // before initView, which reads the injected views.
        getApp().addAllActivity(this);
        x.view().inject(this);
        initView();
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

    @Override
    protected void onResume() {
        super.onResume();
    }


    public void showLockPatternActivity() {
        boolean lockPatternStatus = getApp().getLockPatternFlag();
        String lockPattern = getApp().getLockPattern();
        // Needs the pattern flag on and a non-empty stored pattern. Otherwise nothing starts and
        // the login form stays on screen.
        if (lockPatternStatus && lockPattern != null && !lockPattern.equals("")) {
            Intent intent = new Intent(this, LockPatternActivity.class);
            intent.putExtra("LOCK_PATTERN_STATUS", true);
            this.startActivityForResult(intent, 2001);
        }
    }
}
