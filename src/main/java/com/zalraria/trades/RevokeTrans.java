/*
 * Reverses the transaction held in the app's TransDetail. A chip card goes through EMV:
 * icCardHandler starts it, and onEmvFinished calls onRequestOnline, which asks for the PIN. A
 * swiped card goes to onSwiperResult, which sends chip cards back to insertion unless this is a
 * fallback. onPinInputResult stores the PIN and runs RevokeTask, which sends the request off the
 * UI thread. For a chip card, a successful revoke then starts second issuance, whose EMV callbacks
 * lead to the signature step. The static isOnline flag keeps a request from being sent twice and
 * is shared by every instance.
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
import com.zalraria.model.TransDetail;
import com.zalraria.ui.PwdInputActivity;
import com.zalraria.ui.dialog.TradeProcessDialog;
import com.zalraria.utils.NumericUtils;
import com.zalraria.utils.PayUtils;

import java.math.BigDecimal;

/**
 * 撤销交易
 */
public class RevokeTrans extends BaseTrans {

  private static final String TAG = RevokeTrans.class.getName();
  //是否已进入联机流程
  private static boolean isOnline = false;
  //判断是否是降级交易
  private boolean isFallBack = false;
  //判断是否是第二次发卡
  public boolean isSecondIssuance = false;
  /**
   * Set by RevokeTask.doInBackground and read by onPostExecute to build the failure text; it stays
   * null if sending threw before returning.
   */
  ResponseData responseData = null;
  /**
   * Taken once at construction; the amount that is shown and sent comes from here, while
   * getTxAmount and the PIN screen read the bundle's "amount" instead.
   */
  private TransDetail transDetail = getApp().getTransDetail();

  public RevokeTrans(Bundle bundle, Handler handler) {
    super(bundle, handler);
  }

  @Override
  public void deviceConnected() {

  }

  @Override
  public String getShowMessage() {
    return "撤销" + "金额:" + PayUtils.formatAmountFTY(
        transDetail.getTxAmt()) + "元" +  "\n请刷卡或插入IC卡...";
  }

  @Override
  public String getTransName() {
    return "撤销";
  }


  @Override
  public Long getTxAmount() {
    // Converts the bundle amount with formatAmountYTF and parses it; any exception during
    // conversion leaves the result at 0.
    String amount = bundle.getString("amount");
    Long txAmt = 0l;
    try {
      //解析交易金额
      txAmt = NumericUtils.parseLong(PayUtils.formatAmountYTF(amount));
    } catch (Exception e) {
    }
    return txAmt;
  }

  @Override
  public void icCardHandler() {
    // Set before the thread starts so that onPostExecute later takes the second-issuance branch.
    moduleType = CardType.ICCARD;
    new Thread() {
      @Override
      public void run() {
        try {
          // Cleared so that onEmvFinished treats this EMV run as a fresh card read.
          RevokeTrans.isOnline = false;
          String amount = PayUtils.formatAmountFTY(transDetail.getTxAmt());
          BigDecimal txAmt = new BigDecimal(amount);
          getController().startEmv(RevokeTrans.this, 2, txAmt);
        } catch (Exception e) {
          transFails("交易异常" + e.getMessage());
        }
      }
    }.start();
  }

  @Override
  public boolean isOpenCardReader() {
    return true;
  }

  @Override
  public void onEmvFinished(boolean success, ReadCardResult swipResult) throws Exception {
    // Once second issuance has started, this callback ends the revoke and goes to signature
    // whatever the success flag is.
    if (this.isSecondIssuance) {
      signature("撤销成功",false);
    } else if (!RevokeTrans.isOnline) {
      if (success) {
        this.swipResult = swipResult;
        onRequestOnline(swipResult);
      } else {
        transFails("撤销失败");
      }
    }
  }

  @Override
  public void onError(Exception e) {
    // A failure during second issuance only clears the flag, because the revoke has already
    // succeeded online.
    if (this.isSecondIssuance) {
      this.isSecondIssuance = false;
    } else {
      transFails("交易异常，试重试");
    }
  }

  @Override
  public void onFallback() throws Exception {
    new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          // With isFallBack set, the next onSwiperResult accepts a chip card's track data as
          // magnetic instead of asking for insertion again.
          RevokeTrans.this.isFallBack = true;
          showMessage("读卡异常，请重新刷卡...");
          // This runs on a worker thread, so the dialog is posted to the UI thread.
          getContext().runOnUiThread(new Runnable() {
            @Override
            public void run() {
              TradeProcessDialog.show(getContext(), TradeProcessDialog.TradeStatus.CARD_READER,
                  "读卡异常，请重新刷卡...");
            }
          });
          String amount = bundle.getString("amount");
          getController().openCardReader(handler, getTransName(), "读卡异常，请重新刷卡...",
              getTxAmount());
          getApp().getSoundUtils().cardRead2Voice();
        } catch (Exception ex) {
          ex.printStackTrace();
          transFails("打开刷卡器异常");
        }
      }
    }).start();
  }

  @Override
  public void onPinInputResult(byte[] pin) {
    // swipResult was stored by onRequestOnline or onSwiperResult before the PIN was requested.
    swipResult.setPin(pin);
    new RevokeTask().execute();
  }

  @Override
  public void onRequestOnline(ReadCardResult swipResult) throws Exception {
    // Set before the PIN step so that RevokeTask is allowed to send and repeated EMV completions
    // are ignored.
    RevokeTrans.isOnline = true;
    this.swipResult = swipResult;
    pinInputHandler();
  }

  @Override
  public void onSwiperResult(ReadCardResult swipResult) {
    try {
      RevokeTrans.isOnline = true;
      this.swipResult = swipResult;
      String trackData = new String(swipResult.getSecondTrackData());
      // Track 2 holds PAN=YYMM followed by the service code, so index 4 after "=" is the first
      // service-code digit. For example, "=2512201" gives "2", which marks a chip card. A track
      // with no "=" throws here and ends in message 28.
      String card_div = trackData.split("=")[1].substring(4, 5);
      //判断卡类型
      if (!this.isFallBack && ("2".equals(card_div) || "6".equals(card_div))) {
        showMessage("IC卡，请插卡...");
        getApp().getSoundUtils().cardRead1Voice();
        //判断是否是IC卡，如果是IC卡则提示客户插卡，再次读取IC卡进行交易
        TradeProcessDialog.show(getContext(), TradeProcessDialog.TradeStatus.CARD_READER,
            "IC卡，请插卡...");
        String amount = bundle.getString("amount");
        String msg = "交易金额" + amount + "元" + "\n" + "IC卡，请插卡...";
        getController().openCardReader(handler, getTransName(), msg, getTxAmount());
        return;
      }
      //磁条卡交易
      this.isFallBack = false;
      this.moduleType = CardType.SWIPER;
      pinInputHandler();
    } catch (Exception e) {
      handler.sendEmptyMessage(28);
    }
  }

  @Override
  public void pinInputHandler() {
    getApp().getSoundUtils().pinVoice();
    // This can be reached from worker threads, so the dialog is posted to the UI thread.
    getContext().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        TradeProcessDialog.show(getContext(), TradeProcessDialog.TradeStatus.PIN, "请输入密码");
      }
    });
    // Devices with a keypad read the PIN through pinInput; the others open PwdInputActivity with
    // the card number and the amount prefixed by ￥.
    if (getApp().getDeviceType().isHavKeyboard()) {
      pinInput(handler, swipResult.getCardNo(), "请输入密码");
    } else {
      Intent it = new Intent(getContext(), PwdInputActivity.class);
      it.putExtra("cardNo", swipResult.getCardNo());
      it.putExtra("amount", "￥" + bundle.getString("amount"));
      getContext().startActivity(it);
    }
  }

  /**
   * doInBackground returns true only for response code "00"; onPostExecute acts on that result on
   * the UI thread.
   */
  class RevokeTask extends AsyncTask<String, String, Boolean> {

    @Override
    protected Boolean doInBackground(String... params) {
      Boolean flag = false;
      try {
        // If no online stage was entered, this returns false without sending any request.
        if (!RevokeTrans.isOnline) {
          return false;
        }
        // The card type and the TransDetail amount are copied onto the read result so that the
        // request carries them.
        RevokeTrans.this.swipResult.setCardType(moduleType);
        RevokeTrans.this.swipResult.setAmount(transDetail.getTxAmt());
        responseData = RequestHandler.sendRevokeRequest(swipResult, transDetail,
            new ITransHandler.RequestListener() {
              @Override
              public void request(TransactionMessage.TransactionRequest request,
                  RequestData requestData) {
                TradeProcessDialog.startCountdown();
              }
            });
        Log.i(TAG,
            "撤销响应码：" + (responseData != null ? responseData.getRespCode() : "返回码为空"));
        // Any exception while sending or reading the response, including a null response, leaves
        // flag false.
        if (!"00".equals(responseData.getRespCode())) {
          return false;
        }
        flag = true;
      } catch (Exception e) {
      }
      return flag;
    }

    @Override
    protected void onPostExecute(Boolean result) {
      TradeProcess.instance.finish();
      try {
        // Both branches advance the trace number, so a failed revoke still uses up a number.
        if (result) {
          if (moduleType == CardType.ICCARD) {
            //标志二次发卡
            isSecondIssuance = true;
            TransactionMessage.TransactionResponse response = RequestHandler
                .parseResponseData(RequestHandler.lastResponseData);
            getController().secondIssuance(response.getResponseCode(), response.getIcCardTranData());
          } else if (moduleType == CardType.SWIPER) {
            signature("撤销成功",false);
          }
          //更新流水号
          upTraceNo(true);
          if (RevokeTrans.this.transHandlerListener != null) {
            RevokeTrans.this.transHandlerListener.onTransSucceed();
          }
        } else {
          // When no response was received, a general failure message is shown.
          if (responseData != null) {
            transFails(
                "撤销失败：" + responseData.getRespCode() + " " + responseData.getRespMsg());
          } else {
            transFails("撤销失败");
          }
          //更新流水号
          upTraceNo(true);
          if (RevokeTrans.this.transHandlerListener != null) {
            RevokeTrans.this.transHandlerListener.onTransFailed();
          }
        }
      } catch (Exception e) {
        if (RevokeTrans.this.transHandlerListener != null) {
          RevokeTrans.this.transHandlerListener.onTransFailed();
        }
      }
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      // The dialog and countdown start before the background send; the request listener restarts
      // the countdown when the request goes out.
      TradeProcessDialog.show(getContext(), TradeProcessDialog.TradeStatus.NETWORK,
          "正在撤销交易，请稍后");
      TradeProcessDialog.startCountdown();
    }
  }
}
