package com.zalraria.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zalraria.App;
import com.zalraria.R;
import com.zalraria.ui.base.BaseActivity;

import org.xutils.x;
import org.xutils.view.annotation.ViewInject;

/**
 * 联系我们
 *
 */
public class ContactActivity extends BaseActivity {


    @ViewInject(R.id.htv_tel)
    TextView htvTel;
    @ViewInject(R.id.text_version_info)
    TextView txtVersionInfo;
    @ViewInject(R.id.text_copyright)
    TextView textCopyRight;


    private View.OnClickListener mlistener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.icon_back:
                    finish();
                    break;

                case R.id.htv_tel:
                    // Hyphens are removed before the tel: URI is built, so 010-1234 becomes
                    // 0101234. ACTION_VIEW with a tel URI opens the dialer with the number filled
                    // in rather than placing the call.
                    String tel = App.instance.getTel().replace("-", "");
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:" + tel));
                    startActivity(intent);
                    break;
            }
        }
    };


    @Override
    protected void initView() {
        super.initView();

        findViewById(R.id.icon_back).setOnClickListener(mlistener);
        // 拨打电话
        htvTel.setOnClickListener(mlistener);

        // The label is this fixed prefix followed by the version name from getVerCodeName.
        String versionInfo = "Android版：V";
        versionInfo += getApp().getVerCodeName();
        txtVersionInfo.setText(versionInfo);

        String telPhone = App.instance.getTel();
        htvTel.setText(telPhone);

        textCopyRight.setText(App.instance.getCompanyCopyRight());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact);
        // Must follow setContentView so the injected TextViews exist before initView sets their
        // text.
        x.view().inject(this);

        initView();
    }

}
