/*
 * Downloads EMV terminal parameters and CA public keys from the host and installs them into the
 * card reader, using an AsyncTask started when the device connects. The background task requests
 * terminal-parameter batches until the follow flag stops signalling more. Each packet in a batch
 * is sent back through downloadAidParam, and each reply becomes an AIDConfig added to the
 * controller. It then closes that phase and repeats the same pattern for public keys, using
 * downloadRidParam and CAPublicKey. The parser fields and the inherited response field are shared
 * state overwritten on every request, and the loaded flag in the app config is set only after both
 * phases end with code 00.
 */
package com.zalraria.pospay;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.newland.mtype.module.common.emv.AIDConfig;
import com.newland.mtype.module.common.emv.CAPublicKey;
import com.newland.mtype.util.Dump;
import com.newland.mtype.util.ISOUtils;
import com.zalraria.pos.param.AidParamParser;
import com.zalraria.pos.param.IcCardParamParser;
import com.zalraria.pos.param.IcRidParamParser;
import com.zalraria.pos.param.RidParamParser;
import com.zalraria.core.crypto.CryptoUtil;
import com.zalraria.ui.App;
import com.zalraria.ui.dialog.LoadingDialogs;
import com.zalraria.utils.ActivityUtils;

import java.security.SecureRandom;
import java.util.Locale;

public class ICParamsTrans extends BaseTrans {

    private static final String TAG = ICParamsTrans.class.getName();

    /**
     * Holds the parser for the latest terminal-parameter batch; loadIcParams reads its follow flag
     * and packet count after installICCardParams replaces it, and while it is null the loop always
     * makes a first request.
     */
    IcCardParamParser iccardParam = null;
    /**
     * Holds the parser for the latest public-key batch, with the same role in the second loop of
     * loadIcParams as iccardParam has in the first.
     */
    IcRidParamParser icRidParam = null;

    //主密匙
    private static final String PK = "REPLACE_WITH_KEY";

    public ICParamsTrans(Bundle extras, Handler messageHandler) {
        super(extras, messageHandler);
    }

    @Override
    public void deviceConnected() {
        // Starts the download off the UI thread; the result comes back through onPostExecute to
        // the trans listener.
        new LoadIcParamsTask().execute();
    }

    @Override
    public String getTransName() {
        return "IC卡参数下载";
    }

    /**
     * Parses one AID reply, maps its fields into an AIDConfig and adds it to the controller; it
     * returns true whenever it completes, so failure shows only as an exception, such as a
     * NumberFormatException from a limit field with non-decimal hex digits, which loadIcParams
     * catches and turns into false.
     */
    private boolean installAIDParam(byte[] responseField) {
        int pos = 0;
        AidParamParser param = new AidParamParser(responseField);
        System.out.println(param);
        AIDConfig aidConfig = new AIDConfig();
        System.out.println("aid长度：" + param.getAid().length);
        aidConfig.setAid(param.getAid());
        //参数设置

        aidConfig.setAppVersionNumberTerminal(param.getAppVersion());
        aidConfig.setTacDefault(param.getTacDefault());
        aidConfig.setTacOnLine(param.getTacOnline());
        aidConfig.setTacDenial(param.getTacDenial());
        // The floor limit bytes are read as their hex text and parsed as a decimal number, so
        // bytes 00 00 50 00 give "00005000", then 5000, which is re-encoded into a 4-byte array.
        byte[] terminalFloorLimit =ISOUtils.intToBytes(Integer.parseInt(ISOUtils.hexString(param.getFloorLimit())),4,true);
        aidConfig.setTerminalFloorLimit(terminalFloorLimit);

        aidConfig.setEcTransLimit(terminalFloorLimit);

        // The threshold goes through the same hex-text-to-decimal conversion as the floor limit,
        // while the two percentages stay plain ints.
        aidConfig.setThresholdValueForBiasedRandomSelection(ISOUtils.intToBytes(Integer.parseInt(ISOUtils.hexString(param.getThresholdValue())), 4, true));
        aidConfig.setMaxTargetPercentageForBiasedRandomSelection(ISOUtils.parseInt(ISOUtils.hexString(param.getMaxTargetPercentage())));
        aidConfig.setTargetPercentageForRandomSelection(ISOUtils.parseInt(ISOUtils.hexString(param.getTargetPercentage())));

        aidConfig.setDefaultDDOL(param.getDefaultDdol());

        aidConfig.setOnLinePinCapability(ISOUtils.parseInt(ISOUtils.hexString(param.getOnlinePinCapability())));

        // 以下限额为固定值，覆盖上面的 EcTransLimit
        byte[] ecTransLimit1 = new byte[6];
        ecTransLimit1[3]=0x01;

        aidConfig.setEcTransLimit(ecTransLimit1);

        byte[] NciccOffLineFloorLimit = new byte[6];
        NciccOffLineFloorLimit[5]=0x01;
        aidConfig.setNciccOffLineFloorLimit(NciccOffLineFloorLimit);

        byte[] NciccTransLimit = new byte[6];
        NciccTransLimit[2]=0x60;
        aidConfig.setNciccTransLimit(NciccTransLimit);

        byte[] NciccCVMLimit = new byte[6];
        NciccCVMLimit[4]=(byte)0x80;
        aidConfig.setNciccCVMLimit(NciccCVMLimit);

        aidConfig.setEcCapability(0);

        System.out.println("匹配值："+ISOUtils.hexString(param.getMatchIndicator()));
        // Any match indicator other than exactly "00" sets the application selection indicator to
        // 1; "00" leaves it at 0.
        if (!ISOUtils.hexString(param.getMatchIndicator()).equals("00")){
            pos=1;
        }
        System.out.println("重新赋值："+pos);

        System.out.println("随机交易选择指示符："+ISOUtils.parseInt(ISOUtils.hexString(param.getRandomSelectionIndicator())));
        aidConfig.setAppSelectIndicator(pos);

        aidConfig.setCoreConfigType(2);

        // Adding to the controller is the last step, so an exception in any conversion above
        // leaves this AID uninstalled.
        getController().addAid(aidConfig);
        System.out.println(ISOUtils.hexString(param.getAid()) + ":AID添加成功");
        return true;
    }


    /**
     * Parses one public-key reply into a CAPublicKey and registers it under its RID; like
     * installAIDParam it returns true when it completes and signals failure only by throwing.
     */
    private boolean installRIDParam(byte[] responseField) {
        RidParamParser param = new RidParamParser(responseField);
        System.out.println(param);
        // Numeric fields are converted with ISOUtils.bytesToInt over their whole length, so each
        // field's width comes from the parser rather than being fixed here.
        int pos = ISOUtils.bytesToInt(param.getPos(), 0, param.getPos().length, true);
        int index = ISOUtils.bytesToInt(param.getIndex(), 0, param.getIndex().length, true);
        int modelLen = ISOUtils.bytesToInt(param.getModelLen(), 0, param.getModelLen().length, true);
        byte[] modelValue = param.getModelValue();

        byte[] expiryDate = param.getExpiryDate();
        byte[] checkRule = param.getCheckRule();
        // The check value becomes a String using the platform default charset before it is handed
        // to the key object.
        String checkValue = new String(param.getCheckValue());
        CAPublicKey publickKey = new CAPublicKey(pos, index, modelLen, modelValue, expiryDate, checkRule, checkValue);
        getController().addCaPublicKey(param.getRid(), publickKey);
        System.out.println(ISOUtils.bytesToInt(param.getPos(), 0, param.getPos().length, true) + "：公钥添加成功");
        return true;
    }


    /**
     * 计算密钥加密密钥
     */
    public byte[] calcKek(byte[] TMK, byte[] random) {
        // Chains three CryptoUtil calls: TMK and the PK bytes go to decrypt, that result and
        // random go to decrypt again, and the second result and the fixed ASCII string go to
        // encrypt; any failure surfaces as IllegalStateException with the cause kept.
        byte[] key = null;
        try {
            byte[] pk = CryptoUtil.decrypt(TMK, PK.getBytes());
            byte[] sk = CryptoUtil.decrypt(pk, random);
            key = CryptoUtil.encrypt(sk, "1111111111111111".getBytes());
        } catch (Exception e) {
            throw new IllegalStateException("计算密钥加密密钥失败", e);
        }
        return key;
    }

    /**
     * Draws 8 random bytes, turns them into 16 hex characters, encrypts that text with PK via
     * encryptHex and converts the hex result back to bytes.
     */
    public byte[] calcKlk() {
        byte[] randomBytes = new byte[8];
        new SecureRandom().nextBytes(randomBytes);
        String random = ISOUtils.hexString(randomBytes);
        String x = "";
        try {
            x = CryptoUtil.encryptHex(random, PK);
        } catch (Exception e) {
            throw new IllegalStateException("计算密钥失败", e);
        }
        return ISOUtils.hex2byte(x);
    }


    /**
     * Splits one terminal-parameter response into packets, sends each to the host and installs
     * each reply. pos is the count of packets handled in earlier batches, so with 3 before, this
     * batch's progress reads packet 4, 5 and so on. Returns false on the first non-00 code or
     * failed install, leaving later packets unsent.
     */
    public boolean installICCardParams(int pos, byte[] data) throws Exception {
        System.out.println("IC卡终端参数：" + Dump.getHexDump(data));
        // Replacing the field here is what lets loadIcParams read the new follow flag and packet
        // count after this call.
        iccardParam = new IcCardParamParser(data);
        int index = 0;
        for (byte[] body : iccardParam.getPackets()) {
            index++;
            final String progressInfo = String.format(Locale.CHINESE, "更新下载IC卡终端参数，第%d包", index + pos);
            LoadingDialogs.setMessage(getContext(), LoadingDialogs.DialogType.NETWORK, progressInfo);
            // Writes the inherited response field, which loadIcParams also reads, so only the
            // latest reply is kept.
            response = getRequestHandler().downloadAidParam(body);
            Log.i(TAG, "下载AID参数" + index + "响应码：" + ((response != null) ? response.getResponseCode() : "返回码为空"));
            if (!"00".equals(response.getResponseCode()) || !installAIDParam(response.getResponseData()))
                return false;
        }
        return true;
    }

    /**
     * Same flow as installICCardParams, applied to public-key packets through downloadRidParam and
     * installRIDParam.
     */
    public boolean installICRIDParams(int pos, byte[] data) throws Exception {
        System.out.println("IC卡公钥参数：" + Dump.getHexDump(data));
        icRidParam = new IcRidParamParser(data);
        int index = 0;
        for (byte[] body : icRidParam.getPackets()) {
            index++;
            final String progressInfo = String.format(Locale.CHINESE, "更新下载公钥参数，第%d包", index + pos);
            LoadingDialogs.setMessage(getContext(), LoadingDialogs.DialogType.NETWORK, progressInfo);
            response = getRequestHandler().downloadRidParam(body);
            Log.i(TAG, "下载公钥参数" + index + "响应码：" + ((response != null) ? response.getResponseCode() : "返回码为空"));
            if (!"00".equals(response.getResponseCode()) || !installRIDParam(response.getResponseData()))
                return false;
        }
        return true;
    }

    class LoadIcParamsTask extends AsyncTask<String, String, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {
            return loadIcParams(params);
        }

        @Override
        protected void onPreExecute() {
            ActivityUtils.hideKeyboard();
            LoadingDialogs.setMessage(getContext(), LoadingDialogs.DialogType.NETWORK, "正在IC卡参数下载，请稍后");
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
         * Clears the app busy flag before notifying the listener of success or failure; with no
         * listener set, only the flag changes.
         */
        protected void handleResult(Boolean s) {
            super.onPostExecute(s);
            App.getInstance().setBusy(false);

            if (s) {
                if (transHandlerListener != null) {
                    transHandlerListener.onTransSuccess();
                }
            } else {
                if (transHandlerListener != null) {
                    transHandlerListener.onTransFailed();
                }
            }
        }

        protected void updateProgress(String... values) {
            super.onProgressUpdate(values);
        }

        /**
         * Runs two phases in fixed order, terminal parameters then public keys; each phase loops
         * over batches and then sends a closing request with the final packet count. Any exception
         * is printed and returns false, leaving the loaded flag unset.
         */
        protected Boolean loadIcParams(String[] params) {
            try {
                // Dialog updates are posted to the UI thread because this method runs on the
                // background thread.
                getContext().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LoadingDialogs.setMessage(getContext(), LoadingDialogs.DialogType.NETWORK, "下载IC卡终端参数");
                        LoadingDialogs.show();
                    }
                });
                // index counts packets handled so far; it is sent with each request and passed on
                // as the offset for progress numbering.
                int index = 0;
                // 50 表示还有后续参数包
                while (iccardParam == null || iccardParam.getFollowFlag() == 50) {
                    response = getRequestHandler().downloadIcParams(index, false);
                    Log.i(TAG, "下载IC卡终端参数响应码：" + ((response != null) ? response.getResponseCode() : "返回码为空"));
                    if (!"00".equals(response.getResponseCode()))
                        return false;
                    if (!installICCardParams(index, response.getResponseData()))
                        return false;
                    // Example: batches of 4 and then 2 packets leave index at 6, which the closing
                    // request below sends.
                    index = index + iccardParam.getPackets().size();
                }
                getContext().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LoadingDialogs.setMessage(getContext(), LoadingDialogs.DialogType.NETWORK, "结束下载IC卡终端参数");
                    }
                });
                // A non-00 code on this closing request fails the whole task before any public
                // keys are fetched.
                response = getRequestHandler().downloadIcParams(index, true);
                Log.i(TAG, "结束下载IC卡终端参数响应码：" + ((response != null) ? response.getResponseCode() : "返回码为空"));
                if (!"00".equals(response.getResponseCode()))
                    return false;

                getContext().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LoadingDialogs.setMessage(getContext(), LoadingDialogs.DialogType.NETWORK, "下载IC卡公钥参数");
                        LoadingDialogs.show();
                    }
                });
                // The index restarts at zero because key packets are counted separately from
                // terminal-parameter packets.
                index = 0;
                while (icRidParam == null || icRidParam.getFollowFlag() == 50) {
                    response = getRequestHandler().downloadRidParams(index, false);
                    Log.i(TAG, "下载IC卡公钥参数响应码：" + ((response != null) ? response.getResponseCode() : "返回码为空"));
                    if (!"00".equals(response.getResponseCode()))
                        return false;
                    if (!installICRIDParams(index, response.getResponseData()))
                        return false;
                    index = index + icRidParam.getPackets().size();
                }

                getContext().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LoadingDialogs.setMessage(getContext(), LoadingDialogs.DialogType.NETWORK, "结束下载IC卡公钥参数");
                    }
                });
                response = getRequestHandler().downloadRidParams(index, true);
                Log.i(TAG, "结束下载IC卡公钥参数响应码：" + ((response != null) ? response.getResponseCode() : "返回码为空"));
                if (!"00".equals(response.getResponseCode()))
                    return false;

                // Reached only after both closing requests returned 00.
                App.getInstance().getConfig().setIcParamLoaded(true);
                return true;

            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
    }

}
