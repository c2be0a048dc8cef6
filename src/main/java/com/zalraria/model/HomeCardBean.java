/*
 * Home-page tile holding a label and a drawable resource id. It has getters only.
 */
package com.zalraria.model;

/**
 * 首页卡片：名称与图片资源
 */
public class HomeCardBean {
	private String name;
	private int resId;

	public String getName() {
		return name;
	}
	public int getResId() {
		return resId;
	}
}
