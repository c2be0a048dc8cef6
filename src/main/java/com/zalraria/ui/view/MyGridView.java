/*
 * Grid view that measures tall enough for every row and hands vertical drags back to a parent
 * VerticalScrollView set by the caller.
 */
package com.zalraria.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;

/**
 * 放在竖向 ScrollView 中的网格：按全部内容的高度显示，自身不滚动，上下滑动都交给父 ScrollView。
 */
public class MyGridView extends GridView {

	private VerticalScrollView parentVerticalScrollView;

	public MyGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setParentVerticalScrollView(VerticalScrollView parentVerticalScrollView) {
		this.parentVerticalScrollView = parentVerticalScrollView;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// An AT_MOST spec with a huge height lets the grid size itself to all its rows; the shift
		// keeps the value inside MeasureSpec's size bits.
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean handled = super.onTouchEvent(ev);
		// GridView 开始滑动时会阻止父视图拦截，这里交还给父 ScrollView
		if (parentVerticalScrollView != null && ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
			parentVerticalScrollView.requestDisallowInterceptTouchEvent(false);
		}
		return handled;
	}
}
