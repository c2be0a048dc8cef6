/*
 * Keeps the icons, labels and colour pairs passed to init. It draws its own face as one white
 * 16x2dp bar per icon, stacked vertically. boom() adds a dimmed overlay to the activity content
 * view, with one 60dp row per icon, and the shadow field doubles as the open flag. A second boom()
 * while the menu is open does nothing, and dismiss() clears the flag. init must run before boom,
 * and setTextViewColor only affects rows built by later boom calls.
 */
package com.zalraria.widget.boommenu;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 弹出菜单按钮：按钮上按子按钮个数显示横条（Bar），boom() 在半透明遮罩上弹出一列长条子按钮，
 * 点击子按钮回调 OnSubButtonClickListener.onClick(序号)，点击遮罩收起。
 */
public class BoomMenuButton extends FrameLayout {

	public interface OnSubButtonClickListener {
		void onClick(int buttonIndex);
	}

	/**
	 * Parallel arrays indexed by sub-button. drawables.length sets the count, so strings and
	 * colors must be at least that long.
	 */
	private Drawable[] drawables;
	private String[] strings;
	private int[][] colors;
	private int textViewColor = Color.WHITE;
	private OnSubButtonClickListener onSubButtonClickListener;
	/**
	 * Holds the overlay while it is shown; null when the menu is collapsed.
	 */
	private FrameLayout shadow;

	public BoomMenuButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 设置子按钮：图标、文字和颜色（colors[i][0] 为按下色，colors[i][1] 为常态色）。
	 * 子按钮直接显示、没有动画，animationOptions（各段动画的缓动和旋转角度，调用方都传 null）不起作用。
	 */
	public void init(Drawable[] drawables, String[] strings, int[][] colors, Types.ButtonType buttonType,
			Types.BoomType boomType, Types.PlaceType placeType, Object... animationOptions) {
		this.drawables = drawables;
		this.strings = strings;
		this.colors = colors;

		// Clears earlier bars, so calling init again rebuilds the stack instead of adding to it.
		removeAllViews();
		LinearLayout bars = new LinearLayout(getContext());
		bars.setOrientation(LinearLayout.VERTICAL);
		// With three icons, the stack is 2+3+2+3+2 = 12dp tall.
		for (int i = 0; i < drawables.length; i++) {
			Bar bar = new Bar(getContext());
			bar.setColor(Color.WHITE);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(16), dp(2));
			params.topMargin = i == 0 ? 0 : dp(3);
			bars.addView(bar, params);
		}
		addView(bars, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
	}

	public void setTextViewColor(int color) {
		this.textViewColor = color;
	}

	public void setOnSubButtonClickListener(OnSubButtonClickListener onSubButtonClickListener) {
		this.onSubButtonClickListener = onSubButtonClickListener;
	}

	/** 弹出子按钮 */
	public void boom() {
		// Does nothing before init or while the menu is already open.
		if (drawables == null || shadow != null) {
			return;
		}
		// Attaches to the activity's content frame, so the overlay covers all of the screen
		// content and not only this view.
		final ViewGroup root = (ViewGroup) getRootView().findViewById(android.R.id.content);
		shadow = new FrameLayout(getContext());
		shadow.setBackgroundColor(0x88000000);
		// Tapping the dimmed area outside the rows collapses the menu.
		shadow.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss(root);
			}
		});
		LinearLayout buttons = new LinearLayout(getContext());
		buttons.setOrientation(LinearLayout.VERTICAL);
		for (int i = 0; i < drawables.length; i++) {
			LinearLayout button = new LinearLayout(getContext());
			button.setGravity(Gravity.CENTER_VERTICAL);
			StateListDrawable background = new StateListDrawable();
			// The pressed state is added first because StateListDrawable uses the first matching
			// entry. The empty state set matches everything, so it must come last.
			background.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(colors[i][0]));
			background.addState(new int[] {}, new ColorDrawable(colors[i][1]));
			button.setBackground(background);
			ImageView image = new ImageView(getContext());
			image.setImageDrawable(drawables[i]);
			LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(dp(40), dp(40));
			imageParams.setMargins(dp(10), 0, dp(10), 0);
			button.addView(image, imageParams);
			TextView text = new TextView(getContext());
			text.setText(strings[i]);
			text.setTextColor(textViewColor);
			button.addView(text);
			// Copied into a final local so each row's listener reports its own index.
			final int index = i;
			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Dismisses before the callback, so the listener can call boom() again and get
					// a new overlay.
					dismiss(root);
					if (onSubButtonClickListener != null) {
						onSubButtonClickListener.onClick(index);
					}
				}
			});
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(60));
			params.topMargin = i == 0 ? 0 : dp(10);
			buttons.addView(button, params);
		}
		LayoutParams buttonsParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
				Gravity.CENTER);
		buttonsParams.setMargins(dp(40), 0, dp(40), 0);
		shadow.addView(buttons, buttonsParams);
		root.addView(shadow, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/**
	 * Setting shadow to null lets boom() open the menu again.
	 */
	private void dismiss(ViewGroup root) {
		root.removeView(shadow);
		shadow = null;
	}

	private int dp(float value) {
		// Truncates to whole pixels, so a result of 2.5px becomes 2.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
	}
}
