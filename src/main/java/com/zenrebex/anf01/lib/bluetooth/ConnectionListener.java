/*
 * Callback that BluetoothSocketClient's receive thread calls with code 88 when a read fails
 * unexpectedly.
 */
package com.zenrebex.anf01.lib.bluetooth;

public abstract interface ConnectionListener {
    public abstract void onError(int errorCode);
}
