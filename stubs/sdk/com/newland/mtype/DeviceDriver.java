/* Stand-in for the Newland mtype SDK (a card-reader device): the driver that connects a reader (address null: the audio-jack reader). */
package com.newland.mtype;

public interface DeviceDriver {
	Device connect(String bluetoothAddress);
}
