package com.zalraria.widget.pullview;

/**
 * PullToRefreshLayout 的内容视图实现此接口，告诉布局当前能否下拉刷新、上拉加载。
 */
public interface Pullable {

	/** 内容已滚动到顶部，可以下拉 */
	boolean canPullDown();

	/** 内容已滚动到底部，可以上拉 */
	boolean canPullUp();
}
