/* Stand-in for the Newland mtype SDK (a card-reader device): the reader's card slot and stripe head together: reports which reader met a card. */
package com.newland.mtype.module.common.cardreader;

import com.newland.mtype.event.DeviceEventListener;

import java.util.concurrent.TimeUnit;

public interface CardReader {
	void openCardReader(OpenCardType[] types, int timeout, TimeUnit unit, String showMsg, CardRule rule,
			DeviceEventListener<OpenCardReaderEvent> listener);

	void cancelCardRead();

	void closeCardReader();
}
