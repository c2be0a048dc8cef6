/*
 * Shows the item_discount layout as its own screen, binding views through xUtils injection before
 * the base class view setup runs.
 */
package com.zalraria.ui;

import android.os.Bundle;

import com.zalraria.R;
import com.zalraria.ui.base.BaseActivity;

import org.xutils.x;

public class TestDiscountActivity extends BaseActivity {


	@Override
	protected void initView() {
		super.initView();

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.item_discount);
		x.view().inject(this);

		initView();
	}

}
