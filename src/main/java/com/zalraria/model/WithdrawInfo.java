/*
 * Plain mutable record of one withdrawal's account, amount and outcome, shared through public
 * fields.
 */
package com.zalraria.model;

/**
 * 一次提现的结果，字段公开，提现页填写，结果页显示
 */
public class WithdrawInfo {
	public String accName;
	public String cardNo;
	public String branch;
	public String amount;
	// 提现批次号
	public String batchNo;
	public String tip;
	public boolean isSuccess;
}
