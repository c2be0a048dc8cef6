/*
 * An eagerly created singleton. Its one method returns a pressed-state colour by scaling red,
 * green and blue to four fifths with integer division and keeping alpha, so 255 becomes 204 and 1
 * becomes 0.
 */
package com.zalraria.widget.boommenu;

import android.graphics.Color;

public class Util {

	private static final Util INSTANCE = new Util();

	public static Util getInstance() {
		return INSTANCE;
	}

	private Util() {
	}

	/** 按下时的颜色：RGB 各取 80% */
	public int getPressedColor(int color) {
		return Color.argb(Color.alpha(color), Color.red(color) * 4 / 5, Color.green(color) * 4 / 5,
				Color.blue(color) * 4 / 5);
	}
}
