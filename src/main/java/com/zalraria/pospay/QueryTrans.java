/*
 * Runs a card balance inquiry from card read to the displayed balance. A magnetic swipe goes
 * straight to PIN entry, while a chip card, or the chip path taken via icCardHandler, runs the EMV
 * process, whose onRequestOnline or onEmvFinished callback then asks for the PIN. onPinInputResult
 * starts QueryTask, which sends the inquiry on a background thread and reports the result on the
 * UI thread. The steps share the inherited swipResult, moduleType and response fields, plus
 * isFallBack, so each callback depends on the earlier ones having filled them in.
 */
package com.zalraria.pospay;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.zalraria.config.AppConfig;
import com.zalraria.device.CardSwipeResult;
import com.zalraria.device.data.BalanceData;
import com.zalraria.device.reader.module.ModuleType;
import com.zalraria.ui.PwdInputActivity;
import com.zalraria.ui.dialog.LoadingDialogs;
import com.zalraria.utils.ActivityUtils;

public class QueryTrans extends BaseTrans  {
    private static final String TAG = QueryTrans.class.getName();
    /**
     * Set by onFallback so that the next swipe is accepted as magnetic even for a chip card; the
     * swipe branch clears it again.
     */
    private boolean isFallBack = false;
    class QueryTask extends AsyncTask<String, String, Boolean> {

        @Override
        protected void onPreExecute() {
            LoadingDialogs.show(getContext(),LoadingDialogs.DialogType.NETWORK,"正在联机查余...");
            ActivityUtils.showProgress();
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean success) {
			onQueryResult(success);
        }

        @Override
        protected Boolean doInBackground(String... params) {
			return performQuery(params);
        }

        @Override
        protected void onProgressUpdate(String... values) {
            updateQueryProgress(values);
        }
        /**
         * Runs on the background thread and stores the reply in the inherited response field for
         * onQueryResult. Any exception, including a null reply reaching getResponseCode, ends in
         * the empty catch and yields false.
         */
        protected Boolean performQuery(String... params){
        	Boolean success = false;
			try {
				swipResult.setModuleType(moduleType);
				response = getRequestHandler().queryBalance(swipResult);

				Log.i(TAG, "查余响应码："+(response!=null?response.getResponseCode():"返回码为空"));
				// Only response code "00" counts as success; any other code returns false without
				// further checks.
				if (!"00".equals(response.getResponseCode())) {
					return false;
				}else{
					success = true;
				}
			} catch (Exception e) {
			}
			return success;
        }
        /**
         * Runs on the UI thread with the background result. Both branches close with
         * upTraceNo(true), but an exception inside the block skips it and only notifies the
         * listener of failure.
         */
        protected void onQueryResult(Boolean success){
        	super.onPostExecute(success);
			try {
				if(success){
					// The balance is decoded from the bytes of the reply's additional-amount field
					// and handed to onBalanceResult before the listener is told of success.
					BalanceData query = new BalanceData(response.getAdditionalAmount().getBytes());
					onBalanceResult(query.getBalance());
					if(transHandlerListener != null){
						ActivityUtils.onTransSuccess();
						transHandlerListener.onSuccess();
					}
				}else{
					ActivityUtils.onTransFailed();
					if(getRequestHandler().getLastResult() != null){
						// The reason comes from the request handler's last result when it has one,
						// as "code message"; otherwise the text reports no response.
						transFails("查余失败："+getRequestHandler().getLastResult().getRespCode()+" "+getRequestHandler().getLastResult().getRespMsg());
					}else{
						transFails("查余失败："+"无响应");
					}
					if(transHandlerListener != null){
						transHandlerListener.onFailure();
					}
				}
				upTraceNo(true);
			} catch (Exception e) {
				if(transHandlerListener != null){
					transHandlerListener.onFailure();
				}
			}
        }
        protected void updateQueryProgress(String... params){
            super.onProgressUpdate(params);
            ActivityUtils.showProgress();
        }

    }
    public QueryTrans(Bundle bundle, Handler handler) {
        super(bundle, handler);
    }

    @Override
    public String getTransName() {
        return "查询余额";
    }

    @Override
    public String getShowMessage() {
        return "请刷卡或插入IC卡...";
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
        // The PIN block is attached to the same swipResult that QueryTask later sends, so the PIN
        // must arrive before the task starts.
        swipResult.setPinData(ksnAndPin);
        new QueryTask().execute();
    }

    @Override
    public void onSwiperResult(CardSwipeResult result) {
        try {
            swipResult = result;
            byte[] track = result.getTrack2();
            String track2 = new String(track);
            String[] songArr = track2.split("=");
            // Under the well-known track 2 layout, the text after '=' begins with a four-digit
            // expiry and then the service code. substring(4, 5) takes the code's first digit, so
            // for "2512201..." it reads "2". A value of 2 or 6 marks a chip card, which is sent
            // back to the reader unless this swipe follows a fallback.
            String service = songArr[1].substring(4, 5);
            if(!isFallBack && ("2".equals(service) || "6".equals(service))){
                ActivityUtils.showIcCardPrompt();
                LoadingDialogs.show(getContext(),LoadingDialogs.DialogType.CARD_READER,"IC卡，请插卡...");
                getController().openCardReader(handler, getTransName(), "IC卡，请插卡...");
            }else{
                isFallBack = false;
                moduleType = ModuleType.SWIPER;
                pinInputHandler();
            }
        } catch (Exception e) {
            // A track without '=' or with too few characters after it throws here, and that is
            // reported to the handler as message 28.
            handler.sendEmptyMessage(28);
        }
    }

    @Override
    public void onRequestOnline(CardSwipeResult result) throws Exception {
        ActivityUtils.prepareInput();
        // Replaces swipResult with the EMV result so that the PIN and query use the chip's card
        // data.
        this.swipResult = result;
        pinInputHandler();
    }

    @Override
    public void onEmvFinished(boolean arg0, CardSwipeResult result)
            throws Exception {
        // A false EMV outcome ends the inquiry; a true one continues exactly like a request to go
        // online.
        if(!arg0){
            transFails("查余异常");
        }else{
            onRequestOnline(result);
        }
    }

    @Override
    public void onError(Exception e) {
        Log.i(TAG, "================onError======================"+e.getMessage());
        e.printStackTrace();
        transFails("查余异常");
    }

    @Override
    public void icCardHandler() {
        moduleType = ModuleType.ICCARD;
        // The EMV process is started on a separate thread with moduleType already set to ICCARD,
        // so performQuery tags the request as a chip transaction.
        new Thread() {
            public void run() {
				LoadingDialogs.show(getContext(),LoadingDialogs.DialogType.CARD_READER,"获取卡信息...");
                try {
                    getController().startEmvProcess(QueryTrans.this, 0x1F, 0x0D,null,true);
                } catch (Exception e) {
                    e.printStackTrace();
                    transFails("查余异常");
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
        // Devices with a keyboard read the PIN through getPinInput on the handler. Others open
        // PwdInputActivity with the card number, and that activity is expected to deliver the
        // result to onPinInputResult.
        if (AppConfig.getInstance().getDeviceInfo().isHavKeyboard()) {
            getPinInput(handler,swipResult.getCardNo(),"请输入密码");
        }else{
            Intent it = new Intent(getContext(),PwdInputActivity.class);
            it.putExtra("cardNo",swipResult.getCardNo());
            getContext().startActivity(it);
        }
    }
    @Override
    public void onFallback() throws Exception {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The flag is set before the reader reopens, so the swipe that follows skips
                    // the chip-card check.
                    isFallBack = true;
                    ActivityUtils.stopCardReading();
                    getContext().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LoadingDialogs.show(getContext(),LoadingDialogs.DialogType.CARD_READER,"交易异常，请重新刷卡...");
                        }
                    });
                    getController().openCardReader(handler, getTransName(), "交易异常，请重新刷卡...");
                } catch (Exception e) {
                    e.printStackTrace();
                    transFails("打开刷卡器异常");
                }
            }
        }).start();
    }
}
