/*
 * Opens an RFCOMM serial-port socket to a remote Bluetooth device and exchanges request and reply
 * frames over it. connect() starts a watchdog thread that closes the socket if connecting outlasts
 * the timeout, then blocks on the socket and, on success, starts ReceiveThread. SendData() resets
 * the shared receive state and writes a request. ReceiveThread appends incoming bytes to mBuffer
 * until a complete "AF" frame has arrived and then publishes its length in mBufDataSite, which
 * receiveData() polls for and copies out. The two sides coordinate through mBufDataSite and a pair
 * of flag locks, so calls are expected in the order connect, SendData, receiveData.
 */
package com.zenrebex.anf01.lib.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Build;
import android.os.SystemClock;

import com.zenrebex.anf01.lib.crypto.ByteCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@SuppressLint("NewApi")
public class BluetoothSocketClient {
    /**
     * Standard Serial Port Profile UUID; connect() passes the same literal to UUID.fromString.
     */
    public static final String SPP_UUID = "00001101-0000-1000-8000-00805F9B34FB";
    private static final String TAG = "BlueSocket";

    /**
     * Lock codes for ChangeLocker/ChangeUnLocker: the W pair is taken by receiveData while it
     * copies a frame, the X pair by ReceiveThread while it publishes one.
     */
    private static final byte LOCK_W = 1;
    private static final byte UNLOCK_W = 2;
    private static final byte LOCK_X = 3;
    private static final byte UNLOCK_X = 4;
    private static ExecutorService pool = Executors.newCachedThreadPool();
    /**
     * Static, so every instance shares it; SendData and receiveData reset it to 3072, and
     * ReceiveThread raises it in steps of 1024 when a frame outgrows mBuffer.
     */
    private static int mBufferLenth = 3072;
    private static final int sdkVersion = Build.VERSION.SDK_INT;
    private BluetoothDevice mDevice;
    int mDeviceType = 1;
    /**
     * Reply timeout in seconds, set by SendData and compared in milliseconds against outTimeStart
     * in receiveData; reset to 0 once a reply has been taken.
     */
    private int mOutTime;
    private ConnectionListener mConnectionLlistener;
    private byte[] mBuffer = new byte[mBufferLenth];
    /**
     * Length of a complete frame waiting in mBuffer, or 0 while none is; while it is nonzero
     * ReceiveThread drops any bytes it reads.
     */
    private int mBufDataSite = 0;
    private boolean mbConnected = false;
    private String mAddress;
    private BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
    private BluetoothSocket mbsSocket = null;
    private InputStream misIn = null;
    private OutputStream mosOut = null;
    private long iReadSum = 0L;
    private long iWriteSum = 0L;
    private long iConnTime = 0L;
    private long iDisconnTime = 0L;
    private boolean mbReceiveThread = false;
    private boolean mbReceiveLock = false;
    private boolean mbDataLock = false;
    private boolean mbSocketClose = false;
    private boolean mSyncStopFlg = false;
    /**
     * The single receive thread of this client, started by connect() once the socket is open.
     */
    private ReceiveThread mEr = new ReceiveThread();
    private boolean mIsTimeOut = false;
    private long outTimeStart = 0L;
    private long disConnStart = 0L;
    private long currentTime = 0L;
    /**
     * Set by parseHeader when the header is parsed after the whole frame has already arrived, so
     * the frame is published at once.
     */
    private boolean mbPSAM = false;
    /**
     * Set when the blocking socket connect fails, telling the watchdog thread to stop without
     * closing anything.
     */
    private boolean errortag = false;
    /**
     * Number of bytes of the current frame already stored from mBuffer[0].
     */
    private int misMatchRdByte = 0;
    /**
     * Frame length taken from the header; 0 means no header has been parsed for the current frame.
     */
    private int lenh_lenl = 0;

    /**
     * Leaves mAddress null; ConnectDevice uses such an instance only as a placeholder that reports
     * not connected.
     */
    public BluetoothSocketClient() {
    }

    public BluetoothSocketClient(String address, Context context) {
        this.mOutTime = 0;
        this.outTimeStart = 0L;
        this.currentTime = 0L;
        ByteCodec.logDebug("BlueSocket", "BlueSocket::");
        this.mAddress = address;
    }

    /**
     * A listener given here gets onError(88) when a read fails without close() or the watchdog
     * having closed the socket.
     */
    public BluetoothSocketClient(String address, ConnectionListener listener) {
        this.mAddress = address;
        this.mConnectionLlistener = listener;
    }

    /**
     * Spin-waits in 2 ms steps until the other side's flag is clear, then raises this side's flag;
     * codes other than LOCK_W and LOCK_X do nothing.
     */
    private void ChangeLocker(byte lockType) {
        if (LOCK_W == lockType) {
            while (this.mbDataLock) {
                SystemClock.sleep(2L);
            }
            this.mbReceiveLock = true;
        } else if (LOCK_X == lockType) {
            while (this.mbReceiveLock) {
                SystemClock.sleep(2L);
            }
            this.mbDataLock = true;
        }
    }

    private void ChangeUnLocker(byte lockType) {
        if (UNLOCK_W == lockType)
            this.mbReceiveLock = false;
        else if (UNLOCK_X == lockType)
            this.mbDataLock = false;
    }

    /**
     * Returns the number of bytes written, -2 when not connected, or -3 after a write IOException,
     * which also closes the connection.
     */
    protected int SendData(byte[] data, int timeoutSeconds) {
        if (this.mbConnected)
            try {
                // Clears any partial or leftover frame so the reply is assembled from mBuffer[0]
                // and not merged with earlier bytes.
                this.mBufDataSite = 0;
                this.misMatchRdByte = 0;
                this.lenh_lenl = 0;
                mBufferLenth = 3072;
                this.mBuffer = new byte[mBufferLenth];
                this.mOutTime = timeoutSeconds;
                // The reply timeout in receiveData is measured from this moment.
                this.outTimeStart = System.currentTimeMillis();
                ByteCodec.logDebug("BlueSocket", "sendTime.in.SendData::" + this.outTimeStart);
                this.mIsTimeOut = false;
                this.mbPSAM = false;
                SystemClock.sleep(100L);
                this.mosOut.flush();
                this.mosOut.write(data);
                this.mosOut.flush();
                this.iWriteSum += data.length;
                return data.length;
            } catch (IOException e) {
                close();
                return -3;
            }
        return -2;
    }

    /**
     * Whole seconds connected, rounded down: connected at 10,000 ms and disconnected at 75,500 ms
     * gives 65; while still connected it counts up to now, and it is 0 if never connected.
     */
    public long getConnectedSeconds() {
        if (0L != this.iConnTime) {
            if (0L == this.iDisconnTime) {
                return (System.currentTimeMillis() - this.iConnTime) / 1000L;
            }
            return (this.iDisconnTime - this.iConnTime) / 1000L;
        }
        return 0L;
    }


    /**
     * Returns true once the socket is connected and the streams are open, and false when the
     * adapter is off or the connect attempt throws; an existing connection is closed first.
     */
    public final boolean connect(long timeoutMillis) {
        boolean bool = false;
        if (this.mAdapter.isEnabled()) {
            if (this.mbConnected)
                close();
            ByteCodec.logDebug(TAG, "outTime::" + timeoutMillis);
            ByteCodec.logDebug("BlueSocket", "MAC::" + this.mAddress);
            this.mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(this.mAddress);
            UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
            try {
                ByteCodec.logDebug("BlueSocket", "start outTimetask...");
                // Start time for the watchdog's timeout.
                this.disConnStart = System.currentTimeMillis();

                // Closes the half-open connection if connecting takes longer than the timeout
                new Thread(new Runnable() {
                    public void run() {
                        BluetoothSocketClient.this.errortag = false;
                        // Polls every 100 ms and stops once connected, once errortag is set, or
                        // once more than timeoutMillis has passed; with 5000 ms it gives up at the
                        // first poll after 5000 ms, roughly 5100 ms after the start.
                        while (!BluetoothSocketClient.this.mbConnected) {
                            SystemClock.sleep(100L);
                            BluetoothSocketClient.this.currentTime = System.currentTimeMillis();
                            if ((BluetoothSocketClient.this.currentTime - BluetoothSocketClient.this.disConnStart <= timeoutMillis) && !BluetoothSocketClient.this.errortag)
                                continue;
                            ByteCodec.logDebug("BlueSocket", "break");
                            break;
                        }

                        ByteCodec.logDebug("BlueSocket", "mbConectOk::" + BluetoothSocketClient.this.mbConnected);

                        if (BluetoothSocketClient.this.errortag)
                            ByteCodec.logDebug("BlueSocket", "errortag == true");
                        else if (!BluetoothSocketClient.this.mbConnected)
                            try {
                                ByteCodec.logDebug("BlueSocket", "timerOut");
                                // Closing the socket from this thread makes the blocking
                                // mbsSocket.connect() in connect() throw, which sends that call
                                // down its failure path.
                                BluetoothSocketClient.this.mbSocketClose = true;
                                if (BluetoothSocketClient.this.misIn != null)
                                    BluetoothSocketClient.this.misIn.close();
                                if (BluetoothSocketClient.this.mosOut != null)
                                    BluetoothSocketClient.this.mosOut.close();
                                if (BluetoothSocketClient.this.mbsSocket != null)
                                    BluetoothSocketClient.this.mbsSocket.close();
                                BluetoothSocketClient.this.mbConnected = false;
                            } catch (IOException e) {
                                BluetoothSocketClient.this.misIn = null;
                                BluetoothSocketClient.this.mosOut = null;
                                BluetoothSocketClient.this.mbsSocket = null;
                                BluetoothSocketClient.this.mbConnected = false;
                            } finally {
                                BluetoothSocketClient.this.iDisconnTime = System.currentTimeMillis();
                            }
                    }
                }).start();

                ByteCodec.logDebug("BlueSocket", "SDK_VER::" + sdkVersion);
                // Discovery is cancelled because an ongoing device scan slows down an RFCOMM
                // connection.
                this.mAdapter.cancelDiscovery();
                // From API level 10 an insecure RFCOMM socket is used, which does not require an
                // authenticated link key.
                if (sdkVersion >= 10)
                    this.mbsSocket = this.mDevice.createInsecureRfcommSocketToServiceRecord(uuid);
                else
                    this.mbsSocket = this.mDevice.createRfcommSocketToServiceRecord(uuid);

                ByteCodec.logDebug("BlueSocket", "mbsSocket.connect()...");
                this.mbsSocket.connect();
                this.mbSocketClose = false;
                this.mosOut = this.mbsSocket.getOutputStream();
                this.misIn = this.mbsSocket.getInputStream();
                // Must be set before mEr.start(), since ReceiveThread loops only while connected;
                // it also ends the watchdog's polling loop.
                this.mbConnected = true;
                this.iConnTime = System.currentTimeMillis();
                this.mEr.start();
                this.mosOut.flush();
                SystemClock.sleep(200L);
                bool = true;
                return bool;
            } catch (IOException e) {
                // close() only acts if the failure came after mbConnected was set, for example
                // from flush; otherwise the socket is closed directly below.
                close();
                if (this.mbsSocket != null)
                    try {
                        this.mbsSocket.close();
                    } catch (IOException closeError) {
                        this.mbsSocket = null;
                    }
                // Lets the watchdog stop polling without closing the socket a second time.
                this.errortag = true;
            } finally {
                // With iDisconnTime at 0, getConnectedSeconds counts from iConnTime up to the
                // present.
                this.iDisconnTime = 0L;
            }
        }
        return bool;
    }

    public void close() {
        ByteCodec.logDebug("BlueSocket", "closeConn");
        // Does nothing unless connected, so the failed-connect path in connect() closes the socket
        // itself.
        if (this.mbConnected) {
            this.mOutTime = 0;
            this.outTimeStart = 0L;
            this.currentTime = 0L;
            try {
                // Set before the streams close so the IOException this raises in ReceiveThread is
                // taken as a deliberate close and the listener is not called.
                this.mbSocketClose = true;
                if (this.misIn != null) {
                    this.misIn.close();
                    ByteCodec.logDebug("BlueSocket", "closeConn::this.misIn.close()");
                }
                if (this.mosOut != null)
                    this.mosOut.close();
                if (this.mbsSocket != null)
                    this.mbsSocket.close();
                this.mbConnected = false;
            } catch (IOException e) {
                this.misIn = null;
                this.mosOut = null;
                this.mbsSocket = null;
                this.mbConnected = false;
            } finally {
                this.iDisconnTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * Maps the device bond state, BOND_NONE (10), BOND_BONDING (11) and BOND_BONDED (12), to 0, 1
     * and 2, and any other value to 111; mDevice is only set by connect().
     */
    public int getBondState() throws Exception {
        int i = 0;
        switch (this.mDevice.getBondState()) {
            case 10:
                i = 0;
                break;
            case 11:
                i = 1;
                break;
            case 12:
                i = 2;
                break;
            default:
                i = 111;
                break;
        }
        return i;
    }

    public boolean isConnected() {
        return this.mbConnected;
    }

    public long getBytesReceived() {
        return this.iReadSum;
    }

    public long getBytesSent() {
        return this.iWriteSum;
    }

    /**
     * Length of the completed frame waiting to be collected, or 0.
     */
    public int getDataCount() {
        return this.mBufDataSite;
    }

    /**
     * Returns null when not connected or when the link drops while waiting, the two bytes "07" on
     * timeout, or else a copy of the completed frame.
     */
    protected final byte[] receiveData() {
        byte[] uBytedt = null;
        if (!this.mbConnected) {
            return uBytedt;
        }
        ByteCodec.logDebug("BlueSocket", "mbReceiveThread::" + this.mbReceiveThread);
        if (!this.mbReceiveThread) {
            if (11 <= sdkVersion)
                this.mEr.start();
            SystemClock.sleep(50L);
        }
        ByteCodec.logDebug("BlueSocket", "outTime* 1000::" + this.mOutTime * 1000);
        this.mSyncStopFlg = false;
        // Waits in 500 ms steps, so with mOutTime 3 the timeout fires at the first poll after 3000
        // ms, up to about 3500 ms after SendData.
        while (this.mBufDataSite <= 0 && this.mbConnected) {
            SystemClock.sleep(500L);
            if (System.currentTimeMillis() - this.outTimeStart > this.mOutTime * 1000) {
                this.mIsTimeOut = true;
                break;
            }
        }
        ByteCodec.logDebug("BlueSocket", "isTimeOut::" + this.mIsTimeOut);
        if (this.mIsTimeOut) {
            // ASCII "07" marks a receive timeout
            byte[] timeoutResponse = new byte[2];
            timeoutResponse[0] = 48;
            timeoutResponse[1] = 55;
            return timeoutResponse;
        }
        while (this.mbConnected) {
            if (this.mBufDataSite > 0) {
                ByteCodec.logDebug("BlueSocket", "miBufDataSite::" + this.mBufDataSite);
                // Waits until ReceiveThread has finished publishing before copying.
                ChangeLocker(LOCK_W);
                uBytedt = new byte[this.mBufDataSite];
                for (int i = 0; i < this.mBufDataSite; i++)
                    uBytedt[i] = this.mBuffer[i];
                // Setting this back to 0 lets ReceiveThread start storing the next frame.
                this.mBufDataSite = 0;
                this.misMatchRdByte = 0;
                this.lenh_lenl = 0;
                mBufferLenth = 3072;
                this.mBuffer = new byte[mBufferLenth];
                ChangeUnLocker(UNLOCK_W);
                ByteCodec.logDebug("BlueSocket", "set outTime = 0");
                // A further receiveData without a new SendData then times out at its first poll.
                this.mOutTime = 0;
                break;
            }
            SystemClock.sleep(100L);
        }
        return uBytedt;
    }

    /**
     * Sets the stop flag, which receiveData clears each time it starts waiting.
     */
    public void stopReceiving() {
        ByteCodec.logDebug("BlueSocket", "killReceiveData_StopFlg");
        this.mSyncStopFlg = true;
    }

    /**
     * Null unless connected; the address getter below works the same way.
     */
    public String getDeviceName() {
        if (isConnected()) {
            return this.mDevice.getName();
        }
        return null;
    }

    public String getDeviceAddress() {
        if (isConnected()) {
            return this.mDevice.getAddress();
        }
        return null;
    }

    /**
     * Always null; ConnectDevice passes it as the BleDevice extra.
     */
    public String getExtra() {
        return null;
    }

    /**
     * Reads up to 1024 bytes at a time into mbtSyncBuffer, appends them to mBuffer and publishes a
     * frame once the header's length says it is complete.
     */
    private class ReceiveThread extends Thread {
        private static final int READ_BUFFER_SIZE = 1024;
        private static final int STATE_IDLE = 1;
        private static final int STATE_READY = 2;
        byte[] mbtSyncBuffer = new byte[READ_BUFFER_SIZE];

        public ReceiveThread() {
            // 10 is Thread.MAX_PRIORITY.
            setPriority(10);
        }

        // A frame starts with "AF" followed by a two-byte length; it is complete once length + 6 bytes arrived
        private void parseHeader() {
            byte la_Buffer = BluetoothSocketClient.this.mBuffer[0];
            byte lb_Buffer = BluetoothSocketClient.this.mBuffer[1];
            // If byteToChar returns 0 and 16 for the two length bytes, lenh_lenl is 16 and the
            // frame is complete at 22 bytes.
            if (ByteCodec.byteToChar(la_Buffer) == 'A' && ByteCodec.byteToChar(lb_Buffer) == 'F') {
                byte l_h = BluetoothSocketClient.this.mBuffer[2];
                byte l_l = BluetoothSocketClient.this.mBuffer[3];
                ByteCodec.logDebug(BluetoothSocketClient.TAG, "lenH::" + (int) ByteCodec.byteToChar(l_h) + ">>>lenL::" + (int) ByteCodec.byteToChar(l_l));
                BluetoothSocketClient.this.lenh_lenl = (ByteCodec.byteToChar(l_h) << 8) + ByteCodec.byteToChar(l_l);
                ByteCodec.logDebug(BluetoothSocketClient.TAG, "dataLen::" + BluetoothSocketClient.this.lenh_lenl);
                BluetoothSocketClient.this.mbPSAM = BluetoothSocketClient.this.misMatchRdByte >= BluetoothSocketClient.this.lenh_lenl + 6;
            } else {
                // A frame that does not start with "AF" is discarded: the count goes to 0, so the
                // next read overwrites mBuffer from index 0.
                BluetoothSocketClient.this.lenh_lenl = 0;
                BluetoothSocketClient.this.misMatchRdByte = 0;
            }
        }

        public void run() {
            BluetoothSocketClient.this.mbReceiveThread = true;
            BluetoothSocketClient.this.mBufDataSite = 0;
            BluetoothSocketClient.this.misMatchRdByte = 0;
            BluetoothSocketClient.this.lenh_lenl = 0;
            receive:
            while ((BluetoothSocketClient.this.mbConnected) && (BluetoothSocketClient.this.mbReceiveThread))
                try {
                    while (true) {
                        ByteCodec.logDebug(BluetoothSocketClient.TAG, "starting receive data...");
                        int len = BluetoothSocketClient.this.misIn.read(this.mbtSyncBuffer, 0, 1024);
                        ByteCodec.logDebug(BluetoothSocketClient.TAG, "len::" + len + ">>>miBufDataSite::" + BluetoothSocketClient.this.mBufDataSite);
                        // Bytes read while an earlier frame still waits for receiveData are
                        // dropped.
                        if ((len <= 0) || (BluetoothSocketClient.this.mBufDataSite != 0))
                            continue;
                        BluetoothSocketClient.this.misMatchRdByte += len;
                        // A single read adds at most 1024 bytes, so growing by 1024 always
                        // suffices: 3072 stored plus a 1000-byte read needs 4072 and gets 4096.
                        if (BluetoothSocketClient.this.misMatchRdByte > BluetoothSocketClient.this.mBuffer.length) {
                            byte[] tmpByte = new byte[BluetoothSocketClient.this.mBuffer.length];
                            System.arraycopy(BluetoothSocketClient.this.mBuffer, 0, tmpByte, 0, tmpByte.length);
                            BluetoothSocketClient.mBufferLenth = tmpByte.length + READ_BUFFER_SIZE;
                            BluetoothSocketClient.this.mBuffer = new byte[BluetoothSocketClient.mBufferLenth];
                            System.arraycopy(tmpByte, 0, BluetoothSocketClient.this.mBuffer, 0, tmpByte.length);
                        }
                        System.arraycopy(this.mbtSyncBuffer, 0, BluetoothSocketClient.this.mBuffer, BluetoothSocketClient.this.misMatchRdByte - len, len);
                        // The 4-byte header must be in place before it is parsed.
                        if (BluetoothSocketClient.this.misMatchRdByte >= 5) {
                            if (BluetoothSocketClient.this.lenh_lenl == 0) {
                                parseHeader();
                            }
                            if (BluetoothSocketClient.this.mbPSAM) {
                                BluetoothSocketClient.this.mbPSAM = false;
                            } else {
                                // Without mbPSAM, the frame is published only after the header was
                                // parsed and lenh_lenl + 6 bytes have arrived.
                                if (!(BluetoothSocketClient.this.lenh_lenl != 0
                                        && BluetoothSocketClient.this.misMatchRdByte >= BluetoothSocketClient.this.lenh_lenl + 6)) {
                                    continue;
                                }
                                BluetoothSocketClient.this.lenh_lenl = 0;
                            }
                            // Waits while receiveData holds the W lock.
                            BluetoothSocketClient.this.ChangeLocker(LOCK_X);
                            BluetoothSocketClient.this.iReadSum += BluetoothSocketClient.this.misMatchRdByte;
                            if (BluetoothSocketClient.this.mBuffer != null) {
                                ByteCodec.logDebug(BluetoothSocketClient.TAG, "iReadCnt::" + BluetoothSocketClient.this.misMatchRdByte);
                                // A nonzero mBufDataSite is what ends receiveData's wait.
                                BluetoothSocketClient.this.mBufDataSite = BluetoothSocketClient.this.misMatchRdByte;
                                BluetoothSocketClient.this.misMatchRdByte = 0;
                                BluetoothSocketClient.this.lenh_lenl = 0;
                                BluetoothSocketClient.this.ChangeUnLocker(UNLOCK_X);
                            }
                            // Re-checks the connection before the next blocking read.
                            continue receive;
                        }
                    }
                } catch (IOException e) {
                    ByteCodec.logError(BluetoothSocketClient.TAG, "IOException e" + e.toString());
                    // Without a listener, or after a deliberate close, the state is cleared
                    // silently; otherwise onError(88) is reported first, and both paths end the
                    // thread.
                    if ((BluetoothSocketClient.this.mConnectionLlistener == null) || (BluetoothSocketClient.this.mbSocketClose == true)) {
                        BluetoothSocketClient.this.misIn = null;
                        BluetoothSocketClient.this.mosOut = null;
                        BluetoothSocketClient.this.mbsSocket = null;
                        BluetoothSocketClient.this.mbConnected = false;
                        BluetoothSocketClient.this.mbReceiveThread = false;
                        break;
                    }
                    BluetoothSocketClient.this.mConnectionLlistener.onError(88);
                    BluetoothSocketClient.this.misIn = null;
                    BluetoothSocketClient.this.mosOut = null;
                    BluetoothSocketClient.this.mbsSocket = null;
                    BluetoothSocketClient.this.mbConnected = false;
                    BluetoothSocketClient.this.mbReceiveThread = false;
                    break;
                }
        }
    }
}
