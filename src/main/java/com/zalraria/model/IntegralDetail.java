/*
 * One points ledger entry filled from JSON. Whether it is income or spending depends on
 * detailType.
 */
package com.zalraria.model;

/**
 * 积分明细，detailType 0或空为收入，其他为支出，金额为分，由JsonUtil按字段名从JSON填充
 */
public class IntegralDetail {
	private String remarks;
	private String createDate;
	/**
	 * A null or "0" value counts as income, and anything else as spending.
	 */
	private String detailType;
	private String integral;

	public String getRemarks() {
		return remarks;
	}
	public String getCreateDate() {
		return createDate;
	}
	public String getDetailType() {
		return detailType;
	}
	public String getIntegral() {
		return integral;
	}
}
