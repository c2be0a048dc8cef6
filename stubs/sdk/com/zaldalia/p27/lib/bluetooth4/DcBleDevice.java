/* Stand-in for the DC (zaldalia) P8 reader SDK: a Bluetooth reader found by a scan (the stand-in does not scan). */
package com.zaldalia.p27.lib.bluetooth4;

public class DcBleDevice {
}
