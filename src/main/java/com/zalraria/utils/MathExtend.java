package com.zalraria.utils;

import java.math.BigDecimal;

/**
 * 精确计算工具类
 */
public class MathExtend {

	/**
	 * 四舍五入
	 * @param value 数值
	 * @param scale 保留的小数位数
	 * @return 结果文本
	 */
	public static String round(double value, int scale) {
		return round(Double.toString(value), scale);
	}

	/**
	 * 四舍五入
	 * @param value 数值文本
	 * @param scale 保留的小数位数
	 * @return 结果文本
	 */
	public static String round(String value, int scale) {
		return new BigDecimal(value).setScale(scale, BigDecimal.ROUND_HALF_UP).toPlainString();
	}
}
