/*
 * One financing withdrawal entry filled from JSON, with the amount in cents.
 */
package com.zalraria.model;

/**
 * 理财提现明细，金额为分，由JsonUtil按字段名从JSON填充
 */
public class FinancingWithdrawDetail {
	private String amount;
	private String createDate;

	public String getAmount() {
		return amount;
	}
	public String getCreateDate() {
		return createDate;
	}
}
