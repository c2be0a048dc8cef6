/*
 * ViewPager whose finger paging can be switched off and which shares touches with a parent
 * VerticalScrollView: the parent is blocked at touch-down, then each move's direction decides
 * which of them scrolls.
 */
package com.zalraria.ui.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager：可关闭手指滑动翻页；放在竖向 ScrollView 中时，左右滑动期间不让父 ScrollView 拦截，
 * 上下滑动交给父 ScrollView。
 */
public class ScrollViewPager extends ViewPager {

	private boolean enableTouchScroll = true;
	private VerticalScrollView parentVerticalScrollView;
	private float downX, downY;

	public ScrollViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setEnableTouchScroll(boolean enableTouchScroll) {
		this.enableTouchScroll = enableTouchScroll;
	}

	public void setParentVerticalScrollView(VerticalScrollView parentVerticalScrollView) {
		this.parentVerticalScrollView = parentVerticalScrollView;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (parentVerticalScrollView != null) {
			switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = ev.getX();
				downY = ev.getY();
				// Blocked from the first touch so the parent cannot take the gesture before its
				// direction is known.
				parentVerticalScrollView.requestDisallowInterceptTouchEvent(true);
				break;
			case MotionEvent.ACTION_MOVE:
				// Ties count as horizontal: moving 10px right and 10px down keeps the parent
				// blocked.
				boolean horizontal = Math.abs(ev.getX() - downX) >= Math.abs(ev.getY() - downY);
				parentVerticalScrollView.requestDisallowInterceptTouchEvent(horizontal);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				parentVerticalScrollView.requestDisallowInterceptTouchEvent(false);
				break;
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// When disabled the pager neither intercepts nor consumes touches, so its children and
		// parents still receive them.
		return enableTouchScroll && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return enableTouchScroll && super.onTouchEvent(ev);
	}
}
