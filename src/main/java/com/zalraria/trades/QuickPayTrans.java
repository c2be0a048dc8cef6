/*
 * Runs a quick-pay card sale. The reader delivers a swiped or chip card, and
 * UserUtils.checkCreditCard checks the card number. A PIN is then collected, and QuickPayTask
 * sends the consume request and routes the outcome. A magnetic swipe of a chip card is sent back
 * to the chip slot unless a fallback is under way, while chip cards go through startEmv and
 * onRequestOnline. The fields isOnline, isFallBack and isSecondIssuance carry state between the
 * reader callbacks, and swipResult holds the card data that each later step reads and extends. A
 * successful chip sale passes the host response to second issuance before the signature step.
 */
package com.zalraria.trades;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.zalraria.core.RequestData;
import com.zalraria.core.ResponseData;
import com.zalraria.core.protocol.message.TransactionMessage;
import com.zalraria.device.CardType;
import com.zalraria.device.ReadCardResult;
import com.zalraria.model.TradeInfo;
import com.zalraria.ui.ElectronicSignatureActivity;
import com.zalraria.ui.PwdInputActivity;
import com.zalraria.ui.QuickPayCreditListActivity;
import com.zalraria.ui.dialog.TradeProcessDialog;
import com.zalraria.utils.NumericUtils;
import com.zalraria.utils.PayUtils;
import com.zalraria.utils.UserUtils;

import java.math.BigDecimal;

public class QuickPayTrans extends BaseTrans {
	private static final String TAG = QuickPayTrans.class.getName();

	/**
	 * Static, so one value is shared by every instance. icCardHandler clears it before EMV starts,
	 * and onRequestOnline and onSwiperResult set it. Once it is set, onEmvFinished ignores results
	 * and QuickPayTask may send.
	 */
	private static boolean isOnline = false;
	/**
	 * Set by onFallback so that the next swipe is handled as a magnetic card even if its service
	 * code marks a chip; onSwiperResult clears it again.
	 */
	private boolean isFallBack = false;
	/**
	 * Set just before secondIssuance so that the first onError afterwards is swallowed instead of
	 * failing the sale.
	 */
	public boolean isSecondIssuance = false;

	public QuickPayTrans(Bundle bundle, Handler handler) {
		super(bundle, handler);
	}


	@Override
	public void deviceConnected() {
	}

	@Override
	public String getShowMessage() {
		String msg = "交易金额" + bundle.getString("amount") + "元\n请刷卡或插入IC卡...";
		return msg;
	}

	@Override
	public String getTransName() {
		return "极速收款";
	}

	@Override
	public Long getTxAmount() {
		String amount = bundle.getString("amount");
		Long a = 0L;
		// Any parse or format failure leaves the result at 0 rather than throwing.
		try {
			a = NumericUtils.parseLong(PayUtils.formatAmountYTF(amount));
		} catch (Exception e) {
		}
		return a;
	}

	@Override
	public void icCardHandler() {
		moduleType = CardType.ICCARD;
		new Thread() {
			@Override
			public void run() {
				try {
					isOnline = false;
					String amount = bundle.getString("amount");
					// Runs on a worker thread. The amount string is read as yuan into a
					// BigDecimal, and a malformed amount ends in transFails.
					getController().startEmv(QuickPayTrans.this,
							0, new BigDecimal(amount));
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
	public void onEmvFinished(boolean success, ReadCardResult readCardResult)
			throws Exception {
		// Once the online step has begun, a later EMV completion is ignored so the card is not
		// processed twice.
		if (!isOnline) {
			if (success) {
				swipResult = readCardResult;
				onRequestOnline(readCardResult);
			} else {
				transFails("读卡失败，交易取消");
			}
		}
	}

	@Override
	public void onError(Exception e) {
		if (isSecondIssuance) {
			isSecondIssuance = false;
		} else {
			transFails("交易异常,请重试");
		}
	}

	@Override
	public void onFallback() throws Exception {
		new Thread(new Runnable() {
			public void run() {
				try {
					// Marking fallback and reopening the reader lets the customer swipe the card
					// instead; if the reader cannot be reopened, the sale fails.
					isFallBack = true;
					getContext().runOnUiThread(new Runnable() {
						public void run() {
							TradeProcessDialog
									.show(getContext(),
											TradeProcessDialog.TradeStatus.CARD_READER,
											"读卡异常，请重新刷卡...");
						}
					});
					getController().openCardReader(handler, getTransName(),
							"读卡异常，请重新刷卡...", getTxAmount());
					getApp().getSoundUtils().cardRead2Voice();
				} catch (Exception e) {
					e.printStackTrace();
					transFails("打开刷卡器异常");
				}
			}
		}).start();
	}

	@Override
	public void onPinInputResult(byte[] pin) {
		// 将pin设置到数据对象并且执送交易
		swipResult.setPin(pin);
		// The task reads swipResult, so the PIN has to be stored on it before execute.
		new QuickPayTask().execute();
	}

	@Override
	public void onRequestOnline(ReadCardResult readCardResult) throws Exception {
		isOnline = true;
		this.swipResult = readCardResult;
		String cardNo = swipResult.getCardNo();
		// An empty or absent card number skips the check and asks for another card.
		if (cardNo != null && !cardNo.equals("")) {
			UserUtils.checkCreditCard(cardNo, "2", getContext(),
					new UserUtils.CheckCreditCard() {

						@Override
						public void finish(boolean isSuccess, final String message, final int status) {
							if (isSuccess) {
								pinInputHandler();
							} else {
								getContext().runOnUiThread(new Runnable() {
									@Override
									public void run() {

										// Status -1 clears tradeToken, stops the trade and shows a
										// toast without calling transFails. Any other rejection
										// cancels EMV before failing with the server message.
										if (status==-1) {
											tradeToken=null;
											TradeProcess.instance.stop();
											TradeProcessDialog.dismissDialog();
											Toast.makeText(getContext(), "交易异常,请重试！", Toast.LENGTH_LONG).show();
										} else {
											getController().cancelEmv();
											transFails(message);
										}


									}
								});

							}
						}
					});
		} else {

			TradeProcessDialog.show(getContext(),
					TradeProcessDialog.TradeStatus.CARD_READER, "请插入正确的银行卡...");
			final String tip = "交易金额" + bundle.getString("amount") + "元\n请插入正确的银行卡...";
			new Thread(new Runnable() {
				public void run() {
					try {
						// The two-second pause keeps the prompt visible before the reader is
						// reopened on the UI thread.
						Thread.sleep(2 * 1000);
					} catch (InterruptedException e1) {
					}
					getContext().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							getController().openCardReader(handler,getTransName(), tip, getTxAmount());
						}
					});
				}
			}).start();
		}
	}

	@Override
	public void onSwiperResult(ReadCardResult readCardResult) {
		try {
			isOnline = true;
			this.swipResult = readCardResult;
			final String cardNo = swipResult.getCardNo();
			// In track 2 data, the part after the '=' separator begins with the four-digit expiry,
			// so character 4 is the first service-code digit. For example, "...=2512201..." gives
			// "2", and a 2 or 6 marks a chip card.
			String cardTypeFlag = new String(swipResult.getSecondTrackData())
					.split("=")[1].substring(4, 5);
			if (!isFallBack
					&& ("2".equals(cardTypeFlag) || "6".equals(cardTypeFlag))) {
				// ic卡刷卡
				getApp().getSoundUtils().cardRead1Voice();
				TradeProcessDialog.show(getContext(),
						TradeProcessDialog.TradeStatus.CARD_READER, "IC卡，请插卡...");
				final String tip = "交易金额" + bundle.getString("amount") + "元\nIC卡，请插卡...";
				getController().openCardReader(handler, getTransName(), tip, getTxAmount());
			} else {
				// Fallback is consumed here, so only one swipe after onFallback bypasses the chip
				// check.
				isFallBack = false;
				moduleType = CardType.SWIPER;
				UserUtils.checkCreditCard(cardNo, "1", getContext(),
						new UserUtils.CheckCreditCard() {

							@Override
							public void finish(boolean isSuccess, final String message, final int status) {
								if (isSuccess) {
									pinInputHandler();
								} else {
									getContext().runOnUiThread(new Runnable() {
										@Override
										public void run() {
											// Status -1 aborts with a toast. Status 1 reopens the
											// reader for another swipe. Statuses 2 to 5 close the
											// trade and open QuickPayCreditListActivity with the
											// message, status and card number. Any other value
											// aborts and shows the message.
											if (status==-1) {
												tradeToken=null;
												TradeProcess.instance.stop();
												TradeProcessDialog.dismissDialog();
												Toast.makeText(getContext(), "交易异常,请重试！", Toast.LENGTH_LONG).show();
											}
											else if(status == 1){
												getApp().getSoundUtils().cardRead1Voice();
												TradeProcessDialog.show(getContext(),
														TradeProcessDialog.TradeStatus.CARD_READER,
														message + "\n请重新刷卡");
												getController().openCardReader(handler, getTransName(), "请重新刷卡", getTxAmount());
												Toast.makeText(getContext(), message,
														Toast.LENGTH_LONG).show();
											}else if (status == 2 || status == 3 || status==4 || status==5) {
												tradeToken=null;
												TradeProcess.instance.stop();
												TradeProcessDialog.dismissDialog();
												Intent intent = new Intent(getContext(), QuickPayCreditListActivity.class);
												intent.putExtra("message", message);
												intent.putExtra("status", status + "");
												intent.putExtra("cardno", cardNo);
												getContext().startActivity(intent);
											} else {
												tradeToken=null;
												TradeProcess.instance.stop();
												TradeProcessDialog.dismissDialog();
												Toast.makeText(
														getContext(),
														message,
														Toast.LENGTH_SHORT).show();
											}
										}
									});
								}
							}
						});
			}
		} catch (Exception e) {
			// Short or malformed track data, such as data with no '=' or too few characters after
			// it, lands here and is reported to the handler instead of through transFails.
			handler.sendEmptyMessage(28);
		}
	}

	@Override
	public void pinInputHandler() {
		getApp().getSoundUtils().pinVoice();
		getContext().runOnUiThread(new Runnable() {
			public void run() {
				TradeProcessDialog.show(getContext(),
						TradeProcessDialog.TradeStatus.PIN, "请输入密码");
			}
		});
		// Devices with a keypad take the PIN through pinInput. Otherwise PwdInputActivity is
		// started with the card number and the amount prefixed by the yuan sign.
		if (getApp().getDeviceType().isHavKeyboard()) {
			pinInput(handler, swipResult.getCardNo(), "请输入密码");
		} else {
			Intent intent = new Intent(getContext(), PwdInputActivity.class);
			intent.putExtra("cardNo", swipResult.getCardNo());
			intent.putExtra("amount", "￥" + bundle.getString("amount"));
			getContext().startActivity(intent);
		}
	}

	/**
	 * Sends the consume request off the UI thread. onPostExecute then chooses between the
	 * signature screen, second issuance and failure reporting.
	 */
	class QuickPayTask extends AsyncTask<String, String, Boolean> {
		/**
		 * True only when the request threw but the last saved transaction matches the flow number
		 * of the last sent request, so the sale is treated as completed.
		 */
		private boolean isGetTransDetailSuccess = false;
		TradeInfo tradeInfo = null;

		@Override
		protected Boolean doInBackground(String... params) {
			Boolean bl;
			try {
				// With no online request started, nothing is sent and the task reports failure.
				if (!isOnline) {
					bl = false;
				} else {
					String amt = bundle.getString("amount");
					amt = PayUtils.formatAmountYTF(amt);// 元单位转分单位
					swipResult.setAmount(amt);
					swipResult.setCardType(moduleType);
					swipResult.getParams().put("sceneType", "2");// 场景类型
					ResponseData rd = RequestHandler.sendConsumeRequest(swipResult
							, new ITransHandler.RequestListener() {
						@Override
						public void request(TransactionMessage.TransactionRequest message, RequestData data) {
							// The dialog countdown starts from the request listener, when the
							// request message is handed over.
							TradeProcessDialog.startCountdown();
						}
					});
					Log.i(TAG,
							"收款响应码："
									+ (rd != null ? rd.getRespCode() : "返回码为空"));

					// Only response code "00" counts as success.
					if ("00".equals(rd.getRespCode())==false){
						return false;
					}

					bl = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
				// After an exception, the outcome is recovered from the last saved transaction; a
				// matching appFlowNo means the sale was recorded.
				tradeInfo = UserUtils.getLastTransDetail(getContext());
				if (tradeInfo != null && RequestHandler.lastIsoRequest != null
						&& tradeInfo.appFlowNo.equals(RequestHandler.lastIsoRequest.getAppFlowNo())) {
					isGetTransDetailSuccess = true;
					return true;
				}
				return false;
			}
			return bl;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			getApp().getSoundUtils().requstVoice();
			getContext().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					TradeProcessDialog.show(getContext(),
							TradeProcessDialog.TradeStatus.NETWORK,
							"正在收款请求，请稍后");
				}
			});
		}

		@Override
		protected void onPostExecute(Boolean result) {
			try {
				TradeProcess.instance.finish();
				if (result) {
					// A recovered transaction goes straight to the signature screen. A normal
					// success on a chip card first passes the host response code and IC data to
					// secondIssuance, then calls signature.
					if (isGetTransDetailSuccess) {
						getApp().setTradeInfo(tradeInfo);
						Intent intent = new Intent(getContext(),
								ElectronicSignatureActivity.class);
						getContext().startActivity(intent);
					} else {
						if (moduleType == CardType.ICCARD) {
							isSecondIssuance = true;
							TransactionMessage.TransactionResponse response = RequestHandler
									.parseResponseData(RequestHandler.lastResponseData);
							getController().secondIssuance(
									response.getResponseCode(),
									response.getIcCardTranData());
						}
						signature("极速收款成功", false);
					}
					// The trace number is advanced on both success and failure.
					upTraceNo(true);
					if (transHandlerListener != null) {
						transHandlerListener.onTransSucceed();
					}
				} else {
					upTraceNo(true);
					// The failure listener is called only when a response exists and its code is
					// not "98". With no response, or with code "98", only transFails runs.
					boolean singnButtonNotify = true;
					if (RequestHandler.lastResponseData != null) {
						{
							transFails("收款失败："
									+ RequestHandler.lastResponseData
									.getRespCode()
									+ " "
									+ RequestHandler.lastResponseData
									.getRespMsg());

							if (!"98".equals(RequestHandler.lastResponseData
									.getRespCode())) {
								singnButtonNotify = false;
							}
						}
					} else {
						transFails("收款失败：无响应");
					}

					if (transHandlerListener != null) {
						if (!singnButtonNotify)
							transHandlerListener.onTransFailed();
					}
				}
			} catch (Exception e) {
				// Any error while handling the result is reported to the listener as a failure.
				if (transHandlerListener != null) {
					transHandlerListener.onTransFailed();
				}
			}
		}

	}

}
