/*
 * Runs a quick collection for the card number and amount carried in the bundle under "card_No" and
 * "amount". A card comes in either by EMV or by swipe, and a card whose number differs from
 * card_No makes the reader reopen. A matching card goes to PwdInputActivity for a PIN, and
 * onPinInputResult turns the digits into an XOR PIN block. QuickPayTask then posts an "authPay"
 * form over HTTP and reads a JSON reply. On success it stores a TradeInfo and opens
 * ElectronicSignatureActivity. The static isOnline flag makes onEmvFinished do nothing once a card
 * has been taken online or swiped.
 */
package com.zalraria.trades;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;

import com.zalraria.App;
import com.zalraria.core.util.ISOUtils;
import com.zalraria.device.CardType;
import com.zalraria.device.ReadCardResult;
import com.zalraria.model.TradeInfo;
import com.zalraria.ui.ElectronicSignatureActivity;
import com.zalraria.ui.PwdInputActivity;
import com.zalraria.ui.dialog.TradeProcessDialog;
import com.zalraria.ui.dialog.TradeProcessDialog.TradeStatus;
import com.zalraria.utils.HttpUtils;
import com.zalraria.utils.NumericUtils;
import com.zalraria.utils.PayUtils;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 快捷收款
 */
public class QuickPayOldTrans extends BaseTrans {
	private static final String TAG = QuickPayOldTrans.class.getName();

	/**
	 * Static, so it is shared by every instance. icCardHandler clears it, while onRequestOnline
	 * and onSwiperResult set it.
	 */
	private static boolean isOnline = false;	// 是否联机
	private boolean isFallBack = false;
	/**
	 * While true, the next onError only clears it instead of failing the trade.
	 */
	public boolean isSecondIssuance = false;	// 是否二次发卡

	public QuickPayOldTrans(Bundle bundle, Handler handler) {
		super(bundle, handler);
	}

	@Override
	public void deviceConnected() {

	}

	@Override
	public String getShowMessage() {
		return "交易金额" + bundle.getString("amount") + "元\n请刷卡或插入IC卡...";
	}

	@Override
	public String getTransName() {
		return "极速收款";
	}

	@Override
	public Long getTxAmount() {
		String amount = bundle.getString("amount");
		try {
			// Any exception, such as a null or malformed amount, falls through and returns 0.
			return NumericUtils.parseLong(PayUtils.formatAmountYTF(amount));
		} catch (Exception ignored) {
		}

		return 0l;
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
					// A missing or non-numeric amount throws here, and the exception message is
					// reported through transFails.
					getController().startEmv(QuickPayOldTrans.this, 0,
							new BigDecimal(amount));
				} catch (Exception e) {
					transFails("电子现金交易异常" + e.getMessage());
				}
			}
		}.start();
	}

	@Override
	public boolean isOpenCardReader() {
		return true;
	}

	/**
	 * EMV流程结束回调，未联机时进入联机处理
     */
	@Override
	public void onEmvFinished(boolean success, ReadCardResult swipResult) throws Exception {
		// A late EMV result is ignored once isOnline is true. Otherwise success goes online and
		// failure cancels the trade.
		if (!isOnline)
			if (success) {
				this.swipResult = swipResult;
				onRequestOnline(swipResult);
			} else {
				transFails("读卡失败，交易取消");
			}
	}

	@Override
	public void onError(Exception ex) {
		if (isSecondIssuance)
			isSecondIssuance = false;
		else
			transFails("交易异常,请重试");
	}

	@Override
	public void onFallback() throws Exception {
		// 打开线程，重新刷卡
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					isFallBack = true;
					getContext().runOnUiThread(new Runnable() {

						@Override
						public void run() {
							TradeProcessDialog.show(getContext(), TradeStatus.CARD_READER, "读卡异常，请重新刷卡...");
						}
					});

					// Unlike QueryTrans, the sound plays after the reader has reopened.
					getController().openCardReader(handler, getTransName(), "读卡异常，请重新刷卡...", getTxAmount());

					getApp().getSoundUtils().cardRead2Voice();
				} catch (Exception ex) {
					ex.printStackTrace();
					transFails("打开刷卡器异常");
				}
			}
		}).start();
	}

	/* (non-Javadoc)
	 * @see com.zalraria.trades.BaseTrans#onPinInputResult(byte[])
	 */
	@Override
	public void onPinInputResult(byte[] data) {
		String pin = new String(data);
		String pan = swipResult.getCardNo();

		// Builds the PIN half of the block from a two-digit length followed by the PIN padded to
		// 14 characters by strpadf. A six-digit PIN gives "06" plus 14 characters, 16 hex
		// characters in all.
		pin = ISOUtils.padLeft(pin.length() + "", 2, '0')
				+ ISOUtils.strpadf(pin, 14);

		// Drops the last PAN digit, keeps the rightmost 12 and left-pads them with zeros to 16.
		// For example, "6222021234567890123" becomes "0000123456789012". A PAN shorter than 13
		// digits throws here.
		pan = pan.substring(0, pan.length() - 1);
		pan = pan.substring(pan.length() - 12, pan.length());
		pan = ISOUtils.padLeft(pan, 16, '0');

		// XORs the two 8-byte halves into the PIN block that is sent as pinBlock.
		byte[] bData = ISOUtils.xor(ISOUtils.hex2byte(pin),
				ISOUtils.hex2byte(pan));

		swipResult.setPin(bData);

		getContext().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				TradeProcessDialog.show(getContext(), TradeStatus.CARD_READER, "正在收款请求，请稍后...");
			}
		});
		// The task starts one second later on the looper of the thread that runs this. new
		// Handler() needs that thread to have a Looper.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				new QuickPayTask().execute();
			}
		}, 1000);
	}

	/**
	 * IC卡 交易通知
	 * @param swipResult
	 */
	@Override
	public void onRequestOnline(ReadCardResult swipResult) throws Exception {
		isOnline = true;
		this.swipResult = swipResult;
		String bankcard = bundle.getString("card_No");
		// A card number that differs from the bundle's card_No is rejected. The reader reopens on
		// the UI thread after a two-second wait on a worker thread.
		if (!this.swipResult.getCardNo().equals(bankcard)) {
			TradeProcessDialog.show(getContext(), TradeStatus.CARD_READER, "请插入正确的银行卡...");
			final String str = "交易金额" + bundle.getString("amount") + "元\n请插入正确的银行卡...";
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
					}

					getContext().runOnUiThread(new Runnable() {

						@Override
						public void run() {
							getController().openCardReader(handler, getTransName(), str, getTxAmount());
						}
					});
				}
			}).start();
		} else
			pinInputHandler();
	}

	/**
	 * 刷卡器结果
	 * 如果是ic卡 需要重新插卡处理
	 * 如果是刷卡中途切换 二次读卡 也需要插卡处理
     */
	@Override
	public void onSwiperResult(final ReadCardResult swipResult) {
		try {
			// Setting isOnline here also stops any pending EMV result from starting a second
			// online path.
			isOnline = true;
			this.swipResult = swipResult;
			String bankcard = bundle.getString("card_No");
			// The same card-number check as onRequestOnline, except that the reader reopens at
			// once.
			if (!swipResult.getCardNo().equals(bankcard)) {
				TradeProcessDialog.show(getContext(), TradeStatus.CARD_READER, "请插入正确的银行卡...");
				final String str = "交易金额" + bundle.getString("amount") + "元\n请插入正确的银行卡...";
				getController().openCardReader(handler, getTransName(), str, getTxAmount());
			} else {
				String track2 = swipResult.getSecondTrackData();
				String[] s = new String(track2).split("=");
				// Service-code digit as in QueryTrans: the fifth character after "=". A track
				// without "=" throws and goes to message 28.
				String serviceCode = s[1].substring(4, 5); // 二磁服务代码

				//isFallBack 防止当二磁道的服务代码为 "2" or "6" 的时 多次提示错误插卡
				if (!isFallBack && ("2".equals(serviceCode) || "6".equals(serviceCode))) {
					getApp().getSoundUtils().cardRead1Voice();

					TradeProcessDialog.show(getContext(), TradeStatus.CARD_READER, "IC卡，请插卡...");
					final String str = "交易金额" + bundle.getString("amount") + "元\nIC卡，请插卡...";
					getController().openCardReader(handler, getTransName(), str, getTxAmount());
				} else {
					isFallBack = false;
					//以刷卡器的形式处理卡
					moduleType = CardType.SWIPER;
					pinInputHandler();
				}
			}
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
				TradeProcessDialog.show(getContext(), TradeStatus.PIN, "请输入密码");
				Intent intent = new Intent(getContext(), PwdInputActivity.class);
				intent.putExtra("cardNo", swipResult.getCardNo());
				// Asks PwdInputActivity for an unencrypted PIN, since onPinInputResult treats the
				// bytes it receives as PIN digits.
				intent.putExtra("encryptPin", false);
				intent.putExtra("amount", "￥" + bundle.getString("amount"));
				getContext().startActivity(intent);
			}
		});
	}

	class QuickPayTask extends AsyncTask<String, String, Boolean> {
		/**
		 * respCode is never assigned here, so the failure text carries only respMsg after an empty
		 * code.
		 */
		String respCode = "";
		String respMsg = "";

		String respFlowNo = "";

		public QuickPayTask() {
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {

				String amount = PayUtils.formatAmountYTF(bundle.getString("amount")); // 金额
				swipResult.setAmount(amount);
				swipResult.setCardType(moduleType);
				Map<String, String> kvs = new HashMap<String, String>();
				kvs.put("cmd", "authPay");
				kvs.put("merchantId", getApp().getUserInfo().getMerchantNo());
				kvs.put("amount", amount);
				// "051" is sent for ICCARD and "021" for every other module type.
				kvs.put("cardType", CardType.ICCARD == moduleType ? "051" : "021");
				kvs.put("acctNo", swipResult.getCardNo());
				kvs.put("track2", swipResult.getSecondTrackData());
				kvs.put("track3", "");
				kvs.put("pinBlock", ISOUtils.hexString(swipResult.getPin()));
				// Null chip data, expiry date or card sequence number is sent as an empty string.
				kvs.put("icData", swipResult.getField55Data() == null ? "" :
						ISOUtils.hexString(swipResult.getField55Data()));
				kvs.put("effectiveDate", swipResult.getEffectiveDate() == null ? "" :
						swipResult.getEffectiveDate());
				kvs.put("cardSn", swipResult.getCardSequenceNumber() == null ? "" :
						swipResult.getCardSequenceNumber());
				kvs.put("serialNo", TradeProcess.instance.getDeviceParams().getSN());
				kvs.put("ip", "192.168.1.1");
				kvs.put("gps", "0.01");
				String rtnMsg = HttpUtils.httpPost(App.instance.getRequestUrl().quickpayUrl(), kvs);
				// A null or empty reply is treated as a network failure with a fixed message.
				if (rtnMsg == null || rtnMsg.equals("")) {
					respMsg  = "网络异常";
					return false;
				}

				try {
					JSONObject jobj = new JSONObject(rtnMsg);
					// The reply must hold a boolean "success". On success, "data" is kept as the
					// flow number, and otherwise "message" is shown. A missing key or invalid JSON
					// gives "返回异常".
					boolean success = jobj.getBoolean("success");
					if (success) {
						respFlowNo = jobj.getString("data");
						return true;
					}
					respMsg  = jobj.getString("message");
				} catch (Exception ex) {
					respMsg = "返回异常";
				}

				return false;
			} catch (Exception ex) {
				// A null respMsg marks an unexpected failure, which onPostExecute reports as
				// "无响应".
				respMsg = null;
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			TradeProcess.instance.finish();
			try {
				if (result) {
					// On success the signature screen opens first, and then the trace number
					// advances. On failure the trace number advances before the listener and
					// transFails.
					signature();
					upTraceNo(true);
					if (transHandlerListener != null) {
						transHandlerListener.onTransSucceed();
                    }
				} else {
					upTraceNo(true);
					if (transHandlerListener != null) {
						transHandlerListener.onTransFailed();
                    }

					if (respMsg != null) {
						transFails("收款失败：" + respCode + " " + respMsg);
                    } else {
						transFails("收款失败：无响应");
                    }
				}
			} catch (Exception e) {
				if (transHandlerListener != null) {
					transHandlerListener.onTransFailed();
                }
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			getApp().getSoundUtils().requstVoice();
			getContext().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					TradeProcessDialog.show(getContext(), TradeStatus.NETWORK, "正在收款请求，请稍后");
				}
			});
		}

		public void signature() {
			getApp().getSoundUtils().successSound();

			getContext().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					String amount2 = bundle.getString("amount") + "元";
					String time = PayUtils.formatDate(new java.util.Date(), "yyyy-MM-dd HH:mm:ss");
					String cardNo = PayUtils.formatMaskCardNo(swipResult.getCardNo());
					
					// Builds the receipt data with a masked card number and respFlowNo as both
					// flow and reference number. It is stored on the app before the signature
					// screen starts.
					TradeInfo tradeInfo = new TradeInfo();
					tradeInfo.cardNo=cardNo;
					tradeInfo.amount=amount2;
					tradeInfo.dateTime=time;
					tradeInfo.merchantName=getUserInfo().getMerchantName();
					tradeInfo.appFlowNo=respFlowNo;
					tradeInfo.refNo=respFlowNo;
					tradeInfo.chType="2";
					tradeInfo.statusText="收款成功";
					tradeInfo.canWithdraw=false;
					getApp().setTradeInfo(tradeInfo);
					
					Intent intent = new Intent(getContext(), ElectronicSignatureActivity.class);
					getContext().startActivity(intent);

					// 延迟关闭Dialog
					final java.util.Timer timer = new java.util.Timer();
					timer.schedule(new java.util.TimerTask() {
						
						@Override
						public void run() {
							// 关闭 dialog
							TradeProcessDialog.dismissDialog();
							timer.cancel();
						}
					}, 1000);
				}
			});
		}
	}
}
