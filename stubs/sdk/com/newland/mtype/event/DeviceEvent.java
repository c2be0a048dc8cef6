/* Stand-in for the Newland mtype SDK (a card-reader device): an event a reader reports. */
package com.newland.mtype.event;

public interface DeviceEvent {
}
