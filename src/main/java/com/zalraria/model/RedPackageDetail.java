/*
 * One red-packet ranking entry filled from JSON.
 */
package com.zalraria.model;

/**
 * 红包排行条目，由JsonUtil按字段名从JSON填充
 */
public class RedPackageDetail {
	private String id;
	private String linkman;
	private String tel;
	private String bonus;

	public String getId() {
		return id;
	}
	public String getLinkman() {
		return linkman;
	}
	public String getTel() {
		return tel;
	}
	public String getBonus() {
		return bonus;
	}
}
