/*
 * Downloads the terminal master key and loads it into the device through an AsyncTask started when
 * the device connects. A local key is derived from a random string and PK, sent with the download
 * request, and later used again to unwrap the key in the reply, so the same value must reach both
 * steps. On success the app config records the key as loaded and clears the sign-in state; any
 * exception or non-00 reply makes the task report failure.
 */
package com.zalraria.pospay;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.newland.mtype.DeviceRTException;
import com.newland.mtype.util.ISOUtils;
import com.zalraria.pos.param.IcCardParamParser;
import com.zalraria.pos.param.IcRidParamParser;
import com.zalraria.core.crypto.CryptoUtil;
import com.zalraria.ui.App;
import com.zalraria.ui.dialog.LoadingDialogs;
import com.zalraria.utils.ActivityUtils;
import com.zalraria.utils.FormatUtils;

public class MainKeyTrans extends BaseTrans {

    private static final String TAG = MainKeyTrans.class.getName();

    IcCardParamParser iccardParam = null;
    IcRidParamParser icRidParam = null;

    //主密匙
    private static final String PK = "REPLACE_WITH_KEY";

    public MainKeyTrans(Bundle extras, Handler messageHandler) {
        super(extras, messageHandler);
    }


    @Override
    public void deviceConnected() {
        new LoadMainKeyTask().execute();
    }

    @Override
    public String getTransName() {
        return "主密钥下载";
    }

    /**
     * 安装主密钥
     */
    private void installMasterKey(byte[] klk) {
        // Reads the inherited response set by loadMainKey, so it must run right after that
        // download. Byte 0 is skipped, bytes 1–16 are the key and bytes 17–24 the check value, so
        // a reply shorter than 25 bytes throws and the task fails.
        byte[] sessionKey = response.getResponseData();
        byte[] mainkey = new byte[16];
        byte[] mainkeyCheckValue = new byte[8];
        System.arraycopy(sessionKey, 1, mainkey, 0, mainkey.length);
        System.arraycopy(sessionKey, 17, mainkeyCheckValue, 0, mainkeyCheckValue.length);
        System.out.println("kcv length:" + mainkeyCheckValue.length);
        byte[] kek = calcKek(mainkey, klk);
        getController().loadMainKey(kek, mainkeyCheckValue);
    }

    /**
     * 计算密钥加密密钥
     */
    public byte[] calcKek(byte[] TMK, byte[] klk) {
        // Passes TMK with the PK bytes to decrypt, then that result with klk to decrypt again, and
        // returns the second result as is; any error becomes DeviceRTException code 1010.
        byte[] kek = null;
        try {
            byte[] kmk = CryptoUtil.decrypt(TMK, PK.getBytes());
            byte[] mk = CryptoUtil.decrypt(kmk, klk);
            kek = mk;
        } catch (Exception e) {
            throw new DeviceRTException(1010, "主密钥写入失败");
        }
        return kek;
    }

    /**
     * Encrypts a 16-character random string with PK via encryptHex and returns the hex result as
     * bytes; failures become IllegalStateException.
     */
    public byte[] calcKlk() {
        String random = FormatUtils.randomString(16);
        String x = "";
        try {
            x = CryptoUtil.encryptHex(random, PK);
        } catch (Exception e) {
            throw new IllegalStateException("计算密钥失败", e);
        }
        return ISOUtils.hex2byte(x);
    }

    class LoadMainKeyTask extends AsyncTask<String, String, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {
            return loadMainKey(params);
        }

        @Override
        protected void onPreExecute() {
            ActivityUtils.hideKeyboard();
            LoadingDialogs.setMessage(getContext(), LoadingDialogs.DialogType.NETWORK, "正在下载主密钥，请稍后");
            LoadingDialogs.show();
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(String... values) {
            updateProgress(values);
        }

        @Override
        protected void onPostExecute(Boolean s) {
            handleResult(s);
        }

        /**
         * On both paths the busy flag is cleared first; on failure, transFails gets the message
         * before the listener is told.
         */
        protected void handleResult(Boolean s) {
            super.onPostExecute(s);
            App.getInstance().setBusy(false);

            if (s) {
                if (transHandlerListener != null) {
                    transHandlerListener.onTransSuccess();
                }
            } else {
                transFails("主密钥下载失败");
                if (transHandlerListener != null) {
                    transHandlerListener.onTransFailed();
                }
            }
        }

        protected void updateProgress(String... values) {
            super.onProgressUpdate(values);
        }

        protected Boolean loadMainKey(String[] params) {
            try {
                // The same klk goes to the host and to installMasterKey, so it is computed once
                // here and passed along.
                byte[] klk = calcKlk();
                response = getRequestHandler().downloadMainKey(klk);
                Log.i(TAG, "下载主密钥响应码：" + ((response != null) ? response.getResponseCode() : "返回码为空"));
                if (!"00".equals(response.getResponseCode()))
                    return false;
                //安装主密钥
                installMasterKey(klk);
                App.getInstance().getConfig().setMainKeyLoaded(true);//主密钥下载成功
                App.getInstance().getConfig().setSignIn(false);//没有签到
                return true;
            } catch (Exception e) {
                return false;
            }

        }
    }

}
