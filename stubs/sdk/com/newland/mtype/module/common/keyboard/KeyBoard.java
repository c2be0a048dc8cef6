/* Stand-in for the Newland mtype SDK (a card-reader device): the reader's keypad: reads keyed text, a number or an amount (in fen, given as yuan). */
package com.newland.mtype.module.common.keyboard;

import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtype.module.common.lcd.DispType;

import java.util.concurrent.TimeUnit;

public interface KeyBoard {
	void readString(DispType type, String tip, String prompt, int min, int max, int timeout, TimeUnit unit,
			DeviceEventListener<KeyBoardReadingEvent> listener);

	void readNumber(DispType type, String tip, String prompt, int min, int max, int timeout, TimeUnit unit,
			DeviceEventListener<KeyBoardReadingEvent> listener);

	void readAmt(DispType type, String tip, String prompt, int min, int max, int timeout, TimeUnit unit,
			DeviceEventListener<KeyBoardReadingEvent> listener);

	void cancelLastReading();
}
