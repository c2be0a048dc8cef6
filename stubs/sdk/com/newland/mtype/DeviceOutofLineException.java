/* Stand-in for the Newland mtype SDK (a card-reader device): the reader is not connected. */
package com.newland.mtype;

public class DeviceOutofLineException extends RuntimeException {
	public DeviceOutofLineException(String message) {
		super(message);
	}
}
