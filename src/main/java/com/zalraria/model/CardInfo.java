/*
 * Card records kept in the app_card_info table of the database from App.instance.getDb(), with
 * static helpers that find a card by number, list the cards of the last logged-in user, and insert
 * or update a row. Fields with @Column map to table columns, while orderId, orderType, amount and
 * shopOrderId carry no annotation, unlike the rest.
 */
package com.zalraria.model;

import com.zalraria.App;

import java.util.List;

import org.xutils.ex.DbException;
import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

@Table(name = "app_card_info")
public class CardInfo {
	/**
	 * isId marks this as the primary key that saveOrUpdate uses to decide between insert and
	 * update.
	 */
	@Column(name = "id", isId = true)
	private int id;
	@Column(name = "accName")
	private String accName;
	@Column(name = "cardNo")
	private String cardNo;
	@Column(name = "cvn2")
	private String cvn2;
	@Column(name = "expireMonth")
	private String expireMonth;
	@Column(name = "expireYear")
	private String expireYear;

	/**
	 * The identity number is stored in the column named orderId, while the orderId field below has
	 * no column.
	 */
	@Column(name = "orderId")
	private String identityNo;

	@Column(name = "loginUser")
	private String loginUser;


	@Column(name = "tel")
	private String tel;
	private String orderId;
	private String orderType;
	private String amount;
	private String shopOrderId;

	/**
	 * Returns the first row whose cardNo column equals the argument, or null when none matches or
	 * the query throws; the exception is printed.
	 */
	public static CardInfo findByCardNo(String cardNo) {
		CardInfo info = null;
		try {
			info = (CardInfo)App.instance.getDb()
					.selector(CardInfo.class).where("cardNo", "=", cardNo).findFirst();
		} catch(Exception e) {
			e.printStackTrace();
		}

		return info;
	}

	/**
	 * Only cards whose loginUser equals App.instance.getLastLoginUser(). If DbException is thrown, returns
	 * null and logs nothing.
	 */
	@SuppressWarnings("unchecked")
	public static List<CardInfo> getCardInfoList() {		
		List<CardInfo> cardList = null;
		try {
			String loginUser = App.instance.getLastLoginUser();
			cardList = App.instance.getDb()
					.selector(CardInfo.class)
					.where("loginUser", "=", loginUser)
					.findAll();
		} catch (DbException e) {
		}
		return cardList;
	}

	/**
	 * A DbException is printed and dropped, so callers cannot tell whether the row was written.
	 */
	public static void save(CardInfo cardInfo) {
		try {
			// Inserts the card, or overwrites the row that has the same id.
			App.instance.getDb().saveOrUpdate(cardInfo);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	public String getAccName() {
		return accName;
	}

	public String getAmount() {
		return amount;
	}

	public String getCardNo() {
		return cardNo;
	}

	public String getCvn2() {
		return cvn2;
	}

	public String getExpireMonth() {
		return expireMonth;
	}

	public String getExpireYear() {
		return expireYear;
	}

	public int getId() {
		return id;
	}

	public String getIdentityNo() {
		return identityNo;
	}

	public String getLoginUser() {
		return loginUser;
	}

	public String getOrderId() {
		return orderId;
	}

	public String getOrderType() {
		return orderType;
	}

	public String getShopOrderId() {
		return shopOrderId;
	}

	public String getTel() {
		return tel;
	}

	public void setAccName(String accName) {
		this.accName = accName;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public void setCardNo(String cardNo) {
		this.cardNo = cardNo;
	}

	public void setCvn2(String cvn2) {
		this.cvn2 = cvn2;
	}

	public void setExpireMonth(String expireMonth) {
		this.expireMonth = expireMonth;
	}

	public void setExpireYear(String expireYear) {
		this.expireYear = expireYear;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setIdentityNo(String identityNo) {
		this.identityNo = identityNo;
	}

	public void setLoginUser(String loginUser) {
		this.loginUser = loginUser;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public void setOrderType(String orderType) {
		this.orderType = orderType;
	}

	public void setShopOrderId(String shopOrderId) {
		this.shopOrderId = shopOrderId;
	}

	public void setTel(String tel) {
		this.tel = tel;
	}
}
