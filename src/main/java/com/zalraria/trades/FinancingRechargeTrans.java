/*
 * Runs a financing top-up by card: an IC card is read by the EMV kernel, and a swiped card is
 * either sent back for insertion when its service code marks a chip or accepted as magnetic
 * stripe. Both routes lead to PIN entry, whose result starts QuickPayTask to send the request with
 * sceneType 3. isOnline, static and so shared by every instance, records that a read reached the
 * online step and is the gate QuickPayTask checks before sending. The task's outcome leads to the
 * signature screen, IC second issuance or a failure message, and advances the trace number on
 * success and on failure.
 */
package com.zalraria.trades;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.zalraria.core.RequestData;
import com.zalraria.core.ResponseData;
import com.zalraria.core.protocol.message.TransactionMessage;
import com.zalraria.device.CardType;
import com.zalraria.device.ReadCardResult;
import com.zalraria.model.TradeInfo;
import com.zalraria.ui.ElectronicSignatureActivity;
import com.zalraria.ui.PwdInputActivity;
import com.zalraria.ui.dialog.TradeProcessDialog;
import com.zalraria.utils.NumericUtils;
import com.zalraria.utils.PayUtils;
import com.zalraria.utils.UserUtils;

import java.math.BigDecimal;

public class FinancingRechargeTrans extends BaseTrans {
    private static final String TAG = FinancingRechargeTrans.class.getName();

    /**
     * Static, so every instance shares it: icCardHandler clears it, while onRequestOnline and
     * onSwiperResult set it.
     */
    private static boolean isOnline = false;
    /**
     * Set by onFallback so a chip card swiped next is taken as magnetic stripe; cleared when a
     * swipe is accepted.
     */
    private boolean isFallBack = false;// 是否是FallBack处理
    /**
     * While true, onError absorbs one error instead of failing the already approved trade.
     */
    public boolean isSecondIssuance = false;// 是否二次发卡

    public FinancingRechargeTrans(Bundle bundle, Handler handler) {
        super(bundle, handler);
    }

    @Override
    public String getShowMessage() {
        return "交易金额" + bundle.getString("amount") + "元\n" + "请刷卡或插入IC卡...";
    }

    @Override
    public String getTransName() {
        return "理财充值";
    }

    @Override
    public Long getTxAmount() {
        // Used as the amount for reader prompts; any exception while formatting or parsing is
        // swallowed and yields 0.
        String amountYtfMatted = bundle.getString("amount");
        Long txAmount = 0l;
        try {
            amountYtfMatted = PayUtils.formatAmountYTF(amountYtfMatted);
            txAmount = NumericUtils.parseLong(amountYtfMatted);
        } catch (Exception e) {

        }
        return txAmount;
    }

    /********************* IC卡执行代码 *********************/

    @Override
    public void icCardHandler() {
        moduleType = CardType.ICCARD;
        new Thread() {
            @Override
            public void run() {
                try {
                    // Reset before EMV starts so onEmvFinished accepts the coming result and the
                    // task sends nothing before a read completes.
                    isOnline = false;

                    String amount1 = bundle.getString("amount");
                    // Runs on a worker thread; an amount string the BigDecimal constructor rejects
                    // throws here and fails the trade.
                    getController().startEmv(FinancingRechargeTrans.this, 0,
                            new BigDecimal(amount1));
                } catch (Exception e) {
                    transFails("交易异常" + e.getMessage());
                }
            }
        }.start();
    }

    @Override
    public void onEmvFinished(boolean isSuccess, ReadCardResult result)
            throws Exception {
        // Once online, further finish callbacks are ignored so PIN entry does not start twice.
        if (!isOnline) {
            if (isSuccess) {
                swipResult = result;
                onRequestOnline(swipResult);
            } else {
                transFails("读卡失败，交易取消");
            }
        }
    }

    @Override
    public void onRequestOnline(final ReadCardResult result) throws Exception {
        // Setting isOnline here is what later lets QuickPayTask send the request.
        isOnline = true;
        swipResult = result;

        pinInputHandler();
    }

    @Override
    public void onError(Exception e) {
        // An error during second issuance only clears the flag; any other error ends the trade
        // with a retry message.
        if (isSecondIssuance) {
            isSecondIssuance = false;
        } else {
            transFails("交易异常,请重试");
        }
    }

    @Override
    public void onFallback() throws Exception {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Set before the reader reopens so the next swipe of a chip card proceeds as
                    // magnetic stripe.
                    isFallBack = true;
                    getContext().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            TradeProcessDialog.show(getContext(),
                                    TradeProcessDialog.TradeStatus.CARD_READER, "读卡异常，请重新刷卡...");
                        }
                    });

                    // The prompt is posted to the UI thread while the reader is opened from this
                    // worker thread; a failure to open ends the trade.
                    getController().openCardReader(handler, getTransName(), "读卡异常，请重新刷卡...",
                            getTxAmount());
                    getApp().getSoundUtils().cardRead2Voice();
                } catch (Exception e) {
                    e.printStackTrace();
                    transFails("打开刷卡器异常");
                }
            }
        }).start();
    }

    // 获取pin后做进一步操作，例如联网等
    @Override
    public void onPinInputResult(byte[] encrypt) {
        // The encrypted PIN is stored on swipResult, which QuickPayTask then reads on its
        // background thread.
        swipResult.setPin(encrypt);
        new QuickPayTask().execute();
    }

	/*********************** 磁条卡执行代码 ************************/

    @Override
    public void onSwiperResult(ReadCardResult result) {
        try {
            isOnline = true;
            swipResult = result;
            // Track 2 is split at '='; the part after it begins with the four-digit expiry, so
            // index 4 is the first service-code digit, e.g. '4912201...' gives expiry 4912 and
            // digit '2'.
            String secondTrackData = new String(result.getSecondTrackData());
            String[] arr = secondTrackData.split("=");
            String track2 = arr[1];
            String serviceCode = track2.substring(4, 5);

            // A first digit of 2 or 6 marks a chip card, so unless this follows a fallback the
            // reader reopens asking for insertion and no PIN is requested.
            if (!isFallBack
                    && ("2".equals(serviceCode) || "6"
                    .equals(serviceCode))) {
                getApp().getSoundUtils().cardRead1Voice();
                TradeProcessDialog.show(getContext(), TradeProcessDialog.TradeStatus.CARD_READER,
                        "IC卡，请插卡...");
                String message = "交易金额" + bundle.getString("amount") + "元\n"
                        + "IC卡，请插卡...";
                getController().openCardReader(handler, getTransName(), message,
                        getTxAmount());
            } else {
                // Reached for a non-chip card or a swipe after fallback; the fallback flag is
                // consumed here.
                isFallBack = false;
                moduleType = CardType.SWIPER;
                pinInputHandler();
            }
        } catch (Exception e) {
            // Any exception, such as track data without '=' or too short to cut at index 4, is
            // reported to the handler as message 28 and no PIN is asked.
            handler.sendEmptyMessage(28);
        }

    }

    @Override
    public void pinInputHandler() {
        getApp().getSoundUtils().pinVoice();
        getContext().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TradeProcessDialog.show(getContext(), TradeProcessDialog.TradeStatus.PIN, "请输入密码");
            }
        });

        // Devices with their own keypad take the PIN through pinInput; otherwise PwdInputActivity
        // collects it, showing the card number and amount.
        if (getApp().getDeviceType().isHavKeyboard()) {
            pinInput(handler, swipResult.getCardNo(), "请输入密码");
        } else {
            Intent intent = new Intent(getContext(), PwdInputActivity.class);
            intent.putExtra("cardNo", swipResult.getCardNo());
            intent.putExtra("amount", "￥" + bundle.getString("amount"));
            getContext().startActivity(intent);
        }
    }

    @Override
    public boolean isOpenCardReader() {
        return true;
    }

    @Override
    public void deviceConnected() {
    }

    /**
     * Sends the top-up off the UI thread; isGetTransDetailSuccess and tradeInfo carry a recovered
     * result from doInBackground to onPostExecute.
     */
    class QuickPayTask extends AsyncTask<String, String, Boolean> {
        private boolean isGetTransDetailSuccess = false;
        TradeInfo tradeInfo = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            getApp().getSoundUtils().requstVoice();
            getContext().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    TradeProcessDialog.show(getContext(),
                            TradeProcessDialog.TradeStatus.NETWORK, "正在充值请求，请稍后");
                }
            });
        }

        @Override
        protected Boolean doInBackground(String... arg0) {
            boolean success = false;

            try {
                // Without a completed card read nothing is sent, and the task reports failure.
                if (!isOnline) {
                    return false;
                }
                String amount = bundle.getString("amount");// 交易金额
                amount = PayUtils.formatAmountYTF(amount);
                swipResult.setAmount(amount);
                swipResult.setCardType(moduleType);
                // The formatted amount and the card type are set on swipResult, and sceneType 3 is
                // added to its params before sending.
                swipResult.getParams().put("sceneType", "3");
                ResponseData data = RequestHandler.sendConsumeRequest(
                        swipResult, new ITransHandler.RequestListener() {

                            @Override
                            public void request(TransactionMessage.TransactionRequest request,
                                                RequestData data) {
                                // Called from the request listener, starting the dialog's
                                // countdown while the request is under way.
                                TradeProcessDialog.startCountdown();
                            }
                        });
                Log.i(TAG,
                        "充值响应码："
                                + (data != null ? data.getRespCode() : "返回码为空"));

                "A0".equals(data.getRespCode());
                // In the normal path only response code 00 counts as success; a null response
                // makes getRespCode throw, which lands in the recovery branch.
                success = "00".equals(data
                        .getRespCode()) ? true : false;
            } catch (Exception e) {
                e.printStackTrace();
                // When sending throws, the stored last transaction detail is compared with the
                // last ISO request by appFlowNo; a match means the top-up went through, so it is
                // reported as success.
                tradeInfo = UserUtils
                        .getLastTransDetail(FinancingRechargeTrans.this.getContext());
                if (tradeInfo != null && RequestHandler.lastIsoRequest != null
                        && tradeInfo.appFlowNo.equals(RequestHandler.lastIsoRequest
                        .getAppFlowNo())) {
                    isGetTransDetailSuccess = true;
                    success = true;
                } else {
                    success = false;
                }
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            try {
                // Closing the process screen inside the try means an exception here also ends in
                // onTransFailed.
                TradeProcess.instance.finish();
                boolean isNotInvokeTransFails = false;

                if (result) {
                    // A recovered top-up goes straight to the signature screen with the stored
                    // detail, without second issuance.
                    if (isGetTransDetailSuccess) {
                        getApp().setTradeInfo(tradeInfo);
                        Intent intent = new Intent(FinancingRechargeTrans.this
                                .getContext(),
                                ElectronicSignatureActivity.class);
                        FinancingRechargeTrans.this.getContext().startActivity(
                                intent);
                    } else {
                        if (moduleType == CardType.ICCARD) {
                            // Set before secondIssuance so an error it reports is absorbed by
                            // onError; the code and IC data parsed from the last response are sent
                            // back to the card.
                            isSecondIssuance = true;
                            TransactionMessage.TransactionResponse response = RequestHandler
                                    .parseResponseData(RequestHandler.lastResponseData);
                            getController().secondIssuance(
                                    response.getResponseCode(),
                                    response.getIcCardTranData());
                        }
                        signature("充值成功", false);
                    }
                    // The trace number advances on success here and on failure below.
                    upTraceNo(true);
                    if (transHandlerListener != null) {
                        transHandlerListener.onTransSucceed();
                    }
                } else {
                    upTraceNo(true);
                    if (RequestHandler.lastResponseData != null) {
                        transFails("充值失败："
                                + RequestHandler.lastResponseData.getRespCode() + " "
                                + RequestHandler.lastResponseData.getRespMsg());
                        // For code 98, and when there was no response at all, onTransFailed is not
                        // called; transFails still shows the message.
                        if ("98".equals(RequestHandler.lastResponseData
                                .getRespCode())) {
                            isNotInvokeTransFails = true;
                        }
                    } else {
                        transFails("充值失败：无响应");
                        isNotInvokeTransFails = true;
                    }

                    if (transHandlerListener != null && !isNotInvokeTransFails) {
                        transHandlerListener.onTransFailed();
                    }
                }
            } catch (Exception e) {
                // Any exception while handling the outcome is reported to the listener as a
                // failure.
                if (transHandlerListener != null) {
                    transHandlerListener.onTransFailed();
                }
            }

        }
    }
}
