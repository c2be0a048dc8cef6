/*
 * Keeps a bottom control visible above the soft keyboard by scrolling a ScrollView whenever the
 * window's visible frame shrinks.
 */
package com.zalraria.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;

/**
 * 软键盘工具类
 */
public class KeyWordUtils {

	/**
	 * 软键盘弹出时滚动内容，使底部的控件露在键盘上方
	 * @param activity 界面
	 * @param rootId 根布局
	 * @param bottomViewId 要露出的底部控件
	 * @param scrollViewId 内容所在的ScrollView
	 */
	public static void pullKeywordTop(Activity activity, int rootId, int bottomViewId, int scrollViewId) {
		final View root = activity.findViewById(rootId);
		final View bottomView = activity.findViewById(bottomViewId);
		final ScrollView scrollView = (ScrollView) activity.findViewById(scrollViewId);
		// Runs on each global layout of the root, so it reacts again whenever the keyboard changes
		// the visible frame.
		root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				Rect visible = new Rect();
				root.getWindowVisibleDisplayFrame(visible);
				// 不可见高度超过根布局的1/4视为键盘弹出
				if (root.getRootView().getHeight() - visible.bottom > root.getRootView().getHeight() / 4) {
					int[] location = new int[2];
					bottomView.getLocationInWindow(location);
					// Distance the control's bottom sits below the visible frame; a control at y
					// 1500 and 100 tall with the frame ending at 1100 needs 500.
					int offset = location[1] + bottomView.getHeight() - visible.bottom;
					if (offset > 0) {
						scrollView.smoothScrollBy(0, offset);
					}
				}
			}
		});
	}
}
