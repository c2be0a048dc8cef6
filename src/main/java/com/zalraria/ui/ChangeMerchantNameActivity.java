/*
 * Lets the user rename the merchant. The screen opens only when the app holds merchant info,
 * prefills the field with the current name, and on the next button checks the trimmed input and
 * sends it to the server on a worker thread. upload starts that thread, and postChangeAccountInfo
 * makes the blocking post and parses the JSON reply, posting its toasts and final updates back
 * with runOnUiThread. Only a reply with success true writes the new name into both the user info
 * and the merchant info, sets result code 20 and closes the screen. Every other outcome leaves
 * both records untouched and shows a toast.
 */
package com.zalraria.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.zalraria.App;
import com.zalraria.R;
import com.zalraria.model.MerchantInfo;
import com.zalraria.ui.base.BaseActivity;
import com.zalraria.utils.DialogUtils;
import com.zalraria.utils.HttpUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 修改商户信息
 */
public class ChangeMerchantNameActivity extends BaseActivity {
    private EditText mMerchantNameEditText;
    /**
     * Shared merchant record from the App, kept so the success path can update its merchantName in
     * place. onCreate closes the screen when it is null, so later code may assume it is set.
     */
    private MerchantInfo merchantInfo;


    /**
     * Passed to the error alert that upload shows; its click handler takes no action, so the user
     * stays on this screen.
     */
    private DialogUtils.DialogListener dialogListener = new DialogUtils.DialogListener() {
        @Override
        public void onClick(int b) {

        }
    };
    /**
     * Routes clicks from the back icon and the next button, both wired in initView; other ids fall
     * through the switch with no effect.
     */
    private View.OnClickListener mlistener = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.icon_back:
                    finish();
                    break;
                case R.id.btn_next:
                    toNext();
                    break;
            }
        }
    };

    /**
     * Rejects an empty or whitespace-only name with a toast and refocus; for example "   " trims
     * to "" and is rejected. Otherwise it starts the upload.
     */
    private void toNext() {
        String name = mMerchantNameEditText.getText()
                .toString().trim();
        if (TextUtils.isEmpty(name)) {
            Toast.makeText(this, "请输入新的商户名称", Toast.LENGTH_SHORT).show();
            mMerchantNameEditText.requestFocus();
        } else {
            // The shared merchant info takes the new name only once the server accepts it.
            upload();
        }
        }


    @Override
    protected void initView() {
        super.initView();

        findViewById(R.id.icon_back).setOnClickListener(mlistener);
        findViewById(R.id.btn_next).setOnClickListener(mlistener);
        mMerchantNameEditText = (EditText) findViewById(R.id.MerchantName);
        // Prefills the field from the user info rather than from merchantInfo; the success path
        // sets both to the same value.
        mMerchantNameEditText.setText(getUserInfo().getMerchantName());

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_merchant_name_info);

        // With no merchant info there is nothing to rename, so the screen closes before initView
        // binds any views.
        merchantInfo = getApp().getMerchantInfo();
        if (merchantInfo == null) {
            finish();
        } else {
            initView();
        }

    }


    /**
     * 修改商户名称
     */
    public void postChangeAccountInfo() {
        // The name is read and trimmed again here, on the worker thread, instead of being passed
        // from toNext. The final copy is what the success Runnable stores.
        final String MerchantName = mMerchantNameEditText.getText().toString().trim();

        String url = App.instance.getRequestUrl().webappUrl();
        DialogUtils.showProgressDialog(this, "正在上传商户信息，请稍后...");

        Map<String, String> keyValues = new HashMap<String, String>();
        keyValues.put("cmd", "changeMerchantName");
        keyValues.put("merchantId", getUserInfo().getMerchantNo());


        keyValues.put("merchantName", MerchantName);


        // A null reply is treated as a network failure and reported in the else branch below.
        String responseString = HttpUtils.post(url, keyValues, null);
        DialogUtils.hideProgressDialog(this);
        if (responseString != null) {
            try {
                JSONObject jsonObject = new JSONObject(responseString);
                // getBoolean and getString throw when a key is missing or has the wrong type. That
                // lands in the catch, which shows the reset-terminal toast instead of the server
                // message.
                final boolean success = jsonObject.getBoolean("success");
                final String message = jsonObject.getString("message");
                if (success) {
                    // Result code 20 tells the calling screen that the name changed; it is set
                    // before finish so the caller receives it.
                    setResult(20);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            getUserInfo().setMerchantName(MerchantName);
                            merchantInfo.merchantName = MerchantName;
                            Toast.makeText(getApplicationContext(),
                                    message, Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    });

                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(ChangeMerchantNameActivity.this,
                                    message, Toast.LENGTH_SHORT)
                                    .show();

                        }
                    });
                }
            } catch (Exception ex) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ChangeMerchantNameActivity.this,
                                "商户信息修改失败，请重新调用\"重置终端信息\"!",
                                Toast.LENGTH_SHORT).show();
                    }
                });
            }
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast
                            .makeText(ChangeMerchantNameActivity.this, "商户信息修改失败，请检测网络状态!",
                                    Toast.LENGTH_SHORT).show();

                }
            });
        }
    }


    /**
     * 将此商户的信息上传到服务器
     */
    public void upload() {
        // postChangeAccountInfo blocks on the network, so it runs on a new thread. Any exception
        // that escapes it, such as one from the dialog or HTTP helpers, is shown as an error alert
        // on the UI thread.
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    postChangeAccountInfo();
                } catch (Exception ex) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DialogUtils.alertDialog("错误提示",
                                    "商户开通时报错!",
                                    DialogUtils.ICON_ERROR,
                                    ChangeMerchantNameActivity.this,
                                    dialogListener);
                        }
                    });
                }
            }
        }).start();
    }


}
