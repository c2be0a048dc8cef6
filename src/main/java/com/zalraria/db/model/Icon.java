/*
 * Icon-font row keyed by name, holding a glyph code and a colour string.
 */
package com.zalraria.db.model;

import android.graphics.Color;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * 图标字体中的图标：name对应的字符编码与颜色
 */
@Table(name = "icon")
public class Icon {
	@Column(name = "name", isId = true)
	private String name;
	@Column(name = "icon")
	private int icon;// 字符编码
	@Column(name = "color")
	private String color;// #AARRGGBB

	/**
	 * The two-argument constructor removes Java's default one, so this explicit no-argument one is
	 * needed for reflective creation.
	 */
	public Icon() {
	}

	public Icon(int icon, String color) {
		this.icon = icon;
		this.color = color;
	}

	public int getIcon() {
		return icon;
	}

	public int getColorValue() {
		// Parsed on every call; a malformed colour string throws IllegalArgumentException.
		return Color.parseColor(color);
	}
}
