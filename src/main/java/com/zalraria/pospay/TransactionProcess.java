/*
 * Drives one card-reader transaction as a chain of Handler messages. startTrans creates the
 * transaction object by reflection and posts a connect request. Each handler case then does one
 * step (connect, read device parameters, check binding and merchant, sign in, start card reading)
 * and posts the next. Reader callbacks, the headset receiver and background threads all report
 * back by posting codes to the same handler, which runs on the Looper of the thread that built
 * this object. The App singleton holds the shared state: controller, current activity, device
 * parameters, session id and the in-progress flag; most steps run only while isSessionActive
 * matches this instance's session id.
 */
package com.zalraria.pospay;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.newland.mtype.DeviceRTException;
import com.zalraria.R;
import com.zalraria.config.AppConfig;
import com.zalraria.device.CardSwipeResult;
import com.zalraria.device.ConnectType;
import com.zalraria.device.ControllerFactory;
import com.zalraria.device.DeviceType;
import com.zalraria.device.controller.TransController;
import com.zalraria.device.listener.ControllerListener;
import com.zalraria.model.DeviceParams;
import com.zalraria.model.UserInfo;
import com.zalraria.ui.App;
import com.zalraria.ui.DeviceSelectActivity;
import com.zalraria.ui.base.BaseActivity;
import com.zalraria.ui.dialog.LoadingDialogs;
import com.zalraria.ui.dialog.LoadingDialogs.DialogType;
import com.zalraria.utils.ActivityUtils;
import com.zalraria.utils.BluetoothUtils;
import com.zalraria.utils.DeviceUtils;
import com.zalraria.utils.DialogUtils;
import com.zalraria.utils.FormatUtils;

import java.lang.reflect.Constructor;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * 交易流程
 */
public class TransactionProcess {

    private static final String logTag = TransactionProcess.class.getName();
    /**
     * Set by startTrans for each transaction; when false, the parameter step goes straight to
     * HANDLER_INIT_DEVICE and skips HANDLER_CHECK_DEVICE_STATE, which holds both the merchant
     * check and the sign-in decision.
     */
    private boolean needsBindCheck = true;
    /**
     * Read only inside HANDLER_CHECK_DEVICE_STATE, so it matters only when needsBindCheck is true
     * and the merchant check passes: true routes through HANDLER_CHECK_SIGN_IN, false straight to
     * HANDLER_INIT_DEVICE.
     */
    private boolean needsSignInCheck = true;

    ProgressDialog progressDialog;
    /**
     * Compared with App's session id by isSessionActive; replaced by a freshly generated id in the
     * constructor and changeable through setSessionId.
     */
    String sessionId = "";
    /**
     * Transaction created by the latest startTrans; the init, card, IC and PIN cases forward
     * events to it, so it must be set before HANDLER_INIT_DEVICE or any reader event arrives.
     */
    TransActions currentTrans;

    /**
     * Registers this instance's handler with App so the static headset receiver can post to it,
     * adopts the controller App already holds, and installs a new TransContext in App.
     */
    public TransactionProcess() {
        sessionId = FormatUtils.generateSessionId();
        App.getInstance().setTransHandler(handler);
        controller = App.getInstance().getController();
        TransContext transContext = new TransContext();
        App.getInstance().setTransContext(transContext);
    }

    /**
     * 初始化控制器
     */
    private void initController() {
        // Builds a new controller for the configured device type whose listener turns connection
        // events into handler messages, and stores it both in the field and in App. If the factory
        // throws, the exception is only printed and the previous controller stays in place.
        try {
            ControllerListener controllerListener = new ControllerListener() {
                @Override
                public void onConnected() {
                    Log.i(logTag, "The BTController instance connection successed");
                    ActivityUtils.onConnected();
                    // Success continues at HANDLER_DEVICE_CONNECTED, which moves on to reading
                    // device parameters.
                    handler.sendEmptyMessage(HANDLER_DEVICE_CONNECTED);
                }

                @Override
                public void onConnectFailed(Throwable t) {
                    Log.e(logTag, "The BTController instance connection failed");
                    t.printStackTrace();
                    // HANDLER_DEVICE_CONNECT_FAILED shows an error only while a transaction and
                    // its dialog are on screen.
                    handler.sendEmptyMessage(HANDLER_DEVICE_CONNECT_FAILED);
                }

                @Override
                public void onConnectionLost(boolean normalClose, Throwable throwable) {
                    Log.w(logTag, "The Controller instance connection lost");
                    // Cached parameters belong to the lost device, so they are cleared and
                    // HANDLER_QUERY_DEVICE_PARAMS fetches fresh ones on the next connection.
                    App.getInstance().setDeviceParams(null);
                    // Only an abnormal close is reported as HANDLER_DEVICE_OFFLINE; a normal close
                    // posts nothing and only triggers the disconnected UI update.
                    if (!normalClose)
                        handler.sendEmptyMessage(HANDLER_DEVICE_OFFLINE);
                    ActivityUtils.onDisconnected();
                }
            };
            controller = ControllerFactory.create(AppConfig.getInstance().getDeviceType(), App.getInstance().getAppContext(), controllerListener);
            App.getInstance().setController(controller);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requires a constructor taking (Bundle, Handler), which may be non-public because
     * setAccessible is called, and the class must be a TransActions. Any reflection or constructor
     * failure is printed and rethrown as a DeviceRTException with code 1001 naming the class, so
     * callers never get null back.
     */
    public TransActions createTrans(Class<?> clazz, Bundle reqData, Handler handler) {
        try {
            Constructor<?> constructor = clazz.getDeclaredConstructor(Bundle.class, Handler.class);
            constructor.setAccessible(true);
            TransActions inst = (TransActions) constructor.newInstance(reqData, handler);
            return inst;
        } catch (Exception e) {
            e.printStackTrace();
            throw new DeviceRTException(1001, "failed to init driver:" + clazz.getName(), e);
        }
    }

    /**
     * Reads the device id from App's controller, then fetches the parameters on the UI thread and
     * hands them to the callback. A connected device with a null id throws; the
     * HANDLER_QUERY_DEVICE_PARAMS caller turns that into HANDLER_TRANS_FAILED. When
     * isDeviceConnected is false nothing happens and the callback is never invoked.
     */
    public void queryDeviceParams(final DeviceUtils.DeviceParamsCallback cb) throws Exception {
        final String deviceId = getController().getDeviceId();
        if (isDeviceConnected()) {
            if (deviceId == null)
                throw new Exception("读取设备信息异常，请检测设备是否有电");
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DeviceUtils.fetchDeviceParams(deviceId, cb);
                }
            });
        }
    }

    /**
     * Callbacks for the Bluetooth search started from HANDLER_CONNECT_DEVICE: each stage updates
     * the loading dialog, and a found device is connected at once by address. Error and cancel
     * both clear the in-progress flag so the next startTrans is not refused.
     */
    BluetoothUtils.BluetoothCallback connectListener = new BluetoothUtils.BluetoothCallback() {
        @Override
        public void onError(String msg) {
            LoadingDialogs.showDialog(getActivity(), LoadingDialogs.DialogType.TRADE_FAILED, msg, true, true);
            App.getInstance().setTransInProgress(false);
            ActivityUtils.stopLoading();
        }

        @Override
        public void onSearching() {
            LoadingDialogs.showDialog(getActivity(), LoadingDialogs.DialogType.SEARCH_DEVICE, "正在搜索蓝牙设备", true, false);
        }

        @Override
        public void onDeviceFound(String macAddress) {
            LoadingDialogs.showDialog(getActivity(), LoadingDialogs.DialogType.CONNECT_DEVICE, "正在连接中", true, false);
            // connectBluetooth saves this address, and HANDLER_RECONNECT_DEVICE later reuses it.
            connectBluetooth(macAddress);
        }

        @Override
        public void onDone() {
        }

        @Override
        public void onCancelled() {
            App.getInstance().setTransInProgress(false);
            LoadingDialogs.getCurrentDialog().dismiss();
        }
    };

    /**
     * Reacts to headset-plug broadcasts only when the reader uses the audio connect type. A state
     * extra of 0 posts HANDLER_DEVICE_OFFLINE to the registered handler. A state of 1 during a
     * transaction posts HANDLER_CONNECT_DEVICE to resume connecting.
     */
    public static class HeadsetPlugReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (AppConfig.getInstance().getConnectType() == ConnectType.AUDIO &&
                    intent.hasExtra("state")) {
                if (intent.getIntExtra("state", 0) == 0) {
                    //耳机拔出，关闭交易进程
                    if (App.getInstance().getTransHandler() != null)
                        App.getInstance().getTransHandler().sendEmptyMessage(HANDLER_DEVICE_OFFLINE);
                } else if (intent.getIntExtra("state", 0) == 1) {
                    //耳机插入，检测是否需要进行连接操作
                    if (App.getInstance().isTransInProgress() && App.getInstance() != null && App.getInstance().getTransHandler() != null) {
                        App.getInstance().getTransHandler().sendEmptyMessage(TransactionProcess.HANDLER_CONNECT_DEVICE);
                    }
                }
            }
        }
    }

    /**
     * Message codes for the transaction handler; each value selects one case below, and the
     * numbering has gaps, so a new code must not reuse an existing value.
     */
    public static final int HANDLER_RECONNECT_DEVICE = 1; //保存済みのアドレスで再接続
    public static final int HANDLER_DEVICE_CONNECTED = 4; //装置が接続されている
    public static final int HANDLER_USER_DISCONNECT = 5; //ユーザーが装置を切断した
    public static final int HANDLER_DEVICE_OFFLINE = 6; //デバイスがオフラインになった
    public static final int HANDLER_DEVICE_CONNECT_FAILED = 7; //デバイスが接続失敗

    public static final int HANDLER_CONNECT_DEVICE = 8; //装置への接続操作の要求
    public static final int HANDLER_CLOSE = 9; //トランザクション・プロンプト・ダイアログを閉じる

    public static final int HANDLER_DEFAULT_MESSAGE = 10; //一般的なイベントメッセージ

    public static final int HANDLER_INIT_DEVICE = 11; //接続済みの装置で取引を開始
    public static final int HANDLER_QUERY_DEVICE_PARAMS = 12; //デバイス情報の取得
    public static final int HANDLER_CHECK_DEVICE_STATE = 13; //デバイスの状態のチェック
    public static final int HANDLER_CHECK_BALANCE_BEGIN = 14; //カード読み取り中

    public static final int HANDLER_QUERY_MAINKEY = 15; //マスター鍵のダウンロード
    public static final int HANDLER_QUERY_IC_PARAMS = 16; //ICカードのパラメータのダウンロード
    public static final int HANDLER_CHECK_SIGN_IN = 17; //サインを再チェック

    public static final int HANDLER_CARD_READER = 25; //カードを読む
    public static final int HANDLER_READ_CARD_FALIED = 26; //カードリーダーがタイムアウトしています。
    public static final int HANDLER_USER_CANCEL = 27; //カードリーダーがキャンセルされました。
    public static final int HANDLER_CARD_READER_ERROR = 28; //カードリーダー異常
    public static final int HANDLER_CHECK_PIN_INPUT = 29; //PINの状態を確認する
    public static final int HANDLER_TRANS_TIMEOUT = 30; //取引タイムアウト
    public static final int HANDLER_TRANS_CANCEL = 31; //取引キャンセル
    public static final int HANDLER_PIN_INPUT_FAILED = 32; //密码输入异常（上一次输入失败）
    public static final int HANDLER_CHECK_CARD = 38; //カードの読み取り開始
    public static final int HANDLER_CHECK_IC_INSERTION = 39; //ICカードの挿入動作を確認してください

    public static final int HANDLER_TRANS_BALANCE_SUCCESS = 40; //結果の問い合わせが成功しました

    public static final int HANDLER_TRANS_SUCCESS = 48; // 取引成功
    public static final int HANDLER_TRANS_FAILED = 49; // 取引失敗
    public static final int HANDLER_TRANS_COMPLETED = 50; // トランザクションは完了しました

    /**
     * Set from App in the constructor and by initController, and cleared by disconnect on its
     * background thread. isDeviceConnected and connectBluetooth use this field, while
     * getController reads App's copy, which disconnect leaves as it is.
     */
    TransController controller;

    /**
     * Built with the no-argument Handler constructor, so it is bound to the Looper of the thread
     * that constructs this object; background threads below post codes here to move each step back
     * onto that thread.
     */
    public Handler handler = new Handler() {

        @Override
        public void handleMessage(final Message msg) {
            // Declared final once for the whole switch so the UI runnables in the failure case can
            // capture it; each case that uses it assigns it once.
            final String transMsg;

            switch (msg.what) {

                // Parameters are cleared whatever the session. Only the current session
                // disconnects and reports a failure, but the in-progress flag is cleared in every
                // case so a new transaction can start.
                case HANDLER_USER_DISCONNECT:
                    // ユーザーが装置を切断した
                    App.getInstance().setDeviceParams(null);
                    if (isSessionActive()) {
                        disconnect(true);
                        if (App.getInstance().isTransInProgress()) {
                            LoadingDialogs.showDialog(getActivity(), DialogType.TRADE_FAILED, "用户断开设备", true, true);
                        }
                    }
                    App.getInstance().setTransInProgress(false);
                    break;

                // Unlike a user disconnect, the soft disconnect and parameter reset happen even
                // for an inactive session; the dialog and flag reset are limited to the current
                // one.
                case HANDLER_DEVICE_OFFLINE: //装置がオフライン
                    disconnect(true);
                    App.getInstance().setDeviceParams(null);
                    if (isSessionActive()) {
                        if (App.getInstance().isTransInProgress()) {
                            LoadingDialogs.showDialog(getActivity(), DialogType.TRADE_FAILED, "设备断开", true, true);
                        }
                        App.getInstance().setTransInProgress(false);
                    }
                    break;
                case HANDLER_DEVICE_CONNECT_FAILED: //デバイスに接続できない
                    // The error is shown only for a running transaction of this session whose
                    // dialog is still visible; otherwise the failure is dropped silently.
                    if(isSessionActive() && App.getInstance().isTransInProgress() && LoadingDialogs.getCurrentDialog()!=null && LoadingDialogs.getCurrentDialog().isShowing()){
                        synchronized (msg){
                             // Audio-jack readers get extra hints about battery, volume and sound
                             // effects in the dialog detail.
                             if(AppConfig.getInstance().getConnectType() == ConnectType.AUDIO){
                                 String s = "连接失败，请检查设备是否选对" +
                                         "\r\n检查刷卡器电量是否充足" +
                                         "\r\n请确保手机音量调至最高且将音效关闭";
                                 LoadingDialogs.showDialog(getActivity(), DialogType.TRADE_FAILED, "连接失败", s, true, true);
                            }else {
                                LoadingDialogs.showDialog(getActivity(), DialogType.TRADE_FAILED, "连接失败，请检查设备是否选对", true, true);
                            }
                            LoadingDialogs.getCurrentDialog().close();
                        }
                    }
                    break;

                // Posted by confirmReconnect when the user declines; dismisses the dialog and
                // frees the flag.
                case HANDLER_CLOSE:// トランザクションプロンプトダイアログを閉じる
                    if (isSessionActive()) {
                        LoadingDialogs.dismissDialog();
                        App.getInstance().setTransInProgress(false);
                    }
                    break;
                // Only switches the dialog to the network-request state and leaves the in-progress
                // flag unchanged.
                case HANDLER_DEFAULT_MESSAGE: //一般的なイベントメッセージ
                    if (isSessionActive()) {
                        Log.i(logTag, "正在网络通讯");
                        if (App.getInstance().isTransInProgress())
                            LoadingDialogs.showDialog(getActivity(), DialogType.NETWORK, "正在交易请求中");
                    }
                    break;
                // Posted by startTrans, by the headset receiver and by HANDLER_CHECK_CARD when the
                // reader is gone. An already connected device skips straight to
                // HANDLER_DEVICE_CONNECTED. Because isDeviceConnected also requires the
                // in-progress flag, the code attempts a new connection whenever no transaction is
                // running.
                case HANDLER_CONNECT_DEVICE: //装置への接続
                    if (isSessionActive()) {
                        if (isDeviceConnected()) {
                            sendEmptyMessage(HANDLER_DEVICE_CONNECTED);
                        } else {

                            // Bluetooth readers are found by a search whose connectListener
                            // connects to the reported address; every other connect type takes the
                            // audio-jack path below.
                            if (AppConfig.getInstance().getConnectType() == ConnectType.BLUETOOTH) {
                                BluetoothUtils.searchDevices(getActivity(), connectListener);
                            } else {
                                // Starts true so a failing permission query, whose exception is
                                // swallowed, still allows the attempt; only an explicit
                                // not-granted result stops here with a failure dialog.
                                boolean hasRecordPermission = true;
                                try {
                                    if (getActivity().getPackageManager().checkPermission(Manifest.permission.RECORD_AUDIO, getActivity().getPackageName()) != PackageManager.PERMISSION_GRANTED) {
                                        hasRecordPermission = false;
                                        LoadingDialogs.showDialog(getActivity(), DialogType.TRADE_FAILED, "连接失败", "应用没有音频/录音权限", true, true);
                                    }
                                } catch (Exception e) {
                                }
                                if (hasRecordPermission) {
                                    // System and voice-call streams are pushed to their maximum
                                    // without UI flags before connecting; volume errors are
                                    // ignored and do not stop the attempt.
                                    AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
                                    try {
                                        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
                                        audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, max, 0);
                                        audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), 0);
                                    } catch (Exception e) {

                                    }
                                    // A wired headset being on is taken to mean the reader is
                                    // plugged in. The connection runs on its own thread so the
                                    // handler's Looper is not blocked, and any exception is
                                    // reported as HANDLER_DEVICE_CONNECT_FAILED.
                                    if (audioManager.isWiredHeadsetOn()) {
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                LoadingDialogs.showDialog(getActivity(), DialogType.CONNECT_DEVICE, "正在连接中", true, false);
                                                //使用新线程进行连接
                                                new Thread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        try {
                                                            // Audio readers have no address, so null is passed
                                                            // and connectBluetooth stores null as the saved
                                                            // Bluetooth address.
                                                            connectBluetooth(null);
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                            sendEmptyMessage(HANDLER_DEVICE_CONNECT_FAILED);
                                                            Log.i(logTag, "设备链接：" + e.getMessage());
                                                        }
                                                    }
                                                }).start();
                                            }
                                        }).start();
                                    } else {
                                        // With nothing plugged in, the dialog asks for the reader,
                                        // and its button dismisses it and clears the flag. While
                                        // the flag stays set, a later plug-in makes the headset
                                        // receiver post HANDLER_CONNECT_DEVICE again.
                                        LoadingDialogs.showDialog(getActivity(), DialogType.CONNECT_DEVICE, "设备未连接", "请插入刷卡器", true, true, "返回", new DialogUtils.DialogCallback() {
                                            @Override
                                            public void onResult(int p) {

                                                LoadingDialogs.dismissDialog();
                                                App.getInstance().setTransInProgress(false);
                                            }
                                        });
                                        ActivityUtils.resetDeviceState();
                                    }
                                }
                            }
                        }
                    }
                    break;

                //保存済みのアドレスでデバイスに再接続
                case HANDLER_RECONNECT_DEVICE:
                    // Posted when the user confirms in confirmReconnect. A connected device skips
                    // parameter and binding checks and goes to HANDLER_INIT_DEVICE. Otherwise it
                    // connects on a background thread to the address saved by the last
                    // connectBluetooth.
                    if (isSessionActive()) {
                        //接続されている場合は、次の手順に進みます。
                        if (isDeviceConnected()) {
                            sendEmptyMessage(HANDLER_INIT_DEVICE);
                        } else {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        connectBluetooth(AppConfig.getInstance().getBluetoothAddress());
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        sendEmptyMessage(HANDLER_DEVICE_CONNECT_FAILED);
                                        Log.i(logTag, "设备链接：" + e.getMessage());
                                    }
                                }
                            }).start();
                        }
                    }
                    break;

                //デバイスが接続された
                case HANDLER_DEVICE_CONNECTED: //装置が接続されている
                    // The controller listener posts this on a successful connect; the next step
                    // reads device parameters.
                    if (isSessionActive()) {
                        Log.i(logTag, "设备链接成功");
                        LoadingDialogs.showDialog(getActivity(), DialogType.CONNECT_DEVICE, "设备链接成功");
                        //デバイス情報を読み出す
                        sendEmptyMessage(HANDLER_QUERY_DEVICE_PARAMS);
                    }
                    break;

                //デバイス情報を照会する
                case HANDLER_QUERY_DEVICE_PARAMS:
                    // Runs on a background thread. Cached parameters are reused only if they
                    // include both a serial number and a merchant number; otherwise they are
                    // fetched from the device again.
                    if (isSessionActive()) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if (App.getInstance().getDeviceParams() == null || App.getInstance().getDeviceParams().getSN() == null || App.getInstance().getDeviceParams().getMerchantNo() == null) {

                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            LoadingDialogs.showDialog(getActivity(), DialogType.CONNECT_DEVICE, "获取设备参数");
                                        }
                                    });
                                    try {
                                        // Parameters are cached in App before moving on because
                                        // the binding and sign-in cases read them from there. Null
                                        // parameters mean the device is refused: it is
                                        // disconnected, and if the transaction is still current,
                                        // an error dialog is shown.
                                        queryDeviceParams(new DeviceUtils.DeviceParamsCallback() {
                                            @Override
                                            public void onParamsLoaded(DeviceParams params) {
                                                if (params != null) {
                                                    App.getInstance().setDeviceParams(params);
                                                    if (needsBindCheck) {
                                                        sendEmptyMessage(HANDLER_CHECK_DEVICE_STATE);
                                                    } else {
                                                        sendEmptyMessage(HANDLER_INIT_DEVICE);
                                                    }
                                                } else {
                                                    getController().disconnect(true);
                                                    getActivity().runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            if (isSessionActive() && App.getInstance().isTransInProgress()) {
                                                                LoadingDialogs.showDialog(getActivity(), DialogType.CONNECT_DEVICE, "通讯失败，非法的设备", true, true);
                                                            }
                                                        }
                                                    });
                                                }
                                            }
                                        });
                                    } catch (Exception e) {
                                        // The exception message, such as the one thrown for a
                                        // missing device id, travels under the trans_msg key that
                                        // HANDLER_TRANS_FAILED reads.
                                        Message msg1 = handler.obtainMessage(HANDLER_TRANS_FAILED);
                                        Bundle b = new Bundle();
                                        b.putString("trans_msg", e.getMessage());
                                        msg1.setData(b);
                                        msg1.sendToTarget();
                                    }
                                } else {
                                    if (needsBindCheck) {
                                        sendEmptyMessage(HANDLER_CHECK_DEVICE_STATE);
                                    } else {
                                        sendEmptyMessage(HANDLER_INIT_DEVICE);
                                    }
                                }
                            }
                        }).start();
                    }
                    break;
                // Binding is checked only when needsBindCheck is set. A null or empty merchant
                // number means the device is unbound, and the user is offered to bind it. A
                // merchant number different from the logged-in user's ends the transaction with a
                // disconnect. The breaks inside leave the whole switch, so the sign-in step is not
                // reached in those cases.
                case HANDLER_CHECK_DEVICE_STATE: //デバイスの状態をチェック
                    if (isSessionActive()) {
                        if (needsBindCheck) {
                            DeviceParams params = App.getInstance().getDeviceParams();
                            String mid = params.getMerchantNo();
                            params.getTerminalNo();
                            if (mid == null || mid.length() == 0) {
                                //未绑定的设备
                                App.getInstance().setTransInProgress(false);
                                // The flag is cleared before the dialog, so neither answer leaves
                                // a transaction blocking startTrans; a result of 1 starts binding,
                                // any other shows the unbound failure.
                                DialogUtils.showConfirm("提示信息", "当前设备未绑定，是否立即绑定？", getActivity(), new DialogUtils.DialogCallback() {
                                    @Override
                                    public void onResult(int p) {
                                        if (p == 1) {
                                            DeviceUtils.bindDevice(getActivity(), null);
                                        } else {
                                            LoadingDialogs.showDialog(getActivity(), DialogType.TRADE_FAILED, "当前设备未被绑定", true, true);
                                        }
                                    }
                                });
                                break;
                            } else if (mid != null) {
                                // For example, a device bound to merchant A used by merchant B
                                // fails here, while equal numbers fall through to the sign-in
                                // decision.
                                if (!mid.equals(getUserInfo().getMerchantNo())) {
                                    LoadingDialogs.showDialog(getActivity(), DialogType.TRADE_FAILED, "当前账号不能使用该设备", true, true);
                                    App.getInstance().setTransInProgress(false);
                                    disconnect(true);
                                    break;
                                }
                            }
                        }
                        // Both branches post a message instead of calling the next step, so each
                        // step runs as its own handler turn.
                        if (needsSignInCheck) {
                            App.getInstance().getDeviceParams();
                            sendEmptyMessage(HANDLER_CHECK_SIGN_IN);
                        } else {
                            sendEmptyMessage(HANDLER_INIT_DEVICE);
                        }
                    }
                    break;

                case HANDLER_CHECK_BALANCE_BEGIN: //カード読み取り中の表示
                    if (isSessionActive())
                        LoadingDialogs.showDialog(getActivity(), DialogType.CARD_READER, "正在读卡中");
                    break;
                case HANDLER_TRANS_BALANCE_SUCCESS: //残高を確認してください
                    // The balance string is in hundredths and is divided by 100 for display, e.g.
                    // "12345" becomes 123.45; division by 100 always terminates, so divide without
                    // a scale does not throw for a valid number.
                    Bundle b = msg.getData();
                    String amount = b.getString("balance");
                    BigDecimal bd = new BigDecimal(amount).divide(new BigDecimal("100"));
                    LoadingDialogs.getCurrentDialog().setMessage("交易成功");
                    LoadingDialogs.showDialog(getActivity(), DialogType.TRADE_SUCCESS, "当前账户余额为：" + bd + "元", true, true);
                    App.getInstance().setTransInProgress(false);
                    break;

                // The failure text comes from onTransFailed or the parameter step. If the last
                // transaction's response code is A0, the dialog offers a sign-in button instead of
                // a plain failure. The flag is cleared first so the SignInTrans started from that
                // button is not refused by startTrans.
                case HANDLER_TRANS_FAILED: // メッセージ処理に失敗しました
                        transMsg = msg.getData().getString("trans_msg");
                    App.getInstance().setTransInProgress(false);
                    if(App.getInstance().getLastTrans()!=null && App.getInstance().getLastTrans().getResponseData()!=null && App.getInstance().getLastTrans().getResponseData().getRespCode()!=null &&
                            App.getInstance().getLastTrans().getResponseData().getRespCode().equals("A0")){
                        LoadingDialogs.showDialog(getActivity(), DialogType.TRADE_FAILED, "请签到", transMsg, true, true, "签到", new DialogUtils.DialogCallback() {
                            @Override
                            public void onResult(int p) {
                                // Sign-in runs as a new transaction with the binding check off and
                                // the sign-in check on. On success, a confirmation is shown and
                                // then dismissed 2000 ms later by a background thread that sleeps
                                // between two UI posts; failure does nothing here.
                                if(p== R.id.btn_ok){
                                    App.getInstance().getTransactionProcess().startTrans(SignInTrans.class, null, false, new TransResultListener() {
                                        @Override
                                        public void onSuccess() {
                                            new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        getActivity().runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                LoadingDialogs.showDialog(App.getInstance().getCurrentActivity(), DialogType.TRADE_SUCCESS, "签到成功", false, false);
                                                            }
                                                        });
                                                        Thread.sleep(2000);
                                                        getActivity().runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                LoadingDialogs.dismissDialog();
                                                            }
                                                        });
                                                    } catch (InterruptedException e) {
                                                    }
                                                }
                                            }).start();
                                        }

                                        @Override
                                        public void onFailed() {

                                        }
                                    });
                                }
                            }
                        });
                    }else {
                            // The plain failure is posted to the UI thread and shown on App's
                            // current activity.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    LoadingDialogs.showDialog(App.getInstance().getCurrentActivity(), DialogType.TRADE_FAILED, "交易失败", transMsg, true, true);
                                    LoadingDialogs.getCurrentDialog().setMessage("交易失败");
                                }
                            });
                        }
                    break;


                // Shows the trans_msg text as a success and clears the flag, ending the
                // transaction.
                case HANDLER_TRANS_COMPLETED: //処理完了
                    transMsg = msg.getData().getString("trans_msg");
                    LoadingDialogs.getCurrentDialog().setMessage("交易成功");
                    LoadingDialogs.showDialog(getActivity(), LoadingDialogs.DialogType.TRADE_SUCCESS, transMsg, true, true);
                    App.getInstance().setTransInProgress(false);
                    break;


                // Shows a fixed success page and leaves the in-progress flag as it is.
                case HANDLER_TRANS_SUCCESS: //消費の成功
                    LoadingDialogs.showDialog(getActivity(), DialogType.TRADE_SUCCESS, "消费成功页面!", true, true);
                    break;


                //マスター鍵のダウンロードが必要です
                case HANDLER_QUERY_MAINKEY: //マスター鍵が必要です
                    // Downloads the master key with a separate MainKeyTrans only when the cached
                    // parameters say it is not loaded; either way, the flow continues at
                    // HANDLER_CHECK_SIGN_IN. Device parameters must already be cached in App when
                    // this code arrives.
                    if (isSessionActive()) {

                        if (!App.getInstance().getDeviceParams().isMainKeyLoaded()) {

                            LoadingDialogs.showDialog(getActivity(), DialogType.NETWORK, "获取主密钥");
                            final TransActions trans = createTrans(MainKeyTrans.class, null, handler);
                            trans.setTransHandlerListener(new TransResultListener() {
                                @Override
                                public void onFailed() {
                                    LoadingDialogs.showDialog(getActivity(), DialogType.TRADE_FAILED, "主密钥下载失败", true, true);
                                    App.getInstance().setTransInProgress(false);
                                }

                                @Override
                                public void onSuccess() {
                                    // The flag is set again before continuing so the later
                                    // in-progress checks let the flow proceed.
                                    App.getInstance().setTransInProgress(true);
                                    sendEmptyMessage(HANDLER_CHECK_SIGN_IN);
                                }
                            });
                            // The helper is started with deviceConnected, the same call
                            // HANDLER_INIT_DEVICE makes on the main transaction; its listener
                            // decides how the flow continues.
                            trans.deviceConnected();
                        } else {
                            sendEmptyMessage(HANDLER_CHECK_SIGN_IN);
                        }
                    }
                    break;

                // Same pattern as the master-key step, using ICParamsTrans and the IC-parameter
                // flag, also continuing at HANDLER_CHECK_SIGN_IN.
                case HANDLER_QUERY_IC_PARAMS://需要下载ic卡参数
                    if (isSessionActive()) {
                        if (!App.getInstance().getDeviceParams().isIcParamLoaded()) {
                            LoadingDialogs.showDialog(getActivity(), DialogType.NETWORK, "获取IC卡参数");
                            final TransActions trans = createTrans(ICParamsTrans.class, null, handler);
                            trans.setTransHandlerListener(new TransResultListener() {
                                @Override
                                public void onFailed() {
                                    LoadingDialogs.showDialog(getActivity(), DialogType.TRADE_FAILED, "IC卡参数下载失败", true, true);
                                    App.getInstance().setTransInProgress(false);
                                }

                                @Override
                                public void onSuccess() {
                                    App.getInstance().setTransInProgress(true);
                                    sendEmptyMessage(HANDLER_CHECK_SIGN_IN);
                                }
                            });
                            trans.deviceConnected();
                        } else {
                            sendEmptyMessage(HANDLER_CHECK_SIGN_IN);
                        }
                    }
                    break;


                // When the cached parameters report no sign-in, runs a SignInTrans whose request
                // sets isShowSuccessMessage to false. Success or an existing sign-in both lead to
                // HANDLER_INIT_DEVICE, and failure ends the transaction.
                case HANDLER_CHECK_SIGN_IN: //重新检测签到
                    if (isSessionActive()) {
                        if (!App.getInstance().getDeviceParams().isSignIn()) {
                            LoadingDialogs.showDialog(getActivity(), DialogType.NETWORK, "正在重新签到");
                            final Bundle signInReq = new Bundle();
                            signInReq.putBoolean("isShowSuccessMessage", false);
                            final TransActions trans = createTrans(SignInTrans.class, signInReq, handler);
                            trans.setTransHandlerListener(new TransResultListener() {
                                @Override
                                public void onFailed() {
                                    LoadingDialogs.showDialog(getActivity(), DialogType.TRADE_FAILED, "重新签到失败,请确认此刷卡设备是否已经绑定", true, true);
                                    App.getInstance().setTransInProgress(false);
                                }

                                @Override
                                public void onSuccess() {
                                    App.getInstance().setTransInProgress(true);
                                    sendEmptyMessage(HANDLER_INIT_DEVICE);
                                }
                            });
                            trans.deviceConnected();
                        } else {
                            sendEmptyMessage(HANDLER_INIT_DEVICE);
                        }
                    }
                    break;

                // Final setup step: control passes to the current transaction, and only
                // transactions that open the card reader continue to HANDLER_CHECK_CARD.
                case HANDLER_INIT_DEVICE://接続完了
                    if (isSessionActive()) {
                        currentTrans.deviceConnected();
                        if(currentTrans.isOpenCardRead()){
                            sendEmptyMessage(HANDLER_CHECK_CARD);
                        }
                    }
                    break;


                // Starts the reader's transaction with the current transaction's name and message.
                // P27 and M60A1 readers get the card prompt after a 500 ms pause on a background
                // thread, which re-checks session and flag first; other readers get it at once. A
                // lost connection loops back to HANDLER_CONNECT_DEVICE, and any exception ends the
                // transaction.
                case HANDLER_CHECK_CARD://カードをチェックし始める
                    if (isSessionActive()) {
                        try {
                            if (isDeviceConnected()) {
                                getController().startTransaction(handler, currentTrans.getTransName(), currentTrans.getShowMessage());
                                if(App.getInstance().getController().getDeviceType()==DeviceType.P27 || App.getInstance().getController().getDeviceType()==DeviceType.M60A1){
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                Thread.sleep(500);
                                            } catch (InterruptedException e) {
                                            }
                                            if(isSessionActive() && App.getInstance().isTransInProgress()) {
                                                getActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        LoadingDialogs.showDialog(getActivity(), DialogType.CARD_READER, "请刷卡或插入IC卡");
                                                        ActivityUtils.startCardRead();
                                                    }
                                                });
                                            }
                                        }
                                    }).start();
                                }else {
                                    LoadingDialogs.showDialog(getActivity(), DialogType.CARD_READER, "请刷卡或插入IC卡");
                                    ActivityUtils.startCardRead();
                                }
                            } else {
                                //未连接设备，重新连接
                                handler.sendEmptyMessage(HANDLER_CONNECT_DEVICE);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            App.getInstance().setTransInProgress(false);
                            LoadingDialogs.showDialog(getActivity(), DialogType.TRADE_FAILED, "设备连接异常", true, true);
                        }
                    }
                    break;

                // The swipe result arrives in msg.obj as a CardSwipeResult and is forwarded only
                // while the transaction is still in progress.
                case HANDLER_CARD_READER: // カードを読む
                    if (isSessionActive()) {
                        Log.i(logTag, "刷卡操作");
                        if (App.getInstance().isTransInProgress()) {
                            currentTrans.onSwiperResult((CardSwipeResult) msg.obj);
                        }
                    }
                    break;
                // Read timeout, user cancel, transaction cancel and transaction timeout end the
                // same way for a running transaction: failure dialog, flag cleared, card reading
                // stopped.
                case HANDLER_READ_CARD_FALIED: //カードの読み取りがタイムアウトしました
                    if (isSessionActive()) {
                        Log.i(logTag, "读卡超时");
                        if (App.getInstance().isTransInProgress()) {
                            LoadingDialogs.showDialog(getActivity(), DialogType.TRADE_FAILED, "读卡超时，请重新操作", true, true);
                            App.getInstance().setTransInProgress(false);
                            ActivityUtils.stopCardRead();
                        }
                    }
                    break;
                case HANDLER_USER_CANCEL: //カードの読み取りがキャンセルされました
                    if (isSessionActive()) {
                        Log.i(logTag, "取消读卡");
                        if (App.getInstance().isTransInProgress()) {
                            LoadingDialogs.showDialog(getActivity(), DialogType.TRADE_FAILED, "交易取消", true, true);
                            App.getInstance().setTransInProgress(false);
                            ActivityUtils.stopCardRead();
                        }
                    }
                    break;
                // A read error keeps the transaction alive and re-arms the reader with the same
                // startTransaction call as HANDLER_CHECK_CARD; if that throws, the transaction
                // ends with a connection error.
                case HANDLER_CARD_READER_ERROR: //カードの読み取りエラー
                    if (isSessionActive() && App.getInstance().isTransInProgress()) {
                        LoadingDialogs.showDialog(getActivity(), DialogType.CARD_READER, "刷卡异常，请重新刷卡");
                        try {
                            if(currentTrans.isOpenCardRead()) {
                                ActivityUtils.prepareCardRead();
                                getController().startTransaction(handler, currentTrans.getTransName(), currentTrans.getShowMessage());
                            }
                        } catch (Exception e) {
                            App.getInstance().setTransInProgress(false);
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    LoadingDialogs.showDialog(getActivity(), DialogType.CONNECT_DEVICE, "设备连接异常", true, true);
                                }
                            });
                        }
                    }
                    break;
                case HANDLER_CHECK_IC_INSERTION://ICカードの挿入
                    if (isSessionActive()) {
                        Log.i(logTag, "插卡操作");
                        if (App.getInstance().isTransInProgress())
                            currentTrans.icCardHandler();
                    }
                    break;
                // The PIN result arrives as a byte array in msg.obj and is forwarded only while
                // the transaction runs.
                case HANDLER_CHECK_PIN_INPUT://PINの状態を確認する
                    if (isSessionActive()) {
                        Log.i(logTag, "密码输入成功");
                        if (App.getInstance().isTransInProgress())
                            currentTrans.onPinInputResult((byte[]) msg.obj);
                    }
                    break;
                case HANDLER_TRANS_CANCEL://取引のキャンセル
                    if (isSessionActive() && App.getInstance().isTransInProgress()) {
                        LoadingDialogs.showDialog(getActivity(), DialogType.TRADE_FAILED, "交易取消", true, true);
                        App.getInstance().setTransInProgress(false);
                        ActivityUtils.stopCardRead();
                    }
                    break;
                case HANDLER_TRANS_TIMEOUT://タイムアウト取引
                    if (isSessionActive() && App.getInstance().isTransInProgress()) {
                        LoadingDialogs.showDialog(getActivity(), DialogType.TRADE_FAILED, "交易超时，请重新操作", true, true);
                        App.getInstance().setTransInProgress(false);
                        ActivityUtils.stopCardRead();
                    }
                    break;
                // A failed PIN entry keeps the transaction running and has the current transaction
                // collect the PIN again.
                case HANDLER_PIN_INPUT_FAILED: //暗証番号の入力に失敗しました
                    if (isSessionActive() && App.getInstance().isTransInProgress()) {
                        LoadingDialogs.showDialog(getActivity(), DialogType.PIN, "密码输入错误，重新输入");
                        currentTrans.pinInputHandler();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 连接设备
     */
    public void connectBluetooth(String macAddress){
        // A new controller is created on every call, replacing the previous one in App. Errors
        // thrown here are reported as HANDLER_DEVICE_CONNECT_FAILED; other connect failures are
        // reported through the listener's onConnectFailed.
        try{
            initController();
            // Connects only when the new controller exists and is not yet connected. The address
            // is saved first so HANDLER_RECONNECT_DEVICE can reuse it, and passed under the
            // blueToothAddress key; it is null for audio readers.
            if(controller!=null && !controller.isConnected()) {
                Log.v(logTag, "Connected to the bluetoothDevice");
                AppConfig.getInstance().setBluetoothAddress(macAddress);
                Map<String, String> paramMap = new HashMap<String, String>();
                paramMap.put("blueToothAddress", macAddress);
                controller.connect(paramMap);
            }
        }catch(Exception e){
            e.printStackTrace();
            handler.sendEmptyMessage(HANDLER_DEVICE_CONNECT_FAILED);
        }
    }

    /**
     * Asks whether to reconnect to the saved device, with battery and volume advice for audio
     * readers, and shows nothing without a current activity. A result of 1 posts
     * HANDLER_RECONNECT_DEVICE; anything else forgets the saved address and posts HANDLER_CLOSE.
     */
    protected void confirmReconnect(String message) {
        if(getActivity()!=null) {
            DialogUtils.showConfirm(message, AppConfig.getInstance().getConnectType() == ConnectType.AUDIO ? "检查刷卡器电量是否充足，请确保手机音量调至最高，是否继续连接此设备？" : "是否继续连接此设备？", getActivity(), new DialogUtils.DialogCallback() {
                @Override
                public void onResult(int p) {
                    if(p==1){
                        handler.sendEmptyMessage(HANDLER_RECONNECT_DEVICE);
                    }else {
                        AppConfig.getInstance().setBluetoothAddress(null);
                        handler.sendEmptyMessage(HANDLER_CLOSE);
                    }
                }
            });
        }
    }

    /**
     * True only when this instance's controller exists, reports connected, and a transaction is in
     * progress. An idle connected reader therefore counts as not connected, so
     * HANDLER_CONNECT_DEVICE and queryDeviceParams take their not-connected paths.
     */
    public boolean isDeviceConnected() {
        return controller!=null && controller.isConnected() && App.getInstance().isTransInProgress();
    }


    /**
     * Stops the loading indicator and reports msg through HANDLER_TRANS_FAILED under trans_msg, so
     * the failure dialog runs on the handler's thread.
     */
    public void onTransFailed(String msg) {
        ActivityUtils.stopLoading();
        Message msg2 = handler.obtainMessage(TransactionProcess.HANDLER_TRANS_FAILED);
        Bundle b = new Bundle();
        b.putString("trans_msg", msg);
        msg2.setData(b);
        msg2.sendToTarget();
    }

    /**
     * Disconnects on a background thread and then clears this instance's field; exceptions are
     * ignored. The call returns before the disconnect finishes, so code right after it may still
     * see the old controller.
     */
    public void disconnect(final boolean isSoftDisconnect) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // check and disconnect device
                    if (controller != null) {
                        Log.v(logTag, "Disconnected");
                        controller.disconnect(isSoftDisconnect);
                        controller = null;
                    }
                } catch (Exception e) {

                }
            }
        }).start();
    }


    /**
     * Dialogs appear on whichever activity App currently records, not on a fixed one.
     */
    public BaseActivity getActivity(){
        return App.getInstance().getCurrentActivity();
    }

    /**
     * Reads App's controller, which can differ from the field after disconnect.
     */
    public TransController getController() {
        return App.getInstance().getController();
    }

    public UserInfo getUserInfo() {
        return App.getInstance().getUserInfo();
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * A mismatch means App has moved to another session, and most handler cases then do nothing.
     */
    public boolean isSessionActive() {
        return App.getInstance().getSessionId().equals(sessionId);
    }

    /**
     * Defaults: no bundle, binding and sign-in checks on, no listener.
     */
    public boolean startTrans(Class<?> transClass) {
        return startTrans(transClass, null, true, true, null);
    }
    public boolean startTrans(Class<?> transClass, Bundle bundle) {
        return startTrans(transClass, bundle, true, true, null);
    }
    public boolean startTrans(Class<?> transClass, Bundle bundle, boolean needsBindCheck, TransResultListener listener) {
        return startTrans(transClass, bundle, needsBindCheck, true, listener);
    }
    /**
     * Refuses only when a transaction is in progress and App's controller is connected. Otherwise
     * it marks one in progress, stores the check flags, and creates the transaction. It then opens
     * device selection when no device type is configured, or posts HANDLER_CONNECT_DEVICE. Returns
     * false only on refusal; a failing createTrans throws after the flag is already set.
     */
    public boolean startTrans(Class<?> transClass, Bundle bundle, boolean needsBindCheck, boolean needsSignInCheck, TransResultListener listener) {
        boolean result = true;
        if (App.getInstance().isTransInProgress() && getController()!=null && getController().isConnected()){
            DialogUtils.showMessage(getActivity(), "正在交易中，不能开启新的交易");
            result = false;
        }else {
            App.getInstance().setTransInProgress(true);
            this.needsBindCheck = needsBindCheck;
            this.needsSignInCheck = needsSignInCheck;
            currentTrans = createTrans(transClass, bundle, handler);
            if(listener!=null)
                currentTrans.setTransHandlerListener(listener);
            if (AppConfig.getInstance().getDeviceType() == DeviceType.NONE) {
                // The selection activity gets isConnectDeviceOnFinish set to true, and no connect
                // message is posted from here in this case.
                Intent i = new Intent(getActivity(), DeviceSelectActivity.class);
                i.putExtra("isConnectDeviceOnFinish", true);
                getActivity().startActivity(i);
            } else {
                LoadingDialogs.showDialog(getActivity(), DialogType.WAIT_CONNECT_DEVICE, "正在检测设备");
                handler.sendEmptyMessage(HANDLER_CONNECT_DEVICE);
            }
        }
        return result;
    }

    public String getSessionId() {
        return sessionId;
    }

    public boolean startTrans(Class<?> transClass, TransResultListener listener) {
        return startTrans(transClass, null, true, true, listener);
    }

    /**
     * Lets the caller skip the binding check while keeping the sign-in check on.
     */
    public boolean startTrans(Class<?> transClass, boolean needsBindCheck, TransResultListener listener) {
        return startTrans(transClass, null, needsBindCheck, true, listener);
    }

}
