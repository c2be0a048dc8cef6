/*
 * Fetches a terminal's parameters from the web app by serial number, and binds the connected
 * payment device to the logged-in merchant. getDeviceParamsInfo posts a getTerminalInfo command on
 * a worker thread and hands the parsed DeviceParams, or null with a message, to its listener.
 * bindDevice chains steps on the shared TradeProcess singleton: GetParamTrans reads the device, a
 * bindingPos post registers its SN with the merchant number and phone, SignInTrans signs in with
 * the returned identifiers, and ICParamsTrans then runs behind a progress dialog. Each step starts
 * only after the previous one succeeds. When the bind request or sign-in fails, the device is
 * disconnected if connected and a TradeProcessDialog reports the error.
 */
package com.zalraria.utils;

import android.os.Bundle;

import com.zalraria.App;
import com.zalraria.model.DeviceParams;
import com.zalraria.trades.GetParamTrans;
import com.zalraria.trades.ICParamsTrans;
import com.zalraria.trades.SignInTrans;
import com.zalraria.trades.TradeProcess;
import com.zalraria.trades.TransHandlerListener;
import com.zalraria.ui.base.BaseActivity;
import com.zalraria.ui.dialog.TradeProcessDialog;
import com.zalraria.ui.dialog.TradeProcessDialog.TradeStatus;
import com.zalraria.utils.json.JsonUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceUtils {
    /**
     * 根据SN号获取设备参数的回调
     */
    public interface GetDeviceParamsListener {
        /**
         * deviceParams is non-null only when the server answered with success true; message then
         * holds the server's message, and on failure it holds that message, an exception message
         * or the network-check text.
         */
        void result(DeviceParams deviceParams, String message);
    }

    /**
     * Returns at once; the request and the listener call both run on a new thread, so a listener
     * that touches views must post to the UI thread itself.
     */
    public static void getDeviceParamsInfo(final String sn, final GetDeviceParamsListener listener) {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String jsonString = null;
                        Map<String, String> params = new HashMap<String, String>();
                        // The cmd and sn pairs are posted to the webapp URL held by App.instance.
                        params.put("cmd", "getTerminalInfo");
                        params.put("sn", sn);
                        jsonString = HttpUtils.httpPost(App.instance.getRequestUrl().webappUrl(), params);
                        // A null or empty body is treated as a network problem and reported with
                        // the network-check text rather than parsed.
                        if (jsonString != null && !jsonString.equals("")) {
                            try {
                                JSONObject responseJson = new JSONObject(jsonString);
                                // getBoolean and getString throw JSONException when either key is
                                // missing, and the catch below turns that into a null result
                                // carrying the exception message.
                                boolean success = responseJson.getBoolean("success");
                                String message = responseJson.getString("message");

                                if (success) {
                                    JSONObject data = responseJson.getJSONObject("data");
                                    DeviceParams deviceParams = new DeviceParams();
                                    deviceParams.setTerminalNo(JsonUtil.getJsonValue(data, "terminalId"));
                                    deviceParams.setMerchantNo(JsonUtil.getJsonValue(data, "merchantId"));
                                    deviceParams.setChTerminalNo(JsonUtil.getJsonValue(data, "chTerminalId"));
                                    deviceParams.setChMerchantNo(JsonUtil.getJsonValue(data, "chMerchantId"));
                                    // Parameters loaded this way get a fixed operator number of
                                    // 001 and are marked signed in, while the other fields come
                                    // from data through JsonUtil.
                                    deviceParams.setOperatorNo("001");
                                    deviceParams.setSignIn(true);
                                    deviceParams.setSN(JsonUtil.getJsonValue(data, "serialNo"));
                                    deviceParams.setBatchNo(JsonUtil.getJsonValue(data, "batchNo"));
                                    deviceParams.setTraceNo(JsonUtil.getJsonValue(data, "traceNo"));
                                    if (listener != null) {
                                        listener.result(deviceParams, message);
                                    }
                                } else {
                                    if (listener != null) {
                                        listener.result(null, message);
                                    }
                                }
                            } catch (Exception e) {
                                if (listener != null) {
                                    listener.result(null, e.getMessage());
                                }
                            }
                        } else {
                            if (listener != null) {
                                listener.result(null, "请检测网络");
                            }
                        }
                    } catch (Exception e) {
                        if (listener != null) {
                            listener.result(null, e.getMessage());
                        }
                    }
                }
            }).start();
        } catch (Exception e) {
            if (listener != null) {
                listener.result(null, e.getMessage());
            }
        }
    }

    /**
     * Binding and sign-in outcomes are reported separately: onBindingSuccess comes before the
     * sign-in attempt, which then reports through onSignInSuccess or onSignInFailed. This class
     * calls none of these methods through runOnUiThread, so they run on the worker thread or on
     * the thread that invokes the transaction callbacks.
     */
    public interface BindingDeviceListener {
        void onBindingSuccess();

        void onBindingFailed();

        void onSignInSuccess();

        void onSignInFailed();
    }


    /**
     * Only starts the chain and returns; progress shows through the dialogs and the listener.
     * Dialogs appear on whatever activity App reports as current, while runOnUiThread and the EMV
     * progress dialog use the activity argument itself.
     */
    public static void bindDevice(final BaseActivity activity, final BindingDeviceListener listener) {
        try {
            // The shared TradeProcess is stopped before GetParamTrans is started on it; the same
            // singleton later runs the sign-in and IC-parameter transactions.
            TradeProcess.instance.stop();
            TradeProcessDialog.show(activity.getApp().getCurrentActivity(), TradeStatus.CONNECT_DEVICE, "正在连接设备...");

            TradeProcess.instance.start(GetParamTrans.class, null, false, new TransHandlerListener() {
                @Override
                public void onTransFailed() {
                    if (listener != null) {
                        listener.onBindingFailed();
                    }
                    TradeProcessDialog.show(activity.getApp().getCurrentActivity(), TradeStatus.TRADE_FAILED, "设备获取参数失败...");
                }

                @Override
                public void onTransSucceed() {
                    TradeProcessDialog.show(activity.getApp().getCurrentActivity(), TradeStatus.NETWORK, "正在验证设备...");
                    // The bind request runs on its own thread; the dialog and device changes after
                    // it are posted back with runOnUiThread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            String jsonString = null;
                            Map<String, String> params = new HashMap<String, String>();
                            params.put("cmd", "bindingPos");
                            // The SN is read from the shared device params after GetParamTrans has
                            // succeeded; the merchant number and phone come from the logged-in
                            // user's info.
                            params.put("sn", TradeProcess.instance.getDeviceParams().getSN());
                            params.put("merchantNo", activity.getApp().getUserInfo().getMerchantNo());
                            params.put("tel", activity.getApp().getUserInfo().getTel());
                            jsonString = HttpUtils.httpPost(App.instance.getRequestUrl().webappUrl(), params);
                            if (jsonString != null && !jsonString.equals("")) {
                                try {
                                    JSONObject responseJson = new JSONObject(jsonString);
                                    boolean success = responseJson.getBoolean("success");
                                    // onBindingSuccess is reported as soon as success is true,
                                    // before data is read and before sign-in starts.
                                    if (success) {
                                        if (listener != null) {
                                            listener.onBindingSuccess();
                                        }
                                        final JSONObject data = responseJson.getJSONObject("data");
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Any missing key in data makes getString throw; the
                                                // catch at the end of this runnable then only
                                                // disconnects the device, with no dialog and no
                                                // listener call.
                                                try {
                                                    DeviceParams params = TradeProcess.instance.getDeviceParams();
                                                    params.setChMerchantNo(data.getString("chMerchantId"));
                                                    params.setChTerminalNo(data.getString("chTerminalId"));
                                                    params.setMerchantNo(data.getString("merchantId"));
                                                    params.setTerminalNo(data.getString("terminalId"));
                                                    params.setOperatorNo("001");
                                                    // After the four identifiers above are replaced,
                                                    // batch and trace numbers restart at 000001 and the
                                                    // main-key, sign-in and IC-parameter flags are set
                                                    // false.
                                                    params.setBatchNo("000001");
                                                    params.setTraceNo("000001");
                                                    params.setMainKeyLoaded(false);
                                                    params.setSignIn(false);
                                                    params.setIcParamLoaded(false);
                                                    Bundle bundle = new Bundle();
                                                    // SignInTrans receives isShowSuccessMessage=false;
                                                    // the success message for this chain is the binding
                                                    // dialog shown on sign-in success below.
                                                    bundle.putBoolean("isShowSuccessMessage", false);
                                                    TradeProcess.instance.clearDeviceParams();
                                                    // tradeToken is set to null so sign-in does not
                                                    // start with the token held from before binding.
                                                    TradeProcess.instance.tradeToken = null;
                                                    TradeProcess.instance.start(SignInTrans.class, bundle, false, new TransHandlerListener() {
                                                        @Override
                                                        public void onTransFailed() {
                                                            if (listener != null) {
                                                                listener.onSignInFailed();
                                                            }
                                                            activity.runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    // The controller is disconnected only when it exists
                                                                    // and is still connected, the same guard every
                                                                    // disconnecting branch of this method uses.
                                                                    if (TradeProcess.instance.getController() != null && TradeProcess.instance.getController().isConnected()) {
                                                                        TradeProcess.instance.getController().disConnect(true);
                                                                    }
                                                                    TradeProcessDialog.show(activity.getApp().getCurrentActivity(), TradeStatus.TRADE_FAILED, "签到失败", true, true);
                                                                }
                                                            });
                                                        }

                                                        @Override
                                                        public void onTransSucceed() {
                                                            if (listener != null) {
                                                                listener.onSignInSuccess();
                                                            }
                                                            activity.runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    try {
                                                                        // An exception while showing the success dialog is
                                                                        // swallowed, so the IC-parameter step below still
                                                                        // starts.
                                                                        TradeProcessDialog.show(activity.getApp().getCurrentActivity(), TradeStatus.TRADE_SUCCESS, "设备绑定成功", false, false);
                                                                    } catch (Exception e) {
                                                                    }
                                                                    new Thread(new Runnable() {

                                                                        @Override
                                                                        public void run() {
                                                                            try {
                                                                                // The sleep runs on a separate thread so the UI
                                                                                // thread is not blocked. It leaves the success
                                                                                // dialog on screen for about 2 seconds before the
                                                                                // EMV progress dialog opens; the IC parameter
                                                                                // download closes it when it ends.
                                                                                Thread.sleep(2000);
                                                                                activity.runOnUiThread(new Runnable() {
                                                                                    @Override
                                                                                    public void run() {
                                                                                        activity.showProgressDialog("正在初始化EMV参数，请稍后...", false);
                                                                                        // 下载IC卡(EMV)参数，结束后关闭进度条
                                                                                        TradeProcess.instance.start(ICParamsTrans.class, null, false, new TransHandlerListener() {
                                                                                            @Override
                                                                                            public void onTransSucceed() {
                                                                                                // Both outcomes of the IC-parameter step only close
                                                                                                // the progress dialog; the listener hears nothing
                                                                                                // about this step.
                                                                                                DialogUtils.hideProgressDialog(activity);
                                                                                            }

                                                                                            @Override
                                                                                            public void onTransFailed() {
                                                                                                DialogUtils.hideProgressDialog(activity);
                                                                                            }
                                                                                        });
                                                                                    }
                                                                                });
                                                                            } catch (InterruptedException e) {

                                                                            }
                                                                        }
                                                                    }).start();
                                                                }
                                                            });
                                                        }
                                                    });
                                                } catch (Exception e) {
                                                    if (TradeProcess.instance.getController() != null && TradeProcess.instance.getController().isConnected()) {
                                                        TradeProcess.instance.getController().disConnect(true);
                                                    }
                                                }
                                            }
                                        });
                                    } else {
                                        if (listener != null) {
                                            listener.onBindingFailed();
                                        }
                                        // When success is false the whole response is kept so its
                                        // message can be shown; a missing message throws
                                        // JSONException, which is swallowed after the disconnect
                                        // and leaves no failure dialog.
                                        final JSONObject data = responseJson;
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    if (TradeProcess.instance.getController() != null && TradeProcess.instance.getController().isConnected()) {
                                                        TradeProcess.instance.getController().disConnect(true);
                                                    }
                                                    TradeProcessDialog.show(activity.getApp().getCurrentActivity(), TradeStatus.TRADE_FAILED, data.getString("message"), true, true);
                                                } catch (JSONException e) {
                                                }
                                            }
                                        });
                                    }
                                } catch (Exception e) {
                                    // Malformed JSON, a missing success key, a missing data object
                                    // on a success response, or any other exception in the try
                                    // block ends here with the generic failure dialog.
                                    if (listener != null) {
                                        listener.onBindingFailed();
                                    }
                                    e.printStackTrace();
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (TradeProcess.instance.getController() != null && TradeProcess.instance.getController().isConnected()) {
                                                TradeProcess.instance.getController().disConnect(true);
                                            }
                                            TradeProcessDialog.show(activity.getApp().getCurrentActivity(), TradeStatus.TRADE_FAILED, "设备绑定失败,返回的数据有误!", true, true);
                                        }
                                    });
                                }
                            } else {
                                // For a null or empty response the listener hears onBindingFailed
                                // on this worker thread before the UI work is posted.
                                if (listener != null) {
                                    listener.onBindingFailed();
                                }
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // An empty response disconnects the device and reports the
                                        // failure.
                                        if (TradeProcess.instance.getController() != null && TradeProcess.instance.getController().isConnected()) {
                                            TradeProcess.instance.getController().disConnect(true);
                                        }
                                        TradeProcessDialog.show(activity.getApp().getCurrentActivity(), TradeStatus.TRADE_FAILED, "验证失败，请检测网络状态!", true, true);
                                    }
                                });
                            }
                        }
                    }).start();
                }
            });
        } catch (Exception e) {
            // Only exceptions thrown by the calls in this try block arrive here; failures on the
            // worker thread never reach it.
            if (listener != null) {
                listener.onBindingFailed();
            }
        }
    }
}
