package com.zenrebex.anf01.lib.blue;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelUuid;
import android.util.Log;

import com.zenrebex.anf01.lib.bluetooth.ConnectDevice;
import com.zenrebex.anf01.lib.bluetooth4.BleConfig;
import com.zenrebex.anf01.lib.bluetooth4.BleDevice;
import com.zenrebex.anf01.lib.bluetooth4.BleListener;
import com.zenrebex.anf01.lib.bluetooth4.BleMessage;
import com.zenrebex.anf01.lib.card.BlueEventListener;
import com.zenrebex.anf01.lib.crypto.ByteCodec;
import com.zenrebex.anf01.lib.crypto.PinFormatter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 蓝牙管理类（包含蓝牙配对、底层命令交互等）
 * 返回的Map中键"0000"保存结果码
 */
public class BlueManager2 {

    public static BlueManager2 instance;
    private final static String logTag = "BlueManager";
    private List<String> uuidFilter;               //UUID过滤条件(0个或者多个)
    private List<String> nameFilter;               //名称过滤条件
    private boolean isBLE;                         //当前启动的模式（蓝牙/蓝牙BLE）
    private BluetoothAdapter adapter;              //蓝牙基本类
    private ConnectDevice connector;               //蓝牙连接器（负责通讯的类）
    private static Context appContext;             //外部传入的上下文
    private BlueEventListener callback;            //外部事件监听器
    private BleConfig bleConfig;
    private boolean discovering = false;           //标记是否正在启动扫描（主要用于判断连接前，是否需要先主动停止扫描）
    private boolean connected = false;             //标记是否已经连接
    private boolean receiverRegistered;            //标记（蓝牙）广播是否已经注册
    private List<BleDevice> devices;              //搜索到（并满足过滤条件）的设备集合
    private BleDevice currentDevice;              //当前连接的设备

    private final static int TIMEOUT_MSG = 1;      //通用超时消息标记

    private char sequence = 0;                     //通信顺序
    private byte[] lastFrame = null;               //记录最后一次发送命令

    private int maxPacketLen = 256;
    private int packetIndex = 1;
    private int totalLength = 0;
    private int offset = 0;
    private int receivedLength = 0;
    private int chunkLength = 0;
    private Map<String, String> result = new HashMap<String, String>();

    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMdd");
    private static SimpleDateFormat timeFormat = new SimpleDateFormat("HHmmss");

    private BlueManager2() {
        this.uuidFilter = null;
        this.nameFilter = null;
        this.isBLE = false;
        this.devices = new ArrayList<BleDevice>();
        this.adapter = BluetoothAdapter.getDefaultAdapter();
    }

    public static BlueManager2 getInstance(Context context, BlueEventListener callback) {
        appContext = context;
        if (instance == null) {
            ByteCodec.logD(logTag, "blueManager is null" + " and new instance");
            instance = new BlueManager2();
            instance.isBLE = false;
            ByteCodec.logD(logTag, "isBLE::" + instance.isBLE);
            instance.connector = new ConnectDevice();
            if (instance.receiverRegistered) {
                instance.unregisterReceiver();
            }
            instance.registerReceiver();
        }
        instance.callback = callback;
        return instance;
    }


    BleListener bleListener = new BleListener() {
        @Override
        public void onComplete(final BleMessage msg) {
            ByteCodec.logD(logTag, " AFBleListener onComplete " + " dcBle.getMsg()");
            if (msg != null) {
                ByteCodec.logD(logTag, "AFBle.getMsg() >>>>> " + msg.getMsg());
                switch (msg.getCode()) {
                    case 0: {
                        //添加成功
                        ByteCodec.logD(logTag, " AddOk");
                        BleDevice newDevice = (BleDevice) msg.getObj();
                        if (newDevice != null) {
                            if (matchesNameFilter(newDevice.getName())) {
                                devices.add(newDevice);
                                //调用UI事件回调
                                callback.onDiscoveryEvent(1, newDevice);
                            }
                        }
                        break;
                    }
                    case 1: {
                        //连接成功
                        ByteCodec.logD(logTag, " ConnectOk");
                        break;
                    }
                    case 2: {
                        //读取数据成功
                        ByteCodec.logD(logTag, " 读取数据成功 ");
                        ByteCodec.logD(logTag, " ReadOk get the hexString is >>>>> " + msg.getMsg());
                        break;
                    }
                    case 3: {
                        // 写入数据成功
                        ByteCodec.logD(logTag, " 写入数据成功 ");
                        break;
                    }
                    case 5: {
                        // 断开蓝牙连接
                        ByteCodec.logD(logTag, " 断开蓝牙连接 ");
                        if (currentDevice != null) {
                            connected = false;
                            //通知（已经发现的）该设备的连接状态发生改变
                            callback.onConnectionEvent(2, currentDevice);
                        }
                        break;
                    }
                    case 6: {
                        //初始化成功
                        ByteCodec.logD(logTag, " 初始化成功 ");
                        connected = true;
                        BleDevice info = (BleDevice) msg.getObj();
                        currentDevice = info;
                        //通知（已经发现的）该设备的连接状态发生改变
                        callback.onConnectionEvent(1, currentDevice);
                        break;
                    }
                    case 7: {
                        //读取距离成功
                        ByteCodec.logD(logTag, "读取距离成功");
                        break;
                    }
                    case 8: {
                        //启动服务成功
                        ByteCodec.logD(logTag, "成功启动蓝牙service");
                        break;
                    }
                    case 9: {
                        ByteCodec.logD(logTag, "回调函数中的。。。停止扫描");
                        if (discovering) {
                            discovering = false;
                            //调用UI事件回调
                            callback.onDiscoveryEvent(0, null);
                        }
                        break;
                    }
                    case 10: {
                        // 出错
                        int errorCode = msg.getErrorCode();
                        ByteCodec.logD(logTag, "errorCode::" + errorCode + ">>>errorMsg::" + msg.getMsg() + ">>>deviceAddress::" + (String) msg.getObj());
                        if (errorCode != 101 && errorCode != 103 && errorCode != 104 && errorCode != 120) {
                            if (errorCode == 105) {
                                callback.onConnectionEvent(0, currentDevice);
                            } else if (errorCode == 102) {
                                callback.onConnectionEvent(0, currentDevice);
                            } else if (errorCode == 124) {
                                ByteCodec.logD(logTag, "ERROR_BIND_SERVICES");
                                callback.onDiscoveryEvent(0, null);
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    };

    /**
     * 分包读取用户信息（递归读取剩余部分）
     */
    private Map<String, String> readChunk(int pyAddress, int packLen) {
        ByteCodec.logD(logTag, "readUserInfo");
        if (!connected) {
            result.clear();
            result.put("0000", "0004");
            return result;
        }
        try {
            char tempPy1 = (char) (pyAddress >> 8);
            char tempLen1 = (char) (packLen >> 8);
            nextSequence();
            {
                String readUserinfoStr = ByteCodec.bytesToHex(ByteCodec.stringToBytes("" + tempPy1
                        + (char) (pyAddress - (tempPy1 << 8)) + tempLen1 + (char) (packLen - (tempLen1 << 8))));
                String tlv01 = wrapTlv("01", readUserinfoStr);
                byte[] byteTLV = ByteCodec.hexToBytes(tlv01);
                lastFrame = PinFormatter.buildPackage('A', 'F', '/', '\u001e', '\b', sequence, byteTLV, '\u0003');
            }
            byte[] receiveRes = sendAndReceive(lastFrame, 0);
            ByteCodec.logD(logTag, "receiveRes::" + ByteCodec.bytesToHex(receiveRes));
            if (receiveRes == null) {
                result.clear();
                result.put("0000", "0001");
                return result;
            } else if (receiveRes.length == 2 && receiveRes[0] == 48 && receiveRes[1] == 55) {
                result.clear();
                result.put("0000", "0002");
                return result;
            }
            byte[] dataLengthBytes = receiveRes;
            if (dataLengthBytes.length > 5) {// 有返回数据
                byte lengthBytesSW1 = dataLengthBytes[4];
                byte lengthBytesSW2 = dataLengthBytes[5];
                if (lengthBytesSW1 == 48 && lengthBytesSW2 == 48) {
                    result.put("0000", "0000");
                    dataLengthBytes = new byte[receiveRes.length - 6];
                    System.arraycopy(receiveRes, 6, dataLengthBytes, 0, dataLengthBytes.length);
                    ArrayList<TlvEntry> tlvList = ByteCodec.parseTlv(dataLengthBytes);
                    Map<String, String> tlvMap = parseTlvMap(tlvList, 0);
                    String revStr = tlvMap.get("01");
                    if (revStr == null) {
                        result.clear();
                        result.put("0000", "0001");
                        return result;
                    }
                    ByteCodec.logD(logTag, "revStr::" + revStr);
                    String temp = result.get("01");
                    if (temp != null && !"".equals(temp)) {
                        revStr = temp + revStr;
                    }
                    ByteCodec.logD(logTag, "curPack::" + packetIndex);
                    if (packetIndex == 1) {
                        char temp1 = revStr.charAt(0);
                        char temp2 = revStr.charAt(1);
                        if (temp1 > 8) {
                            result.put("01", "");
                            return result;
                        }
                        totalLength = (temp1 << 8) + temp2 + 2;
                    }
                    ByteCodec.logD(logTag, "curLen::" + receivedLength);
                    ByteCodec.logD(logTag, "countLen::" + totalLength);
                    ByteCodec.logD(logTag, "ts.length::" + revStr.length());
                    if (totalLength <= receivedLength) {
                        String todo = revStr.substring(2, totalLength);
                        result.put("01", todo);
                        return result;
                    } else {
                        result.put("01", revStr);
                        packetIndex++;
                        chunkLength = totalLength - receivedLength;
                        offset = receivedLength;
                        if (chunkLength >= maxPacketLen) {
                            receivedLength += maxPacketLen;
                            chunkLength = maxPacketLen;
                        } else {
                            receivedLength += chunkLength;
                        }
                        ByteCodec.logD(logTag, "curLen::" + receivedLength);
                        ByteCodec.logD(logTag, "pyAddress::" + offset);
                        return readChunk(offset, chunkLength);
                    }
                } else if (lengthBytesSW1 == 48 && lengthBytesSW2 == 55) {
                    result.clear();
                    result.put("0000", "0002");
                    return result;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        result.clear();
        result.put("0000", "0001");
        return result;
    }

    private Map<String, String> parseTlvMap(ArrayList<TlvEntry> tlvList, int type) {
        if (tlvList != null) {
            Map<String, String> tlvMap = new HashMap<String, String>();
            int tlvSize = tlvList.size();
            for (int i = 0; i < tlvSize; i++) {
                TlvEntry tlvStr = tlvList.get(i);
                int tLen = tlvStr.getTagLength();
                char T = tlvStr.getTag1();
                char T2 = tlvStr.getTag2();
                int L = tlvStr.getLength();
                String V;
                if (type == 0) {
                    V = new String(ByteCodec.hexToBytes(tlvStr.getValue()));
                } else if (type == 1) {
                    V = new String(ByteCodec.bytesToChars(ByteCodec.hexToBytes(tlvStr.getValue())));
                } else {
                    V = tlvStr.getValue();
                }
                ByteCodec.logD(logTag, "tLen::" + tLen + ">>>T::" + Integer.toHexString(T) + ">>>T2::" + Integer.toHexString(T2) + ">>>L::" + L + ">>>V::" + V);
                if (tLen == 1) {
                    tlvMap.put(ByteCodec.bytesToHex(ByteCodec.stringToBytes("" + T)), V);
                } else if (tLen == 2) {
                    tlvMap.put(ByteCodec.bytesToHex(ByteCodec.stringToBytes("" + T + T2)), V);
                }
            }
            return tlvMap;
        }
        return null;
    }

    private boolean verifyResponse(byte[] receiveRes, char afType, char afData) {
        if (receiveRes != null && receiveRes.length >= 6) {
            byte temp0 = receiveRes[1];
            byte temp1 = receiveRes[2];
            String testData1 = ByteCodec.bytesToHex(new byte[]{temp0, temp1});
            ByteCodec.logD(logTag, "id::" + testData1);
            if (ByteCodec.byteToChar(temp0) == afType
                    && ByteCodec.byteToChar(temp1) == afData) {
                byte temp2 = receiveRes[4];
                byte temp3 = receiveRes[5];
                String testData2 = ByteCodec.bytesToHex(new byte[]{temp2, temp3});
                ByteCodec.logD(logTag, "id::" + testData2);
                return ByteCodec.byteToChar(temp2) == '0'
                        && ByteCodec.byteToChar(temp3) == '0';
            }
        }
        return false;
    }

    /**
     * 个人化流程（逐步发送，每步成功后继续下一步）
     */
    private boolean personalize(String[] steps, int step) throws Exception {
        if (steps == null) {
            return false;
        }
        int length = steps.length;
        ByteCodec.logW(logTag, "================================================");
        ByteCodec.logW(logTag, "个人化第" + step + "步开始");
        String stepStr = steps[step - 1];
        if (stepStr.length() < 6) {
            return false;
        }
        nextSequence();
        String cmdStr = stepStr.substring(0, 4);
        byte[] byteTLV = ByteCodec.hexToBytes(stepStr.substring(4));
        byte[] cmdBytes = ByteCodec.hexToBytes(cmdStr);
        lastFrame = PinFormatter.buildPackage('A', 'F', '/', ByteCodec.byteToChar(cmdBytes[0]),
                ByteCodec.byteToChar(cmdBytes[1]), sequence, byteTLV, '\u0003');
        byte[] receiveRes = sendAndReceive(lastFrame, 0);
        ByteCodec.logD(logTag, "个人化第" + step + "步>>>revBytes::" + ByteCodec.bytesToHex(receiveRes));
        if (verifyResponse(receiveRes, ByteCodec.byteToChar(cmdBytes[0]), ByteCodec.byteToChar(cmdBytes[1]))) {
            ByteCodec.logI(logTag, "个人化第" + step + "步接收数据成功...");
            int nextStep = step + 1;
            return nextStep == length + 1 ? true : personalize(steps, nextStep);
        } else {
            ByteCodec.logE(logTag, "个人化第" + step + "步接收数据错误！！！");
            return false;
        }
    }

    /**
     * 逐条发送指令，全部成功返回0，否则返回失败的指令序号
     */
    private int sendCommands(String[] commands, int index) {
        ByteCodec.logW(logTag, "================================================");
        ByteCodec.logW(logTag, "开始发送第 " + index + " 条指令");
        if (connected) {
            int length = commands.length;
            String command = commands[index - 1];
            if (command.length() >= 4) {
                String cmdStr = command.substring(0, 4);
                String dataStr = command.substring(4);
                nextSequence();
                byte[] cmdBytes = ByteCodec.hexToBytes(cmdStr);
                byte[] byteTLV = ByteCodec.hexToBytes(dataStr);
                lastFrame = PinFormatter.buildPackage('A', 'F', '/', ByteCodec.byteToChar(cmdBytes[0]),
                        ByteCodec.byteToChar(cmdBytes[1]), sequence, byteTLV, '\u0003');
                byte[] receiveRes = sendAndReceive(lastFrame, 0);
                ByteCodec.logD(logTag, "发送第 " + index + " 条指令结果>>>revBytes::" + ByteCodec.bytesToHex(receiveRes));
                if (verifyResponse(receiveRes, ByteCodec.byteToChar(cmdBytes[0]), ByteCodec.byteToChar(cmdBytes[1]))) {
                    ByteCodec.logI(logTag, "发送第 " + index + " 条指令成功...");
                    int nextIndex = index + 1;
                    if (nextIndex == length + 1) {
                        index = 0;
                    } else {
                        index = sendCommands(commands, nextIndex);
                    }
                } else {
                    ByteCodec.logE(logTag, "发送第" + index + "条指令接收数据错误...");
                }
            }
        }
        return index;
    }

    /**
     * 连接设备，取得设备名称后断开
     */
    private String connectNoneNameDevice(String address, long timeout) {
        String deviceName = null;
        connected = false;
        ByteCodec.logD(logTag, "connectNoneNameDevice>>>addStr::" + address);
        try {
            connector.connect(address, appContext, timeout);
            if (connector.isConnected()) {
                ByteCodec.logD(logTag, "connectNoneNameDevice>>>success:" + address);
                connected = true;
                currentDevice = connector.getDeviceInfo();
                deviceName = currentDevice.getName();
            } else {
                connected = false;
                ByteCodec.logD(logTag, "connectNoneNameDevice>>>failed:" + address);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        closeConnectorIfConnected();
        return deviceName;
    }

    /**
     * 组装TLV（长度按字节计，超过127字节时使用81/82长度前缀）
     */
    private String wrapTlv(String tag, String value) {
        int length = value.length();
        String tlv;
        if (length <= 254) {
            tlv = tag + ByteCodec.bytesToHex(ByteCodec.stringToBytes("" + (char) (length / 2))) + value;
        } else if (256 <= length && length <= 510) {
            tlv = tag + "81" + ByteCodec.bytesToHex(ByteCodec.stringToBytes("" + (char) (length / 2))) + value;
        } else {
            int byteLength = length / 2;
            int lenHigh = byteLength >> 8;
            int lenLow = byteLength - (lenHigh << 8);
            tlv = tag + "82" + ByteCodec.bytesToHex(ByteCodec.stringToBytes("" + (char) lenHigh))
                    + ByteCodec.bytesToHex(ByteCodec.stringToBytes("" + (char) lenLow)) + value;
        }
        return tlv;
    }

    /**
     * 组装单字节长度的TLV
     */
    private String simpleTlv(String tag, String value) {
        return tag + ByteCodec.bytesToHex(ByteCodec.stringToBytes("" + (char) (value.length() / 2))) + value;
    }

    /**
     * 校验应答帧LRC并取出数据部分，校验失败返回null
     */
    private byte[] unpackFrame(byte[] frame) {
        byte[] data = null;
        if (frame != null && frame.length >= 4) {
            byte lenH = frame[2];
            byte lenL = frame[3];
            ByteCodec.logD(logTag, "lenH::" + (int) ByteCodec.byteToChar(lenH) + ">>>lenL::" + (int) ByteCodec.byteToChar(lenL));
            int dataLen = (ByteCodec.byteToChar(lenH) << 8) + ByteCodec.byteToChar(lenL);
            ByteCodec.logD(logTag, "dataLen::" + dataLen);
            if (dataLen + 6 > frame.length) {
                ByteCodec.logD(logTag, "frame length::" + frame.length);
                return null;
            }
            byte[] lrcBytes = new byte[dataLen + 4];
            System.arraycopy(frame, 2, lrcBytes, 0, dataLen + 4);
            if (!ByteCodec.checkLrc(new String(ByteCodec.bytesToChars(lrcBytes)))) {
                ByteCodec.logD(logTag, "LRC 校验失败...");
            } else {
                data = new byte[dataLen];
                System.arraycopy(frame, 4, data, 0, dataLen);
            }
        }
        return data;
    }

    /**
     * 发送命令并等待应答（超时秒数<=0时默认30）
     */
    private byte[] sendAndReceive(byte[] frame, int timeout) {
        if (timeout <= 0) {
            timeout = 30;
        }
        if (frame != null) {
            ByteCodec.logD(logTag, "sendBytes::" + ByteCodec.bytesToHex(frame));
        } else {
            ByteCodec.logE(logTag, "sendBytes is null...");
        }
        byte[] receiveRes = connector.transceive(frame, timeout);
        if (receiveRes != null && (receiveRes.length != 2 || receiveRes[0] != 48 || receiveRes[1] != 55)) {
            ByteCodec.logD(logTag, "revBytes::" + ByteCodec.bytesToHex(receiveRes));
            receiveRes = unpackFrame(receiveRes);
            ByteCodec.logD(logTag, "verifyReVXXX return::" + ByteCodec.bytesToHex(receiveRes));
        }
        return receiveRes;
    }

    /**
     * 仅发送命令，不等待应答，返回发送字节数
     */
    private int sendOnly(byte[] frame, int timeout) {
        if (timeout <= 0) {
            timeout = 30;
        }
        if (frame != null) {
            ByteCodec.logD(logTag, "sendOrder_onlySend::endBytes::" + ByteCodec.bytesToHex(frame));
        } else {
            ByteCodec.logE(logTag, "sendBytes is null...");
        }
        return connector.send(frame, timeout);
    }

    private boolean writeDeviceInfo(String[] params) {
        ByteCodec.logD(logTag, "writeDeviceInfo...");
        String tlvStr;
        if (params.length != 11) {
            return false;
        }
        nextSequence();
        String param1 = params[0], param2 = params[1], param3 = params[2], param4 = params[3];
        String param5 = params[4], param6 = params[5], param7 = params[6], param8 = params[7];
        String param9 = params[8], param10 = params[9], param11 = params[10];
        if ((param1 == null) || "".equals(param1)) {
            param1 = "";
        } else {
            param1 = wrapTlv("01", param1);
        }
        if ((param2 == null) || "".equals(param2)) {
            param2 = "";
        } else {
            param2 = wrapTlv("02", param2);
        }
        if ((param3 == null) || "".equals(param3)) {
            param3 = "";
        } else {
            param3 = wrapTlv("03", param3);
        }
        if ((param4 == null) || "".equals(param4)) {
            param4 = "";
        } else {
            param4 = wrapTlv("04", param4);
        }
        if ((param5 == null) || "".equals(param5)) {
            param5 = "";
        } else {
            param5 = wrapTlv("05", param5);
        }
        if ((param6 == null) || "".equals(param6)) {
            param6 = "";
        } else {
            int l = param6.length();
            for (int i = l; i < 32; i++) {
                param6 = param6 + "F";
            }
            param6 = wrapTlv("06", param6);
        }
        if ((param7 == null) || "".equals(param7)) {
            param7 = "";
        } else {
            param7 = wrapTlv("07", param7);
        }
        if ((param8 == null) || "".equals(param8)) {
            param8 = "";
        } else {
            param8 = wrapTlv("08", param8);
        }
        if ((param9 == null) || "".equals(param9)) {
            param9 = "";
        } else {
            param9 = wrapTlv("09", param9);
        }
        if ((param10 == null) || "".equals(param10)) {
            param10 = "";
        } else {
            param10 = wrapTlv("0A", param10);
        }
        if ((param11 == null) || "".equals(param11)) {
            param11 = "";
        } else {
            param11 = wrapTlv("0B", param11);
        }
        tlvStr = param1 + param2 + param3 + param4 + param5 + param6 + param7 + param8
                + param9 + param10 + param11;
        byte[] byteTLV = ByteCodec.hexToBytes(tlvStr);
        lastFrame = PinFormatter.buildPackage('A', 'F', '/', '\u00f1', '\u0003', sequence, byteTLV, '\u0003');
        ByteCodec.logD(logTag, "sendMsg::" + lastFrame);
        byte[] receiveRes = sendAndReceive(lastFrame, 0);
        ByteCodec.logD(logTag, "receiveRes::" + ByteCodec.bytesToHex(receiveRes));
        return verifyResponse(receiveRes, '\u00f1', '\u0003');
    }

    private void notifyNotConnected() {
        if (!connected) {
            callback.onNotConnected();
        }
    }

    private boolean closeConnectorIfConnected() {
        if (!connected) {
            return true;
        }
        return connector.disconnect();
    }

    /**
     * 注册蓝牙事件广播监听
     */
    private void registerReceiver() {
        ByteCodec.logD(logTag, "regisitBluetoothReceiver...");
        receiverRegistered = true;
        IntentFilter intent = new IntentFilter();
        intent.addAction(BluetoothDevice.ACTION_FOUND); // 用BroadcastReceiver来取得搜索结果
        intent.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED); // 每当搜索到的蓝牙的绑定状态改变的时候，该action就会被发出
        intent.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED); // 每当蓝牙设备的扫描模式（Scan_mode）改变的时候，该Action就会被发出
        intent.addAction(BluetoothAdapter.ACTION_STATE_CHANGED); // 每当蓝牙设备的状态改变的时候，该Action就会被发出
        intent.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST); // 请求配对设备
        intent.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        intent.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        intent.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        appContext.getApplicationContext().registerReceiver(discoveryReceiver, intent); // 注册广播
    }

    /**
     * 注销蓝牙事件广播监听
     */
    private void unregisterReceiver() {
        ByteCodec.logD(logTag, "unRegistReceive...isRegist::" + receiverRegistered);
        if (receiverRegistered) {
            appContext.getApplicationContext().unregisterReceiver(discoveryReceiver); // 解除广播
        }
        receiverRegistered = false;
    }

    /**
     * 序列号自增
     */
    private void nextSequence() {
        if (sequence == '\u00ff') {
            sequence = 1;
        } else {
            sequence += 2;
        }
    }

    /**
     * 获取密文PIN密码
     *
     * @param p1 PIN输入类型
     */
    public Map<String, String> getPinBlock(final int p1) {
        ByteCodec.logD(logTag, "getPinBlock...");
        Map<String, String> resultMap = new HashMap<String, String>();
        if (!connected) {
            // 蓝牙没有连接，连接异常
            resultMap.put("0000", "0004");
            return resultMap;
        }
        nextSequence();
        String pin2 = "" + (char) p1;
        pin2 = ByteCodec.bytesToHex(ByteCodec.stringToBytes(pin2));
        String tLV01 = wrapTlv("01", pin2);
        byte[] byteTLV = ByteCodec.hexToBytes(tLV01);
        lastFrame = PinFormatter.buildPackage('A', 'F', '/', '\u001e', '\u000b', sequence, byteTLV, '\u0003');
        byte[] receiveRes;
        receiveRes = sendAndReceive(lastFrame, 0);
        ByteCodec.logD(logTag, "receiveRes::" + ByteCodec.bytesToHex(receiveRes));
        if (receiveRes == null) {
            resultMap.put("0000", "0001");
            return resultMap;
        } else if (receiveRes.length == 2 && receiveRes[0] == 48 && receiveRes[1] == 55) {
            resultMap.put("0000", "0002");
            return resultMap;
        }
        byte[] dataLengthBytes = receiveRes;
        if (dataLengthBytes.length > 5) {// 有返回数据
            byte lengthBytesSW1 = dataLengthBytes[4];
            byte lengthBytesSW2 = dataLengthBytes[5];
            if (lengthBytesSW1 == 48 && lengthBytesSW2 == 48) {
                resultMap.put("0000", "0000");
                dataLengthBytes = new byte[receiveRes.length - 6];
                System.arraycopy(receiveRes, 6, dataLengthBytes, 0, dataLengthBytes.length);
                ArrayList<TlvEntry> tlvList = ByteCodec.parseTlv(dataLengthBytes);
                Map<String, String> tlvMap = parseTlvMap(tlvList, 2);
                resultMap.putAll(tlvMap);
                return resultMap;
            } else if (lengthBytesSW1 == 48 && lengthBytesSW2 == 55) {
                resultMap.put("0000", "0002");
                return resultMap;
            } else if (lengthBytesSW1 == 48 && lengthBytesSW2 == 56) {// 密钥错误
                resultMap.put("0000", "0006");
                return resultMap;
            }
        }
        resultMap.put("0000", "0001");
        return resultMap;
    }

    /**
     * 获取密文PIN密码（带卡号）
     *
     * @param p1 PIN输入类型
     * @param p2 加密类型
     * @param p3 是否带卡号（2为带卡号）
     * @param p4 卡号信息
     */
    public Map<String, String> getPinBlockWithCard(final int p1,
                                                   final int p2, final int p3, final String p4) {
        ByteCodec.logD(logTag, "getPinBlock...");
        String tlv01, tlv02, tlv03, tlv04;
        Map<String, String> resultMap = new HashMap<String, String>();
        if (!connected) {
            // 蓝牙没有连接，连接异常
            resultMap.put("0000", "0004");
            return resultMap;
        }
        nextSequence();
        int tempP2 = p2;
        if (tempP2 == 1) {
            tempP2 = 1;
        } else {
            tempP2 = 0;
        }
        int tempP3 = p3;
        if (tempP3 == 2) {
            tempP3 = 0;
        } else {
            tempP3 = 1;
        }
        String tempP4 = p4;
        if (tempP3 == 1) {
            tempP4 = "000000000000";
        } else {
            tempP4 = ByteCodec.formatAmount(tempP4);
        }
        {
            String pin1 = "" + (char) p1;
            String pin2 = "" + (char) tempP2;
            String pin3 = "" + (char) tempP3;
            pin1 = ByteCodec.bytesToHex(ByteCodec.stringToBytes(pin1));
            pin2 = ByteCodec.bytesToHex(ByteCodec.stringToBytes(pin2));
            pin3 = ByteCodec.bytesToHex(ByteCodec.stringToBytes(pin3));
            tlv01 = wrapTlv("01", pin1);
            tlv02 = wrapTlv("02", pin2);
            tlv03 = wrapTlv("03", pin3);
            tlv04 = wrapTlv("04", tempP4);
            String tlvStr = tlv01 + tlv02 + tlv03 + tlv04;
            byte[] byteTLV = ByteCodec.hexToBytes(tlvStr);
            lastFrame = PinFormatter.buildPackage('A', 'F', '/', '\u001e', '!', sequence, byteTLV, '\u0003');
        }
        byte[] receiveRes = sendAndReceive(lastFrame, 0);
        ByteCodec.logD(logTag, "receiveRes::" + ByteCodec.bytesToHex(receiveRes));
        if (receiveRes == null) {
            resultMap.put("0000", "0001");
            return resultMap;
        } else if (receiveRes.length == 2 && receiveRes[0] == 48 && receiveRes[1] == 55) {
            resultMap.put("0000", "0002");
            return resultMap;
        }
        byte[] dataLengthBytes = receiveRes;
        if (dataLengthBytes.length > 5) {// 有返回数据
            byte cmdBytesSW1 = dataLengthBytes[1];
            byte cmdBytesSW2 = dataLengthBytes[2];
            byte lengthBytesSW1 = dataLengthBytes[4];
            byte lengthBytesSW2 = dataLengthBytes[5];
            if (cmdBytesSW1 == 29 && cmdBytesSW2 == 8) {
                if (lengthBytesSW1 == 48 && lengthBytesSW2 == 48) {
                    resultMap.put("0000", "0007");
                    return resultMap;
                } else {
                    resultMap.put("0000", "0001");
                    return resultMap;
                }
            } else if (lengthBytesSW1 == 48 && lengthBytesSW2 == 48) {
                resultMap.put("0000", "0000");
                dataLengthBytes = new byte[receiveRes.length - 6];
                System.arraycopy(receiveRes, 6, dataLengthBytes, 0, dataLengthBytes.length);
                ArrayList<TlvEntry> tlvList = ByteCodec.parseTlv(dataLengthBytes);
                if (tlvList != null) {
                    Map<String, String> tlvMap = parseTlvMap(tlvList, 2);
                    if (tlvMap != null) {
                        resultMap.putAll(tlvMap);
                    } else {
                        resultMap.put("0000", "0001");
                    }
                } else {
                    resultMap.put("0000", "0001");
                }
                return resultMap;
            } else if (lengthBytesSW1 == 48 && lengthBytesSW2 == 55) {
                resultMap.put("0000", "0002");
                return resultMap;
            } else if (lengthBytesSW1 == 48 && lengthBytesSW2 == 56) {// 密钥错误
                resultMap.put("0000", "0006");
                return resultMap;
            }
        }
        resultMap.put("0000", "0001");
        return resultMap;
    }

    /**
     * PBOC标准交易第二次请求
     *
     * @param p1     为1时不带数据
     * @param tlvStr 后台返回的TLV数据
     */
    public Map<String, String> dealPbocTransTwo(final int p1, final String tlvStr) {
        ByteCodec.logD(logTag, "dealPBOCStandTrans_Two...");
        String tlv01;
        Map<String, String> resultMap = new HashMap<String, String>();
        if (p1 != 1 && tlvStr.compareTo("") != 0) {
            ByteCodec.logD(logTag, "tlvStr::" + tlvStr);
            byte[] tlvByte = ByteCodec.hexToBytes(tlvStr);
            ByteCodec.intToHex(p1);
            String responseCode = "";// 8A
            String mac = "";// 89
            String script1 = "";// 71
            String script2 = "";// 72
            String personData = "";// 91
            String responseCode_tag = "";
            String mac_tag = "";
            String script1_tag = "";
            String script2_tag = "";
            String personData_tag = "";
            if (tlvByte != null) {
                ArrayList<TlvEntry> tlvList = ByteCodec.parseTlv(tlvByte);
                Map<String, String> tempMap = parseTlvMap(tlvList, 2);
                responseCode = tempMap.get("8A");// 判断交易是否成功参数
                if (responseCode == null || "".equals(responseCode)) {
                    responseCode = "";
                }
                mac = tempMap.get("89");
                if (mac == null || "".equals(mac)) {
                    mac = "";
                }
                script1 = tempMap.get("71");
                if (script1 == null || "".equals(script1)) {
                    script1 = "";
                }
                script2 = tempMap.get("72");
                if (script2 == null || "".equals(script2)) {
                    script2 = "";
                }
                personData = tempMap.get("91");
                if (personData == null || "".equals(personData)) {
                    personData = "";
                }
            }
            if (responseCode == null || "".equals(responseCode)) {
                responseCode_tag = "";
            } else {
                responseCode_tag = wrapTlv("8A", responseCode);
            }
            if (mac == null || "".equals(mac)) {
                mac_tag = "";
            } else {
                mac_tag = wrapTlv("89", mac);
            }
            if (script1 == null || "".equals(script1)) {
                script1_tag = "";
            } else {
                script1_tag = wrapTlv("71", script1);
            }
            if (script2 == null || "".equals(script2)) {
                script2_tag = "";
            } else {
                script2_tag = wrapTlv("72", script2);
            }
            if (personData == null || "".equals(personData)) {
                personData_tag = "";
            } else {
                personData_tag = wrapTlv("91", personData);
            }
            String tlv01_01 = responseCode_tag + mac_tag + script1_tag + script2_tag + personData_tag;
            tlv01 = wrapTlv("01", tlv01_01);
            byte[] byteTLV = ByteCodec.hexToBytes(tlv01);
            lastFrame = PinFormatter.buildPackage('A', 'F', '/', '\u001c', '\u0006', sequence, byteTLV, '\u0003');
        } else {
            lastFrame = PinFormatter.buildPackage('A', 'F', '/', '\u001c', '\u0006', sequence, null, '\u0003');
        }
        byte[] receiveRes;
        receiveRes = sendAndReceive(lastFrame, 0);
        ByteCodec.logD(logTag, "receiveRes::" + ByteCodec.bytesToHex(receiveRes));
        if (receiveRes == null) {
            resultMap.put("0000", "0001");
            return resultMap;
        } else if (receiveRes.length == 2 && receiveRes[0] == 48 && receiveRes[1] == 55) {
            resultMap.put("0000", "0002");
            return resultMap;
        }
        byte[] dataLengthBytes = receiveRes;
        if (dataLengthBytes.length > 5) {// 有返回数据
            byte lengthBytesSW1 = dataLengthBytes[4];
            byte lengthBytesSW2 = dataLengthBytes[5];
            if (lengthBytesSW1 == 48 && lengthBytesSW2 == 48) {
                resultMap.put("0000", "0000");
                dataLengthBytes = new byte[receiveRes.length - 6];
                System.arraycopy(receiveRes, 6, dataLengthBytes, 0, dataLengthBytes.length);
                ArrayList<TlvEntry> tlvList = ByteCodec.parseTlv(dataLengthBytes);
                if (tlvList == null) {
                    resultMap.put("0000", "0001");
                    return resultMap;
                }
                Map<String, String> tlvMap = parseTlvMap(tlvList, 2);
                String cardInfo = tlvList.get(0).getValue();
                if (cardInfo == null || "".equals(cardInfo)) {
                    resultMap.put("0000", "0001");
                    return resultMap;
                }
                ArrayList<TlvEntry> tlvList1 = ByteCodec.parseTlv(ByteCodec.hexToBytes(cardInfo));
                Map<String, String> cardMap = parseTlvMap(tlvList1, 2);
                String result_tag = cardMap.get("DF75");
                tlvMap.put("DF75", result_tag);
                if (tlvList.size() > 1) {
                    TlvEntry tlvStr1 = tlvList.get(1);
                    cardInfo = tlvStr1.getValue();
                    if (cardInfo == null
                            || "".equals(cardInfo)) {
                        resultMap.put("0000", "0001");
                        return resultMap;
                    }
                    tlvMap.put("cardReturn", cardInfo);
                }
                resultMap.putAll(tlvMap);
                return resultMap;
            } else if (lengthBytesSW1 == 48 && lengthBytesSW2 == 55) {
                resultMap.put("0000", "0002");
                return resultMap;
            }
        }
        resultMap.put("0000", "0001");
        return resultMap;
    }

    /**
     * 启动刷卡
     *
     * @param p1 密钥索引
     * @param p2 金额（补齐12位，不足补零，例如5.00元为000000000500）
     * @param p3 读卡超时
     * @param p4 刷卡类型
     */
    public Map<String, String> startCSwiper(final int p1, final String p2,
                                            final int p3, final int p4) {
        ByteCodec.logD(logTag, "startCSwiper...");
        Map<String, String> resultMap = new HashMap<String, String>();
        if (!connected) {
            // 蓝牙没有连接，连接异常
            resultMap.put("0000", "0004");
            return resultMap;
        }
        nextSequence();
        String tlvP1, tlvP2, tlvP3, tlvP4, tlvP5, tempStr;
        String pin1 = String.format("%02d", p1);// 密钥索引
        tlvP1 = wrapTlv("01", pin1);
        String pin2 = Integer.toHexString(p3);// 读卡超时
        int lenP2 = pin2.length();
        if (lenP2 == 1) {
            pin2 = "0" + pin2;
        } else if (lenP2 > 2) {
            pin2 = pin2.substring(lenP2 - 2);
        }
        tlvP2 = wrapTlv("02", pin2);
        String pin3 = p2;
        if (pin3 == null || pin3.length() == 0) {
            tlvP3 = "000000000000";
        } else {
            tlvP3 = ByteCodec.formatAmount(pin3);
        }
        tlvP3 = wrapTlv("03", tlvP3);
        String pin4 = dateFormat.format(new Date());
        tlvP4 = wrapTlv("04", pin4);
        String pin5 = "00";
        if (p4 == 4) {
            pin5 = "31";
        }
        tlvP5 = wrapTlv("05", pin5);
        tempStr = tlvP1 + tlvP2 + tlvP3 + tlvP4 + tlvP5;
        byte[] byteTLV = ByteCodec.hexToBytes(tempStr);
        lastFrame = PinFormatter
                .buildPackage('A', 'F', '/', '\u00d1', '!', sequence, byteTLV, '\u0003');
        byte[] receiveRes;
        receiveRes = sendAndReceive(lastFrame, p3 + 10);
        ByteCodec.logD(logTag, "receiveRes::" + ByteCodec.bytesToHex(receiveRes));
        if (receiveRes == null) {
            resultMap.put("0000", "0001");
            return resultMap;
        } else if (receiveRes.length == 2 && receiveRes[0] == 48 && receiveRes[1] == 55) {
            resultMap.put("0000", "0002");
            return resultMap;
        }
        byte[] dataLengthBytes = receiveRes;
        if (dataLengthBytes.length > 5) {// 有返回数据
            byte cmdBytesSW1 = dataLengthBytes[1];
            byte cmdBytesSW2 = dataLengthBytes[2];
            byte lengthBytesSW1 = dataLengthBytes[4];
            byte lengthBytesSW2 = dataLengthBytes[5];
            if (cmdBytesSW1 == 29 && cmdBytesSW2 == 8) {
                if (lengthBytesSW1 == 48 && lengthBytesSW2 == 48) {
                    resultMap.put("0000", "0007");
                    return resultMap;
                } else {
                    resultMap.put("0000", "0001");
                    return resultMap;
                }
            } else if (lengthBytesSW1 == 48 && lengthBytesSW2 == 48) {
                resultMap.put("0000", "0000");
                dataLengthBytes = new byte[receiveRes.length - 6];
                System.arraycopy(receiveRes, 6, dataLengthBytes, 0,
                        dataLengthBytes.length);
                ArrayList<TlvEntry> tlvList = ByteCodec.parseTlv(dataLengthBytes);
                if (tlvList == null) {
                    return resultMap;
                }
                Map<String, String> tlvMap = parseTlvMap(tlvList, 1);
                if (tlvMap == null) {
                    return resultMap;
                }
                resultMap.putAll(tlvMap);
                return resultMap;
            } else if (lengthBytesSW1 == 48 && lengthBytesSW2 == 55) {
                resultMap.put("0000", "0002");
                return resultMap;
            } else if (lengthBytesSW1 == 48 && lengthBytesSW2 == 56) {// 密钥错误
                resultMap.put("0000", "0006");
                return resultMap;
            }
        }
        resultMap.put("0000", "0001");
        return resultMap;
    }

    /**
     * PBOC标准交易
     *
     * @param p1    交易类型
     * @param money 金额
     * @param p3    交易日期
     * @param p4    交易时间
     */
    public Map<String, String> dealPbocStandTrans(final int p1,
                                                  final String money, final String p3, final String p4) {
        ByteCodec.logD(logTag, "dealPBOCStandTrans...tradeType::" + p1
                + "::money::" + money);
        Map<String, String> resultMap = new HashMap<String, String>();
        if (!connected) {
            // 蓝牙没有连接，连接异常
            resultMap.put("0000", "0004");
            return resultMap;
        }
        String tagList, tl5 = "", tl7 = "", tl8 = "", tl9 = "", tl10 = "", tl11 = "", tl12 = "", tl13 = "", tl14 = "",
                tl15 = "", tl16 = "", tl17 = "", vmax_len, tlvP01, tlvStr_02;
        String tv5 = "", tv7, tv8, tv9, tv10, tv11 = "", tv12, tv13, tv14;
        if (p1 == 4) {
            tv5 = "000000000000";
            tv11 = "31";
            tagList = "9F33959F1A9A9F37829F369F269F109C9F025F2A9F039F349F27849F74DF75DF785A575F245F349F359F41";
        } else {
            if (p1 == 2) { // 借记
                tv5 = ByteCodec.formatAmount(money);
                tv11 = "00";
                ByteCodec.logD(logTag, "dealPBOCStandTrans...v2::" + tv5);
                tagList = "9F33959F1A9A9F37829F369F269F109C9F025F2A9F039F349F27849F74DF75DF785A575F245F349F359F41";
            } else if (p1 == 3) {
                tv5 = ByteCodec.formatAmount(money);
                tv11 = "20";
                tagList = "9F33959F1A9A9F37829F369F269F109C9F025F2A9F039F349F27849F74DF75DF785A575F245F34";
            } else {
                tagList = "";
            }
        }
        // 交易日期
        tv7 = p3;
        if (tv7 == null || "".equals(tv7)) {
            tv7 = "";
        } else {
            tl7 = wrapTlv("9A", tv7);
        }
        // 交易时间
        tv8 = p4;
        if (tv8 == null || "".equals(tv8)) {
            tv8 = "";
        } else {
            tl8 = wrapTlv("9F21", tv8);
        }
        // 9F02授权金额
        tv9 = tv5;
        if (tv9 == null || "".equals(tv9)) {
            tv9 = "";
        } else {
            tl9 = wrapTlv("9F02", tv9);
        }
        // 9F03其他金额
        tv10 = "000000000000";
        if (tv10 == null || "".equals(tv10)) {
            tv10 = "";
        } else {
            tl10 = wrapTlv("9F03", tv10);
        }
        // 9C交易类型
        if (tv11 == null || "".equals(tv11)) {
            tv11 = "";
        } else {
            tl11 = wrapTlv("9C", tv11);
        }
        // DF7C
        tv12 = "01";
        if (tv12 == null || "".equals(tv12)) {
            tv12 = "";
        } else {
            tl12 = wrapTlv("DF7C", tv12);
        }
        // DF70
        tv13 = "00";
        if (tv13 == null || "".equals(tv13)) {
            tv13 = "";
        } else {
            tl13 = wrapTlv("DF70", tv13);
        }
        // DF71
        tv14 = "06";
        if (tv14 == null || "".equals(tv14)) {
            tv14 = "";
        } else {
            tl14 = wrapTlv("DF71", tv14);
        }
        vmax_len = "01";
        if (vmax_len == null || "".equals(vmax_len)) {
            vmax_len = "";
        } else {
            tl15 = wrapTlv("DF72", vmax_len);
        }
        vmax_len = "00";
        if (vmax_len == null || "".equals(vmax_len)) {
            vmax_len = "";
        } else {
            tl16 = wrapTlv("DF73", vmax_len);
        }
        vmax_len = "";
        if (vmax_len == null || "".equals(vmax_len)) {
            vmax_len = "";
        } else {
            tl17 = wrapTlv("DF74", vmax_len);
        }
        // DF35指定返回TAG值
        if (tagList == null || "".equals(tagList)) {
            tagList = "";
        } else {
            tl5 = wrapTlv("DF35", tagList);
        }
        tlvStr_02 = tl7 + tl8 + tl9 + tl10 + tl11 + tl12 + tl13 + tl14 + tl15
                + tl16 + tl17 + tl5;
        ByteCodec.logD(logTag, "tlvStr::" + tlvStr_02);
        tlvP01 = wrapTlv("01", tlvStr_02);
        byte[] byteTLV = ByteCodec.hexToBytes(tlvP01);
        lastFrame = PinFormatter.buildPackage('A', 'F', '/', '\u001c', '\u0005',
                sequence, byteTLV, '\u0003');
        byte[] receiveRes;
        receiveRes = sendAndReceive(lastFrame, 0);
        ByteCodec.logD(logTag, "receiveRes::" + ByteCodec.bytesToHex(receiveRes));
        if (receiveRes == null) {
            resultMap.put("0000", "0001");
            return resultMap;
        } else if (receiveRes.length == 2 && receiveRes[0] == 48 && receiveRes[1] == 55) {
            resultMap.put("0000", "0002");
            return resultMap;
        }
        byte[] dataLengthBytes = receiveRes;
        if (dataLengthBytes.length > 5) {// 有返回数据
            byte lengthBytesSW1 = dataLengthBytes[4];
            byte lengthBytesSW2 = dataLengthBytes[5];
            if (lengthBytesSW1 == 48 && lengthBytesSW2 == 48) {// 00
                resultMap.put("0000", "0000");
                dataLengthBytes = new byte[receiveRes.length - 6];
                System.arraycopy(receiveRes, 6, dataLengthBytes, 0,
                        dataLengthBytes.length);
                ArrayList<TlvEntry> tlvList = ByteCodec.parseTlv(dataLengthBytes);
                if (tlvList == null) {
                    resultMap.put("0000", "0001");
                    return resultMap;
                }
                TlvEntry tlvStr2 = tlvList.get(0);
                String tempStr2 = tlvStr2.getValue();
                if ((tempStr2 == null) || "".equals(tempStr2)) {
                    resultMap.put("0000", "0001");
                    return resultMap;
                }
                Map<String, String> tlvMap = parseTlvMap(ByteCodec.parseTlv(ByteCodec.hexToBytes(tempStr2)), 2);
                if (tlvMap == null) {
                    resultMap.put("0000", "0001");
                    return resultMap;
                }
                String tempA = "", tempB = "", tempC = "", tempD = "", tempE = "", tempF = "", tempG = "", tempH = "", tempI = "", tempJ = "", tempK = "", tempL = "", tempM = "", tempN = "", tempO = "", tempP = "", tempQ = "", tempR = "", tempS = "", roTlv = "";
                if (p1 == 4) {
                    tempA = tlvMap.get("82");
                    if (tempA == null) {
                        tempA = "";
                    }
                    tempB = tlvMap.get("84");
                    if (tempB == null) {
                        tempB = "";
                    }
                    tempC = tlvMap.get("95");
                    if (tempC == null) {
                        tempC = "";
                    }
                    tempD = tlvMap.get("9A");
                    if (tempD == null) {
                        tempD = "";
                    }
                    tempE = tlvMap.get("9C");
                    if (tempE == null) {
                        tempE = "";
                    }
                    tempF = tlvMap.get("5F2A");
                    if (tempF == null) {
                        tempF = "";
                    }
                    tempG = tlvMap.get("9F02");
                    if (tempG == null) {
                        tempG = "";
                    }
                    tempH = tlvMap.get("9F03");
                    if (tempH == null) {
                        tempH = "";
                    }
                    tempI = tlvMap.get("9F10");
                    if (tempI == null) {
                        tempI = "";
                    }
                    tempJ = tlvMap.get("9F1A");
                    if (tempJ == null) {
                        tempJ = "";
                    }
                    tempK = tlvMap.get("9F26");
                    if (tempK == null) {
                        tempK = "";
                    }
                    tempL = tlvMap.get("9F27");
                    if (tempL == null) {
                        tempL = "";
                    }
                    tempM = tlvMap.get("9F33");
                    if (tempM == null) {
                        tempM = "";
                    }
                    tempN = tlvMap.get("9F34");
                    if (tempN == null) {
                        tempN = "";
                    }
                    tempO = tlvMap.get("9F36");
                    if (tempO == null) {
                        tempO = "";
                    }
                    tempP = tlvMap.get("9F37");
                    if (tempP == null) {
                        tempP = "";
                    }
                    tempQ = tlvMap.get("9F35");
                    if (tempQ == null) {
                        tempQ = "";
                    }
                    tempR = tlvMap.get("9F41");
                    if (tempR == null) {
                        tempR = "";
                    }
                    tempS = tlvMap.get("5F24");
                    if (tempS == null) {
                        tempS = "";
                    }
                    tempM = simpleTlv("9F33", tempM);
                    tempC = simpleTlv("95", tempC);
                    tempJ = simpleTlv("9F1A", tempJ);
                    tempD = simpleTlv("9A", tempD);
                    tempP = simpleTlv("9F37", tempP);
                    tempA = simpleTlv("82", tempA);
                    tempO = simpleTlv("9F36", tempO);
                    tempK = simpleTlv("9F26", tempK);
                    tempI = simpleTlv("9F10", tempI);
                    tempE = simpleTlv("9C", tempE);
                    tempG = simpleTlv("9F02", tempG);
                    tempF = simpleTlv("5F2A", tempF);
                    tempH = simpleTlv("9F03", tempH);
                    tempN = simpleTlv("9F34", tempN);
                    tempL = simpleTlv("9F27", tempL);
                    tempB = simpleTlv("84", tempB);
                    tempQ = simpleTlv("9F35", tempQ);
                    tempR = simpleTlv("9F41", tempR);
                    roTlv = tempM + tempC + tempJ + tempD + tempP + tempA + tempO
                            + tempK + tempI + tempE + tempG + tempF + tempH + tempN
                            + tempL + tempB + tempQ + tempR + "9F090200019F1E083132333435363738";
                } else if (p1 == 2) {
                    tempA = tlvMap.get("82");
                    if (tempA == null) {
                        tempA = "";
                    }
                    tempB = tlvMap.get("84");
                    if (tempB == null) {
                        tempB = "";
                    }
                    tempC = tlvMap.get("95");
                    if (tempC == null) {
                        tempC = "";
                    }
                    tempD = tlvMap.get("9A");
                    if (tempD == null) {
                        tempD = "";
                    }
                    tempE = tlvMap.get("9C");
                    if (tempE == null) {
                        tempE = "";
                    }
                    tempF = tlvMap.get("5F2A");
                    if (tempF == null) {
                        tempF = "";
                    }
                    tempG = tlvMap.get("9F02");
                    if (tempG == null) {
                        tempG = "";
                    }
                    tempH = tlvMap.get("9F03");
                    if (tempH == null) {
                        tempH = "";
                    }
                    tempI = tlvMap.get("9F10");
                    if (tempI == null) {
                        tempI = "";
                    }
                    tempJ = tlvMap.get("9F1A");
                    if (tempJ == null) {
                        tempJ = "";
                    }
                    tempK = tlvMap.get("9F26");
                    if (tempK == null) {
                        tempK = "";
                    }
                    tempL = tlvMap.get("9F27");
                    if (tempL == null) {
                        tempL = "";
                    }
                    tempM = tlvMap.get("9F33");
                    if (tempM == null) {
                        tempM = "";
                    }
                    tempN = tlvMap.get("9F34");
                    if (tempN == null) {
                        tempN = "";
                    }
                    tempO = tlvMap.get("9F36");
                    if (tempO == null) {
                        tempO = "";
                    }
                    tempP = tlvMap.get("9F37");
                    if (tempP == null) {
                        tempP = "";
                    }
                    tempQ = tlvMap.get("9F35");
                    if (tempQ == null) {
                        tempQ = "";
                    }
                    tempR = tlvMap.get("9F41");
                    if (tempR == null) {
                        tempR = "";
                    }
                    tempS = tlvMap.get("5F24");
                    if (tempS == null) {
                        tempS = "";
                    }
                    tempM = simpleTlv("9F33", tempM);
                    tempC = simpleTlv("95", tempC);
                    tempJ = simpleTlv("9F1A", tempJ);
                    tempD = simpleTlv("9A", tempD);
                    tempP = simpleTlv("9F37", tempP);
                    tempA = simpleTlv("82", tempA);
                    tempO = simpleTlv("9F36", tempO);
                    tempK = simpleTlv("9F26", tempK);
                    tempI = simpleTlv("9F10", tempI);
                    tempE = simpleTlv("9C", tempE);
                    tempG = simpleTlv("9F02", tempG);
                    tempF = simpleTlv("5F2A", tempF);
                    tempH = simpleTlv("9F03", tempH);
                    tempN = simpleTlv("9F34", tempN);
                    tempL = simpleTlv("9F27", tempL);
                    tempB = simpleTlv("84", tempB);
                    tempQ = simpleTlv("9F35", tempQ);
                    tempR = simpleTlv("9F41", tempR);
                    roTlv = tempM + tempC + tempJ + tempD + tempP + tempA + tempO
                            + tempK + tempI + tempE + tempG + tempF + tempH + tempN
                            + tempL + tempB + tempQ + tempR + "9F090200019F1E083132333435363738";
                } else if (p1 == 3) {
                    tempA = tlvMap.get("9F33");
                    if (tempA == null) {
                        tempA = "";
                    }
                    tempB = tlvMap.get("95");
                    if (tempB == null) {
                        tempB = "";
                    }
                    tempC = tlvMap.get("9F1A");
                    if (tempC == null) {
                        tempC = "";
                    }
                    tempD = tlvMap.get("9A");
                    if (tempD == null) {
                        tempD = "";
                    }
                    tempE = tlvMap.get("9F37");
                    if (tempE == null) {
                        tempE = "";
                    }
                    tempF = tlvMap.get("82");
                    if (tempF == null) {
                        tempF = "";
                    }
                    tempG = tlvMap.get("9F36");
                    if (tempG == null) {
                        tempG = "";
                    }
                    tempH = tlvMap.get("9F26");
                    if (tempH == null) {
                        tempH = "";
                    }
                    tempI = tlvMap.get("9F10");
                    if (tempI == null) {
                        tempI = "";
                    }
                    tempJ = tlvMap.get("9C");
                    if (tempJ == null) {
                        tempJ = "";
                    }
                    tempK = tlvMap.get("9F02");
                    if (tempK == null) {
                        tempK = "";
                    }
                    tempL = tlvMap.get("5F2A");
                    if (tempL == null) {
                        tempL = "";
                    }
                    tempM = tlvMap.get("9F03");
                    if (tempM == null) {
                        tempM = "";
                    }
                    tempN = tlvMap.get("9F34");
                    if (tempN == null) {
                        tempN = "";
                    }
                    tempO = tlvMap.get("9F27");
                    if (tempO == null) {
                        tempO = "";
                    }
                    tempP = tlvMap.get("84");
                    if (tempP == null) {
                        tempP = "";
                    }
                    tempQ = tlvMap.get("9F74");
                    if (tempQ == null) {
                        tempQ = "";
                    }
                    tempA = simpleTlv("9F33", tempA);
                    tempB = simpleTlv("95", tempB);
                    tempC = simpleTlv("9F1A", tempC);
                    tempD = simpleTlv("9A", tempD);
                    tempE = simpleTlv("9F37", tempE);
                    tempF = simpleTlv("82", tempF);
                    tempG = simpleTlv("9F36", tempG);
                    tempH = simpleTlv("9F26", tempH);
                    tempI = simpleTlv("9F10", tempI);
                    tempJ = simpleTlv("9C", tempJ);
                    tempK = simpleTlv("9F02", tempK);
                    tempL = simpleTlv("5F2A", tempL);
                    tempM = simpleTlv("9F03", tempM);
                    tempN = simpleTlv("9F34", tempN);
                    tempO = simpleTlv("9F27", tempO);
                    tempP = simpleTlv("84", tempP);
                    tempQ = simpleTlv("9F74", tempQ);
                    roTlv = tempA + tempB + tempC + tempD + tempE + tempF + tempG
                            + tempH + tempI + tempJ + tempK + tempL + tempM + tempN
                            + tempO + tempP + tempQ;
                }
                // 55域
                tlvMap.put("55", roTlv);
                tlvMap.put("5F24", tempS);
                resultMap.putAll(tlvMap);
                return resultMap;
            } else if (lengthBytesSW1 == 48 && lengthBytesSW2 == 55) {
                resultMap.put("0000", "0002");
                return resultMap;
            } else if (lengthBytesSW1 == 48 && lengthBytesSW2 == 50
                    || lengthBytesSW1 == 48 && lengthBytesSW2 == 54) {
                resultMap.put("0000", "0003");
                return resultMap;
            }
        }
        resultMap.put("0000", "0001");
        return resultMap;
    }

    /**
     * 计算MAC
     *
     * @param p1 未使用
     * @param p2 参与计算的数据
     * @param p4 计算MAC方式
     */
    public Map<String, String> calcMac(final int p1, final byte[] p2,
                                       final boolean p4) {
        ByteCodec.logD(logTag, "calcMac...");
        Map<String, String> resultMap = new HashMap<String, String>();
        if (!connected) {
            // 蓝牙没有连接，连接异常
            resultMap.put("0000", "0004");
            return resultMap;
        }
        String p2str = ByteCodec.bytesToHex(p2);
        nextSequence();
        String tlvP1, tlvP2, tempStr;
        String pin1 = p2str;
        tlvP1 = wrapTlv("01", pin1);
        if (p4) {
            String pin2 = "Z";
            pin2 = ByteCodec.bytesToHex(ByteCodec.stringToBytes(pin2));
            tlvP2 = wrapTlv("02", pin2);
        } else {
            String pin2 = "\\";
            pin2 = ByteCodec.bytesToHex(ByteCodec.stringToBytes(pin2));
            tlvP2 = wrapTlv("02", pin2);
        }
        tempStr = tlvP1 + tlvP2;
        byte[] byteTLV = ByteCodec.hexToBytes(tempStr);
        lastFrame = PinFormatter
                .buildPackage('A', 'F', '/', '\u001e', '\u0005', sequence, byteTLV, '\u0003');
        byte[] receiveRes;
        receiveRes = sendAndReceive(lastFrame, 0);
        ByteCodec.logD(logTag, "receiveRes::" + ByteCodec.bytesToHex(receiveRes));
        if (receiveRes == null) {
            resultMap.put("0000", "0001");
            return resultMap;
        } else if (receiveRes.length == 2 && receiveRes[0] == 48 && receiveRes[1] == 55) {
            resultMap.put("0000", "0002");
            return resultMap;
        }
        byte[] dataLengthBytes = receiveRes;
        if (dataLengthBytes.length > 5) {// 有返回数据
            byte lengthBytesSW1 = dataLengthBytes[4];
            byte lengthBytesSW2 = dataLengthBytes[5];
            if (lengthBytesSW1 == 48 && lengthBytesSW2 == 48) {
                resultMap.put("0000", "0000");
                dataLengthBytes = new byte[receiveRes.length - 6];
                System.arraycopy(receiveRes, 6, dataLengthBytes, 0,
                        dataLengthBytes.length);
                ArrayList<TlvEntry> tlvList = ByteCodec.parseTlv(dataLengthBytes);
                Map<String, String> tlvMap = parseTlvMap(tlvList, 2);
                resultMap.putAll(tlvMap);
                return resultMap;
            } else if (lengthBytesSW1 == 48 && lengthBytesSW2 == 55) {
                resultMap.put("0000", "0002");
                return resultMap;
            }
        }
        resultMap.put("0000", "0001");
        return resultMap;
    }

    /**
     * 设置时间
     *
     * @param b 时间数据
     */
    public Map<String, String> setTime(byte[] b) {
        ByteCodec.logD(logTag, "setTime...");
        Map<String, String> resultMap = new HashMap<String, String>();
        if (!connected) {
            // 蓝牙没有连接，连接异常
            resultMap.put("0000", "0004");
            return resultMap;
        }
        nextSequence();
        String tlvP1, tempStr;
        String pin1 = ByteCodec.bytesToHex(b);
        tlvP1 = wrapTlv("01", pin1);
        tempStr = tlvP1;
        byte[] byteTLV = ByteCodec.hexToBytes(tempStr);
        lastFrame = PinFormatter.buildPackage('A', 'F', '/', '\u001a', '!', sequence, byteTLV, '\u0003');
        byte[] receiveRes = sendAndReceive(lastFrame, 0);
        ByteCodec.logD(logTag, "receiveRes::" + ByteCodec.bytesToHex(receiveRes));
        if (receiveRes == null) {
            resultMap.put("0000", "0001");
            return resultMap;
        } else if (receiveRes.length == 2 && receiveRes[0] == 48 && receiveRes[1] == 55) {
            resultMap.put("0000", "0002");
            return resultMap;
        }
        byte[] dataLengthBytes = receiveRes;
        if (dataLengthBytes.length > 5) {// 有返回数据
            byte lengthBytesSW1 = dataLengthBytes[4];
            byte lengthBytesSW2 = dataLengthBytes[5];
            if (lengthBytesSW1 == 48 && lengthBytesSW2 == 48) {
                resultMap.put("0000", "0000");
                return resultMap;
            } else if (lengthBytesSW1 == 48 && lengthBytesSW2 == 55) {
                resultMap.put("0000", "0002");
                return resultMap;
            }
        }
        resultMap.put("0000", "0001");
        return resultMap;
    }

    /**
     * 二进制形式发送pinblock
     *
     * @param p1 数据
     * @param p2 为1时标记置1，否则置0
     */
    public Map<String, String> getPinBlockFromBytes(final byte[] p1,
                                                    final int p2) {
        ByteCodec.logD(logTag, "getPinBlock...");
        Map<String, String> resultMap = new HashMap<String, String>();
        if (!connected) {
            // 蓝牙没有连接，连接异常
            resultMap.put("0000", "0004");
            return resultMap;
        }
        nextSequence();
        String tlvP1, tlvP2, tempStr;
        int tempP2 = p2;
        if (tempP2 == 1) {
            tempP2 = 1;
        } else {
            tempP2 = 0;
        }
        {
            String pin1 = ByteCodec.bytesToHex(p1);
            String pin2 = "" + (char) tempP2;
            pin2 = ByteCodec.bytesToHex(ByteCodec.stringToBytes(pin2));
            tlvP1 = wrapTlv("01", pin1);
            tlvP2 = wrapTlv("02", pin2);
            tempStr = tlvP1 + tlvP2;
            byte[] byteTLV = ByteCodec.hexToBytes(tempStr);
            lastFrame = PinFormatter.buildPackage('A', 'F', '/', '\u001a', '!',
                    sequence, byteTLV, '\u0003');
        }
        byte[] receiveRes = sendAndReceive(lastFrame, 0);
        ByteCodec.logD(logTag, "receiveRes::" + ByteCodec.bytesToHex(receiveRes));
        if (receiveRes == null) {
            resultMap.put("0000", "0001");
            return resultMap;
        } else if (receiveRes.length == 2 && receiveRes[0] == 48 && receiveRes[1] == 55) {
            resultMap.put("0000", "0002");
            return resultMap;
        }
        byte[] dataLengthBytes = receiveRes;
        if (dataLengthBytes.length > 5) {// 有返回数据
            byte lengthBytesSW1 = dataLengthBytes[4];
            byte lengthBytesSW2 = dataLengthBytes[5];
            if (lengthBytesSW1 == 48 && lengthBytesSW2 == 48) {
                resultMap.put("0000", "0000");
                dataLengthBytes = new byte[receiveRes.length - 6];
                System.arraycopy(receiveRes, 6, dataLengthBytes, 0,
                        dataLengthBytes.length);
                ArrayList<TlvEntry> tlvList = ByteCodec.parseTlv(dataLengthBytes);
                Map<String, String> tlvMap = parseTlvMap(tlvList, 2);
                resultMap.putAll(tlvMap);
                return resultMap;
            } else if (lengthBytesSW1 == 48 && lengthBytesSW2 == 55) {
                resultMap.put("0000", "0002");
                return resultMap;
            }
        }
        resultMap.put("0000", "0001");
        return resultMap;
    }

    /**
     * 启动搜索蓝牙设备
     */
    public void startDiscovery() {
        if (devices != null) {
            devices.clear();
        }
        discovering = true;
        adapter.startDiscovery();
    }

    /**
     * 连接指定设备
     */
    public void startConnect(final String addStr, final long timeout) {
        stopDiscovery();
        connected = false;
        ByteCodec.logD(logTag, "startConnect>>>addStr::" + addStr);
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    connector.connect(addStr, appContext, timeout);
                    if (connector.isConnected()) {
                        ByteCodec.logD(logTag, "connect success:" + addStr);
                        connected = true;
                        currentDevice = connector.getDeviceInfo();
                        //通知（已经发现的）该设备的连接状态发生改变
                        callback.onConnectionEvent(1, currentDevice);

                    } else {
                        connected = false;
                        ByteCodec.logD(logTag, "connect failed:" + addStr);
                        callback.onConnectionEvent(0, currentDevice);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();


    }

    /**
     * 设置蓝牙过滤（名称）
     *
     * @param filterName
     */
    public void setNameFilter(final List<String> filterName) {
        nameFilter = filterName;
    }


    /**
     * 写入指令
     *
     * @param p1 待写入的数据
     * @param p2 未使用
     */
    public boolean writeCommand(final int width, final byte[] p1, final byte[] p2) {
        if (!connected) {

            return false;
        }
        if (p1 == null) {

            return false;
        }
        nextSequence();
        byte[] byteTLV = ByteCodec.hexToBytes(wrapTlv("01", ByteCodec.bytesToHex(p1)));
        lastFrame = PinFormatter.buildPackage('A', 'F', '/', '\u001e', '\u0003', sequence, byteTLV, '\u0003');
        byte[] receiveRes = sendAndReceive(lastFrame, 0);
        ByteCodec.logD(logTag, "receiveRes::" + ByteCodec.bytesToHex(receiveRes));
        return verifyResponse(receiveRes, '\u001e', '\u0003');
    }

    /**
     * 发送显示信息
     *
     * @return 无指令响应，连接时始终返回true
     */
    public boolean sendDisplayInfo(final Boolean b, final int p1, final String p2,
                                   final String p3) {
        ByteCodec.logD(logTag, "sendDisplayInfo...");
        if (!connected) {
            // 蓝牙没有连接，连接异常
            return false;
        }
        nextSequence();
        String tlvP1 = "", tlvP2, tempStr;
        String tl3 = "", tl4 = "";
        String tv1 = "", tv2 = "";
        int tempP1 = p1;
        if (tempP1 == 2) {
            tv1 = "00";
            tlvP1 = wrapTlv("01", tv1);
        } else if (tempP1 == 4) {
            tv1 = "01";
            tlvP1 = wrapTlv("01", tv1);
        }
        // 是否开启显示功能
        if (!b) {
            tv2 = "00";
            tlvP2 = wrapTlv("02", tv2);
        } else {
            tv2 = "01";
            tlvP2 = wrapTlv("02", tv2);
        }
        // 金额
        String tv3 = p2;
        if (tv3 == null || tv3.length() <= 0) {
            tv3 = "";
            tl3 = wrapTlv("03", tv3);
        } else {
            tempStr = ByteCodec.formatAmount(tv3);
            tl3 = wrapTlv("03", tempStr);
        }
        // 支付信息
        String tv4 = p3;
        if (tv4 == null || tv4.length() <= 0) {
            tv4 = "";
            tl4 = wrapTlv("04", tv4);
        } else {
            tv4 = ByteCodec.bytesToHex(ByteCodec.stringToBytes(tv4));
            tl4 = wrapTlv("04", tv4);
        }
        tempStr = tlvP1 + tlvP2 + tl3 + tl4;
        byte[] byteTLV = ByteCodec.hexToBytes(tempStr);
        lastFrame = PinFormatter.buildPackage('A', 'F', '/', '\u001e', '\t',
                sequence, byteTLV, '\u0003');
        byte[] receiveRes = sendAndReceive(lastFrame, 0);
        ByteCodec.logD(logTag, "receiveRes::" + ByteCodec.bytesToHex(receiveRes));
        //无指令响应，默认返回true
        return true;
    }

    /**
     * 写用户信息（按包大小分包发送）
     */
    public boolean writeUserInfo(final String userInfo) {
        ByteCodec.logD(logTag, "writeUserInfo...");
        if (!connected) {
            // 蓝牙没有连接，连接异常
            return false;
        }
        if (userInfo == null) {
            return false;
        }
        int ilen = userInfo.length();
        ByteCodec.logD(logTag, "il::" + ilen);
        if (ilen == 0) {
            return false;
        }
        try {
            int interval = maxPacketLen;
            // The header holds the byte count of the UTF-8 user info, and its two chars go out as
            // one byte each.
            byte[] info = userInfo.getBytes("UTF-8");
            char tempByte1 = (char) (info.length >> 8);
            char tempByte2 = (char) (info.length - (tempByte1 << 8));
            String inStr = "" + tempByte1 + tempByte2 + userInfo;
            byte[] in = new byte[info.length + 2];
            in[0] = (byte) tempByte1;
            in[1] = (byte) tempByte2;
            System.arraycopy(info, 0, in, 2, info.length);
            ByteCodec.logD(logTag, "inStr::" + inStr);
            // 进行分包处理，如果包大小!=0,totalPack++;
            int totalPack;
            int pyAddress = 0;
            int granularity1 = in.length % interval;
            if (granularity1 == 0) {
                totalPack = in.length / interval;
            } else {
                totalPack = in.length / interval + 1;
            }
            int i = 1;
            while (i < totalPack) {
                byte[] temp = new byte[interval];
                System.arraycopy(in, pyAddress, temp, 0, interval);
                char py1 = (char) (pyAddress >> 8);
                char py2 = (char) (pyAddress - (py1 << 8));
                char len1 = (char) (interval >> 8);
                char len2 = (char) (interval - (len1 << 8));
                nextSequence();
                {
                    String apduStr = ByteCodec.bytesToHex(ByteCodec.stringToBytes("" + py1 + py2 + len1
                            + len2))
                            + ByteCodec.bytesToHex(temp);
                    String tLV01 = wrapTlv("01", apduStr);
                    byte[] byteTLV = ByteCodec.hexToBytes(tLV01);
                    ByteCodec.logD(logTag, "apduStr::" + byteTLV);
                    lastFrame = PinFormatter.buildPackage('A', 'F', '/', '\u001e', '\u0006', sequence,
                            byteTLV, '\u0003');
                }
                byte[] receiveRes = sendAndReceive(lastFrame, 0);
                ByteCodec.logD(logTag, "receiveRes::" + ByteCodec.bytesToHex(receiveRes));
                if (!verifyResponse(receiveRes, '\u001e', '\u0006')) {
                    return false;
                }
                i++;
                pyAddress = (i - 1) * interval;
            }
            if (i == totalPack) {
                // 最后一包的长度（整包时为完整包长）
                int lastLen = granularity1 == 0 ? interval : granularity1;
                byte[] temp = new byte[lastLen];
                System.arraycopy(in, pyAddress, temp, 0, lastLen);
                char py1 = (char) (pyAddress >> 8);
                char py2 = (char) (pyAddress - (py1 << 8));
                char len1 = (char) (lastLen >> 8);
                char len2 = (char) (lastLen - (len1 << 8));
                nextSequence();
                {
                    String apduStr = ByteCodec.bytesToHex(ByteCodec.stringToBytes("" + py1 + py2 + len1
                            + len2))
                            + ByteCodec.bytesToHex(temp);
                    String tLV01 = wrapTlv("01", apduStr);
                    byte[] byteTLV = ByteCodec.hexToBytes(tLV01);
                    ByteCodec.logD(logTag, "apduStr::" + byteTLV);
                    lastFrame = PinFormatter.buildPackage('A', 'F', '/', '\u001e', '\u0006', sequence,
                            byteTLV, '\u0003');
                }
                byte[] tempReceiveRes = sendAndReceive(lastFrame, 0);
                ByteCodec.logD(logTag, "receiveRes::" + ByteCodec.bytesToHex(tempReceiveRes));
                return verifyResponse(tempReceiveRes, '\u001e', '\u0006');
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 初始化设备（写入设备信息）
     *
     * @param params 11项设备信息
     */
    public boolean initDevice(String[] params) {
        ByteCodec.logD(logTag, "initDevice...");
        if (!connected) {
            // 蓝牙没有连接，连接异常
            return false;
        }
        try {
            return writeDeviceInfo(params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 按文件逐条下发指令
     *
     * @param p1 指令集合
     * @return 成功0，否则为失败的指令序号
     */
    public int sendFileOrder(String[] p1) {
        ByteCodec.logD(logTag, "sendFileOrder...");
        return sendCommands(p1, 1);
    }

    /**
     * PBOC标准交易结束
     *
     * @param p1
     */
    public Map<String, String> pbocTransEnd(final int p1) {
        ByteCodec.logD(logTag, "pbocTransEnd...");
        Map<String, String> resultMap = new HashMap<String, String>();
        if (!connected) {
            // 蓝牙没有连接，连接异常
            resultMap.put("0000", "0004");
            return resultMap;
        }
        String tlvP01;
        {
            String pin1 = Integer.toHexString(p1);
            if (pin1.length() == 1) {
                pin1 = "0" + pin1;
            }
            tlvP01 = wrapTlv("01", pin1);
        }
        byte[] byteTLV = ByteCodec.hexToBytes(tlvP01);
        lastFrame = PinFormatter.buildPackage('A', 'F', '/', '\u001c', '\u0007', sequence, byteTLV, '\u0003');
        byte[] receiveRes = sendAndReceive(lastFrame, 0);
        ByteCodec.logD(logTag, "receiveRes::" + ByteCodec.bytesToHex(receiveRes));
        if (receiveRes == null) {
            resultMap.put("0000", "0001");
            return resultMap;
        } else if (receiveRes.length == 2 && receiveRes[0] == 48 && receiveRes[1] == 55) {
            resultMap.put("0000", "0002");
            return resultMap;
        }
        byte[] dataLengthBytes = receiveRes;
        if (dataLengthBytes.length > 5) {// 有返回数据
            byte lengthBytesSW1 = dataLengthBytes[4];
            byte lengthBytesSW2 = dataLengthBytes[5];
            if (lengthBytesSW1 == 48 && lengthBytesSW2 == 48) {
                resultMap.put("0000", "0000");
                dataLengthBytes = new byte[receiveRes.length - 6];
                System.arraycopy(receiveRes, 6, dataLengthBytes, 0,
                        dataLengthBytes.length);
                ArrayList<TlvEntry> tlvList = ByteCodec.parseTlv(dataLengthBytes);
                Map<String, String> tlvMap = parseTlvMap(tlvList, 1);
                resultMap.putAll(tlvMap);
                return resultMap;
            } else if (lengthBytesSW1 == 48 && lengthBytesSW2 == 55) {
                resultMap.put("0000", "0002");
                return resultMap;
            }
        }
        resultMap.put("0000", "0001");
        return resultMap;
    }

    /**
     * PBOC标准交易V2
     *
     * @param p1    交易类型
     * @param money 金额
     * @param p3    交易日期
     * @param p4    交易时间
     */
    public Map<String, String> dealPbocStandTransV2(int p1, String money,
                                                    String p3, String p4) {
        ByteCodec.logD(logTag, "dealPBOCStandTrans...tradeType ＝ " + p1);

        Map<String, String> resultMap = new HashMap<String, String>();
        if (!connected) {
            resultMap.put("0000", "0004");
            return resultMap;
        }
        String tagList, tl5, tl7, tl8, tl9, tl10, tl11, tl12, tl13, tl14, tl15, tl16, tl17, vmax_len,
                tlvP01, tlvStr_02;
        String tv5 = "", tv7, tv8, tv9, tv10, tv11 = "", tv12, tv13, tv14;
        if (p1 == 4) {
            tv5 = "000000000000";
            tv11 = "31";
            tagList = "9F33959F1A9A9F37829F369F269F109C9F025F2A9F039F349F27849F74DF75DF785A575F245F349F359F41";
        } else {
            if (p1 == 2) {
                tv5 = ByteCodec.formatAmount(money);
                tv11 = "00";
                tagList = "9F33959F1A9A9F37829F369F269F109C9F025F2A9F039F349F27849F74DF75DF785A575F245F349F359F41";
            } else if (p1 == 3) {
                tv5 = ByteCodec.formatAmount(money);
                tv11 = "20";
                tagList = "9F33959F1A9A9F37829F369F269F109C9F025F2A9F039F349F27849F74DF75DF785A575F245F34";
            } else {
                tagList = "";
            }
        }
        // 交易日期
        tv7 = p3;
        if (tv7 == null || "".equals(tv7)) {
            tl7 = "";
        } else {
            tl7 = wrapTlv("9A", tv7);
        }
        // 交易时间
        tv8 = p4;
        if (tv8 == null || "".equals(tv8)) {
            tl8 = "";
        } else {
            tl8 = wrapTlv("9F21", tv8);
        }
        // 9F02授权金额
        tv9 = tv5;
        if (tv9 == null || "".equals(tv9)) {
            tl9 = "";
        } else {
            tl9 = wrapTlv("9F02", tv9);
        }
        // 9F03其他金额
        tv10 = "000000000000";
        if (tv10 == null || "".equals(tv10)) {
            tl10 = "";
        } else {
            tl10 = wrapTlv("9F03", tv10);
        }
        // 9C交易类型
        if (tv11 == null || "".equals(tv11)) {
            tl11 = "";
        } else {
            tl11 = wrapTlv("9C", tv11);
        }
        // DF7C
        tv12 = "01";
        if (tv12 == null || "".equals(tv12)) {
            tl12 = "";
        } else {
            tl12 = wrapTlv("DF7C", tv12);
        }
        // DF70
        tv13 = "00";
        if (tv13 == null || "".equals(tv13)) {
            tl13 = "";
        } else {
            tl13 = wrapTlv("DF70", tv13);
        }
        // DF71
        tv14 = "06";
        if (tv14 == null || "".equals(tv14)) {
            tl14 = "";
        } else {
            tl14 = wrapTlv("DF71", tv14);
        }
        vmax_len = "01";
        if (vmax_len == null || "".equals(vmax_len)) {
            tl15 = "";
        } else {
            tl15 = wrapTlv("DF72", vmax_len);
        }
        vmax_len = "00";
        if (vmax_len == null || "".equals(vmax_len)) {
            tl16 = "";
        } else {
            tl16 = wrapTlv("DF73", vmax_len);
        }
        vmax_len = "";
        if (vmax_len == null || "".equals(vmax_len)) {
            tl17 = "";
        } else {
            tl17 = wrapTlv("DF74", vmax_len);
        }
        // DF35指定返回TAG值
        if (tagList == null || "".equals(tagList)) {
            tl5 = "";
        } else {
            tl5 = wrapTlv("DF35", tagList);
        }
        tlvStr_02 = tl7 + tl8 + tl9 + tl10 + tl11 + tl12 + tl13 + tl14 + tl15
                + tl16 + tl17 + tl5;
        ByteCodec.logD(logTag, "tlvStr::" + tlvStr_02);
        tlvP01 = wrapTlv("01", tlvStr_02);
        byte[] byteTLV = ByteCodec.hexToBytes(tlvP01);
        lastFrame = PinFormatter.buildPackage('A', 'F', '/', '\u001c', '\b', sequence, byteTLV,
                '\u0003');
        byte[] receiveRes = sendAndReceive(lastFrame, 0);
        ByteCodec.logD(logTag, "receiveRes::" + ByteCodec.bytesToHex(receiveRes));
        if (receiveRes == null) {
            resultMap.put("0000", "0001");
            return resultMap;
        } else if (receiveRes.length == 2 && receiveRes[0] == 48 && receiveRes[1] == 55) {
            resultMap.put("0000", "0002");
            return resultMap;
        }
        byte[] dataLengthBytes = receiveRes;
        if (dataLengthBytes.length > 5) {// 有返回数据
            byte lengthBytesSW1 = dataLengthBytes[4];
            byte lengthBytesSW2 = dataLengthBytes[5];
            if (lengthBytesSW1 == 48 && lengthBytesSW2 == 48) {// 00
                resultMap.put("0000", "0000");
                dataLengthBytes = new byte[receiveRes.length - 6];
                System.arraycopy(receiveRes, 6, dataLengthBytes, 0,
                        dataLengthBytes.length);
                ArrayList<TlvEntry> tlvList = ByteCodec.parseTlv(dataLengthBytes);
                if (tlvList == null) {
                    resultMap.put("0000", "0001");
                    return resultMap;
                }
                String tempStr2 = tlvList.get(0).getValue();
                if ((tempStr2 == null) || "".equals(tempStr2)) {
                    resultMap.put("0000", "0001");
                    return resultMap;
                }
                Map<String, String> tlvMap = parseTlvMap(ByteCodec.parseTlv(ByteCodec.hexToBytes(tempStr2)), 2);
                if (tlvMap == null) {
                    resultMap.put("0000", "0001");
                    return resultMap;
                }

                String tempA, tempB, tempC, tempD, tempE, tempF, tempG, tempH, tempI, tempJ, tempK, tempL, tempM, tempN, tempO, tempP, tempQ, tempR, tempS, roTlv;
                tempA = tempB = tempC = tempD = tempE = tempF = tempG = tempH = tempI = tempJ = tempK = tempL = tempM = tempN = tempO = tempP = tempQ = tempR = tempS = roTlv = "";
                if (p1 == 4) {
                    tempA = tlvMap.get("82");
                    if (tempA == null) {
                        tempA = "";
                    }
                    tempB = tlvMap.get("84");
                    if (tempB == null) {
                        tempB = "";
                    }
                    tempC = tlvMap.get("95");
                    if (tempC == null) {
                        tempC = "";
                    }
                    tempD = tlvMap.get("9A");
                    if (tempD == null) {
                        tempD = "";
                    }
                    tempE = tlvMap.get("9C");
                    if (tempE == null) {
                        tempE = "";
                    }
                    tempF = tlvMap.get("5F2A");
                    if (tempF == null) {
                        tempF = "";
                    }
                    tempG = tlvMap.get("9F02");
                    if (tempG == null) {
                        tempG = "";
                    }
                    tempH = tlvMap.get("9F03");
                    if (tempH == null) {
                        tempH = "";
                    }
                    tempI = tlvMap.get("9F10");
                    if (tempI == null) {
                        tempI = "";
                    }
                    tempJ = tlvMap.get("9F1A");
                    if (tempJ == null) {
                        tempJ = "";
                    }
                    tempK = tlvMap.get("9F26");
                    if (tempK == null) {
                        tempK = "";
                    }
                    tempL = tlvMap.get("9F27");
                    if (tempL == null) {
                        tempL = "";
                    }
                    tempM = tlvMap.get("9F33");
                    if (tempM == null) {
                        tempM = "";
                    }
                    tempN = tlvMap.get("9F34");
                    if (tempN == null) {
                        tempN = "";
                    }
                    tempO = tlvMap.get("9F36");
                    if (tempO == null) {
                        tempO = "";
                    }
                    tempP = tlvMap.get("9F37");
                    if (tempP == null) {
                        tempP = "";
                    }
                    tempQ = tlvMap.get("9F35");
                    if (tempQ == null) {
                        tempQ = "";
                    }
                    tempR = tlvMap.get("9F41");
                    if (tempR == null) {
                        tempR = "";
                    }
                    tempS = tlvMap.get("5F24");
                    if (tempS == null) {
                        tempS = "";
                    }
                    tempM = simpleTlv("9F33", tempM);
                    tempC = simpleTlv("95", tempC);
                    tempJ = simpleTlv("9F1A", tempJ);
                    tempD = simpleTlv("9A", tempD);
                    tempP = simpleTlv("9F37", tempP);
                    tempA = simpleTlv("82", tempA);
                    tempO = simpleTlv("9F36", tempO);
                    tempK = simpleTlv("9F26", tempK);
                    tempI = simpleTlv("9F10", tempI);
                    tempE = simpleTlv("9C", tempE);
                    tempG = simpleTlv("9F02", tempG);
                    tempF = simpleTlv("5F2A", tempF);
                    tempH = simpleTlv("9F03", tempH);
                    tempN = simpleTlv("9F34", tempN);
                    tempL = simpleTlv("9F27", tempL);
                    tempB = simpleTlv("84", tempB);
                    tempQ = simpleTlv("9F35", tempQ);
                    tempR = simpleTlv("9F41", tempR);
                    roTlv = tempM + tempC + tempJ + tempD + tempP + tempA + tempO
                            + tempK + tempI + tempE + tempG + tempF + tempH + tempN
                            + tempL + tempB + tempQ + tempR + "9F090200019F1E083132333435363738";
                } else if (p1 == 2) {
                    tempA = tlvMap.get("82");
                    if (tempA == null) {
                        tempA = "";
                    }
                    tempB = tlvMap.get("84");
                    if (tempB == null) {
                        tempB = "";
                    }
                    tempC = tlvMap.get("95");
                    if (tempC == null) {
                        tempC = "";
                    }
                    tempD = tlvMap.get("9A");
                    if (tempD == null) {
                        tempD = "";
                    }
                    tempE = tlvMap.get("9C");
                    if (tempE == null) {
                        tempE = "";
                    }
                    tempF = tlvMap.get("5F2A");
                    if (tempF == null) {
                        tempF = "";
                    }
                    tempG = tlvMap.get("9F02");
                    if (tempG == null) {
                        tempG = "";
                    }
                    tempH = tlvMap.get("9F03");
                    if (tempH == null) {
                        tempH = "";
                    }
                    tempI = tlvMap.get("9F10");
                    if (tempI == null) {
                        tempI = "";
                    }
                    tempJ = tlvMap.get("9F1A");
                    if (tempJ == null) {
                        tempJ = "";
                    }
                    tempK = tlvMap.get("9F26");
                    if (tempK == null) {
                        tempK = "";
                    }
                    tempL = tlvMap.get("9F27");
                    if (tempL == null) {
                        tempL = "";
                    }
                    tempM = tlvMap.get("9F33");
                    if (tempM == null) {
                        tempM = "";
                    }
                    tempN = tlvMap.get("9F34");
                    if (tempN == null) {
                        tempN = "";
                    }
                    tempO = tlvMap.get("9F36");
                    if (tempO == null) {
                        tempO = "";
                    }
                    tempP = tlvMap.get("9F37");
                    if (tempP == null) {
                        tempP = "";
                    }
                    tempQ = tlvMap.get("9F35");
                    if (tempQ == null) {
                        tempQ = "";
                    }
                    tempR = tlvMap.get("9F41");
                    if (tempR == null) {
                        tempR = "";
                    }
                    tempS = tlvMap.get("5F24");
                    if (tempS == null) {
                        tempS = "";
                    }
                    tempM = simpleTlv("9F33", tempM);
                    tempC = simpleTlv("95", tempC);
                    tempJ = simpleTlv("9F1A", tempJ);
                    tempD = simpleTlv("9A", tempD);
                    tempP = simpleTlv("9F37", tempP);
                    tempA = simpleTlv("82", tempA);
                    tempO = simpleTlv("9F36", tempO);
                    tempK = simpleTlv("9F26", tempK);
                    tempI = simpleTlv("9F10", tempI);
                    tempE = simpleTlv("9C", tempE);
                    tempG = simpleTlv("9F02", tempG);
                    tempF = simpleTlv("5F2A", tempF);
                    tempH = simpleTlv("9F03", tempH);
                    tempN = simpleTlv("9F34", tempN);
                    tempL = simpleTlv("9F27", tempL);
                    tempB = simpleTlv("84", tempB);
                    tempQ = simpleTlv("9F35", tempQ);
                    tempR = simpleTlv("9F41", tempR);
                    roTlv = tempM + tempC + tempJ + tempD + tempP + tempA + tempO
                            + tempK + tempI + tempE + tempG + tempF + tempH + tempN
                            + tempL + tempB + tempQ + tempR + "9F090200019F1E083132333435363738";
                } else if (p1 == 3) {
                    tempA = tlvMap.get("9F33");
                    if (tempA == null) {
                        tempA = "";
                    }
                    tempB = tlvMap.get("95");
                    if (tempB == null) {
                        tempB = "";
                    }
                    tempC = tlvMap.get("9F1A");
                    if (tempC == null) {
                        tempC = "";
                    }
                    tempD = tlvMap.get("9A");
                    if (tempD == null) {
                        tempD = "";
                    }
                    tempE = tlvMap.get("9F37");
                    if (tempE == null) {
                        tempE = "";
                    }
                    tempF = tlvMap.get("82");
                    if (tempF == null) {
                        tempF = "";
                    }
                    tempG = tlvMap.get("9F36");
                    if (tempG == null) {
                        tempG = "";
                    }
                    tempH = tlvMap.get("9F26");
                    if (tempH == null) {
                        tempH = "";
                    }
                    tempI = tlvMap.get("9F10");
                    if (tempI == null) {
                        tempI = "";
                    }
                    tempJ = tlvMap.get("9C");
                    if (tempJ == null) {
                        tempJ = "";
                    }
                    tempK = tlvMap.get("9F02");
                    if (tempK == null) {
                        tempK = "";
                    }
                    tempL = tlvMap.get("5F2A");
                    if (tempL == null) {
                        tempL = "";
                    }
                    tempM = tlvMap.get("9F03");
                    if (tempM == null) {
                        tempM = "";
                    }
                    tempN = tlvMap.get("9F34");
                    if (tempN == null) {
                        tempN = "";
                    }
                    tempO = tlvMap.get("9F27");
                    if (tempO == null) {
                        tempO = "";
                    }
                    tempP = tlvMap.get("84");
                    if (tempP == null) {
                        tempP = "";
                    }
                    tempQ = tlvMap.get("9F74");
                    if (tempQ == null) {
                        tempQ = "";
                    }
                    tempA = simpleTlv("9F33", tempA);
                    tempB = simpleTlv("95", tempB);
                    tempC = simpleTlv("9F1A", tempC);
                    tempD = simpleTlv("9A", tempD);
                    tempE = simpleTlv("9F37", tempE);
                    tempF = simpleTlv("82", tempF);
                    tempG = simpleTlv("9F36", tempG);
                    tempH = simpleTlv("9F26", tempH);
                    tempI = simpleTlv("9F10", tempI);
                    tempJ = simpleTlv("9C", tempJ);
                    tempK = simpleTlv("9F02", tempK);
                    tempL = simpleTlv("5F2A", tempL);
                    tempM = simpleTlv("9F03", tempM);
                    tempN = simpleTlv("9F34", tempN);
                    tempO = simpleTlv("9F27", tempO);
                    tempP = simpleTlv("84", tempP);
                    tempQ = simpleTlv("9F74", tempQ);
                    roTlv = tempA + tempB + tempC + tempD + tempE + tempF + tempG
                            + tempH + tempI + tempJ + tempK + tempL + tempM + tempN
                            + tempO + tempP + tempQ;
                }
                // 55域
                tlvMap.put("55", roTlv);
                tlvMap.put("5F24", tempS);
                resultMap.putAll(tlvMap);
                return resultMap;
            } else if (lengthBytesSW1 == 48 && lengthBytesSW2 == 55) {
                resultMap.put("0000", "0002");
                return resultMap;
            } else if (lengthBytesSW1 == 48 && lengthBytesSW2 == 50
                    || lengthBytesSW1 == 48 && lengthBytesSW2 == 54) {
                resultMap.put("0000", "0003");
                return resultMap;
            }
        }
        resultMap.put("0000", "0001");
        return resultMap;
    }

    /**
     * 停止扫描
     */
    public void stopDiscovery() {
        ByteCodec.logD(logTag, "stopDiscovery...");
        if (discovering) {
            discovering = false;
            adapter.cancelDiscovery();
            //回调事件监听
            callback.onDiscoveryEvent(0, null);
        }
    }

    /**
     * 校验MAC
     *
     * @param p1 未使用
     * @param p2 MAC数据
     * @param p3 计算MAC方式
     */
    public boolean verifyMac(final int p1, final byte[] p2, final boolean p3) {
        ByteCodec.logD(logTag, "calcMac...");
        if (!connected) {
            // 蓝牙没有连接，连接异常
            return false;
        }
        String mac = ByteCodec.bytesToHex(p2);
        if (mac.length() < 20) {
            return false;
        }
        String temp = mac.substring(19, 20);
        int temp1 = Integer.parseInt(temp, 16) & 14;
        temp1 += 1;
        String macStr = mac.substring(0, 19) + Integer.toHexString(temp1)
                + mac.substring(20);
        nextSequence();
        {
            String tlvP1, tlvP2, tempStr;
            String pin1 = macStr;
            tlvP1 = wrapTlv("01", pin1);
            if (p3) {
                String pin2 = "Z";
                pin2 = ByteCodec.bytesToHex(ByteCodec.stringToBytes(pin2));
                tlvP2 = wrapTlv("02", pin2);
            } else {
                String pin2 = "\\";
                pin2 = ByteCodec.bytesToHex(ByteCodec.stringToBytes(pin2));
                tlvP2 = wrapTlv("02", pin2);
            }
            tempStr = tlvP1 + tlvP2;
            byte[] byteTLV = ByteCodec.hexToBytes(tempStr);
            lastFrame = PinFormatter.buildPackage('A', 'F', '/', '\u001e', '\u0005', sequence,
                    byteTLV, '\u0003');
        }
        byte[] receiveRes = sendAndReceive(lastFrame, 0);
        ByteCodec.logD(logTag, "receiveRes::" + ByteCodec.bytesToHex(receiveRes));
        return verifyResponse(receiveRes, '\u001e', '\u0005');
    }

    /**
     * 发送数据指令
     *
     * @param p1      未使用
     * @param p2      数据
     * @param nagType 未使用
     */
    public boolean sendDataCommand(final int p1, final byte[] p2,
                                   final byte[] nagType) {
        if (!connected) {
            return false;
        }
        if (p2 == null) {
            return false;
        }
        nextSequence();
        byte[] byteTLV = ByteCodec.hexToBytes(wrapTlv("01", ByteCodec.bytesToHex(p2)));
        lastFrame = PinFormatter.buildPackage('A', 'F', '/', '\u001e', '\u0004', sequence, byteTLV, '\u0003');
        byte[] receiveRes = sendAndReceive(lastFrame, 0);
        ByteCodec.logD(logTag, "receiveRes::" + ByteCodec.bytesToHex(receiveRes));
        return verifyResponse(receiveRes, '\u001e', '\u0004');
    }

    /**
     * 发送字符串
     */
    public boolean sendString(String str) {
        if (!connected) {
            return false;
        }
        if (str == null) {

            return false;
        }
        nextSequence();
        byte[] byteTLV = ByteCodec.hexToBytes(wrapTlv("01", ByteCodec.bytesToHex(str.getBytes())));
        lastFrame = PinFormatter.buildPackage('A', 'F', '/', '\u00f1', '\u0002', sequence, byteTLV, '\u0003');
        sendAndReceive(lastFrame, 0);
        return true;
    }

    /**
     * 冲正交易
     *
     * @param p1 为0时不解析返回数据
     */
    public Map<String, String> reversalTrans(final int p1) {
        ByteCodec.logD(logTag, "reversalTrans...");
        Map<String, String> resultMap = new HashMap<String, String>();
        if (!connected) {
            // 蓝牙没有连接，连接异常
            resultMap.put("0000", "0004");
            return resultMap;
        }
        String tlvP01;
        {
            String pin1 = Integer.toHexString(p1);
            if (pin1.length() == 1) {
                pin1 = "0" + pin1;
            }
            tlvP01 = wrapTlv("01", pin1);
        }
        byte[] byteTLV = ByteCodec.hexToBytes(tlvP01);
        lastFrame = PinFormatter.buildPackage('A', 'F', '/', '\u001c', '\t', sequence, byteTLV, '\u0003');
        byte[] receiveRes = sendAndReceive(lastFrame, 0);
        ByteCodec.logD(logTag, "receiveRes::" + ByteCodec.bytesToHex(receiveRes));
        if (receiveRes == null) {
            resultMap.put("0000", "0001");
            return resultMap;
        } else if (receiveRes.length == 2 && receiveRes[0] == 48 && receiveRes[1] == 55) {
            resultMap.put("0000", "0002");
            return resultMap;
        }
        byte[] dataLengthBytes = receiveRes;
        if (dataLengthBytes.length > 5) {// 有返回数据
            byte lengthBytesSW1 = dataLengthBytes[4];
            byte lengthBytesSW2 = dataLengthBytes[5];
            if (lengthBytesSW1 == 48 && lengthBytesSW2 == 48) {
                resultMap.put("0000", "0000");
                if (p1 == 0) {
                    return resultMap;
                }
                dataLengthBytes = new byte[receiveRes.length - 6];
                System.arraycopy(receiveRes, 6, dataLengthBytes, 0,
                        dataLengthBytes.length);
                ArrayList<TlvEntry> tlvList = ByteCodec.parseTlv(dataLengthBytes);
                if (tlvList == null) {
                    resultMap.put("0000", "0001");
                    return resultMap;
                }
                String temp = tlvList.get(0).getValue();
                if (temp == null || "".equals(temp)) {
                    resultMap.put("0000", "0001");
                    return resultMap;
                }
                dataLengthBytes = ByteCodec.hexToBytes(temp);
                tlvList = ByteCodec.parseTlv(dataLengthBytes);
                Map<String, String> tlvMap = parseTlvMap(tlvList, 1);
                resultMap.putAll(tlvMap);
                return resultMap;
            } else if (lengthBytesSW1 == 48 && lengthBytesSW2 == 55) {
                resultMap.put("0000", "0002");
                return resultMap;
            }
        }
        resultMap.put("0000", "0001");
        return resultMap;
    }

    /**
     * 固件升级
     */
    public boolean updateHardware() {
        ByteCodec.logD(logTag, "updateHardware...");
        if (!connected) {
            // 蓝牙没有连接，连接异常
            return false;
        }
        nextSequence();
        String tlvP1, tlvP2, tlvP3, tempStr;
        {
            String pin1 = "01";
            tlvP1 = wrapTlv("01", pin1);
            String pin2 = "00000000";
            tlvP2 = wrapTlv("02", pin2);
            String pin3 = "";
            tlvP3 = wrapTlv("03", pin3);
            tempStr = tlvP1 + tlvP2 + tlvP3;
            byte[] byteTLV = ByteCodec.hexToBytes(tempStr);
            lastFrame = PinFormatter.buildPackage('A', 'F', '/', '\u001d', '\t', sequence,
                    byteTLV, '\u0003');
        }
        byte[] receiveRes = sendAndReceive(lastFrame, 0);
        ByteCodec.logD(logTag, "receiveRes::" + ByteCodec.bytesToHex(receiveRes));
        if (verifyResponse(receiveRes, '\u001d', '\t')) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 下发TAC
     *
     * @param p1 5项TAC参数
     */
    public boolean setTacInfo(final String[] p1) {
        ByteCodec.logD(logTag, "setTACInfo...");
        if (!connected) {
            // 蓝牙没有连接，连接异常
            return false;
        }
        if (p1.length != 5) {
            return false;
        }
        String tlvP01;
        String tl1 = "", tl2 = "", tl3 = "", tl4 = "", tl5 = "";
        String tv1, tv2, tv3, tv4, tv5;
        String p10, p20, p30, p40, p50;
        p10 = p1[0];
        p20 = p1[1];
        p30 = p1[2];
        p40 = p1[3];
        p50 = p1[4];
        {
            tv1 = p10;
            if (tv1 == null || "".equals(tv1)) {
                tv1 = "";
            } else {
                tl1 = wrapTlv("9F06", tv1);
            }
            tv2 = p20;
            if (tv2 == null || "".equals(tv2)) {
                tv2 = "";
            } else {
                tl2 = wrapTlv("9F09", tv2);
            }
            tv3 = p30;
            if (tv3 == null || "".equals(tv3)) {
                tv3 = "";
            } else {
                tl3 = wrapTlv("DF11", tv3);
            }
            tv4 = p40;
            if (tv4 == null || "".equals(tv4)) {
                tv4 = "";
            } else {
                tl4 = wrapTlv("DF12", tv4);
            }
            tv5 = p50;
            if (tv5 == null || "".equals(tv5)) {
                tv5 = "";
            } else {
                tl5 = wrapTlv("DF13", tv5);
            }
            String tempStr = tl1 + tl2 + tl3 + tl4 + tl5;
            ByteCodec.logD(logTag, "tlvStr::" + tempStr);
            tlvP01 = wrapTlv("01", tempStr);
        }
        byte[] byteTLV = ByteCodec.hexToBytes(tlvP01);
        lastFrame = PinFormatter.buildPackage('A', 'F', '/', '\u001c', '\u0010', sequence, byteTLV, '\u0003');
        byte[] receiveRes = sendAndReceive(lastFrame, 0);
        ByteCodec.logD(logTag, "receiveRes::" + ByteCodec.bytesToHex(receiveRes));
        return verifyResponse(receiveRes, '\u001c', '\u0010');
    }

    /**
     * 删除初始化数据
     */
    public boolean deleteInitData() {
        ByteCodec.logD(logTag, "deleteInitData...");
        if (!connected) {
            // 蓝牙没有连接，连接异常
            return false;
        }
        nextSequence();
        lastFrame = PinFormatter.buildPackage('A', 'F', '/', '\u001c', '\u001a', sequence, null, '\u0003');
        byte[] receiveRes = sendAndReceive(lastFrame, 0);
        ByteCodec.logD(logTag, "receiveRes::" + receiveRes);
        return verifyResponse(receiveRes, '\u001c', '\u001a');
    }

    /**
     * 下发交易参数
     *
     * @param p1 3项参数
     */
    public boolean setTradeInfo(final String[] p1) {
        ByteCodec.logD(logTag, "setTradeInfo...");
        if (!connected) {
            // 蓝牙没有连接，连接异常
            return false;
        }
        if (p1.length != 3) {
            return false;
        }
        String p10, p20, p30;
        p10 = p1[0];
        p20 = p1[1];
        p30 = p1[2];
        String tlvP01;
        String tl1 = "", tl2 = "", tl3 = "";
        String tv1, tv2, tv3;
        tv1 = p10;
        if (tv1 == null || "".equals(tv1)) {
            tv1 = "";
        } else {
            tl1 = wrapTlv("9F1A", tv1);
        }
        tv2 = p20;
        if (tv2 == null || "".equals(tv2)) {
            tv2 = "";
        } else {
            tl2 = wrapTlv("5F2A", tv2);
        }
        tv3 = p30;
        if (tv3 == null || "".equals(tv3)) {
            tv3 = "";
        } else {
            tl3 = wrapTlv("9F1E", tv3);
        }
        String tempStr = tl1 + tl2 + tl3;
        ByteCodec.logD(logTag, "tlvStr::" + tempStr);
        tlvP01 = wrapTlv("01", tempStr);
        byte[] byteTLV = ByteCodec.hexToBytes(tlvP01);
        lastFrame = PinFormatter.buildPackage('A', 'F', '/', '\u001c', '\u0012', sequence, byteTLV, '\u0003');
        byte[] receiveRes = sendAndReceive(lastFrame, 0);
        ByteCodec.logD(logTag, "receiveRes::" + ByteCodec.bytesToHex(receiveRes));
        return verifyResponse(receiveRes, '\u001c', '\u0012');
    }

    /**
     * 启动读取
     */
    public Map<String, String> restartReading() {
        packetIndex = 1;
        totalLength = 0;
        offset = 0;
        chunkLength = maxPacketLen;
        receivedLength = chunkLength;
        result = new HashMap<String, String>();
        return readChunk(offset, chunkLength);
    }

    /**
     * 设置蓝牙过滤（UUID）
     *
     * @param filterUuid
     */
    public void setUuidFilter(String... filterUuid) {
        uuidFilter = new ArrayList<String>();
        for (String aFilterUuid : filterUuid) {
            uuidFilter.add(aFilterUuid);
        }
    }

    /**
     * 获取设备信息
     */
    public Map<String, String> getDeviceInfo() {
        ByteCodec.logD(logTag, "getDeviceInfo...");
        Map<String, String> resultMap = new HashMap<String, String>();
        if (!connected) {
            // 蓝牙没有连接，连接异常
            resultMap.put("0000", "0004");
            return resultMap;
        }

        nextSequence();
        lastFrame = PinFormatter.buildPackage('A', 'F', '/', '\u00f1', '\u0001',
                sequence, null, '\u0003');
        ByteCodec.logD(logTag, "sendMsg::" + ByteCodec.bytesToHex(lastFrame));

        byte[] receiveRes;
        receiveRes = sendAndReceive(lastFrame, 0);

        ByteCodec.logD(logTag, "receiveRes::" + ByteCodec.bytesToHex(receiveRes));

        if (receiveRes == null) {
            resultMap.put("0000", "0001");
            return resultMap;
        } else if (receiveRes.length == 2 && receiveRes[0] == 48 && receiveRes[1] == 55) {
            resultMap.put("0000", "0002");
            return resultMap;
        }

        byte[] dataLengthBytes = receiveRes;
        if (dataLengthBytes.length > 5) {// 有返回数据
            byte lengthBytesSW1 = dataLengthBytes[4];
            byte lengthBytesSW2 = dataLengthBytes[5];
            if (lengthBytesSW1 == 48 && lengthBytesSW2 == 48) {
                resultMap.put("0000", "0000");

                dataLengthBytes = new byte[receiveRes.length - 6];
                System.arraycopy(receiveRes, 6, dataLengthBytes, 0,
                        dataLengthBytes.length);

                ArrayList<TlvEntry> tlvList = ByteCodec.parseTlv(dataLengthBytes);
                Map<String, String> tlvMap = parseTlvMap(tlvList, 1);
                String temp = tlvMap.get("06");
                int ls = temp.length();
                // 去掉0xFF填充字符
                StringBuffer ts = new StringBuffer();
                char ch;
                for (int i = 0; i < ls; i++) {
                    ch = temp.charAt(i);
                    if (ch != 255) {
                        ts.append("" + ch);
                    }
                }
                tlvMap.put("06", ts.toString());

                resultMap.putAll(tlvMap);
                return resultMap;
            } else if (lengthBytesSW1 == 48 && lengthBytesSW2 == 55) {
                resultMap.put("0000", "0002");
                return resultMap;
            }
        }
        resultMap.put("0000", "0001");
        return resultMap;
    }


    /**
     * 获取卡号
     * p1=06,p2:00000000ffffff000000
     */
    public Map<String, String> getCardNumber() {

        ByteCodec.logD(logTag, "getCardNumber...");
        String tlvP01;
        Map<String, String> resultMap = new HashMap<String, String>();
        if (!connected) {
            // 蓝牙没有连接，连接异常
            resultMap.put("0000", "0004");
            return resultMap;
        }
        nextSequence();
        String p1 = "06";
        p1 = wrapTlv("01", p1);
        String p2 = "00000000ffffff000000";
        p2 = wrapTlv("02", p2);

        tlvP01 = p1 + p2;

        byte[] byteTLV = ByteCodec.hexToBytes(tlvP01);
        lastFrame = PinFormatter.buildPackage('A', 'F', '/', '\u00d1', '"', sequence, byteTLV, '\u0003');
        byte[] receiveRes;
        receiveRes = sendAndReceive(lastFrame, 0);
        ByteCodec.logD(logTag, "receiveRes::" + ByteCodec.bytesToHex(receiveRes));
        if (receiveRes == null) {
            resultMap.put("0000", "0001"); //交易失败！
            return resultMap;
        } else if (receiveRes.length == 2 && receiveRes[0] == 48 && receiveRes[1] == 55) {
            resultMap.put("0000", "0002"); //发送失败！
            return resultMap;
        }
        byte[] dataLengthBytes = receiveRes;
        if (dataLengthBytes.length > 5) {// 有返回数据
            byte lengthBytesSW1 = dataLengthBytes[4];
            byte lengthBytesSW2 = dataLengthBytes[5];
            if (lengthBytesSW1 == 48 && lengthBytesSW2 == 48) {
                resultMap.put("0000", "0000");//获取成功！

                dataLengthBytes = new byte[receiveRes.length - 6];
                System.arraycopy(receiveRes, 6, dataLengthBytes, 0,
                        dataLengthBytes.length);

                ArrayList<TlvEntry> tlvList = ByteCodec.parseTlv(dataLengthBytes);
                Map<String, String> tlvMap = parseTlvMap(tlvList, 2);
                resultMap.putAll(tlvMap);
                return resultMap;
            } else if (lengthBytesSW1 == 48 && lengthBytesSW2 == 55) {
                resultMap.put("0000", "0002");//发送失败！
                return resultMap;
            } else if (lengthBytesSW1 == 48 && lengthBytesSW2 == 54) {
                resultMap.put("0000", "0003");
                return resultMap;
            } else if (lengthBytesSW1 == 48 && lengthBytesSW2 == 57) {
                resultMap.put("0000", "0005");
                return resultMap;
            }
        }
        resultMap.put("0000", "0001"); //交易失败！
        return resultMap;
    }

    /**
     * 获取IC卡序列号
     */
    public Map<String, String> getIcCardNum() {
        ByteCodec.logD(logTag, "getICCardNum...");
        Map<String, String> resultMap = new HashMap<String, String>();
        if (!connected) {
            // 蓝牙没有连接，连接异常
            resultMap.put("0000", "0004");
            return resultMap;
        }
        nextSequence();
        lastFrame = PinFormatter.buildPackage('A', 'F', '/', '\u001c', 'Z',
                sequence, null, '\u0003');
        byte[] receiveRes;
        receiveRes = sendAndReceive(lastFrame, 0);
        ByteCodec.logD(logTag, "receiveRes::" + ByteCodec.bytesToHex(receiveRes));
        if (receiveRes == null) {
            resultMap.put("0000", "0001");
            return resultMap;
        } else if (receiveRes.length == 2 && receiveRes[0] == 48 && receiveRes[1] == 55) {
            resultMap.put("0000", "0002");
            return resultMap;
        }
        byte[] dataLengthBytes = receiveRes;
        if (dataLengthBytes.length > 5) {// 有返回数据
            byte lengthBytesSW1 = dataLengthBytes[4];
            byte lengthBytesSW2 = dataLengthBytes[5];
            if (lengthBytesSW1 == 48 && lengthBytesSW2 == 48) {
                resultMap.put("0000", "0000");
                dataLengthBytes = new byte[receiveRes.length - 6];
                System.arraycopy(receiveRes, 6, dataLengthBytes, 0,
                        dataLengthBytes.length);
                ArrayList<TlvEntry> tlvList = ByteCodec.parseTlv(dataLengthBytes);
                if (tlvList == null) {
                    resultMap.put("0000", "0001");
                    return resultMap;
                }
                String tempStr = tlvList.get(0).getValue();
                if ((tempStr == null) || "".equals(tempStr)) {
                    resultMap.put("0000", "0001");
                    return resultMap;
                }
                Map<String, String> tlvMap = parseTlvMap(ByteCodec.parseTlv(ByteCodec.hexToBytes(tempStr)), 2);
                resultMap.putAll(tlvMap);
                return resultMap;
            } else if (lengthBytesSW1 == 48 && lengthBytesSW2 == 55) {
                resultMap.put("0000", "0002");
                return resultMap;
            } else if (lengthBytesSW1 == 48 && lengthBytesSW2 == 50) {
                resultMap.put("0000", "0003");
                return resultMap;
            }
        }
        resultMap.put("0000", "0001");
        return resultMap;
    }

    /**
     * 获取系统时间
     */
    public Map<String, String> getTime() {
        ByteCodec.logD(logTag, "getTime...");
        Map<String, String> resultMap = new HashMap<String, String>();
        if (!connected) {
            // 蓝牙没有连接，连接异常
            resultMap.put("0000", "0004");
            return resultMap;
        }
        nextSequence();
        String tempStr = "";
        byte[] byteTLV = ByteCodec.hexToBytes(tempStr);
        lastFrame = PinFormatter.buildPackage('A', 'F', '/', '\u001e', '\u000b', sequence, byteTLV, '\u0003');
        byte[] receiveRes;
        receiveRes = sendAndReceive(lastFrame, 0);
        ByteCodec.logD(logTag, "receiveRes::" + ByteCodec.bytesToHex(receiveRes));
        if (receiveRes == null) {
            resultMap.put("0000", "0001");
            return resultMap;
        } else if (receiveRes.length == 2 && receiveRes[0] == 48 && receiveRes[1] == 55) {
            resultMap.put("0000", "0002");
            return resultMap;
        }
        byte[] dataLengthBytes = receiveRes;
        if (dataLengthBytes.length > 5) {// 有返回数据
            byte lengthBytesSW1 = dataLengthBytes[4];
            byte lengthBytesSW2 = dataLengthBytes[5];
            if (lengthBytesSW1 == 48 && lengthBytesSW2 == 48) {
                resultMap.put("0000", "0000");
                dataLengthBytes = new byte[receiveRes.length - 6];
                System.arraycopy(receiveRes, 6, dataLengthBytes, 0,
                        dataLengthBytes.length);
                ArrayList<TlvEntry> tlvList = ByteCodec.parseTlv(dataLengthBytes);
                Map<String, String> tlvMap = parseTlvMap(tlvList, 2);
                resultMap.putAll(tlvMap);
                return resultMap;
            } else if (lengthBytesSW1 == 48 && lengthBytesSW2 == 55) {
                resultMap.put("0000", "0002");
                return resultMap;
            }
        }
        resultMap.put("0000", "0001");
        return resultMap;
    }

    /**
     * 获取PIN输入状态
     */
    public Map<String, String> getPinInputState() {
        ByteCodec.logD(logTag, "getPINInputState...");
        Map<String, String> resultMap = new HashMap<String, String>();
        if (!connected) {
            // 蓝牙没有连接，连接异常
            resultMap.put("0000", "0004");
            return resultMap;
        }
        String tlv01 = "", tlv02 = "", tlv03 = "", tlv04 = "", tlv05 = "", tlv06 = "", tlv07 = "", tlv08 = "",
                tlv09 = "", tlv10 = "", tlv11 = "", tlv12 = "", tlvStr;
        String tv01, tv02, tv03, tv04, tv05, tv06, tv07, tv08, tv09, tv10, tv11;
        tv01 = dateFormat.format(new Date());
        if (tv01 == null || "".equals(tv01)) {
            tv01 = "";
        } else {
            tlv01 = wrapTlv("9A", tv01);// 日期
        }
        tv02 = timeFormat.format(new Date());
        if (tv02 == null || "".equals(tv02)) {
            tv02 = "";
        } else {
            tlv02 = wrapTlv("9F21", tv02);// 时间
        }
        tv03 = "000000000000";// 授权金额
        if (tv03 == null || "".equals(tv03)) {
            tv03 = "";
        } else {
            tlv03 = wrapTlv("9F02", tv03);
        }
        tv04 = "000000000000";// 其他金额
        if (tv04 == null || "".equals(tv04)) {
            tv04 = "";
        } else {
            tlv04 = wrapTlv("9F03", tv04);
        }
        tv05 = "31";// 交易类型
        if (tv05 == null || "".equals(tv05)) {
            tv05 = "";
        } else {
            tlv05 = wrapTlv("9C", tv05);
        }
        tv06 = "01";// DF7C
        if (tv06 == null || "".equals(tv06)) {
            tv06 = "";
        } else {
            tlv06 = wrapTlv("DF7C", tv06);
        }
        tv07 = "00";// DF70
        if (tv07 == null || "".equals(tv07)) {
            tv07 = "";
        } else {
            tlv07 = wrapTlv("DF70", tv07);
        }
        tv08 = "06";// DF71
        if (tv08 == null || "".equals(tv08)) {
            tv08 = "";
        } else {
            tlv08 = wrapTlv("DF71", tv08);
        }
        tv09 = "01";// DF72
        if (tv09 == null || "".equals(tv09)) {
            tv09 = "";
        } else {
            tlv09 = wrapTlv("DF72", tv09);
        }
        tv10 = "00";// DF73
        if (tv10 == null || "".equals(tv10)) {
            tv10 = "";
        } else {
            tlv10 = wrapTlv("DF73", tv10);
        }
        tv11 = "";// DF74
        if (tv11 == null || "".equals(tv11)) {
            tv11 = "";
        } else {
            tlv11 = wrapTlv("DF74", tv11);
        }
        String tv12 = "9F33959F1A9A9F37829F369F269F109C9F025F2A9F039F349F27849F74DF75DF785A575F24995F34";// 指定返回的tag值
        if (tv12 == null || "".equals(tv12)) {
            tv12 = "";
        } else {
            tlv12 = wrapTlv("DF35", tv12);
        }
        tlvStr = tlv01 + tlv02 + tlv03 + tlv04 + tlv05 + tlv06 + tlv07
                + tlv08 + tlv09 + tlv10 + tlv11 + tlv12;
        ByteCodec.logD(logTag, "tlvStr::" + tlvStr);
        {
            String tlvP01 = wrapTlv("01", tlvStr);
            byte[] byteTLV = ByteCodec.hexToBytes(tlvP01);
            lastFrame = PinFormatter.buildPackage('A', 'F', '/', '\u001c', '\0', sequence,
                    byteTLV, '\u0003');
        }
        byte[] receiveRes;
        receiveRes = sendAndReceive(lastFrame, 0);
        ByteCodec.logD(logTag, "receiveRes::" + ByteCodec.bytesToHex(receiveRes));

        if (receiveRes == null) {
            resultMap.put("0000", "0001");
            return resultMap;
        } else if (receiveRes.length == 2 && receiveRes[0] == 48 && receiveRes[1] == 55) {
            resultMap.put("0000", "0002");
            return resultMap;
        }
        byte[] dataLengthBytes = receiveRes;
        if (dataLengthBytes.length > 5) {// 有返回数据
            byte lengthBytesSW1 = dataLengthBytes[4];
            byte lengthBytesSW2 = dataLengthBytes[5];
            if (lengthBytesSW1 == 48 && lengthBytesSW2 == 48) {
                resultMap.put("0000", "0000");
                dataLengthBytes = new byte[receiveRes.length - 6];
                System.arraycopy(receiveRes, 6, dataLengthBytes, 0,
                        dataLengthBytes.length);
                ArrayList<TlvEntry> tlvList = ByteCodec.parseTlv(dataLengthBytes);
                if (tlvList == null) {
                    resultMap.put("0000", "0001");
                    return resultMap;
                }
                String temp = tlvList.get(0).getValue();
                if (temp == null || "".equals(temp)) {
                    resultMap.put("0000", "0001");
                    return resultMap;
                }
                dataLengthBytes = ByteCodec.hexToBytes(temp);
                tlvList = ByteCodec.parseTlv(dataLengthBytes);
                Map<String, String> tlvMap = parseTlvMap(tlvList, 1);
                resultMap.putAll(tlvMap);
                return resultMap;
            } else if (lengthBytesSW1 == 48 && lengthBytesSW2 == 55) {
                resultMap.put("0000", "0002");
                return resultMap;
            } else if (lengthBytesSW1 == 48 && lengthBytesSW2 == 54) {
                resultMap.put("0000", "0003");
                return resultMap;
            }
        }
        resultMap.put("0000", "0001");
        return resultMap;
    }

    /**
     * 立即取消交易
     */
    public boolean cancelTrans() {
        if (!connected) {
            return false;
        }
        ByteCodec.logD(logTag, "cancleTrans()");
        nextSequence();
        {
            byte[] byteTLV = ByteCodec.hexToBytes("00");
            lastFrame = PinFormatter.buildPackage('A', 'F', '/', '\u001d', '\b',
                    sequence, byteTLV, '\u0003');
        }
        byte[] receiveRes = sendAndReceive(lastFrame, 1);

        ByteCodec.logD(logTag, "receiveRes::" + ByteCodec.bytesToHex(receiveRes));

        return verifyResponse(receiveRes, '\u001d', '\b');
    }


    /**
     * 立即取消交易，仅下发命令，不等待应答
     */
    public boolean cancelTransSendOnly() {

        if (!connected) {
            return false;
        }

        nextSequence();
        {
            byte[] byteTLV = ByteCodec.hexToBytes("00");
            lastFrame = PinFormatter.buildPackage('A', 'F', '/', '\u001d', '\b',
                    sequence, byteTLV, '\u0003');
        }
        int count = sendOnly(lastFrame, 0);

        ByteCodec.logD(logTag, "cancleTrans_onlySend::sendCount::" + count);


        return count > 0;


    }


    /**
     * 断开连接
     */
    public boolean disconnect() {
        if (!connected) {
            return true;
        }
        return connector.disconnect();
    }

    /**
     * 判断蓝牙是否已经连接成功
     */
    public boolean isConnected() {
        return connected;
    }

    /**
     * 释放蓝牙资源（停止扫描、断开设备）
     */
    public void release() {
        ByteCodec.logD(logTag, "blueManager is onDestroy...");
        unregisterReceiver();
        if (discovering) {
            //如果蓝牙管理依然处于扫描状态，先停止扫描
            stopDiscovery();
        } else {
            //如果蓝牙管理没有处于扫描状态，就断开已经连接的设备
            if (connected) {
                disconnect();
            }
        }
        instance = null;
    }

    /**
     * 获取当前已经连接的设备信息（如果没有连接，返回NULL）
     */
    public BleDevice getCurrentDevice() {
        return connected ? currentDevice : null;
    }

    /**
     * 获取已经搜索到的设备集合
     */
    public List<BleDevice> getDevices() {
        return devices;
    }

    /**
     * 判断指定设备是否已经存在（已经搜索到）
     *
     * @param address
     */
    private boolean isDeviceFound(String address) {
        for (BleDevice theItem : devices) {
            if (address.equalsIgnoreCase(theItem.getAddress())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断指定设备名称是否包含过滤条件中的任一字符串
     *
     * @param deviceName 设备名称
     */
    private boolean matchesNameFilter(String deviceName) {
        if (deviceName == null || deviceName.length() == 0) {
            return false;
        }
        if (nameFilter != null) {
            for (int i = 0; i < nameFilter.size(); i++) {
                if (deviceName.indexOf(nameFilter.get(i)) != -1) {
                    return true;
                }
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * 蓝牙搜索广播监听
     */
    private BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
        private BluetoothDevice device;

        @SuppressLint("NewApi")
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.e("actionOnReceive", action);
            if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
                //回调事件监听
                callback.onDiscoveryEvent(0, null);
            }
            if (BluetoothDevice.ACTION_FOUND.equals(action)) // 找到设备
            {
                device = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                //判断设备是否已经被搜索到了
                boolean isNew = !isDeviceFound(device.getAddress());
                if (isNew) {
                    ByteCodec.logD(logTag, "Found Device>>>" + "Name::"
                            + device.getName() + ">>>" + "Address::"
                            + "getAddress::" + device.getAddress());
                    boolean fFilterMatch;

                    //增加对UUID的过滤(设备必须包含指定的UUID才会被搜索到)
                    if (uuidFilter != null) {//如果外部指定了UUID过滤
                        //得到当前设备实际拥有的ＵＵＩＤ列表（数组）
                        ParcelUuid puuids[] = device.getUuids();
                        if (puuids == null) {
                            return;
                        }
                        for (int i = 0; i < puuids.length; i++) {
                            ByteCodec.logD(logTag, "i::" + i + ">>>Uuid::"
                                    + puuids[i]);
                        }

                        //遍历当前设备实际拥有的ＵＵＩＤ
                        fFilterMatch = false;
                        for (int i = 0; i < puuids.length; i++) {
                            //得到当前ＵＵＩＤ文本
                            String temp = puuids[i].toString();
                            //遍历外部指定的过滤器ＵＵＩＤ中是否存在当前ＵＵＩＤ文本（二者任意一个相等即可）
                            for (String u : uuidFilter) {
                                if (temp.equalsIgnoreCase(u)) {
                                    //如果外部指定的过滤器ＵＵＩＤ中存在当前ＵＵＩＤ文本，标记设备允许通过
                                    fFilterMatch = true;
                                    break;
                                }
                            }
                            //如果外部指定的过滤器ＵＵＩＤ中存在当前ＵＵＩＤ文本，不再检索剩余的ＵＵＩＤ
                            if (fFilterMatch) {
                                break;
                            }
                        }
                    } else {
                        fFilterMatch = true;
                    }
                    ByteCodec.logD(logTag, "fFilterMatch::" + fFilterMatch);
                    if (fFilterMatch) {
                        //如果设备通过了UUID过滤，进一步判断设备是否是新发现的
                        isNew = !isDeviceFound(device.getAddress());
                        if (isNew) {
                            ByteCodec.logD(logTag, "onDeviceDiscovered...");
                            String deviceName = device.getName();
                            if (deviceName == null) {
                                //设备名称为空时使用地址代替
                                ByteCodec.logE(logTag, "设备名称为空..." + "地址::" + device.getAddress());
                                deviceName = device.getAddress().replace(":", "");
                                ByteCodec.logD(logTag, "获得设备名称::" + deviceName);
                            }
                            BleDevice newDevice = new BleDevice(deviceName, device.getAddress(), "");

                            //增加对设备名称的过滤
                            if (matchesNameFilter(newDevice.getName())) {
                                devices.add(newDevice);
                                //调用UI事件回调
                                callback.onDiscoveryEvent(1, newDevice);
                            }
                        }
                    }
                }

            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED
                    .equals(action)) {
                ByteCodec.logD(logTag, "蓝牙连接断开");
                if (currentDevice != null) {
                    connected = false;
                    //通知（已经发现的）该设备的连接状态发生改变
                    callback.onConnectionEvent(2, currentDevice);
                }
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED
                    .equals(action)) {
                ByteCodec.logD(logTag, "ACTION_BOND_STATE_CHANGED。。。");
            } else if (BluetoothAdapter.ACTION_SCAN_MODE_CHANGED
                    .equals(action)) {
                ByteCodec.logD(logTag, "ACTION_SCAN_MODE_CHANGED");
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                ByteCodec.logD(logTag, "ACTION_STATE_CHANGED>>>" + "bleState::"
                        + intent.getIntExtra("android.bluetooth.adapter.extra.STATE", 0));
            } else if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {
                ByteCodec.logD(logTag, "PAIRING_REQUEST...");
            }

        }
    };

    /**
     * 通用处理消息事件
     */
    Handler timeoutHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case TIMEOUT_MSG:
                    ByteCodec.logD(logTag, "TIME_OUT_STOP_BTH_DISCOVERY");
                    stopDiscovery();
                    break;
                default:
                    break;
            }
        }
    };
}
