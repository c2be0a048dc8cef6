/*
 * One financing profit entry filled from JSON, with amounts in cents.
 */
package com.zalraria.model;

/**
 * 理财收益明细，金额为分，由JsonUtil按字段名从JSON填充
 */
public class FinancingProfitDetail {
	private String projectName;
	private String rate;
	/**
	 * amount is the profit earned, and purchaseAmount is the principal it came from.
	 */
	private String amount;
	private String purchaseAmount;
	private String createDate;

	public String getProjectName() {
		return projectName;
	}
	public String getRate() {
		return rate;
	}
	public String getAmount() {
		return amount;
	}
	public String getPurchaseAmount() {
		return purchaseAmount;
	}
	public String getCreateDate() {
		return createDate;
	}
}
