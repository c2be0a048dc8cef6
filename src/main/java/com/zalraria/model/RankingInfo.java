/*
 * One leaderboard entry filled from JSON, giving the contact, phone, member count and rank.
 */
package com.zalraria.model;

/**
 * 排行榜条目，由JsonUtil按字段名从JSON填充
 */
public class RankingInfo {
	private String linkman;
	private String tel;
	private String memberCount;
	/**
	 * The rank comes from the JSON as a string and is not calculated here.
	 */
	private String memberCountRanking;

	public String getLinkman() {
		return linkman;
	}
	public String getTel() {
		return tel;
	}
	public String getMemberCount() {
		return memberCount;
	}
	public String getMemberCountRanking() {
		return memberCountRanking;
	}
}
