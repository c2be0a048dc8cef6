/*
 * One task entry filled from JSON. Its status string selects one of five states, from "0" to "4".
 */
package com.zalraria.model;

/**
 * 任务，status 0不可领取 1领取任务 2任务简介 3领取奖励 4已领奖励，由JsonUtil按字段名从JSON填充
 */
public class MissionInfo {
	private String id;
	private String name;
	private String remarks;
	private String status;

	public String getId() {
		return id;
	}
	public String getName() {
		return name;
	}
	public String getRemarks() {
		return remarks;
	}
	public String getStatus() {
		return status;
	}
}
