/*
 * Financing project filled from JSON by field name. One class serves both the project list and the
 * user's own projects, so which fields are set depends on the source. It is Serializable so a
 * project object can be passed around whole.
 */
package com.zalraria.model;

import java.io.Serializable;

/**
 * 理财项目（我的项目另有projectId、projectName、purchaseAmount等认购字段），金额为分，日期为yyyy-MM-dd HH:mm:ss，由JsonUtil按字段名从JSON填充
 */
public class FinancingProject implements Serializable {
	/**
	 * A fixed serialVersionUID keeps serialized objects readable as long as the field set does not
	 * change.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * List entries use id and name, while "my project" entries use projectId and projectName. The
	 * pair that does not apply stays null.
	 */
	private String id;
	private String name;
	private String projectId;
	private String projectName;
	private String cycleTime;
	private String rate;
	private String issuer;
	private String profitType;
	private String riskLevel;
	private String breakEven;
	private String isRecommend;
	/**
	 * All amounts are strings in cents. For example, "100000" means 1000.00.
	 */
	private String minPurchaseAmount;
	private String maxPurchaseAmount;
	private String increasingAmount;
	private String cappedAmount;
	private String totalPurchaseAmount;
	/**
	 * purchaseAmount and profit belong to the user's own subscription and are absent for plain
	 * list entries.
	 */
	private String purchaseAmount;
	private String profit;
	private String remainingDay;
	/**
	 * Date strings use the pattern yyyy-MM-dd HH:mm:ss and must be parsed before any comparison.
	 */
	private String buyStartDate;
	private String buyEndDate;
	private String startDate;
	private String endDate;
	private String canRedeemDate;
	/**
	 * projectStatus and status are separate string fields. Their values are used as given in the
	 * JSON.
	 */
	private String projectStatus;
	private String status;

	public String getId() {
		return id;
	}
	public String getName() {
		return name;
	}
	public String getProjectId() {
		return projectId;
	}
	public String getProjectName() {
		return projectName;
	}
	public String getCycleTime() {
		return cycleTime;
	}
	public String getRate() {
		return rate;
	}
	public String getIssuer() {
		return issuer;
	}
	public String getProfitType() {
		return profitType;
	}
	public String getRiskLevel() {
		return riskLevel;
	}
	public String getBreakEven() {
		return breakEven;
	}
	public String getIsRecommend() {
		return isRecommend;
	}
	public String getMinPurchaseAmount() {
		return minPurchaseAmount;
	}
	public String getMaxPurchaseAmount() {
		return maxPurchaseAmount;
	}
	public String getIncreasingAmount() {
		return increasingAmount;
	}
	public String getCappedAmount() {
		return cappedAmount;
	}
	public String getTotalPurchaseAmount() {
		return totalPurchaseAmount;
	}
	public String getPurchaseAmount() {
		return purchaseAmount;
	}
	public String getProfit() {
		return profit;
	}
	public String getRemainingDay() {
		return remainingDay;
	}
	public String getBuyStartDate() {
		return buyStartDate;
	}
	public String getBuyEndDate() {
		return buyEndDate;
	}
	public String getStartDate() {
		return startDate;
	}
	public String getEndDate() {
		return endDate;
	}
	public String getCanRedeemDate() {
		return canRedeemDate;
	}
	public String getProjectStatus() {
		return projectStatus;
	}
	public String getStatus() {
		return status;
	}
}
