/*
 * Screen with only a back button; it inflates its layout, injects the click handler and calls the
 * base initView.
 */
package com.zalraria.ui;

import android.os.Bundle;
import android.view.View;

import com.zalraria.R;
import com.zalraria.ui.base.BaseActivity;

import org.xutils.x;
import org.xutils.view.annotation.Event;

public class ShareActivity extends BaseActivity {

    @Event(R.id.btn_back)
    private void onBackButtonClick(View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        x.view().inject(this);
        initView();
    }

    @Override
    protected void initView() {
        super.initView();
    }
}
