/* Stand-in for the Newland mtype SDK (a card-reader device): receives a reader event; onEvent is given the listener's own UI handler. */
package com.newland.mtype.event;

import android.os.Handler;

public interface DeviceEventListener<T extends DeviceEvent> {
	Handler getUIHandler();

	void onEvent(T event, Handler handler);
}
