/*
 * Abstract focusable popup whose constructor runs initViews, initEvents and init in that order;
 * findViewById searches the content view.
 */
package com.zalraria.ui.base;

import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;

/**
 * PopupWindow基类：构造时依次调用initViews、initEvents、init
 */
public abstract class BasePopupWindow extends PopupWindow {

	public BasePopupWindow(View contentView, int width, int height) {
		// 可获得焦点，弹窗中的输入框才能输入
		super(contentView, width, height, true);
		// These hooks run inside the superclass constructor chain, before any subclass field
		// initializers execute.
		initViews();
		initEvents();
		init();
	}

	public abstract void initViews();

	public abstract void initEvents();

	public abstract void init();

	public View findViewById(int id) {
		return getContentView().findViewById(id);
	}

	/**
	 * 在parent顶部居中显示
	 */
	public void showViewTopCenter(View parent) {
		showAtLocation(parent, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
	}
}
