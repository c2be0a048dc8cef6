/*
 * Bank list read from JSON, each bank a name and an integer code.
 */
package com.zalraria.model;

import com.zalraria.utils.json.JsonColumn;

import java.util.List;

/**
 * 
 *行号信息
 */
public class BankBean {
	
	@JsonColumn(name = "banklist")
	public List<Bank> banklist;
	
	public static class Bank {
		@JsonColumn(name = "p")
		public String name;
		@JsonColumn(name = "v")
		public int code;
	}
}
