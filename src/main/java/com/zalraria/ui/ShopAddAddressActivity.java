/*
 * Form for adding a new shipping address or editing the one chosen in ShopAddressListActivity,
 * which shares it through the static selectAddress. Fields are checked in order (contact name,
 * phone, post code, address), and the first empty one gets a toast and focus. A valid form posts
 * addAddress, or editAddress with the chosen id, from a background AsyncTask while a progress
 * dialog shows. On success the screen returns RESULT_OK and closes; otherwise the dialog closes
 * with the server's message or a network error text.
 */
package com.zalraria.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zalraria.App;
import com.zalraria.R;
import com.zalraria.ui.base.BaseActivity;
import com.zalraria.utils.DialogUtils;
import com.zalraria.utils.HttpUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.xutils.x;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

public class ShopAddAddressActivity extends BaseActivity {
    /**
     * Boolean intent extra; true opens the form in edit mode.
     */
    public static final String KEY_IS_EDIT = "isEdit";

    @ViewInject(R.id.edit_post_code)
    EditText editPostCode;
    @ViewInject(R.id.edit_address)
    EditText editAddress;
    @ViewInject(R.id.edit_tel)
    EditText editTel;
    @ViewInject(R.id.edit_linkman)
    EditText editLinkman;
    @ViewInject(R.id.btn_next)
    Button btnNext;
    @ViewInject(R.id.text_title)
    TextView textView;

    boolean isEdit = false;

    @Event(R.id.btn_back)
    private void onBackButtonClick(View view) {
        finish();
    }

    @Event(R.id.btn_next)
    private void onNextButtonClick(View view) {
        final String linkman = editLinkman.getText().toString();
        // Only the phone is trimmed, so the other fields pass the empty check when they hold
        // nothing but spaces.
        final String tel = editTel.getText().toString().trim();
        // Holds the post code field and is sent as postCode.
        final String email = editPostCode.getText().toString();
        final String address = editAddress.getText().toString();
        if(TextUtils.isEmpty(linkman)){
            Toast.makeText(this,"请输入收货人姓名",Toast.LENGTH_SHORT).show();
            editLinkman.requestFocus();
            return;
        }
        if(TextUtils.isEmpty(tel)){
            Toast.makeText(this,"请输入手机号码",Toast.LENGTH_SHORT).show();
            editTel.requestFocus();
            return;
        }
        if(TextUtils.isEmpty(email)){
            Toast.makeText(this,"请输入邮政编码",Toast.LENGTH_SHORT).show();
            editPostCode.requestFocus();
            return;
        }
        if(TextUtils.isEmpty(address)){
            Toast.makeText(this,"请输入收货地址",Toast.LENGTH_SHORT).show();
            editAddress.requestFocus();
            return;
        }

        DialogUtils.showProgressDialog(this,"正在添加收货地址...");

        final Map<String,String> params = new HashMap<String, String>();
        if(isEdit){
            params.put("cmd","editAddress");
            // Edit mode sends the id of ShopAddressListActivity.selectAddress so the server
            // updates that record.
            params.put("id", ShopAddressListActivity.selectAddress.getId());

        }else{
            params.put("cmd","addAddress");
        }
        params.put("merchantId", getApp().getUserInfo().getMerchantNo());
        params.put("linkman", linkman);
        params.put("tel", tel);
        params.put("postCode", email);
        params.put("linkman", linkman);
        params.put("address", address);
        putAsyncTask(new AsyncTask<String, String, Boolean>() {
            @Override
            protected Boolean doInBackground(String... data) {
                try {
                    // Runs off the UI thread, so the success path posts its UI work through
                    // runOnUiThread.
                    String result = HttpUtils.httpPost(App.instance.getRequestUrl().shopUrl(),params);
                    // An empty response returns false and hides the progress dialog.
                    if (result != null && ! result.equals("") ) {
                        JSONObject json = new JSONObject(result);
                        // A missing success or message field throws and is reported by the catch
                        // block as a network failure.
                        boolean success = json.getBoolean("success");
                        String message = json.getString("message");
                        if (success) {

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    DialogUtils.hideProgressDialog(ShopAddAddressActivity.this);
                                    setResult(RESULT_OK);
                                    ShopAddAddressActivity.this.finish();
                                }
                            });
                            return true;
                        }else{
                            DialogUtils.hideProgressDialog(ShopAddAddressActivity.this, message);
                        }
                    }else{
                        DialogUtils.hideProgressDialog(ShopAddAddressActivity.this,"编辑失败，请检查网络");
                    }
                }catch (Exception e) {
                    DialogUtils.hideProgressDialog(ShopAddAddressActivity.this,"编辑失败，请检查网络");
                }
                // Every path except success ends here.
                return false;
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_add_address);
        x.view().inject(this);
        initView();
    }

    @Override
    protected void initView() {
        super.initView();
        if(!isLoginAndLoadConfig()){
            finish();
        }
        // Edit mode follows the extra alone, but the fields are prefilled only when a selected
        // address exists.
        isEdit = getIntent().getBooleanExtra(KEY_IS_EDIT,false);
        if(isEdit && ShopAddressListActivity.selectAddress != null){

            editLinkman.setText(ShopAddressListActivity.selectAddress.getLinkman());
            editTel.setText(ShopAddressListActivity.selectAddress.getTel());
            editPostCode.setText(ShopAddressListActivity.selectAddress.getPostCode());
            editAddress.setText(ShopAddressListActivity.selectAddress.getAddress());
            btnNext.setText("修改");
            textView.setText("修改地址");
        }
        // The watcher formats the number as it is typed; only trim is applied later, so any
        // separators it inserts are sent with the number.
        editTel.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
    }
}
