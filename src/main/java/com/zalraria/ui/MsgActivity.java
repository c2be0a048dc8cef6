/*
 * Shows the title and body of one message, taken from intent extras. The view fields are injected
 * first and then filled in initView.
 */
package com.zalraria.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zalraria.R;
import com.zalraria.ui.base.BaseActivity;

import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 内部消息详情：标题（extra "linkTitle"）与消息内容（extra "pushMessage"）
 */
public class MsgActivity extends BaseActivity {
	@ViewInject(R.id.text_title)
	TextView textTitle;
	@ViewInject(R.id.MessageContent)
	TextView textContent;

	@Event(R.id.btn_back)
	private void onBackButtonClick(View view) {
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_msg);
		x.view().inject(this);
		// Must come after injection, because textTitle and textContent are null until inject runs.
		initView();
	}

	@Override
	protected void initView() {
		super.initView();
		textTitle.setText(getIntent().getStringExtra("linkTitle"));
		textContent.setText(getIntent().getStringExtra("pushMessage"));
	}
}
