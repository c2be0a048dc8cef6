/*
 * Value and colour are fixed at construction, while spacing and label can be set later. Spacing
 * defaults to 0. getLabel falls back to the float's text, so a value of 12 labels as "12.0".
 */
package com.zalraria.widget.charts.model;

/**
 * 饼图的一段：数值、颜色、标签和离开圆心的间距（像素）
 */
public class ArcValue {

	private final float value;
	private final int color;
	private int arcSpacing;
	private char[] label;

	public ArcValue(float value, int color) {
		this.value = value;
		this.color = color;
	}

	public void setArcSpacing(int arcSpacing) {
		this.arcSpacing = arcSpacing;
	}

	public void setLabel(char[] label) {
		this.label = label;
	}

	public float getValue() {
		return value;
	}

	public int getColor() {
		return color;
	}

	public int getArcSpacing() {
		return arcSpacing;
	}

	/** 未设置标签时为数值 */
	public char[] getLabel() {
		return label != null ? label : String.valueOf(value).toCharArray();
	}
}
