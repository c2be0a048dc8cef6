/*
 * Shop item whose catalog fields come from data and have getters only. The same object also
 * carries order details, through setters, once the user places an order.
 */
package com.zalraria.model;

import java.util.Date;

/**
 * 商城商品；下单时也用来保存订单信息（数量、总价、收货人、订单号、时间）。价格单位为元
 */
public class ShopGoods {
	private String id;
	private String name;
	private String imageUrl;
	/**
	 * Unit prices are floats in yuan, while totalPrice and alsoNeedAmount are strings set during
	 * ordering.
	 */
	private float actualPrice;
	private float marketPrice;
	private String bonus;
	private String freightBonus;
	private String inventory;
	/**
	 * goodsNum starts at 0 until setGoodsNum is called for an order.
	 */
	private int goodsNum;
	private String totalPrice;
	private String alsoNeedAmount;
	private String integral;
	/**
	 * payType is an int that is 0 until set. Its values are not defined in this class.
	 */
	private int payType;
	private String orderId;
	private String userName;
	private String tel;
	private String postcode;
	private String address;
	/**
	 * The order times are Date objects, unlike the string dates in the other model classes.
	 */
	private Date createDate;
	private Date payDate;
	/**
	 * Has a getter but no setter, so it is only filled from outside the setter methods.
	 */
	private ShopOrder orderInfo;

	public String getId() {
		return id;
	}
	public String getName() {
		return name;
	}
	public String getImageUrl() {
		return imageUrl;
	}
	public float getActualPrice() {
		return actualPrice;
	}
	public float getMarketPrice() {
		return marketPrice;
	}
	public String getBonus() {
		return bonus;
	}
	public String getFreightBonus() {
		return freightBonus;
	}
	public String getInventory() {
		return inventory;
	}
	public int getGoodsNum() {
		return goodsNum;
	}
	public String getTotalPrice() {
		return totalPrice;
	}
	public String getAlsoNeedAmount() {
		return alsoNeedAmount;
	}
	public String getIntegral() {
		return integral;
	}
	public int getPayType() {
		return payType;
	}
	public String getOrderId() {
		return orderId;
	}
	public String getUserName() {
		return userName;
	}
	public String getTel() {
		return tel;
	}
	public String getPostcode() {
		return postcode;
	}
	public String getAddress() {
		return address;
	}
	public Date getCreateDate() {
		return createDate;
	}
	public Date getPayDate() {
		return payDate;
	}
	public ShopOrder getOrderInfo() {
		return orderInfo;
	}
	public void setGoodsNum(int goodsNum) {
		this.goodsNum = goodsNum;
	}
	public void setTotalPrice(String totalPrice) {
		this.totalPrice = totalPrice;
	}
	public void setAlsoNeedAmount(String alsoNeedAmount) {
		this.alsoNeedAmount = alsoNeedAmount;
	}
	public void setIntegral(String integral) {
		this.integral = integral;
	}
	public void setPayType(int payType) {
		this.payType = payType;
	}
	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public void setTel(String tel) {
		this.tel = tel;
	}
	public void setPostcode(String postcode) {
		this.postcode = postcode;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}
	public void setPayDate(Date payDate) {
		this.payDate = payDate;
	}
}
