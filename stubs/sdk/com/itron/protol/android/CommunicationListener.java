/* Stand-in for the itron reader SDK (I21B card reader): the events a reader reports while it works. */
package com.itron.protol.android;

public interface CommunicationListener {
	void onError(int errcode, String error);

	void onICWaitingOper();

	void onNfcSwipingcard();

	void onQueryIcRecord(int errorcode, String error);

	void onRemoveCard(int errorcode, String error);

	void onShowMessage(String msg);

	void onTimeout();

	void onUploadOfflineTradeRecord(int errorcode, String error);

	void onWaitingOper();

	void onWaitingPin();

	void onWaitingcard();
}
