/* Stand-in for the itron reader SDK (I21B card reader): its logger, writing to the Android log. */
package com.itron.android.lib;

import android.util.Log;

public class Logger {
	private final String tag;

	private Logger(String tag) {
		this.tag = tag;
	}

	public static Logger getInstance(Class<?> c) {
		return new Logger(c.getSimpleName());
	}

	public void error(String msg) {
		Log.e(tag, msg);
	}
}
