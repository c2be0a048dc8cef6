/*
 * One earnings entry filled from JSON, recording which member and source produced it.
 */
package com.zalraria.model;

/**
 * 收益明细，由JsonUtil按字段名从JSON填充
 */
public class IncomeDetail {
	private String createDate;
	private String memberName;
	private String sourceRemarks;
	private String incomeSource;
	/**
	 * Kept as raw text, with no unit conversion in this class.
	 */
	private String income;

	public String getCreateDate() {
		return createDate;
	}
	public String getMemberName() {
		return memberName;
	}
	public String getSourceRemarks() {
		return sourceRemarks;
	}
	public String getIncomeSource() {
		return incomeSource;
	}
	public String getIncome() {
		return income;
	}
}
