/* Stand-in for the Newland mtype SDK (a card-reader device): a reader error with its code. */
package com.newland.mtype;

public class DeviceRTException extends RuntimeException {
	public DeviceRTException(int code, String message) {
		super(code + ":" + message);
	}

	public DeviceRTException(int code, String message, Throwable cause) {
		super(code + ":" + message, cause);
	}
}
