/*
 * Runs a card balance inquiry by reading a card, taking a PIN and sending a query request, then
 * showing the returned balance. A chip card goes through EMV on a worker thread, and success
 * reaches onRequestOnline. A swiped card reaches onSwiperResult, which sends chip cards back to
 * the insert prompt unless a fallback is under way. Both paths store the card in swipResult and
 * call pinInputHandler. onPinInputResult attaches the PIN and starts QueryTask, which sends the
 * request in the background and, on response code "00", reads the available balance from field 54.
 */
package com.zalraria.trades;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.zalraria.core.RequestData;
import com.zalraria.core.ResponseData;
import com.zalraria.core.protocol.message.TransactionMessage.TransactionRequest;
import com.zalraria.core.protocol.message.TransactionMessage.TransactionResponse;
import com.zalraria.device.CardType;
import com.zalraria.device.ReadCardResult;
import com.zalraria.device.field.Field_54;
import com.zalraria.ui.PwdInputActivity;
import com.zalraria.ui.dialog.TradeProcessDialog;
import com.zalraria.ui.dialog.TradeProcessDialog.TradeStatus;

import java.math.BigDecimal;

/**
 * 余额查询交易
 */
public class QueryTrans extends BaseTrans {
	private static final String TAG = QueryTrans.class.getName();

	/**
	 * Set by onFallback so the next swipe of a chip card is accepted as a swipe instead of being
	 * sent back to the insert prompt again. It is cleared once a swipe is accepted.
	 */
	private boolean isFallBack = false;
	/**
	 * Written in doInBackground and read in onPostExecute to build the failure text. It stays null
	 * when the request throws before assignment.
	 */
	ResponseData resonseData = null;	// 交易响应数据

	public QueryTrans(Bundle bundle, Handler handler) {
		super(bundle, handler);
	}

	@Override
	public void deviceConnected() {

	}

	@Override
	public String getShowMessage() {
		return "请刷卡或插入IC卡...";
	}

	@Override
	public String getTransName() {
		return "查询余额";
	}

	@Override
	public void icCardHandler() {
		// Set before EMV starts so that QueryTask stamps the card type as ICCARD on the request.
		moduleType = CardType.ICCARD;
		// 开启独立线程 启动EMV流程
		new Thread() {
			@Override
			public void run() {
				TradeProcessDialog.show(getContext(), TradeStatus.CARD_READER, "获取卡信息...");

				try {
					// Passes this object as the EMV callback, so results come back through
					// onEmvFinished, onRequestOnline, onFallback or onError. A failure to start is
					// reported through transFails.
					getController().startEmv(QueryTrans.this, 31, null);
				} catch (Exception e) {
					e.printStackTrace();
					transFails("启动EMV流程异常");
				}
			}
		}.start();
	}

	/**
	 * 是否提前打开刷卡器
	 */
	@Override
	public boolean isOpenCardReader() {
		return true;
	}

	@Override
	public void onEmvFinished(boolean success, ReadCardResult swipResult) throws Exception {
		// A failed EMV run is not reported here. Only success goes on to PIN entry.
		if (success)
			onRequestOnline(swipResult);
	}

	@Override
	public void onError(Exception ex) {
		Log.i(TAG, "================onError======================" + ex.getMessage());
		ex.printStackTrace();
		transFails("查余异常");
	}

	@Override
	public void onFallback() throws Exception {
		// 打开线程，重新刷卡
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// Set before the reader reopens so the next onSwiperResult skips the chip-card
					// check.
					isFallBack = true;

					getApp().getSoundUtils().cardRead2Voice();

					// This runs on a worker thread, so the dialog is shown through the UI thread.
					getContext().runOnUiThread(new Runnable() {

						@Override
						public void run() {
							TradeProcessDialog.show(getContext(), TradeStatus.CARD_READER, "读卡异常，请重新刷卡...");
						}
					});

					// Reopens the reader with the same title and amount, and the next read comes
					// back through onSwiperResult.
					getController().openCardReader(handler, getTransName(), "读卡异常，请重新刷卡...", getTxAmount());

				} catch (Exception ex) {
					ex.printStackTrace();
					transFails("打开刷卡器异常");
				}
			}
		}).start();
	}

	@Override
	public void onPinInputResult(byte[] pin) {
		// Expects swipResult to be set already by onRequestOnline or onSwiperResult, since the PIN
		// is attached to it before the network task starts.
		swipResult.setPin(pin);
		QueryTask task = new QueryTask();
		task.execute();
	}

	/**
	 * IC卡请求联机回调
	 * @param swipResult
	 * @throws Exception
	 */
	@Override
	public void onRequestOnline(ReadCardResult swipResult) throws Exception {
		// PIN处理
		getApp().getSoundUtils().pinVoice();
		// Stored so that pinInputHandler and QueryTask work on this card.
		this.swipResult = swipResult;
		pinInputHandler();
	}

	@Override
	public void onSwiperResult(ReadCardResult swipResult) {
		try {
			this.swipResult = swipResult;
			String track2 = swipResult.getSecondTrackData();
			String[] track2s = new String(track2).split("=");
			// Takes the first service-code digit of track 2, after the four expiry digits. For
			// example, "1234567890123456=25122011" gives "25122011" after the split, and
			// substring(4, 5) is "2". A track without "=" throws and reaches the catch below.
			String serviceCode = track2s[1].substring(4, 5);
			//isFallBack 防止当二磁道的服务代码为 "2" or "6" 的时 多次提示错误插卡
			if (!isFallBack && ("2".equals(serviceCode) || "6".equals(serviceCode))) {
				getApp().getSoundUtils().cardRead1Voice();

				TradeProcessDialog.show(getContext(), TradeStatus.CARD_READER, "IC卡，请插卡...");
				getController().openCardReader(handler, getTransName(), "IC卡，请插卡...", getTxAmount());

			} else {
				isFallBack = false;
				//以刷卡器的形式处理卡
				moduleType = CardType.SWIPER;
				pinInputHandler();
			}
		} catch (Exception e) {
			// Any failure while reading the track, including a malformed one, posts empty message
			// 28 to the handler.
			handler.sendEmptyMessage(28);
		}
	}

	/**
	 * 获取密码流程
     */
	@Override
	public void pinInputHandler() {
		getApp().getSoundUtils().pinVoice();
		getContext().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				TradeProcessDialog.show(getContext(), TradeStatus.PIN, "请输入密码");
			}
		});

        // PIN entry uses the device keypad when the device reports one. Otherwise it opens
        // PwdInputActivity with the card number.
        if (getApp().getDeviceType().isHavKeyboard()) {
            pinInput(handler, swipResult.getCardNo(), "请输入密码");
        } else {
            Intent intent = new Intent(getContext(), PwdInputActivity.class);
            intent.putExtra("cardNo", swipResult.getCardNo());
            getContext().startActivity(intent);
        }
	}

	class QueryTask extends AsyncTask<String, String, Boolean> {


		/**
		 * 显示余额结果
		 * @param reponse
		 */
		private void showBalanceResult(TransactionResponse reponse) {
			String s = reponse.getAdditionalAmount();
			
			Field_54 f54 = new Field_54(s.getBytes());
			String availableBalance = f54.getAvailableBalance();

            // The balance string is divided by 100, so "12345" is shown as 123.45.
            BigDecimal amount = new BigDecimal(availableBalance).divide(new BigDecimal("100"));

            TradeProcessDialog.getInstance().setTitle("交易成功");
            TradeProcessDialog.show(getContext(), TradeStatus.TRADE_SUCCESS,
                    "当前账户余额为：" + amount + "元", true, true);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				swipResult.setCardType(moduleType);
				resonseData = RequestHandler.sendQueryRequest(swipResult, new ITransHandler.RequestListener() {

					@Override
					public void request(TransactionRequest request, RequestData requestData) {
						TradeProcessDialog.startCountdown();
					}
				});
				Log.i(TAG, "查余响应码：" + (resonseData != null ? resonseData.getRespCode() : "返回码为空"));

				// Only "00" counts as success. Any other code returns false and is shown in
				// onPostExecute.
				if (!"00".equals(resonseData.getRespCode()))
					return false;
				return true;
			} catch (Exception e) {
				return false;
			}
		}

		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(Boolean result) {

			TradeProcess.instance.finish();
			try {
				if (result) {
					// The balance is parsed from RequestHandler.lastResponseData, not from
					// resonseData.
					TransactionResponse trasactionResponse = RequestHandler.parseResponseData(RequestHandler.lastResponseData);
					showBalanceResult(trasactionResponse);
					if (transHandlerListener != null) {
						getApp().getSoundUtils().successSound();
						transHandlerListener.onTransSucceed();
                    }
				} else {
					getApp().getSoundUtils().faildVoice();
					if (resonseData != null) {
						transFails( "查余失败：" + resonseData.getRespCode()+ " " + resonseData.getRespMsg());
                    } else  {
						transFails( "查余失败：无响应");
                    }
					if (transHandlerListener != null){
						transHandlerListener.onTransFailed();
                    }
				}
				// The trace number is advanced after both success and failure, but not when this
				// block throws.
				upTraceNo(true);
			} catch (Exception e) {
				if (transHandlerListener != null){
					transHandlerListener.onTransFailed();
                }
			}
		}

		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onPreExecute()
		 */
		@Override
		protected void onPreExecute() {

			// onPreExecute runs on the UI thread before doInBackground, so the network dialog and
			// sound come first.
			TradeProcessDialog.show(getContext(), TradeStatus.NETWORK, "正在联机查余...");
			getApp().getSoundUtils().requstVoice();

			super.onPreExecute();
		}

	}

}
