/* Stand-in for the Baidu location SDK (a positioning service): a point of interest near a fix. */
package com.baidu.location;

public class Poi {
	private String name;

	public String getName() {
		return name;
	}
}
