/*
 * Runs a card payment (收款) through either of two entry paths. A swipe arrives at onSwiperResult:
 * chip cards are told to insert unless a fallback is in progress, and magnetic cards go straight
 * to PIN entry. A chip read runs EMV from icCardHandler, and onEmvFinished hands a good read to
 * onRequestOnline, which also asks for the PIN. The PIN result launches OnlineTransTask, which
 * posts the consume request and, on "00", runs second issuance for chip cards, opens the signature
 * screen and advances the trace number. isOnline is static, so it is shared by every instance and
 * gates both EMV completion and the online request.
 */
package com.zalraria.pospay;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.zalraria.config.AppConfig;
import com.zalraria.device.CardSwipeResult;
import com.zalraria.device.module.type.ModuleType;
import com.zalraria.ui.App;
import com.zalraria.ui.PwdInputActivity;
import com.zalraria.ui.dialog.LoadingDialogs;
import com.zalraria.ui.dialog.LoadingDialogs.DialogType;
import com.zalraria.utils.ActivityUtils;
import com.zalraria.utils.FormatUtils;

import java.math.BigDecimal;

/**
 * 收银业务类
 *
 */
public class ConsumeTrans extends BaseTrans {
	private static final String TAG = ConsumeTrans.class.getName();
	private static boolean isOnline = false;
	private boolean isFallBack = false;// 是否降级
	/**
	 * Set just before second issuance so the next onError is absorbed instead of failing an
	 * already approved trade.
	 */
	public boolean isSecondIssuance = false;// 是否二次脚本


	public ConsumeTrans(Bundle bundle, Handler handler) {
		super(bundle, handler);
	}
	
	@Override
	public void deviceConnected() {
 
	}

	@Override
	public String getShowMessage() {
		return "交易金额" + bundle.getString("amount") + "元\r\n请刷卡或插入IC卡...";
	}

	@Override
	public String getTransName() {
		return "收款";
	}

	@Override
	public void icCardHandler() {
		moduleType = ModuleType.ICCARD;
		new Thread() {
			@Override
			public void run() {
				try {
					isOnline = false;
					// 执行IC交易
					String amount = bundle.getString("amount");
					// A null or non-numeric amount makes BigDecimal throw, which is reported
					// through transFails with the exception text.
					getController().startEmv(ConsumeTrans.this, 0, 1, new BigDecimal(amount), true);
				} catch (Exception e) {
					transFails("电子现金交易异常"+e.getMessage());
				}
			}
		}.start();
	}

	@Override
	public boolean isOpenCardRead() {
		return true;
	}

	@Override
	public void onEmvFinished(boolean success, CardSwipeResult swipResult) throws Exception {
		// IC卡磁道，引导进入在线交易
				if (!isOnline) {
					if (success) {
						this.swipResult = swipResult;
						onRequestOnline(swipResult);
					} else {
						this.transFails("读卡失败，交易取消");
					}
				}
	}

	@Override
	public void onError(Exception exception) {
		if(isSecondIssuance){
			isSecondIssuance = false;
		}else {
			this.transFails("交易异常,请重试");
		}
	}

	@Override
	public void onFallback() throws Exception {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Marks the next swipe as a fallback, so a chip card's magnetic stripe is
					// accepted instead of the user being asked to insert again.
					isFallBack = true;
					getContext().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							LoadingDialogs.show(getContext(), DialogType.CARD_READER, "交易异常，请重新刷卡...");
						}
					});
					getController().openCardReader(handler, getTransName(), "交易异常，请重新刷卡...");
					ActivityUtils.notifySwipeAgain();
				} catch (Exception e) {
					e.printStackTrace();
					transFails("打开刷卡器异常");
				}
			}
		}).start();
	}

	@Override
	public void onPinInputResult(byte[] pin) {
		// swipResult must already be set by a swipe or EMV path; the online task reads it together
		// with the PIN.
		swipResult.setPin(pin);
		new ConsumeTrans.OnlineTransTask().execute();
	}

	@Override
	public void onRequestOnline(CardSwipeResult swipResult) throws Exception {
		isOnline = true;
		this.swipResult = swipResult;
		pinInputHandler();
	}

	@Override
	public void onSwiperResult(CardSwipeResult swipResult) {
		try {
			isOnline = true;
			this.swipResult = swipResult;
			byte[] data = swipResult.getTrackData();
			String str = new String(data);
			// Track text after '=' starts with four expiry digits, so index 4 is the first
			// service-code digit; for "=YYMM201..." it is '2'. 2 or 6 marks a chip card.
			String cardFlag = str.split("=")[1].substring(4, 5);
			if (!isFallBack && ("2".equals(cardFlag) || "6".equals(cardFlag))) {
				ActivityUtils.notifyInsertCard();
				LoadingDialogs.show(getContext(), DialogType.CARD_READER, "IC卡，请插卡...");
				String showMessage = "交易金额" + bundle.getString("amount") + "元\r\nIC卡，请插卡...";
				getController().openCardReader(handler, getTransName(), showMessage);
			} else {
				isFallBack = false;
				moduleType = ModuleType.SWIPER;// 动作类型=>刷卡器刷卡
				pinInputHandler();
			}
		} catch (Exception e) {
			// Track data that is missing or too short throws here, and message 28 is sent instead.
			handler.sendEmptyMessage(28);
		}
	}

	@Override
	public void pinInputHandler() {
		ActivityUtils.notifyInputPin();
		getContext().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				LoadingDialogs.show(getContext(), DialogType.PIN, "请输入密码");
			}
		});
		// On devices with a hardware keypad the controller collects the PIN; otherwise
		// PwdInputActivity is opened with the card number and the ￥-prefixed amount.
		if (AppConfig.getInstance().getDeviceManagerType().isHavKeyboard()) {
			getPinInput(handler, swipResult.getCardNo(), "请输入密码");
		} else {
			Intent intent = new Intent(getContext(), PwdInputActivity.class);
			intent.putExtra("cardNo", swipResult.getCardNo());
			intent.putExtra("amount","￥" + bundle.getString("amount"));
			getContext().startActivity(intent);
		}

	}

	class OnlineTransTask extends AsyncTask<String, Integer, Boolean> {
		@Override
		protected Boolean doInBackground(String... strings) {
			Boolean result = null;
			try {
				// If the online step never started, no request is sent and the result is false.
				if (!isOnline) {
					result = false;
					return result;
				}
				// The display amount from the bundle is converted to the request format before
				// sending.
				String amount = FormatUtils.toTransAmount(bundle.getString("amount"));
				swipResult.setAmount(amount);
				swipResult.setModuleType(moduleType);
				response = getRequestHandler().consume(swipResult);
				Log.i(TAG, "收款响应码：" + (null != response ? response.getRespCode() : "返回码为空"));
				// Only "00" is an approval; "A0", any other code, a null response (its getRespCode
				// throws) or any exception all give false.
				if ("A0".equals(response.getRespCode())) {
					result = false;
				} else if ("00".equals(response.getRespCode())) {
					result = true;
				} else {
					result = false;
				}
			} catch (Exception e) {
				result = false;
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			try {
				// The running flag is cleared before either outcome, so a new transaction can
				// start even if the code below throws.
				App.getInstance().setTransRunning(false);
				if (result) {
					if (moduleType == ModuleType.ICCARD) {
						isSecondIssuance = true;
						getController().secondIssuance(response.getRespCode(), response.getIcData());
					}
					// 交易成功
					signature(1);
					// 更新流水号
					upTraceNo(true);
					if (transHandlerListener != null) {
						transHandlerListener.onSuccess();
					}
				} else {
					// The trace number advances on failure as well as on success.
					upTraceNo(true);
					if (getRequestHandler().getRespInfo() != null) {
						transFails("收款失败：" + getRequestHandler().getRespInfo().getRespCode() + " " + getRequestHandler().getRespInfo().getRespMsg());
					} else
						transFails("收款失败：无响应");
					if (transHandlerListener != null)
						transHandlerListener.onFailure();
				}
			} catch (Exception e) {
				if (transHandlerListener != null)
					transHandlerListener.onFailure();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			ActivityUtils.notifyRequest();
			LoadingDialogs.show(getContext(), DialogType.NETWORK, "正在收款请求，请稍后");
			LoadingDialogs.startTimeout();
		}
	}

}
