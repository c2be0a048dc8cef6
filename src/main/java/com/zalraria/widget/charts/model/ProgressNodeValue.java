/*
 * An immutable node; the four-argument constructor passes a span of 1. The chart view never reads
 * the first node's span, because only spans from the second node on set segment lengths. A span of
 * 0 puts two nodes at the same x.
 */
package com.zalraria.widget.charts.model;

/**
 * 进度时间轴上的一个节点：名称（轴上方）、状态、说明和日期（轴下方），
 * span 为从上一节点到本节点的轴长份数（默认 1）。
 */
public class ProgressNodeValue {

	public enum NodeStatus {
		Incomplete, Completed
	}

	private final String name;
	private final NodeStatus status;
	private final String label;
	private final String date;
	private final int span;

	public ProgressNodeValue(String name, NodeStatus status, String label, String date) {
		this(name, status, label, date, 1);
	}

	public ProgressNodeValue(String name, NodeStatus status, String label, String date, int span) {
		this.name = name;
		this.status = status;
		this.label = label;
		this.date = date;
		this.span = span;
	}

	public String getName() {
		return name;
	}

	public NodeStatus getStatus() {
		return status;
	}

	public String getLabel() {
		return label;
	}

	public String getDate() {
		return date;
	}

	public int getSpan() {
		return span;
	}
}
