/* Stand-in for the itron reader SDK (I21B card reader): one item of the trade data given to the reader. */
package com.itron.protol.android;

public class TransationType {
	String type;

	public void setType(String type) {
		this.type = type;
	}
}
