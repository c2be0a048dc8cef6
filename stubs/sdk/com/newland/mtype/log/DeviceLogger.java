/* Stand-in for the Newland mtype SDK (a card-reader device): a logger writing to android.util.Log. */
package com.newland.mtype.log;

import android.util.Log;

public class DeviceLogger {
	private final String tag;

	DeviceLogger(String tag) {
		this.tag = tag;
	}

	public void info(String msg) {
		Log.i(tag, msg);
	}
}
