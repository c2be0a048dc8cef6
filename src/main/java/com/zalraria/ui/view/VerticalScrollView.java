/*
 * ScrollView that tells the pull-to-refresh layout, through Pullable, whether it sits at its top
 * or bottom edge.
 */
package com.zalraria.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

import com.zalraria.widget.pullview.Pullable;

/**
 * 可放在 PullToRefreshLayout 中的竖向 ScrollView；内部的横向滑动视图（ScrollViewPager）
 * 在左右滑动时阻止它拦截触摸。没有更多数据时由调用方 setCanPullUp(false) 关闭上拉加载。
 */
public class VerticalScrollView extends ScrollView implements Pullable {

	private boolean canPullUp = true;

	public VerticalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCanPullUp(boolean canPullUp) {
		this.canPullUp = canPullUp;
	}

	@Override
	public boolean canPullDown() {
		return getScrollY() == 0;
	}

	@Override
	public boolean canPullUp() {
		// Bottom is reached when the scroll offset covers child height minus view height, e.g.
		// child 2000 and view 800 need scrollY 1200; an empty view counts as at the bottom.
		return canPullUp && (getChildCount() == 0 || getScrollY() >= getChildAt(0).getHeight() - getMeasuredHeight());
	}
}
