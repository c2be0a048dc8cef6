/*
 * Reverses the earlier transaction held in the app's TransDetail by sending a revoke request for
 * its original amount. A swipe or an EMV online request marks the flow as online and leads to PIN
 * entry; onPinInputResult then starts RevokeTask, which sends the request in the background. For
 * chip cards a successful reply is passed back to the card as a second issuance, and onEmvFinished
 * then triggers the signature; for swipes the signature follows at once. The static isOnline and
 * the isSecondIssuance flag decide which branch each EMV callback takes.
 */
package com.zalraria.pospay;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.zalraria.config.AppConfig;
import com.zalraria.device.CardSwipeResult;
import com.zalraria.device.reader.module.ModuleType;
import com.zalraria.model.TransDetail;
import com.zalraria.ui.App;
import com.zalraria.ui.PwdInputActivity;
import com.zalraria.ui.dialog.LoadingDialogs;
import com.zalraria.utils.ActivityUtils;
import com.zalraria.utils.FormatUtils;

import java.math.BigDecimal;

public class RevokeTrans extends BaseTrans {
    private static final String TAG = RevokeTrans.class.getName();
    private boolean isFallBack = false;
    /**
     * The flag is static, so it is shared by every RevokeTrans instance. It is set true by a swipe
     * or an online request and cleared when an EMV process starts; RevokeTask refuses to send
     * while it is false.
     */
    private static boolean isOnline = false;
    /**
     * Marks that the host reply was passed back to the card. This routes the next onEmvFinished to
     * the signature and makes the next onError clear the flag silently.
     */
    public boolean isSecondIssuance = false;
    /**
     * The transaction to revoke is read once, when this object is created, and its amount is used
     * both for display and for the request.
     */
    private TransDetail transDetail = App.getInstance().getTransDetail();
    class RevokeTask extends AsyncTask<String, String, Boolean> {

        public RevokeTask() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ActivityUtils.showProgress();
            LoadingDialogs.show(getContext(),LoadingDialogs.DialogType.NETWORK,"正在撤销交易，请稍后");
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // The network dialog is closed before the outcome is handled, so the follow-up screens
            // replace it.
            LoadingDialogs.dismiss();
            onRevokeResult(success);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            return performRevoke(params);
        }

        protected Boolean performRevoke(String... params){
            Boolean success = false;
            try {
                if(!isOnline){
                    return false;
                }
                swipResult.setModuleType(moduleType);
                // The amount sent is the original transaction's amount, not one entered by the
                // user.
                swipResult.setAmount(transDetail.getTxAmt());
                response = getRequestHandler().revoke(swipResult,transDetail);
                Log.i(TAG, "撤销响应码："+(response!=null?response.getResponseCode():"返回码为空"));
                // Only a non-null reply with code "00" counts as success; exceptions are logged
                // and yield false.
                if (response == null || !"00".equals(response.getResponseCode())) {
                    return false;
                }else{
                    success = true;
                }
            } catch (Exception e) {
                Log.e(TAG, "撤销异常", e);
            }
            return success;
        }

        protected void onRevokeResult(Boolean success){
            try {
                // Clears the running flag first, so a new transaction can start even if handling
                // the result throws.
                App.getInstance().setTransRunning(false);
                if(success){
                    if (moduleType == ModuleType.ICCARD){
                        isSecondIssuance = true;
                        // For chip cards the host's response code and IC data go back to the card.
                        // The signature waits until the card finishes and onEmvFinished sees
                        // isSecondIssuance.
                        getController().secondIssuance(response.getResponseCode(), response.getIcData());
                    }else if (moduleType == ModuleType.SWIPER){
                        signature(2);
                    }
                    // The trace number is advanced in both branches, so a revoke that fails also
                    // uses up its number.
                    upTraceNo(true);
                    if(transHandlerListener != null){
                        transHandlerListener.onSuccess();
                    }
                }else{
                    if(getRequestHandler().getLastResult() != null){
                        transFails("撤销失败："+getRequestHandler().getLastResult().getRespCode()+" "+getRequestHandler().getLastResult().getRespMsg());
                    }else{
                        transFails("撤销失败");
                    }
                    upTraceNo(true);
                    if(transHandlerListener != null){
                        transHandlerListener.onFailure();
                    }
                }
            } catch (Exception e) {
                if(transHandlerListener != null){
                    transHandlerListener.onFailure();
                }
            }

        }

    }
    public RevokeTrans(Bundle bundle, Handler handler) {
        super(bundle, handler);
    }

    @Override
    public String getTransName() {
        return "撤销";
    }

    @Override
    public String getShowMessage() {
        // The amount is formatted by FormatUtils from the stored transaction amount, ahead of the
        // card prompt on its own line.
        String trans_money = FormatUtils.formatAmount(transDetail.getTxAmt());
        return "撤销金额:"+trans_money+"元\r\n"+"请刷卡或插入IC卡...";
    }

    @Override
    public boolean isOpenCardRead() {
        return true;
    }

    @Override
    public void deviceConnected() {
    }

    @Override
    public void onPinInputResult(byte[] ksnAndPin) {
        swipResult.setPinData(ksnAndPin);
        new RevokeTask().execute();
    }

    @Override
    public void onSwiperResult(CardSwipeResult result) {
        try {
            isOnline = true;
            swipResult = result;
            byte[] track = result.getTrack2();
            String track2 = new String(track);
            String[] songArr = track2.split("=");
            // The same track 2 service-code check as the balance inquiry: a first digit of 2 or 6
            // sends a chip card back to the reader unless this is a fallback swipe.
            String service = songArr[1].substring(4, 5);
            if(!isFallBack && ("2".equals(service) || "6".equals(service))){
                showMessage("IC卡，请插卡...");
                ActivityUtils.showIcCardPrompt();
                LoadingDialogs.show(getContext(),LoadingDialogs.DialogType.CARD_READER,"IC卡，请插卡...");
                // The reader prompt takes its amount from the "amount" entry in the bundle, not
                // from transDetail.
                String amount = bundle.getString("amount");
                String message = new StringBuilder().append("交易金额").append(amount).append("元\r\nIC卡，请插卡...").toString();
                getController().openCardReader(handler, getTransName(), message);
            }else {
                isFallBack = false;
                moduleType = ModuleType.SWIPER;
                pinInputHandler();
            }
        } catch (Exception e) {
            handler.sendEmptyMessage(28);
        }
    }

    @Override
    public void onRequestOnline(CardSwipeResult result) throws Exception {
        isOnline = true;
        swipResult = result;
        pinInputHandler();
    }

    @Override
    public void onEmvFinished(boolean arg0, CardSwipeResult result)
            throws Exception {
        // Three cases: after a second issuance this only starts the signature. Before going
        // online, success continues to the PIN step and failure ends the revoke. Once online
        // without a second issuance, nothing happens.
        if (isSecondIssuance){
            signature(2);
        }else if(!isOnline){
            if(arg0){
                swipResult = result;
                onRequestOnline(result);
            }else{
                transFails("撤销失败");
            }
        }
    }

    @Override
    public void onError(Exception e) {
        // An error reported during the second issuance only resets the flag and does not fail the
        // revoke, because the host has already approved it.
        if (isSecondIssuance){
            isSecondIssuance = false;
            return;
        }
        transFails("交易异常，试重试");
    }

    @Override
    public void icCardHandler() {
        moduleType = ModuleType.ICCARD;
        new Thread() {
            public void run() {
                try {
                    // The flag is cleared before EMV starts, so that a later onEmvFinished can
                    // take the online path.
                    isOnline = false;
                    String amount = FormatUtils.formatAmount(transDetail.getTxAmt());
                    // The formatted amount is parsed back into a BigDecimal for the EMV process.
                    // This relies on formatAmount yielding plain decimal text, since any other
                    // text makes the constructor throw and the revoke fails.
                    BigDecimal originAmount = new BigDecimal(amount);
                    getController().startEmvProcess(RevokeTrans.this, 0x02,0x01, originAmount, true);
                } catch (Exception e) {
                    transFails("电子现金交易异常"+e.getMessage());
                }
            }
        }.start();
    }

    @Override
    public void pinInputHandler() {
        ActivityUtils.prepareInput();
        getContext().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LoadingDialogs.show(getContext(),LoadingDialogs.DialogType.PIN,"请输入密码");
            }
        });
        if (AppConfig.getInstance().getDeviceInfo().isHavKeyboard()) {
            getPinInput(handler,swipResult.getCardNo(),"请输入密码");
        }else{
            Intent it = new Intent(getContext(),PwdInputActivity.class);
            it.putExtra("cardNo",swipResult.getCardNo());
            String amount = bundle.getString("amount");
            // The PIN screen shows the bundle amount with a currency sign in front.
            it.putExtra("amount","￥"+amount);
            getContext().startActivity(it);
        }
    }

    @Override
    public void onFallback() throws Exception {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The flag is set before the reader reopens, so the next swipe is treated as
                    // magnetic even for a chip card.
                    isFallBack = true;
                    showMessage("交易异常，请重新刷卡...");
                    getContext().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LoadingDialogs.show(getContext(),LoadingDialogs.DialogType.CARD_READER,"交易异常，请重新刷卡...");
                        }
                    });
                    getController().openCardReader(handler, getTransName(), "交易异常，请重新刷卡...");
                    ActivityUtils.stopCardReading();
                } catch (Exception e) {
                    e.printStackTrace();
                    transFails("打开刷卡器异常");
                }
            }
        }).start();
    }
}
