package com.zalraria.widget.pullview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.zalraria.widget.swipemenulistview.SwipeMenuListView;

/**
 * 可下拉刷新、上拉加载的列表，也可设置侧滑菜单（见 SwipeMenuListView）。
 * 没有更多数据时由调用方 setCanPullUp(false) 关闭上拉加载。
 */
public class PullableListView extends SwipeMenuListView implements Pullable {

	private boolean canPullUp = true;

	public PullableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCanPullUp(boolean canPullUp) {
		this.canPullUp = canPullUp;
	}

	@Override
	public boolean canPullDown() {
		if (getCount() == 0) {
			return true;
		}
		View first = getChildAt(0);
		return getFirstVisiblePosition() == 0 && first != null && first.getTop() >= getPaddingTop();
	}

	@Override
	public boolean canPullUp() {
		if (!canPullUp) {
			return false;
		}
		if (getCount() == 0) {
			return true;
		}
		View last = getChildAt(getLastVisiblePosition() - getFirstVisiblePosition());
		return getLastVisiblePosition() == getCount() - 1 && last != null
				&& last.getBottom() <= getMeasuredHeight() - getPaddingBottom();
	}
}
