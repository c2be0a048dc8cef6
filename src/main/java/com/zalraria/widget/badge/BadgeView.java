/*
 * Styles itself as a red rounded pill with bold white 10sp text and 5dp side padding. It then
 * takes the target's place in its parent: a new FrameLayout fills that slot, holding the target
 * and, above it at the top right, this badge. show and hide only change visibility.
 */
package com.zalraria.widget.badge;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Arrays;

/**
 * 角标：把目标视图放进一个 FrameLayout，在其右上角叠加显示文字（如未读数）。
 * 创建后隐藏，调用 show 显示。
 */
public class BadgeView extends TextView {

	public BadgeView(Context context, View target) {
		super(context);
		float density = getResources().getDisplayMetrics().density;
		float[] radii = new float[8];
		// Fills all eight radii, x and y for each of the four corners, with 8dp.
		Arrays.fill(radii, 8 * density);
		ShapeDrawable background = new ShapeDrawable(new RoundRectShape(radii, null, null));
		background.getPaint().setColor(Color.RED);
		setBackground(background);
		setTextColor(Color.WHITE);
		setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
		setTypeface(Typeface.DEFAULT_BOLD);
		setGravity(Gravity.CENTER);
		setPadding((int) (5 * density), 0, (int) (5 * density), 0);
		setVisibility(View.GONE);

		// 用 FrameLayout 替换目标在父布局中的位置
		ViewGroup parent = (ViewGroup) target.getParent();
		// The target must already have a ViewGroup parent. Its index and layout params are
		// captured before removal so the container gets the same position and size.
		int index = parent.indexOfChild(target);
		ViewGroup.LayoutParams params = target.getLayoutParams();
		// Removal has to come first, because adding a view that still has a parent throws
		// IllegalStateException.
		parent.removeView(target);
		FrameLayout container = new FrameLayout(context);
		parent.addView(container, index, params);
		container.addView(target);
		FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT);
		badgeParams.setMargins(0, (int) (5 * density), (int) (5 * density), 0);
		// The badge is added after the target, so it draws on top, inset 5dp from the top and
		// right edges.
		container.addView(this, badgeParams);
	}

	public void show() {
		setVisibility(View.VISIBLE);
	}

	/** 隐藏角标；不做渐隐动画，animate 不起作用 */
	public void hide(boolean animate) {
		setVisibility(View.GONE);
	}
}
