/*
 * One e-coin ledger entry, filled from JSON. Whether it is income or spending depends on
 * detailType.
 */
package com.zalraria.model;

/**
 * e币明细，detailType 0或空为收入，其他为支出，金额为分，由JsonUtil按字段名从JSON填充
 */
public class BonusDetail {
	private String remarks;
	private String createDate;
	private String bonus;
	/**
	 * A null or "0" value counts as income, and anything else as spending.
	 */
	private String detailType;

	public String getRemarks() {
		return remarks;
	}
	public String getCreateDate() {
		return createDate;
	}
	public String getBonus() {
		return bonus;
	}
	public String getDetailType() {
		return detailType;
	}
}
