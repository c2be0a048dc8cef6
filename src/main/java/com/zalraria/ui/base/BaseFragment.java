/*
 * Base fragment that hands subclasses the shared App instance and reports the hosting activity as
 * its context.
 */
package com.zalraria.ui.base;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.zalraria.App;

/**
 * Fragment基类
 */
public class BaseFragment extends Fragment {

	public App getApp() {
		return App.instance;
	}

	/**
	 * @return 所在的Activity
	 */
	public Context getContext() {
		return getActivity();
	}
}
