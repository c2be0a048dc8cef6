/*
 * Runs a card payment: an IC card is read by the EMV kernel, and a swiped card is either sent back
 * for insertion when its service code marks a chip or accepted as magnetic stripe. Both routes end
 * in PIN entry, and the PIN result starts ConsumeTask, which sends the request and then moves to
 * signature, IC second issuance or a failure message. isOnline, which is static and so shared by
 * every instance, records that a read reached the online step, and both onEmvFinished and
 * ConsumeTask check it.
 */
package com.zalraria.trades;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.zalraria.App;
import com.zalraria.core.RequestData;
import com.zalraria.core.ResponseData;
import com.zalraria.core.protocol.message.TransactionMessage;
import com.zalraria.device.CardType;
import com.zalraria.device.DeviceType;
import com.zalraria.device.ReadCardResult;
import com.zalraria.model.TradeInfo;
import com.zalraria.ui.ElectronicSignatureActivity;
import com.zalraria.ui.PwdInputActivity;
import com.zalraria.ui.dialog.TradeProcessDialog;
import com.zalraria.utils.NumericUtils;
import com.zalraria.utils.PayUtils;
import com.zalraria.utils.UserUtils;

import java.math.BigDecimal;

public class ConsumeTrans extends BaseTrans {
	private static final String TAG = ConsumeTrans.class.getName();
	private static boolean isOnline = false;
	/**
	 * Set by onFallback so that a chip card swiped next is accepted as magnetic stripe instead of
	 * being sent back to insertion; cleared once a swipe is accepted.
	 */
	private boolean isFallBack = false;

	/**
	 * True while second issuance runs after an approved IC trade, so onError clears it once
	 * instead of failing the trade.
	 */
	public boolean isSecondIssuance = false;

	public ConsumeTrans(Bundle bundle, Handler handler) {
		super(bundle, handler);
	}

	@Override
	public String getShowMessage() {
		return "交易金额" + bundle.getString("amount") + "元\n" + "请刷卡或插入IC卡...";
	}

	@Override
	public String getTransName() {
		return "收款";
	}

	@Override
	public Long getTxAmount() {
		// Any exception while formatting or parsing the amount extra leaves the result at 0.
		String amountYtfMatted = bundle.getString("amount");
		Long txAmount = 0l;
		try {
			amountYtfMatted = PayUtils.formatAmountYTF(amountYtfMatted);
			txAmount = NumericUtils.parseLong(amountYtfMatted);
		} catch (Exception e) {

		}
		return txAmount;
	}

	@Override
	public void icCardHandler() {
		moduleType = CardType.ICCARD;
		new Thread() {
			@Override
			public void run() {
				try {
					// Cleared before EMV starts so onEmvFinished accepts the coming result and
					// ConsumeTask sends nothing until a read reaches the online step.
					isOnline = false;

					String amount = bundle.getString("amount");
					// Runs on a worker thread; an amount string the BigDecimal constructor rejects
					// throws here and ends the trade through transFails.
					getController().startEmv(ConsumeTrans.this, 0,
							new BigDecimal(amount));
				} catch (Exception e) {
					transFails("交易异常" + e.getMessage());
				}
			}
		}.start();
	}

	@Override
	public void onEmvFinished(boolean isSuccess, ReadCardResult result)
			throws Exception {
		// Once online, later finish callbacks are ignored, so PIN entry is not started a second
		// time.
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
		isOnline = true;
		swipResult = result;

		pinInputHandler();
	}

	@Override
	public void onError(Exception e) {
		// An error raised while second issuance is running is absorbed once by clearing the flag;
		// any other error fails the trade.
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
					// Set before the reader reopens so the next onSwiperResult accepts a chip
					// card's swipe.
					isFallBack = true;
					getContext().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							TradeProcessDialog.show(getContext(),
									TradeProcessDialog.TradeStatus.CARD_READER, "读卡异常，请重新刷卡...");
						}
					});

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

	@Override
	public void onPinInputResult(byte[] encrypt) {
		swipResult.setPin(encrypt);
		new ConsumeTask().execute();
	}

	@Override
	public void onSwiperResult(ReadCardResult result) {
		try {
			isOnline = true;
			swipResult = result;
			try {
				// Track 2 is split at '='; the part after it begins with the four-digit expiry
				// date, so index 4 is the first service-code digit, e.g. '4912201...' gives expiry
				// 4912 and digit '2'.
				String secondTrackData = new String(result.getSecondTrackData());
				String[] arr = secondTrackData.split("=");
				String track2 = arr[1];
				String serviceCode = track2.substring(4, 5);

				// A first service-code digit of 2 or 6 marks a chip card, so unless this swipe
				// follows a fallback the reader reopens asking for insertion and the return skips
				// PIN entry.
				if (!isFallBack
						&& ("2".equals(serviceCode) || "6"
								.equals(serviceCode))) {
					getApp().getSoundUtils().cardRead1Voice();
					TradeProcessDialog.show(getContext(),
							TradeProcessDialog.TradeStatus.CARD_READER, "IC卡，请插卡...");
					String message = "交易金额" + bundle.getString("amount")
							+ "元\n" + "IC卡，请插卡...";
					getController().openCardReader(handler, getTransName(),
							message, getTxAmount());
					return;
				}
			} catch (Exception e) {
				// 磁道数据无法解析时按磁条卡处理
			}
			// Reached for a non-chip service code, after a fallback, or when the track data cannot
			// be parsed.
			isFallBack = false;
			moduleType = CardType.SWIPER;
			pinInputHandler();
		} catch (Exception e) {
			handler.sendEmptyMessage(28);
		}

	}

	@Override
	public void pinInputHandler() {
		getApp().getSoundUtils().pinVoice();
		getContext().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				TradeProcessDialog.show(getContext(), TradeProcessDialog.TradeStatus.PIN,
						"请输入密码");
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
	public void deviceConnected() {

	}

	@Override
	public boolean isOpenCardReader() {
		return true;
	}

	/**
	 * isGetTransDetailSuccess and tradeInfo carry a recovered result from doInBackground to
	 * onPostExecute; isMultiRateConsume records that a rate extra was supplied.
	 */
	class ConsumeTask extends AsyncTask<String, String, Boolean> {
		private boolean isGetTransDetailSuccess = false;
		TradeInfo tradeInfo = null;
		private boolean isMultiRateConsume = false;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			getApp().getSoundUtils().requstVoice();
			getContext().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					TradeProcessDialog.show(getContext(),
							TradeProcessDialog.TradeStatus.NETWORK, "正在收款请求，请稍后");
				}
			});
		}

		@Override
		protected Boolean doInBackground(String... arg0) {
			boolean success = false;

			try {
				// Nothing is sent unless a card read reached the online step, and the task then
				// reports failure.
				if (!isOnline) {
					return false;
				}
				String amount = bundle.getString("amount");// 交易金额
				String rate = bundle.getString("rate");
				amount = PayUtils.formatAmountYTF(amount);
				swipResult.setAmount(amount);
				swipResult.setCardType(moduleType);
				swipResult.getParams().put("sceneType", "1");
				if (rate != null) {
					isMultiRateConsume = true;
				}
				// The rate extra is passed on even when null; its presence alone selects the
				// multi-rate path.
				swipResult.getParams().put("rate", rate);
				ResponseData data = RequestHandler.sendConsumeRequest(
						swipResult, new ITransHandler.RequestListener() {

							@Override
							public void request(TransactionMessage.TransactionRequest request,
									RequestData data) {
								TradeProcessDialog.startCountdown();
							}
						});
				Log.i(TAG,
						"收款响应码："
								+ (data != null ? data.getRespCode() : "返回码为空"));

				// In the normal path only response code 00 counts as success; a null response
				// makes getRespCode throw, which lands in the recovery branch.
				success = "00".equals(data.getRespCode()) ? true : false;
			} catch (Exception e) {
				e.printStackTrace();
				// When sending throws, the stored last transaction detail is checked: if its
				// appFlowNo matches the last ISO request's, the trade is taken as completed.
				tradeInfo = UserUtils
						.getLastTransDetail(ConsumeTrans.this.getContext());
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
			TradeProcess.instance.finish();
			boolean isNotInvokeTransFails = false;

			try {
				if (result) {
					// A recovered trade goes straight to the signature screen with the stored
					// detail, without second issuance.
					if (isGetTransDetailSuccess) {
						getApp().setTradeInfo(tradeInfo);
						Intent intent = new Intent(ConsumeTrans.this
								.getContext(),
								ElectronicSignatureActivity.class);
						ConsumeTrans.this.getContext().startActivity(intent);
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
						// The second argument is true only when no rate was supplied.
						signature(getTransName() + "成功", isMultiRateConsume ? false : true);
					}
					upTraceNo(true);
					if (transHandlerListener != null) {
						transHandlerListener.onTransSucceed();
					}
				} else {
					upTraceNo(true);
					if (App.instance.getDeviceType() == DeviceType.BBPOS) {
						getController().cancelEmv();
					}

					if (RequestHandler.lastResponseData != null) {
						transFails(getTransName() + "失败："
								+ RequestHandler.lastResponseData.getRespCode() + " "
								+ RequestHandler.lastResponseData.getRespMsg());
						// For code 98, and when there was no response at all, onTransFailed is not
						// called; transFails still shows the message.
						if ("98".equals(RequestHandler.lastResponseData
								.getRespCode())) {
							isNotInvokeTransFails = true;
						}
					} else {
						transFails(getTransName() + "失败：无响应");
						isNotInvokeTransFails = true;
					}

					if (transHandlerListener != null && !isNotInvokeTransFails) {
						transHandlerListener.onTransFailed();
					}
				}
			} catch (Exception e) {
				if (transHandlerListener != null) {
					transHandlerListener.onTransFailed();
				}
			}

		}
	}
}
