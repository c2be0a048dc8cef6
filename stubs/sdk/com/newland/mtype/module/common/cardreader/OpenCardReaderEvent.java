/* Stand-in for the Newland mtype SDK (a card-reader device): the readers that met a card (null: none within the timeout). */
package com.newland.mtype.module.common.cardreader;

import com.newland.mtype.ModuleType;
import com.newland.mtype.event.AbstractProcessDeviceEvent;

public class OpenCardReaderEvent extends AbstractProcessDeviceEvent {
	private final ModuleType[] openedCardReaders;

	public OpenCardReaderEvent(ModuleType[] openedCardReaders, boolean userCanceled) {
		super(userCanceled, null);
		this.openedCardReaders = openedCardReaders;
	}

	public ModuleType[] getOpenedCardReaders() {
		return openedCardReaders;
	}
}
