/*
 * Holds the node list and progress index that MultiProgressChartView reads. Axis segment i is
 * drawn in the done colour when i is at most progress, so progress 2 colours the first two
 * segments and 0 colours none.
 */
package com.zalraria.widget.charts.model;

import java.util.List;

/**
 * 进度时间轴数据：节点列表和当前进度（已到达的节点序号）
 */
public class MultiProgressChartData {

	private final List<ProgressNodeValue> values;
	private int progress;

	public MultiProgressChartData(List<ProgressNodeValue> values) {
		this.values = values;
	}

	public List<ProgressNodeValue> getValues() {
		return values;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}
}
