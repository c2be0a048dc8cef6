/* Stand-in for the itron reader SDK (I21B card reader): one item of the trade data given to the reader. */
package com.itron.protol.android;

public class TransationCurrencyCode {
	String code;

	public void setCode(String code) {
		this.code = code;
	}
}
