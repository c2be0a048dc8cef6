/* Stand-in for the Newland mtype SDK (a card-reader device): the end of a reader operation: success, cancelled by the user, or failed. */
package com.newland.mtype.event;

public abstract class AbstractProcessDeviceEvent implements DeviceEvent {
	private final boolean userCanceled;
	private final Throwable exception;

	protected AbstractProcessDeviceEvent(boolean userCanceled, Throwable exception) {
		this.userCanceled = userCanceled;
		this.exception = exception;
	}

	public boolean isSuccess() {
		return !userCanceled && exception == null;
	}

	public boolean isUserCanceled() {
		return userCanceled;
	}

	public Throwable getException() {
		return exception;
	}
}
