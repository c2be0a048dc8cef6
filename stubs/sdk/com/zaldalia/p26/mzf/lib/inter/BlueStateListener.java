/* Stand-in for the DC (zaldalia) P27 reader SDK: connection events of the reader (state 0 failed, 1 connected, 2 lost). */
package com.zaldalia.p26.mzf.lib.inter;

import com.zaldalia.p26.mzf.lib.bluetooth4.DcBleDevice;

public interface BlueStateListener {
	void conDeviceState(int state, DcBleDevice device);

	void deviceNoConnect();
}
