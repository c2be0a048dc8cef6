/*
 * Summary of a direct friend, filled from JSON, including level-two and level-three member counts,
 * income and trading volume.
 */
package com.zalraria.model;

/**
 * 直接好友信息，由JsonUtil按字段名从JSON填充
 */
public class MyTermDirectMemberInfo {
	private String merchantId;
	private String memberName;
	private String levelTwoMemberNum;
	private String levelThreeMemberNum;
	private String totalIncome;
	/**
	 * All values are strings, so sorting or adding them requires parsing first.
	 */
	private String totalTradingVolume;

	public String getMerchantId() {
		return merchantId;
	}
	public String getMemberName() {
		return memberName;
	}
	public String getLevelTwoMemberNum() {
		return levelTwoMemberNum;
	}
	public String getLevelThreeMemberNum() {
		return levelThreeMemberNum;
	}
	public String getTotalIncome() {
		return totalIncome;
	}
	public String getTotalTradingVolume() {
		return totalTradingVolume;
	}
}
