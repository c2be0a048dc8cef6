package com.zalraria.widget.boommenu;

/**
 * BoomMenuButton 的类型
 */
public class Types {

	/** 子按钮样式：HAM 为整行的长条按钮 */
	public enum ButtonType {
		HAM
	}

	/** 子按钮弹出的方式 */
	public enum BoomType {
		PARABOLA
	}

	/** 子按钮排列：HAM_n_1 为 n 个长条按钮竖排成一列 */
	public enum PlaceType {
		HAM_1_1, HAM_2_1, HAM_3_1, HAM_4_1
	}
}
