/* Stand-in for the itron reader SDK (I21B card reader): the trade data given to the reader with a card read. */
package com.itron.protol.android;

public class TransactionInfo {
	TransactionDateTime dateTime;
	TransationCurrencyCode currencyCode;
	TransationTime time;
	TransationType type;

	public void setDateTime(TransactionDateTime dateTime) {
		this.dateTime = dateTime;
	}

	public void setCurrencyCode(TransationCurrencyCode currencyCode) {
		this.currencyCode = currencyCode;
	}

	public void setTime(TransationTime time) {
		this.time = time;
	}

	public void setType(TransationType type) {
		this.type = type;
	}
}
