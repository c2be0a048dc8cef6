/*
 * Holds a user's profile as plain properties: payment-password and quick-pay flags, invitation and
 * organization ids, settlement account, commission and fee rates, merchant and T0 status fields
 * with refusal texts, a login timestamp and a head image URL. Nearly all values are kept as
 * strings exactly as set, with no parsing. The only logic is in getBindStatus, which turns
 * bindingStatus into a boolean, and in setSettleCardNo, which strips a leading "A" before storing.
 */
package com.zalraria.model;

import java.util.Date;

/**
 * Carries no persistence or JSON annotations; values arrive only through the setters.
 */
public class UserInfo {
	/**
	 * The boolean accessors name these flags differently: isSetPayPwd pairs with setSetPayPwd, and
	 * isOpenQuickPay with setOpenQuickPay.
	 */
	private boolean isSetPayPwd;
	private boolean isOpenQuickPay;
	/**
	 * Held as java.util.Date, the only field that is neither a String nor a primitive.
	 */
	private Date openQuickPayDate;
	/**
	 * Kept as text, like the amounts and rates below; nothing here parses or checks it.
	 */
	private String withdrawLimit;
	
	private String tel;
	/**
	 * Text status that getBindStatus turns into a boolean; getBindingStatus returns it unchanged.
	 */
	private String bindingStatus;
	private String inviterMerchantId;
	private String inviteCode;
	private String merchantName;
	private String merchantNo;
	private String identityNo;

	private String parentOrganId;
	private String regOrganId;
	/**
	 * Stored and returned as given; this class does not interpret it.
	 */
	private String controlBitmap;
	private String settleCycle;
	private String d1Status;

	private String settleBranch;
	private String settleAccName;
	/**
	 * Holds the card number as stored by setSettleCardNo, that is, without a leading A.
	 */
	private String settleCardNo;
	
	private String commissionType;
	
	//分润相关
	private String commissionD0;
	private String commissionD0Fee;//D0费用 
	private String commission;//分润比率
	/**
	 * Like the commission fields above, the Alipay and WeChat fees and rates are plain strings; no
	 * rate arithmetic is done in this class.
	 */
	private String alipayD0Fee;
	private String alipayRate;
	private String wechatD0Fee;
	private String wechatRate;
	private String alipayD0Rate;
	private String wechatD0Rate;

	private String merchantRefuseInfo;
	private String merchantStatus;
	private String olPayType;

	private String directMode;

	private String merchantT0Status;
	private String t0RefuseReason;

	/**
	 * A long timestamp set only through setLoginTimeStamp; this class does not read a clock, so it
	 * stays 0 until set.
	 */
	private long loginTimeStamp;

	private String headImgUrl;

	public String getAlipayD0Fee() {
		return alipayD0Fee;
	}

	public String getAlipayD0Rate() {
		return alipayD0Rate;
	}

	public String getAlipayRate() {
		return alipayRate;
	}

	/**
	 * True only when bindingStatus is exactly "1"; any other text gives false, and an unset (null)
	 * status throws NullPointerException because equals is called on it.
	 */
	public boolean getBindStatus() {
		return bindingStatus.equals("1") ? true : false;
	}
	
	public String getBindingStatus() {
		return bindingStatus;
	}
	
	public String getCommission() {
		return commission;
	}
	
	public String getCommissionD0() {
		return commissionD0;
	}
	
	public String getCommissionD0Fee() {
		return commissionD0Fee;
	}

	public String getCommissionType() {
		return commissionType;
	}

	public String getControlBitmap() {
		return controlBitmap;
	}

	public String getD1Status() {
		return d1Status;
	}

	public String getDirectMode() {
		return directMode;
	}

	public String getHeadImgUrl() {
		return headImgUrl;
	}

	public String getIdentityNo() {
		return identityNo;
	}

	public String getInviteCode() {
		return inviteCode;
	}

	public String getInviterMerchantId() {
		return inviterMerchantId;
	}

	public long getLoginTimeStamp() {
		return loginTimeStamp;
	}

	public String getMerchantName() {
		return merchantName;
	}
	
	public String getMerchantNo() {
		return merchantNo;
	}
	
	public String getMerchantRefuseInfo() {
		return merchantRefuseInfo;
	}

	public String getMerchantStatus() {
		return merchantStatus;
	}

	public String getMerchantT0Status() {
		return merchantT0Status;
	}
	
	public String getOlPayType() {
		return olPayType;
	}

	public Date getOpenQuickPayDate() {
		return openQuickPayDate;
	}

	public String getParentOrganId() {
		return parentOrganId;
	}

	public String getRegOrganId() {
		return regOrganId;
	}

	public String getSettleAccName() {
		return settleAccName;
	}

	public String getSettleBranch() {
		return settleBranch;
	}
	
	public String getSettleCardNo() {
		return settleCardNo;
	}

	public String getSettleCycle() {
		return settleCycle;
	}
	
	public String getT0RefuseReason() {
		return t0RefuseReason;
	}

	public String getTel() {
		return tel;
	}

	public String getWechatD0Fee() {
		return wechatD0Fee;
	}
	
	public String getWechatD0Rate() {
		return wechatD0Rate;
	}

	public String getWechatRate() {
		return wechatRate;
	}
	
	public String getWithdrawLimit() {
		return withdrawLimit;
	}

	/**
	 * Getter for the isOpenQuickPay flag; false until setOpenQuickPay(true) is called, since
	 * boolean fields default to false.
	 */
	public boolean isOpenQuickPay() {
		return isOpenQuickPay;
	}

	/**
	 * False until setSetPayPwd(true) is called, the default for a boolean field.
	 */
	public boolean isSetPayPwd() {
		return isSetPayPwd;
	}

	public void setAlipayD0Fee(String alipayD0Fee) {
		this.alipayD0Fee = alipayD0Fee;
	}

	public void setAlipayD0Rate(String alipayD0Rate) {
		this.alipayD0Rate = alipayD0Rate;
	}

	public void setAlipayRate(String alipayRate) {
		this.alipayRate = alipayRate;
	}
	
	public void setBindingStatus(String bindingStatus) {
		this.bindingStatus = bindingStatus;
	}
	
	public void setCommission(String commission) {
		this.commission = commission;
	}

	public void setCommissionD0(String commissionD0) {
		this.commissionD0 = commissionD0;
	}
	
	public void setCommissionD0Fee(String commissionD0Fee) {
		this.commissionD0Fee = commissionD0Fee;
	}

	public void setCommissionType(String commissionType) {
		this.commissionType = commissionType;
	}

	public void setControlBitmap(String controlBitmap) {
		this.controlBitmap = controlBitmap;
	}

	public void setD1Status(String d1Status) {
		this.d1Status = d1Status;
	}

	public void setDirectMode(String directMode) {
		this.directMode = directMode;
	}

	public void setHeadImgUrl(String headImgUrl) {
		this.headImgUrl = headImgUrl;
	}
	public void setIdentityNo(String identityNo) {
		this.identityNo = identityNo;
	}
	
	public void setInviteCode(String inviteCode) {
		this.inviteCode = inviteCode;
	}
	
	public void setInviterMerchantId(String inviterMerchantId) {
		this.inviterMerchantId = inviterMerchantId;
	}

	public void setLoginTimeStamp(long loginTimeStamp) {
		this.loginTimeStamp = loginTimeStamp;
	}
	
	public void setMerchantName(String merchantName) {
		this.merchantName = merchantName;
	}

	public void setMerchantNo(String merchantNo) {
		this.merchantNo = merchantNo;
	}
	
	public void setMerchantRefuseInfo(String merchantRefuseInfo) {
		this.merchantRefuseInfo = merchantRefuseInfo;
	}

	public void setMerchantStatus(String merchantStatus) {
		this.merchantStatus = merchantStatus;
	}

	public void setMerchantT0Status(String merchantT0Status) {
		this.merchantT0Status = merchantT0Status;
	}

	public void setOlPayType(String olPayType) {
		this.olPayType = olPayType;
	}
	
	/**
	 * Setter for isOpenQuickPay; the bean-style name drops the is prefix.
	 */
	public void setOpenQuickPay(boolean isOpenQuickPay) {
		this.isOpenQuickPay = isOpenQuickPay;
	}
	
	public void setOpenQuickPayDate(Date openQuickPayDate) {
		this.openQuickPayDate = openQuickPayDate;
	}

	public void setParentOrganId(String parentOrganId) {
		this.parentOrganId = parentOrganId;
	}

	public void setRegOrganId(String regOrganId) {
		this.regOrganId = regOrganId;
	}

	/**
	 * Setter for isSetPayPwd, hence the doubled Set in its name.
	 */
	public void setSetPayPwd(boolean isSetPayPwd) {
		this.isSetPayPwd = isSetPayPwd;
	}

	public void setSettleAccName(String settleAccName) {
		this.settleAccName = settleAccName;
	}

	public void setSettleBranch(String settleBranch) {
		this.settleBranch = settleBranch;
	}
	
	/**
	 * Strips one leading "A" before storing: "A1234" is kept as "1234" and "AA12" as "A12", while
	 * null and values without the prefix are stored unchanged.
	 */
	public void setSettleCardNo(String cardNo) {
		//去掉卡号前缀"A"
		if(cardNo != null && cardNo.startsWith("A")){
			cardNo = cardNo.substring(1);
		}

		this.settleCardNo = cardNo;
		
	}

	public void setSettleCycle(String settleCycle) {
		this.settleCycle = settleCycle;
	}
	
	public void setT0RefuseReason(String t0RefuseReason) {
		this.t0RefuseReason = t0RefuseReason;
	}

	public void setTel(String tel) {
		this.tel = tel;
	}

	public void setWechatD0Fee(String wechatD0Fee) {
		this.wechatD0Fee = wechatD0Fee;
	}
	
	public void setWechatD0Rate(String wechatD0Rate) {
		this.wechatD0Rate = wechatD0Rate;
	}

	public void setWechatRate(String wechatRate) {
		this.wechatRate = wechatRate;
	}	
	
	public void setWithdrawLimit(String withdrawLimit) {
		this.withdrawLimit = withdrawLimit;
	}		
}
