/*
 * Gives transaction handlers a common base. It stores the request bundle and the handler that
 * receives results, takes a fresh trade token at construction, and supplies empty defaults for the
 * card-reader and EMV callbacks, so subclasses override only what they use. The device controller,
 * device parameters, current activity and user all come from the App.instance and
 * TradeProcess.instance singletons. Results reach the handler as message 49 for failure or 50 for
 * success, each carrying its text under "trans_msg". A reversal runs on its own thread, reports
 * through those same messages and then advances the trace number in an AsyncTask, which rolls the
 * batch number over when the trace number wraps.
 */
package com.zalraria.trades;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.zalraria.App;
import com.zalraria.core.RequestData;
import com.zalraria.core.ResponseData;
import com.zalraria.core.protocol.message.TransactionMessage;
import com.zalraria.device.CardType;
import com.zalraria.device.ReadCardResult;
import com.zalraria.device.controller.DeviceController;
import com.zalraria.device.controller.PinInputable;
import com.zalraria.device.controller.Showable;
import com.zalraria.device.listener.EmvControllerListener;
import com.zalraria.model.DeviceParams;
import com.zalraria.model.TradeInfo;
import com.zalraria.model.UserInfo;
import com.zalraria.ui.ElectronicSignatureActivity;
import com.zalraria.ui.base.BaseActivity;
import com.zalraria.ui.dialog.TradeProcessDialog;
import com.zalraria.utils.PayUtils;

import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public abstract class BaseTrans implements ITransHandler , EmvControllerListener
{
	protected Handler handler;
	protected Bundle bundle;
	protected byte[] pin;
	protected ReadCardResult swipResult;
	protected CardType moduleType;
	protected TransHandlerListener transHandlerListener;
	public String tradeToken; 
	
	public BaseTrans(Bundle bundle , Handler handler){
		this.handler = handler;
		this.bundle = bundle;
		this.tradeToken = PayUtils.getUUID();
	}
	
	/**
	 * Returns true only when the parameters exist and the SN, merchant number and terminal number
	 * are all non-null and non-empty; any one missing returns false.
	 */
	public boolean checkAvailableDeviceParams(){
		DeviceParams deviceParams = getDeviceParams();
		if (deviceParams == null || deviceParams.getSN() == null || deviceParams.getSN().equals("")
				|| deviceParams.getMerchantNo() == null || deviceParams.getMerchantNo().equals("")
				|| deviceParams.getTerminalNo() == null || deviceParams.getTerminalNo().equals(""))
		{
			return false;
		}
		return true;
	}
	
	public App getApp() {
		return App.instance;
	}

	public Bundle getBundle() {
		return bundle;
	}
	
	public String getShowMessage() {
		return null;
	}

	public BaseActivity getContext(){
		return App.instance.getCurrentActivity();
	}
	public DeviceController getController() {
		return TradeProcess.instance.controller;
	}

	public DeviceParams getDeviceParams(){
		return TradeProcess.instance.getDeviceParams();
	}
	
	public Handler getHandler() {
		return handler;
	}

	public UserInfo getUserInfo(){
		return getApp().getUserInfo();
	}
	
	public String getTradeToken(){
		return tradeToken;
	}
	
	public TransHandlerListener getTransHandlerListener() {
		return transHandlerListener;
	}
	@Override
	public boolean isOpenCardReader() {
		return false;
	}

	@Override
	public void icCardHandler() {
		
	}

	@Override
	public void pinInputHandler() {
		
	}

	@Override
	public Long getTxAmount() {
		return 0L;
	}

	@Override
	public void onError(Exception e) {
		
	}

	@Override
	public void onEmvFinished(boolean success, ReadCardResult result) throws Exception {
		
	}

	@Override
	public void onFallback() throws Exception {
		
	}

	@Override
	public void onRequestOnline(ReadCardResult result) throws Exception {
		
	}

	@Override
	public void onSwiperResult(ReadCardResult result) {
		
	}

	@Override
	public void onPinInputResult(byte[] pinBlock) {
		
	}

	/**
	 * A null controller casts to null without error, so in that case message 31 goes to the given
	 * handler instead of a PIN prompt.
	 */
	public void pinInput(final Handler mHandler, String pan, String amount){
		PinInputable pinInputController = (PinInputable) getController();
		if (pinInputController != null)
		{
			pinInputController.pinInput(mHandler, pan, amount);
		}
		else
		{
			mHandler.sendEmptyMessage(31);
		}
	}
	
	/**
	 * Shows the failure dialog on the UI thread, then sends the reversal request synchronously on
	 * the calling thread, which reversalTransThread provides. The listener does nothing, so the
	 * request is left as RequestHandler builds it.
	 */
	public boolean reversalTrans(String message){
		try {
			getContext().runOnUiThread( new Runnable() {
				@Override
				public void run() {
					TradeProcessDialog.show(getContext(),
							TradeProcessDialog.TradeStatus.TRADE_FAILED,
							message);
				}
			});
			ResponseData responseData = RequestHandler
					.sendReversalRequest(new RequestListener() {

						@Override
						public void request(TransactionMessage.TransactionRequest request,
								RequestData requestData) {
							
						}
					});
			if (responseData != null) {
				String respCode = responseData.getRespCode();
				// Only response codes 00, 25, 12 and M7 (in any letter case) count as a completed
				// reversal; a null response, any other code or any exception yields false.
				if (respCode != null
						&& (respCode.equals("00")
								|| respCode.equals("25")
								|| respCode.equals("12") || 
								respCode.toUpperCase(Locale.getDefault()).equals("M7"))) {
					return true;
				}else{
					return false;
				}
			} else {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
		
	}
	
	/**
	 * Plays the reversal sound on the caller's thread, then does the work on a new thread because
	 * reversalTrans waits for the response.
	 */
	public void reversalTransThread(final String message){
		getApp().getSoundUtils().reversalVoice();
		new Thread(new Runnable() {
			public void run() {
				boolean flag = false;
				int reverCount = 1;
				// With reverCount at 1, the loop makes a single attempt; the one-second sleep runs
				// only after a failed attempt and just delays the failure report.
				for(int i = 0 ; i < reverCount ; i ++){
					flag = reversalTrans(message+",开始冲正,请稍后");
					if(flag){
						break;	
					}
					try {
						Thread.sleep(1000);
					} catch (Exception e) {}
				}
				if(flag){
					transSuccess("冲正成功");
				}else{
					transFails("冲正失败");
				}
				// The trace number is advanced whether or not the reversal succeeded.
				upTraceNo(true);
			}
		}).start();
	}

	public void setBundle(Bundle bundle) {
		this.bundle = bundle;
	}
	
	public void setTradeToken(String tradeToken){
		this.tradeToken = tradeToken;
	}

	@Override
	public void setTransHandlerListener(TransHandlerListener transHandlerListener) {
		this.transHandlerListener = transHandlerListener;
	}
	
	public void showMessage(String message){
		// Controllers that cannot show text are skipped silently, and a null controller also fails
		// the instanceof test.
		Showable showMessageController = getController() instanceof Showable ? (Showable) getController() : null;
		if (showMessageController != null)
		{
			showMessageController.showMessage(message);
		}
	}

	/**
	 * Builds the receipt data for ElectronicSignatureActivity from the last reversible request
	 * kept by RequestHandler; canelMsg becomes the status text and flag becomes the canWithdraw
	 * value.
	 */
	public void signature(final String canelMsg, final boolean flag){
		getApp().getSoundUtils().successSound();
		getContext().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String amount =	PayUtils.formatAmountFTY(RequestHandler.lastCanReversalRequest.getAmount()) + "元";
				String dateTime = PayUtils.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss");
				String cardNo = PayUtils.formatMaskCardNo(RequestHandler.lastCanReversalRequest.getPan());
				TradeInfo tradeInfo = new  TradeInfo();
				tradeInfo.cardNo = cardNo;
				tradeInfo.amount = amount;
				tradeInfo.dateTime = dateTime;
				tradeInfo.merchantName = getUserInfo().getMerchantName();
				try {
					// If the last response cannot be parsed, refNo stays unset and the signature
					// screen still opens.
					TransactionMessage.TransactionResponse resp = RequestHandler.parseResponseData(RequestHandler.lastResponseData);
					tradeInfo.refNo = resp.getRefNo();
				} catch (Exception e) {}
				tradeInfo.appFlowNo = RequestHandler.lastCanReversalRequest.getAppFlowNo();
				tradeInfo.chType = "0";
				tradeInfo.statusText = canelMsg;
				tradeInfo.canWithdraw = flag;
				getApp().setTradeInfo(tradeInfo);
				Intent it = new Intent(getContext() ,
						ElectronicSignatureActivity.class);
				getContext().startActivity(it);
				
				// The trade dialog is dismissed one second after the signature screen starts, and
				// the timer cancels itself so its thread ends after that single run.
				final java.util.Timer timer = new Timer();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						TradeProcessDialog.dismissDialog();
						timer.cancel();
					}
				}, 1000L);
			}
		});
	}
	
	public void transFails(String msg){
		// obtainMessage ties the message to handler, so sendToTarget delivers it on that handler's
		// thread, whatever thread calls this.
		Message m = handler.obtainMessage(49);
		Bundle b = new Bundle();
		b.putString("trans_msg", msg);
		m.setData(b);
		m.sendToTarget();
	}
	
	public void transSuccess(String msg){
		Message m = handler.obtainMessage(50);
		Bundle b = new Bundle();
		b.putString("trans_msg", msg);
		m.setData(b);
		m.sendToTarget();
	}
	
	public void upBatchNo(boolean isSaveFile) {
		
		// The batch number is advanced in place on the shared DeviceParams through
		// PayUtils.adderIncrease.
		String batchNo = getDeviceParams().getBatchNo();
		getDeviceParams().setBatchNo(PayUtils.adderIncrease(batchNo));
	}
	
	public void upTraceNo(boolean isSaveFile){
		UpdateTraceNoTask utnt = new UpdateTraceNoTask();
		utnt.execute(isSaveFile);
	}
	
	class UpdateTraceNoTask extends AsyncTask<Boolean, Boolean, Boolean>{

		@Override
		protected Boolean doInBackground(Boolean... params) {
			// A missing trace number is taken as "000001" and then advanced like any other. One
			// starting with "99999", such as "999999", resets to "000001" and bumps the batch
			// number instead.
			String traceNo = getDeviceParams().getTraceNo();
			if (traceNo == null) {
				traceNo = "000001";
			}
			if (traceNo.startsWith("99999")) {
				getDeviceParams().setTraceNo("000001");
				upBatchNo(false);
			} else {
				getDeviceParams().setTraceNo(PayUtils.adderIncrease(
						traceNo));
			}
			return null;
		}
	}
}
