/*
 * Mutable options read by PieChartView. The value list is stored as the reference given, so later
 * changes to it show on the next draw. Labels start off; when turned on, they have backgrounds at
 * 12sp by default.
 */
package com.zalraria.widget.charts.model;

import java.util.List;

/**
 * 饼图数据：各段数值及标签的显示方式
 */
public class PieChartData {

	private final List<ArcValue> values;
	private boolean hasLabels;
	/**
	 * Only matters when hasLabels is true, but it shrinks the pie by twice the label text size
	 * either way.
	 */
	private boolean hasLabelsOutside;
	/**
	 * Paints a white disc at 60% of the radius over the centre, turning the pie into a ring.
	 */
	private boolean hasCenterCircle;
	/**
	 * When on, each label sits on a rectangle in a darker shade of its wedge colour.
	 */
	private boolean valueLabelBackgroundEnabled = true;
	private int valueLabelTextSize = 12;

	public PieChartData(List<ArcValue> values) {
		this.values = values;
	}

	public List<ArcValue> getValues() {
		return values;
	}

	public boolean hasLabels() {
		return hasLabels;
	}

	public void setHasLabels(boolean hasLabels) {
		this.hasLabels = hasLabels;
	}

	public boolean hasLabelsOutside() {
		return hasLabelsOutside;
	}

	public void setHasLabelsOutside(boolean hasLabelsOutside) {
		this.hasLabelsOutside = hasLabelsOutside;
	}

	public boolean hasCenterCircle() {
		return hasCenterCircle;
	}

	public void setHasCenterCircle(boolean hasCenterCircle) {
		this.hasCenterCircle = hasCenterCircle;
	}

	public boolean isValueLabelBackgroundEnabled() {
		return valueLabelBackgroundEnabled;
	}

	public void setValueLabelBackgroundEnabled(boolean valueLabelBackgroundEnabled) {
		this.valueLabelBackgroundEnabled = valueLabelBackgroundEnabled;
	}

	/** 标签字号（sp） */
	public int getValueLabelTextSize() {
		return valueLabelTextSize;
	}

	public void setValueLabelTextSize(int valueLabelTextSize) {
		this.valueLabelTextSize = valueLabelTextSize;
	}
}
