/* Stand-in for the itron reader SDK (I21B card reader): one item of the trade data given to the reader. */
package com.itron.protol.android;

public class TransationTime {
	String time;

	public void setTime(String time) {
		this.time = time;
	}
}
