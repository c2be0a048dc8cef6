/*
 * Abstract base for card transactions, which subclasses drive by overriding the card, EMV and PIN
 * callbacks left empty here. Context, controller, device parameters, user and request handler are
 * all fetched from the App singleton on each call, not cached. Progress goes back to the UI as
 * Messages on the handler given at construction: balance, failure and success each use their own
 * what-code with text in the bundle. Shared helpers advance the trace and batch numbers, retry a
 * reversal on a worker thread and open the electronic signature screen after a completed trade.
 */
package com.zalraria.pospay;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.zalraria.device.CardSwipeResult;
import com.zalraria.device.module.type.ModuleType;
import com.zalraria.device.controller.MessageController;
import com.zalraria.device.controller.PinInputController;
import com.zalraria.device.controller.TransController;
import com.zalraria.device.listener.TransEventListener;
import com.zalraria.model.DeviceParams;
import com.zalraria.model.TradeInfo;
import com.zalraria.model.UserInfo;
import com.zalraria.protocol.message.ProtocolMessage.ProtocolResponse;
import com.zalraria.ui.App;
import com.zalraria.ui.ElectronicSignatureActivity;
import com.zalraria.ui.dialog.LoadingDialogs;
import com.zalraria.ui.dialog.LoadingDialogs.DialogType;
import com.zalraria.utils.ActivityUtils;
import com.zalraria.utils.FormatUtils;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 交易基类，用于管理交易
 * 
 */
public abstract class BaseTrans implements TransEventListener, TransActions {
	protected Handler handler;
	protected TransResultListener transHandlerListener;
	/**
	 * Set by subclasses when a card is read; later PIN and online steps read it.
	 */
	protected CardSwipeResult swipResult;
	protected ModuleType moduleType;
	/**
	 * Filled by the subclass's online request; signature() reads card number and flow number from
	 * it, so it must be set first.
	 */
	protected ProtocolResponse response;
	protected byte[] pin;
	protected Bundle bundle;

	public BaseTrans(Bundle bundle, Handler handler) {
		this.handler = handler;
		this.bundle = bundle;
	}

	/**
	 * 检查设备参数是否可用
	 * @return
	 */
	public boolean checkAvailableDeviceParams() {
		// Usable only if params exist and SN, merchant number and terminal number are each
		// non-null and non-empty.
		DeviceParams params = getDeviceParams();
		if (params == null || params.getSN() == null || params.getSN().equals("") || params.getMerchantNo() == null
				|| params.getMerchantNo().equals("") || params.getTerminalNo() == null || params.getTerminalNo().equals("")) {
			return false;
		} else {
			return true;
		}
	}

	public Bundle getBundle() {
		return bundle;
	}

	/**
	 * 获取上下文
	 * @return
	 */
	public Activity getContext() {
		return App.getInstance().getCurrentActivity();
	}

	/**
	 * 获取交易控制器
	 * @return
	 */
	public TransController getController() {
		return App.getInstance().getTransController();
	}

	/**
	 * 获取终端参数信息
	 * @return
	 */
	public DeviceParams getDeviceParams() {
		return App.getInstance().getDeviceParams();
	}

	/**
	 * 获取消息处理器
	 * @return
	 */
	public Handler getHandler() {
		return handler;
	}

	/**
	 * 获取密码输入
	 * @param handler
	 * @param cardNo
	 * @param message 提示信息
	 */
	public void getPinInput(Handler handler, String cardNo, String message) {
		// The shared controller is cast to the PIN-input role; if none exists, message 31 is sent
		// to the given handler instead.
		PinInputController controller = (PinInputController) getController();// 获取密码输入控制器
		if (controller != null) {// 判断是否控制器存在
			controller.inputPin(handler, cardNo, message);
		} else {
			handler.sendEmptyMessage(31);
		}
	}

	/** 获取请求响应处理器 **/
	public RequestHandler getRequestHandler() {
		return App.getInstance().getRequestHandler();
	}

	@Override
	public String getShowMessage() {
		return null;// 由子类实现
	}
	
	public TransResultListener getTransHandlerListener() {
		return transHandlerListener;
	}

	public UserInfo getUserInfo() {
		return App.getInstance().getUserInfo();
	}

	/**
	 * 使能IC卡模块
	 */
	@Override
	public void icCardHandler() {
		// 由子类实现
	}

	/**
	 * 是否进入打开读卡模块状态
	 * @return
	 */
	@Override
	public boolean isOpenCardRead() {
		return false;
	}

	/**
	 * Balance travels in the message bundle under "balance" with what-code 40.
	 */
	public void onBalanceResult(String balance) {
		Message message = handler.obtainMessage(40);
		Bundle bundle = new Bundle();
		bundle.putString("balance", balance);
		message.setData(bundle);
		message.sendToTarget();
	}

	@Override
	public void onEmvFinished(boolean success, CardSwipeResult swipResult) throws Exception {
		 
		//IC卡磁道，引导进入在线交易后由子类实现

	}

	@Override
	public void onError(Exception exception) {
	}

	@Override
	public void onFallback() throws Exception {
	}

	@Override
	public void onPinInputResult(byte[] pin) {
		// 由子类实现  交易密码输入完成回调
	}

	@Override
	public void onRequestOnline(CardSwipeResult swipResult) throws Exception {
		// 由子类实现
	}

	@Override
	public void onSwiperResult(CardSwipeResult swipResult) {
		// 由子类实现
	}

	/**
	 * 密码输入
	 */
	@Override
	public void pinInputHandler() {
		// 由子类实现
	}

	@Override
	public void setTransHandlerListener(TransResultListener transHandlerListener) {
		this.transHandlerListener = transHandlerListener;
	}

	/**
	 * 显示消息通知
	 * @param msg
	 */
	public void showMessage(String msg) {
		MessageController controller = (MessageController) getController();// 获取交易控制器
		if (controller != null) {// 判断是否控制器存在
			controller.showMessage(msg);// 显示消息
		}
	}

	/**
	 * tradeStatus 1 labels the receipt as a successful collection; any other value labels it as a
	 * successful cancellation.
	 */
	public void signature(final int tradeStatus) {
		ActivityUtils.notifySignature();
		getContext().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Runs on the UI thread; amount gets the 元 suffix and the card number is masked
				// before it reaches TradeInfo.
				String amount = FormatUtils.formatAmount(getRequestHandler().getTransRequest().getAmount()) + "元";
				String dateTime = FormatUtils.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss");
				String cardNo = FormatUtils.maskCardNo(response.getCardNo());
				TradeInfo tradeInfo = new TradeInfo();
				tradeInfo.cardNo = cardNo;
				tradeInfo.amount = amount;
				tradeInfo.dateTime = dateTime;
				tradeInfo.merchantName = getUserInfo().getMerchantName();
				tradeInfo.appFlowNo = response.getAppFlowNo();
				tradeInfo.chType = "0";
				if(tradeStatus == 1) {
					tradeInfo.statusText = "收款成功";
				}else {
					tradeInfo.statusText = "撤销成功";
				}
				// TradeInfo goes through the App singleton because the signature activity is
				// started with a bare intent carrying no extras.
				App.getInstance().setTradeInfo(tradeInfo);
				Intent intent = new Intent(getContext(), ElectronicSignatureActivity.class);
				getContext().startActivity(intent);
				// A one-shot timer closes the loading dialog one second after the signature screen
				// starts; cancelling it inside the task ends the timer thread.
				final Timer timer = new Timer();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						LoadingDialogs.dismiss();
						timer.cancel();
					}
				}, 1000);
			}
		});
	}

	/**
	 * 交易失败
	 * @param desc 失败原因描述
	 */
	public void transFails(String desc) {
		// Failure and success messages differ only in what-code (49 or 50); both put the text
		// under "trans_msg".
		Message message = handler.obtainMessage(49);
		Bundle bundle = new Bundle();
		bundle.putString("trans_msg", desc);
		message.setData(bundle);
		message.sendToTarget();

	}

	/**
	 * 交易成功
	 * @param desc 成功提示说明 
	 */
	public void transSuccess(String desc) {
		Message message = handler.obtainMessage(50);
		Bundle bundle = new Bundle();
		bundle.putString("trans_msg", desc);
		message.setData(bundle);
		message.sendToTarget();

	}

	public void upBatchNo(boolean next) {
		// Batch number is replaced by its FormatUtils.increase value; the next flag is not read.
		String batchNo = getDeviceParams().getBatchNo();
		getDeviceParams().setBatchNo(FormatUtils.increase(batchNo));
	}

	/**
	 * 更新流水号
	 */
	public void upTraceNo(boolean next) {
		// Trace number update runs on an AsyncTask, so it completes after this method returns.
		UpdateTraceNoTask task = new UpdateTraceNoTask();
		task.execute(next);
	}

	/**
	 * 异步更新流水号任务
	 */
	class UpdateTraceNoTask extends AsyncTask<Boolean, Integer, Boolean> {
		protected Boolean updateTraceNo(Boolean... nexts) {
			String traceNo = getDeviceParams().getTraceNo();
			// A missing trace number is treated as "000001" and then increased, so the first
			// stored value is the one after it.
			if (traceNo == null) {
				traceNo = "000001";
			}
			// Rollover: a value such as "999999" resets to "000001" and bumps the batch number;
			// otherwise, e.g. "000123", it is passed through FormatUtils.increase.
			if (traceNo.startsWith("99999")) {
				getDeviceParams().setTraceNo("000001");
				upBatchNo(false);
			} else {
				getDeviceParams().setTraceNo(FormatUtils.increase(traceNo));
			}
			return null;
		}

		@Override
		protected Boolean doInBackground(Boolean... nexts) {
			return updateTraceNo(nexts);
		}
	}

	/**
	 * 在后台线程中执行冲正
	 * @param message
	 */
	public void reversalTransThread(final String message) {
		// All waiting happens on a new thread so the 3-second delay and the request don't block
		// the UI.
		ActivityUtils.notifyReversal();
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean reversal = false;
				try {
					getContext().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							LoadingDialogs.show(getContext(), DialogType.TRADE_FAILED, message + "3秒后开始冲正，请稍后");
						}
					});
					// Interruptions during either sleep are swallowed and the flow carries on.
					Thread.sleep(3000);
				} catch (Exception e) {
				}
				// Bound 1 gives a single attempt, labelled "第1次"; raising the bound adds retries
				// spaced one second apart.
				for (int i = 0; i < 1; i++) {
					reversal = reversalTrans(message + ",第" + (i + 1) + "次");
					if (reversal) {
						break;
					}
					try {
						Thread.sleep(1000);
					} catch (Exception e) {
					}
				}
				if (reversal) {
					transSuccess("冲正成功");
				} else {
					transFails("冲正失败");
				}
				// Trace number advances whether the reversal succeeded or not.
				upTraceNo(true);
			}
		}).start();
	}

	public boolean reversalTrans(final String message) {
		boolean reversal = false;
		try {
			getContext().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					LoadingDialogs.show(getContext(), DialogType.TRADE_FAILED, message + "冲正,请稍后");
				}
			});
			// Any exception or a null response leaves the result false.
			ProtocolResponse resp = getRequestHandler().reversal();
			if (resp != null) {
				String respCode = resp.getRespCode();
				// Codes "00", "25", "12" and "M7" (any case) count as a completed reversal; every
				// other code or a null code is a failure.
				if (respCode != null && (respCode.equals("00") || respCode.equals("25") || respCode.equals("12") || respCode.toUpperCase().equals("M7"))) {
					reversal = true;
				} else {
					reversal = false;
				}
			}
		} catch (Exception e) {
		}
		return reversal;
	}

}
