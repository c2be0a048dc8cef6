/*
 * Province list, each with its cities, read from JSON through short @JsonColumn keys such as "p",
 * "v" and "c".
 */
package com.zalraria.model;

import com.zalraria.utils.json.JsonColumn;

import java.util.List;

public class AreaBean {
	/**
	 * 省集合
	 */
	@JsonColumn(name = "citylist")
	public List<Province> citylist;

	public static class City {
		@JsonColumn(name = "v")
		public int code;
		@JsonColumn(name = "n")
		public String name;
	}

	public static class Province {
		@JsonColumn(name = "p")
		public String name;
		@JsonColumn(name = "v")
		public int code;

		@JsonColumn(name = "c")
		public List<City> citys;
	}
}
