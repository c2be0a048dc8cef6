/* Stand-in for the Newland mtype SDK (a card-reader device): makes a logger for a class. */
package com.newland.mtype.log;

public class DeviceLoggerFactory {
	public static DeviceLogger getLogger(Class<?> cls) {
		return new DeviceLogger(cls.getSimpleName());
	}
}
