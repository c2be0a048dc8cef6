/*
 * One financing deposit entry filled from JSON. Amounts are in cents, for example "1500" is 15.00.
 */
package com.zalraria.model;

/**
 * 理财入账明细，incomeType 0充值 其他赎回，金额为分，由JsonUtil按字段名从JSON填充
 */
public class FinancingIncomeDetail {
	private String amount;
	private String createDate;
	/**
	 * "0" means a top-up, and any other value means a redemption.
	 */
	private String incomeType;

	public String getAmount() {
		return amount;
	}
	public String getCreateDate() {
		return createDate;
	}
	public String getIncomeType() {
		return incomeType;
	}
}
