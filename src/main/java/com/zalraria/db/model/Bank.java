/*
 * xUtils table model keyed by code, with getters only, so rows are filled by reflection.
 */
package com.zalraria.db.model;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * 银行
 */
@Table(name = "bank")
public class Bank {
	@Column(name = "code", isId = true)
	private String code;// 银行编码
	@Column(name = "name")
	private String name;// 银行名称

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}
}
