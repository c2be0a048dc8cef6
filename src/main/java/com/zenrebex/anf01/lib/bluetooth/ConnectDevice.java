/*
 * Wraps one BluetoothSocketClient and replaces it with a new one on each connect, closing the old
 * one if it is still connected. sendAndReceive and sendData forward to the client's SendData and
 * receiveData and normalise their results. mbConnected is refreshed from the client on each call,
 * so it follows the client rather than this object's own calls. Static and instance helpers cover
 * digit checks, XOR checksums and big-endian byte conversion.
 */
package com.zenrebex.anf01.lib.bluetooth;

import android.annotation.SuppressLint;
import android.content.Context;

import com.zenrebex.anf01.lib.bluetooth4.BleDevice;
import com.zenrebex.anf01.lib.crypto.ByteCodec;

import java.util.regex.Pattern;

@SuppressLint("NewApi")
public class ConnectDevice extends Thread {
    private static final String TAG = "ConnectDevice";
    private boolean mbConnected = false;
    /**
     * Unconnected placeholder, so isConnected() is false until connect() runs.
     */
    private BluetoothSocketClient mClient = new BluetoothSocketClient();
    private byte[] rBuffer = new byte[5000];

    /**
     * Empty strings give false; otherwise only strings made entirely of ASCII digits match, so
     * "0123" is true and "12a" false.
     */
    public static boolean isNumeric(String value) {
        if (!"".equals(value))
            return Pattern.compile("[0-9]*").matcher(value).matches();
        return false;
    }

    /**
     * XOR of all bytes, 0 for an empty array: {0x01, 0x03} gives 0x02.
     */
    static byte xorChecksum(byte[] bytes) {
        byte sum = 0;
        for (int i = 0; i < bytes.length; i++) {
            sum = (byte) (sum ^ bytes[i]);
        }
        return sum;
    }

    /**
     * Big-endian: {0x01, 0x02} gives 258; the mask stops negative bytes from sign-extending, and
     * beyond four bytes only the last four survive the shifts.
     */
    public int bytesToInt(byte[] bytes) {
        int addr = 0;
        for (int i = 0; i < bytes.length; i++) {
            addr = addr << 8 | bytes[i] & 0xff;
        }
        return addr;
    }

    public void connect(String address, Context context, long timeoutMillis) {
        this.mbConnected = this.mClient.isConnected();
        if (this.mbConnected)
            this.mClient.close();
        this.mClient = new BluetoothSocketClient(address, context);
        this.mbConnected = this.mClient.connect(timeoutMillis);
    }

    public void connect(String address, ConnectionListener linstenr, long timeoutMillis) {
        this.mbConnected = this.mClient.isConnected();
        if (this.mbConnected)
            this.mClient.close();
        this.mClient = new BluetoothSocketClient(address, linstenr);
        this.mbConnected = this.mClient.connect(timeoutMillis);
    }

    public boolean isConnected() {
        this.mbConnected = this.mClient.isConnected();
        return this.mbConnected;
    }

    /**
     * Returns the reply only when the send succeeded and receiveData returned something, so the
     * timeout marker "07" comes back as a reply too.
     */
    public byte[] sendAndReceive(byte[] data, int timeoutSeconds) {
        byte[] response = null;
        this.mbConnected = this.mClient.isConnected();
        if ((this.mbConnected) && (data != null)) {
            int l = this.mClient.SendData(data, timeoutSeconds);
            ByteCodec.logDebug("ConnectDevice", "l::" + l);
            this.rBuffer = this.mClient.receiveData();
            if ((l > 0) && (this.rBuffer != null))
                response = this.rBuffer;
        }
        return response;
    }

    /**
     * Returns the byte count only if the whole array was written, else 0.
     */
    public int sendData(byte[] data, int timeoutSeconds) {
        int i = 0;
        this.mbConnected = this.mClient.isConnected();
        if ((this.mbConnected) && (data != null)) {
            ByteCodec.logDebug("ConnectDevice", "orderStr::" + ByteCodec.bytesToHexString(data));
            int l = this.mClient.SendData(data, timeoutSeconds);
            ByteCodec.logDebug("ConnectDevice", "l::" + l);
            if (l == data.length)
                i = l;
        }
        return i;
    }

    /**
     * Always returns false.
     */
    public boolean disconnect() {
        this.mClient.close();
        this.mbConnected = false;
        return this.mbConnected;
    }

    public int getBondState() throws Exception {
        return this.mClient.getBondState();
    }

    public BleDevice getDeviceInfo() {
        if (this.mClient.isConnected()) {
            return new BleDevice(this.mClient.getDeviceName(), this.mClient.getDeviceAddress(),
                    this.mClient.getExtra());
        }
        return null;
    }
}
