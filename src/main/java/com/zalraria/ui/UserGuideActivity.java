/*
 * Shows the onboarding pages in a swipeable pager with a row of dot indicators, one per adapter
 * page; the selected page's dot is highlighted as the user swipes.
 */
package com.zalraria.ui;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalraria.R;
import com.zalraria.ui.adapter.UserGuideAdapter;
import com.zalraria.ui.base.BaseActivity;
import com.zalraria.ui.view.ScrollViewPager;

/**
 * 用户向导页面
 */
public class UserGuideActivity extends BaseActivity implements
		ViewPager.OnPageChangeListener {
	/** 用来呈现用户向导页面的滚动ViewPager */
	private ScrollViewPager mSvpPager;
	/** 用来呈现用户向导页面的滚动ViewPager的适配器 */
	private PagerAdapter pagerAdapter;
	/** ViewPager控件作用描述图 */
	private ImageView[] imageDots;
	/** 装载描述图片的Layout */
	private LinearLayout layoutDots;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_userguide);
		initView();
		initEvents();
	}

	@Override
	protected void initView() {
		super.initView();
		pagerAdapter = new UserGuideAdapter(this);
		mSvpPager = (ScrollViewPager) findViewById(R.id.userguide_svp_pager);
		layoutDots = (LinearLayout) findViewById(R.id.layout_dots);
		mSvpPager.setEnableTouchScroll(true);
		mSvpPager.setAdapter(pagerAdapter);
		mSvpPager.setOnPageChangeListener(this);

		// The dots are built once from the adapter count at setup, so they match the pages only if
		// that count does not change later.
		int length = pagerAdapter.getCount();
		imageDots = new ImageView[length];

		for (int i = 0; i < length; i++) {
			ImageView imageView = new ImageView(this);
			imageView.setImageResource(R.drawable.guide_dot);
			layoutDots.addView(imageView);
			imageDots[i] = imageView;
		}

		// The pager starts on page 0, so its dot is highlighted before any page-change callback
		// fires.
		imageDots[0].setImageResource(R.drawable.guide_dot_select);
	}

	protected void initEvents() {

	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		// Every dot is reset first, so exactly one dot shows the selected image after each page
		// change.
		for (int i = 0; i < imageDots.length; i++) {
			imageDots[i].setImageResource(R.drawable.guide_dot);
		}

		imageDots[position].setImageResource(R.drawable.guide_dot_select);
	}

}
