/*
 * xUtils model for province and city rows. A city's parent_id refers to its province's id, and
 * getParent loads that row. parentName has no column annotation, so queries never fill it; it
 * stays null until setParentName is called.
 */
package com.zalraria.db.model;

import org.xutils.DbManager;
import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;
import org.xutils.ex.DbException;

/**
 * 省市（type：2省，3市）
 */
@Table(name = "city")
public class City {
	@Column(name = "id", isId = true)
	private String id;// 编码
	@Column(name = "name")
	private String name;
	@Column(name = "pinyin")
	private String pinyin;
	@Column(name = "short_pinyin")
	private String shortPinyin;
	@Column(name = "type")
	private String type;
	@Column(name = "parent_id")
	private String parentId;// 所属省编码

	private String parentName;// 所属省名称

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getParentId() {
		return parentId;
	}

	public String getParentName() {
		return parentName;
	}

	public void setParentName(String parentName) {
		this.parentName = parentName;
	}

	/**
	 * @return 所属的省
	 */
	public City getParent(DbManager db) throws DbException {
		// Each call runs a database query by primary key.
		return db.findById(City.class, parentId);
	}
}
