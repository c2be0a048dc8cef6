/*
 * Bank branch search result holding the list under root.
 */
package com.zalraria.model;

import java.io.Serializable;
import java.util.List;

/**
 * 银行支行查询结果：root为支行列表
 */
public class BranchBean {
	private List<Branch> root;

	public List<Branch> getRoot() {
		return root;
	}

	/**
	 * 支行：名称与联行号
	 */
	public static class Branch implements Serializable {
		private static final long serialVersionUID = 1L;
		public String name;
		public String code;
	}
}
