/* Stand-in for the itron reader SDK (I21B card reader): one item of the trade data given to the reader. */
package com.itron.protol.android;

public class TransactionDateTime {
	String dateTime;

	public void setDateTime(String dateTime) {
		this.dateTime = dateTime;
	}
}
