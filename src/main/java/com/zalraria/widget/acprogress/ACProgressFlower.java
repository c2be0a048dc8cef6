/*
 * Builds a title-less dialog whose content is a 100dp square with a rounded background in the
 * builder's colour and alpha. A spinner half that size sits centred in the square. The window
 * background is transparent, so only the rounded square shows. The Builder holds the colour
 * (default black) and alpha (default 0.5) until build() constructs the dialog.
 */
package com.zalraria.widget.acprogress;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * 等待进度框：半透明圆角背景上的转圈进度
 */
public class ACProgressFlower extends Dialog {

	private ACProgressFlower(Builder builder) {
		super(builder.context);
		// Must come before setContentView, because the platform rejects window features requested
		// after content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Context context = builder.context;
		// Converts 100dp to pixels; at density 2 this is 200px, which gives a 25px corner radius
		// and a 100px spinner.
		int size = (int) (100 * context.getResources().getDisplayMetrics().density);
		GradientDrawable background = new GradientDrawable();
		background.setColor(builder.bgColor);
		// Scales alpha from 0-1 to 0-255 with truncation, so 0.5 gives 127.
		background.setAlpha((int) (builder.bgAlpha * 255));
		background.setCornerRadius(size / 8f);
		FrameLayout layout = new FrameLayout(context);
		layout.setBackground(background);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size / 2, size / 2, android.view.Gravity.CENTER);
		layout.addView(new ProgressBar(context), params);
		setContentView(layout, new FrameLayout.LayoutParams(size, size));
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	public static class Builder {
		private final Context context;
		private int bgColor = Color.BLACK;
		private float bgAlpha = 0.5f;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder bgColor(int color) {
			this.bgColor = color;
			return this;
		}

		public Builder bgAlpha(float alpha) {
			this.bgAlpha = alpha;
			return this;
		}

		public ACProgressFlower build() {
			return new ACProgressFlower(this);
		}
	}
}
