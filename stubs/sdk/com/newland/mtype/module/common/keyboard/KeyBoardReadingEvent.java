/* Stand-in for the Newland mtype SDK (a card-reader device): what was keyed (String, or BigDecimal for a number or amount). */
package com.newland.mtype.module.common.keyboard;

import com.newland.mtype.event.AbstractProcessDeviceEvent;

public class KeyBoardReadingEvent extends AbstractProcessDeviceEvent {
	private final Object rslt;

	public KeyBoardReadingEvent(Object rslt, boolean userCanceled) {
		super(userCanceled, null);
		this.rslt = rslt;
	}

	public Object getRslt() {
		return rslt;
	}
}
