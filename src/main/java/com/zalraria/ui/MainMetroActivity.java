/*
 * Minimal screen that inflates activity_main_metro, binds its click handlers through xUtils and
 * closes when the back view is tapped.
 */
package com.zalraria.ui;

import android.os.Bundle;
import android.view.View;

import com.zalraria.R;
import com.zalraria.ui.base.BaseActivity;

import org.xutils.x;
import org.xutils.view.annotation.Event;

public class MainMetroActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_metro);
        x.view().inject(this);
        initView();
    }

    @Override
    protected void initView() {
        super.initView();
    }

    /**
     * Bound by x.view().inject in onCreate; it only finishes this activity.
     */
    @Event(R.id.back)
    private void onBackButtonClick(View view){
        finish();
    }
}
