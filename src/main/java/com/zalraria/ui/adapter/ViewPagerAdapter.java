/*
 * Supplies pages to a ViewPager straight from a caller-supplied Fragment list.
 */
package com.zalraria.ui.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * 以Fragment为页面的ViewPager适配器
 */
public class ViewPagerAdapter extends FragmentPagerAdapter {
	private List<Fragment> fragments;

	public ViewPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
		super(fm);
		this.fragments = fragments;
	}

	@Override
	public Fragment getItem(int position) {
		// Positions index directly into the list, so page order equals list order.
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}
}
