package com.zalraria.model;

import java.io.Serializable;

/**
 * Public fields with no accessors; all values are Strings, with codes and names kept side by side.
 */
public class MerchantInfo implements Serializable {
	/**
	 * Changing this value stops previously serialized instances from being read back.
	 */
	private static final long serialVersionUID = -7525520420346969151L;
	public String userName;// 用户登录名
	public String organId;// 机构号
	public String address;// 地址
	public String tel;// 手机号
	public String creditCardNo;// 信用卡号
	public String creditCardReservedTel;// 信用卡银行预留手机号
	public String accName;
	public String accNo;// 借记卡号
	public String bankCode;// 银行编码
	public String bankName;// 银行名称
	public String bankBranchCode;// 银行分支编码
	public String bankBranch;// 银行分支名称
	public String bankProvinceCode;// 银行分支所在省市编码
	public String bankProvince;// 银行分支所在省市名称
	public String bankCityCode;// 银行分支所在市编码
	public String bankCity;// 银行分支所在市名称
	public String provinceCode;// 商户地址所在省市编码
	public String province;// 商户地址所在省市名称
	public String cityCode;// 商户地址所在市编码
	public String city;// 商户地址所在市名称
	public String merchantName;// 商户姓名
	public String IdNo;// 身份证号
	/**
	 * Each resType0NUrl pairs with the local path field below that has the same comment.
	 */
	public String resType01Url;// 手持身份证证件照
	public String resType02Url;// 身份证正面照
	public String resType03Url;// 身份证反面照
	public String resType04Url;// 储蓄卡银行卡照片
	public String resType05Url;// 手持银行卡证件照
	public String isManualAudit = "0";

	// 以下为图片本地路径字段
	public String handheldIdPicPath;// 手持身份证证件照
	public String identityPicAPath;// 身份证正面照
	public String identityPicBPath;// 身份证反面照
	public String bankCardPicPath;// 储蓄卡银行卡照片
	public String identityAndCardPicPath;// 手持银行卡证件照

}
