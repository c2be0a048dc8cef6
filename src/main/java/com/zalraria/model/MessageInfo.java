/*
 * A plain bean of string properties for a notification message, each with a getter and setter; it
 * names the same app_notification table as Notification but declares no @Column fields and no id
 * column.
 */
package com.zalraria.model;

import org.xutils.db.annotation.Table;

/**
 * Notification also names app_notification, with an int id and other columns, so the two classes
 * share a table name but no field layout.
 */
@Table(name = "app_notification")
public class MessageInfo {

	/**
	 * Fields are package-private, so other classes in com.zalraria.model can reach them directly
	 * as well as through the accessors.
	 */
	String createBy;
	String createDate;
	String delFlag;
	/**
	 * The id is a String here, unlike Notification's int id.
	 */
	String id;
	String link;
	String linkTitle;
	String msgType;
	String pushMessage;
	/**
	 * Read state is held as text, not as a boolean as in Notification.haveRead.
	 */
	String readed;
	String remarks;
	String showImg;
	String tel;
	String type;
	String updateBy;
	String updateDate;

	public String getCreateBy() {
		return createBy;
	}
	public String getCreateDate() {
		return createDate;
	}
	public String getDelFlag() {
		return delFlag;
	}
	public String getId() {
		return id;
	}
	public String getLink() {
		return link;
	}
	public String getLinkTitle() {
		return linkTitle;
	}
	public String getMsgType() {
		return msgType;
	}
	public String getPushMessage() {
		return pushMessage;
	}
	public String getReaded() {
		return readed;
	}
	public String getRemarks() {
		return remarks;
	}
	public String getShowImg() {
		return showImg;
	}
	public String getTel() {
		return tel;
	}
	public String getType() {
		return type;
	}
	public String getUpdateBy() {
		return updateBy;
	}
	public String getUpdateDate() {
		return updateDate;
	}
	public void setCreateBy(String createBy) {
		this.createBy = createBy;
	}
	public void setCreateDate(String createDate) {
		this.createDate = createDate;
	}
	public void setDelFlag(String delFlag) {
		this.delFlag = delFlag;
	}
	public void setId(String id) {
		this.id = id;
	}
	public void setLink(String link) {
		this.link = link;
	}
	public void setLinkTitle(String linkTitle) {
		this.linkTitle = linkTitle;
	}
	public void setMsgType(String msgType) {
		this.msgType = msgType;
	}
	public void setPushMessage(String pushMessage) {
		this.pushMessage = pushMessage;
	}
	public void setReaded(String readed) {
		this.readed = readed;
	}
	public void setRemarks(String remarks) {
		this.remarks = remarks;
	}
	public void setShowImg(String showImg) {
		this.showImg = showImg;
	}
	public void setTel(String tel) {
		this.tel = tel;
	}
	public void setType(String type) {
		this.type = type;
	}
	public void setUpdateBy(String updateBy) {
		this.updateBy = updateBy;
	}
	public void setUpdateDate(String updateDate) {
		this.updateDate = updateDate;
	}

}
