/*
 * A plain mutable holder that CircleChartView reads at draw time. Every field starts at Java's
 * default: colours 0 (fully transparent), stroke width 0, progress 0, labels off and text null.
 */
package com.zalraria.widget.charts.model;

/**
 * 环形进度图数据：进度 0-1、前景/背景色、环宽（dp）和中心文字（字号 sp）
 */
public class CircleChartData {

	private int foregroundColor;
	private int backgroundColor;
	private boolean hasLabels;
	private int strokeWidth;
	private float progress;
	private String centerText;
	private int centerTextFontSize;
	private int centerTextColor;

	public int getForegroundColor() {
		return foregroundColor;
	}

	public void setForegroundColor(int foregroundColor) {
		this.foregroundColor = foregroundColor;
	}

	public int getBackgroundColor() {
		return backgroundColor;
	}

	public void setBackgroundColor(int backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	public boolean hasLabels() {
		return hasLabels;
	}

	/**
	 * Centre text is drawn only when this is true and the text is non-null.
	 */
	public void setHasLabels(boolean hasLabels) {
		this.hasLabels = hasLabels;
	}

	public int getStrokeWidth() {
		return strokeWidth;
	}

	public void setStrokeWidth(int strokeWidth) {
		this.strokeWidth = strokeWidth;
	}

	public float getProgress() {
		return progress;
	}

	/**
	 * Not clamped here. CircleChartView clamps to 0-1 when drawing, so 1.5 draws a full ring and
	 * -1 draws no arc.
	 */
	public void setProgress(float progress) {
		this.progress = progress;
	}

	public String getCenterText() {
		return centerText;
	}

	public void setCenterText(String centerText) {
		this.centerText = centerText;
	}

	public int getCenterTextFontSize() {
		return centerTextFontSize;
	}

	public void setCenterTextFontSize(int centerTextFontSize) {
		this.centerTextFontSize = centerTextFontSize;
	}

	public int getCenterTextColor() {
		return centerTextColor;
	}

	public void setCenterTextColor(int centerTextColor) {
		this.centerTextColor = centerTextColor;
	}
}
