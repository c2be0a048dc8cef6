/*
 * Converts dp to pixels and pixels to sp using the context's display metrics.
 */
package com.zalraria.utils;

import android.content.Context;

/**
 * 尺寸换算工具类
 */
public class DisplayUtils {

	public static int dp2px(Context context, float dp) {
		// Adding 0.5 rounds: 3dp at density 1.5 gives 4.5 + 0.5 = 5.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static int px2sp(Context context, float px) {
		return (int) (px / context.getResources().getDisplayMetrics().scaledDensity + 0.5f);
	}
}
