/*
 * One financing purchase entry filled from JSON, with amounts in cents.
 */
package com.zalraria.model;

/**
 * 理财认购明细，金额为分，由JsonUtil按字段名从JSON填充
 */
public class FinancingPurchaseDetail {
	private String projectName;
	private String rate;
	private String purchaseAmount;
	private String createDate;

	public String getProjectName() {
		return projectName;
	}
	public String getRate() {
		return rate;
	}
	public String getPurchaseAmount() {
		return purchaseAmount;
	}
	public String getCreateDate() {
		return createDate;
	}
}
