/*
 * Plain TextView subclass that adds nothing beyond the two-argument constructor used for layout
 * inflation.
 */
package com.zalraria.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 金额文字（理财账户的余额、总额等），按 TextView 显示
 */
public class RunningTextView extends TextView {

	public RunningTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
