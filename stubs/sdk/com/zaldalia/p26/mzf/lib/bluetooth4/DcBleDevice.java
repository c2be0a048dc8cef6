/* Stand-in for the DC (zaldalia) P27 reader SDK: a Bluetooth reader as the SDK reports it (the stand-in reports none). */
package com.zaldalia.p26.mzf.lib.bluetooth4;

public class DcBleDevice {
}
