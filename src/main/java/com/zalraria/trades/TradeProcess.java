/*
 * Runs a card-payment transaction as a singleton Handler that drives each step: device connection,
 * device-parameter lookup, a merchant binding check, card reading, PIN entry and showing the
 * result. start() builds an ITransHandler driver by reflection, records its trade token and posts
 * message 8. handleMessage then dispatches each message code to a private step, and most steps are
 * guarded by isValid(). Controller callbacks, worker threads and the headset receiver report back
 * only by posting message codes, so each step runs on the handler's thread. stop() clears the
 * token so that later messages for that trade are ignored, while deviceParams and isWiredHeadsetOn
 * are static and shared with the receiver.
 */
package com.zalraria.trades;

import android.Manifest.permission;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.zalraria.App;
import com.zalraria.R;
import com.zalraria.core.ResponseData;
import com.zalraria.device.ControllerFactory;
import com.zalraria.device.DeviceConnectType;
import com.zalraria.device.DeviceType;
import com.zalraria.device.ReadCardResult;
import com.zalraria.device.controller.DeviceController;
import com.zalraria.device.listener.DeviceListener;
import com.zalraria.device.resources.BluetoothDeviceContext;
import com.zalraria.model.DeviceParams;
import com.zalraria.ui.DeviceSelectActivity;
import com.zalraria.ui.PwdInputActivity;
import com.zalraria.ui.base.BaseActivity;
import com.zalraria.ui.dialog.TradeProcessDialog;
import com.zalraria.ui.dialog.TradeProcessDialog.TradeStatus;
import com.zalraria.utils.BluetoothHelper;
import com.zalraria.utils.DeviceUtils;
import com.zalraria.utils.DialogUtils;
import com.zalraria.utils.DialogUtils.DialogListener;

import java.lang.reflect.Constructor;

public class TradeProcess extends Handler {
	private final static String TAG = TradeProcess.class.getName();
	/**
	 * Created at class load. The no-argument Handler constructor binds to the Looper of the thread
	 * that loads the class, so every message step runs on that thread.
	 */
	public  static TradeProcess instance = new TradeProcess();
	/**
	 * Cached parameters of the connected device, used by checkDeviceBindState and subStart. It is
	 * cleared on connection loss, on user disconnect and at the start of connectSuccessed.
	 */
	private static DeviceParams deviceParams;
	/**
	 * Set by each start call. When true, connectSuccessed runs the merchant binding check before
	 * startTrade; SignInTrans is started with false to skip it.
	 */
	private boolean checkDeviceState = true;
	/**
	 * Written only by HeadsetPlugReceiver; the audio branch of reconnectDevice connects only while
	 * it is true.
	 */
	private static boolean isWiredHeadsetOn = false;
	/**
	 * Replaced with a fresh instance on every connectdevice call, and set to null by disconnect
	 * and by a headset unplug.
	 */
	DeviceController controller;
	/**
	 * Current transaction driver. isValid reads it only after tradeToken is non-null, and start
	 * sets both together.
	 */
	ITransHandler transHandler;
	/**
	 * Non-null while a trade is in progress; start refuses a new trade until stop or finish clears
	 * it.
	 */
	public String tradeToken;
	/**
	 * Callbacks for BluetoothHelper.connectDevice, used by the Bluetooth branch of
	 * reconnectDevice; connect hands the chosen device to connectdevice.
	 */
	BluetoothHelper.ConnectDeviceListener connectDeviceListener = new BluetoothHelper.ConnectDeviceListener() {
		
		@Override
		public void searchStart() {
			TradeProcessDialog.show(getContext(), TradeStatus.SEARCH_DEVICE, "正在搜索蓝牙设备", true, false);
		}
		
		@Override
		public void failed(String msg) {
			TradeProcessDialog.show(getContext(), TradeStatus.TRADE_FAILED, msg, true, true);
			stop();
			App.instance.getSoundUtils().errorSound();
		}
		
		@Override
		public void discoverComplete() {
		}
		
		@Override
		public void connect(BluetoothDeviceContext bluetoothDeviceContext) {
			TradeProcessDialog.show(getContext(), TradeStatus.CONNECT_DEVICE, "正在连接中", true, false);
			// Connects on the calling thread, unlike connectDevice, which starts a worker thread.
			connectdevice(bluetoothDeviceContext);
		}

		@Override
		public void cancel() {
			stop();
			TradeProcessDialog.dismissDialog();
		}
	};
	
	/**
	 * Message 27. Like the timeout and cancel handlers below, it shows a failure, ends the trade
	 * and plays the cancel voice, but only while the trade is still current.
	 */
	private void cardReadCancel() {
		if(isValid()){
			Log.i(TAG, "取消读卡");
			TradeProcessDialog.show(getContext(), TradeStatus.TRADE_FAILED, "交易取消", true, true);
			stop();
			App.instance.getSoundUtils().cancelVoice();
		}
	}

	private void cardReadTimeout() {
		if(isValid()){
			Log.i(TAG, "读卡超时");
			TradeProcessDialog.show(getContext(), TradeStatus.TRADE_FAILED, "操作超时，请重新操作", true, true);
			stop();
			App.instance.getSoundUtils().cancelVoice();
		}
	}

	private void cipherCancel() {
		if(isValid()){
			TradeProcessDialog.show(getContext(), TradeStatus.TRADE_FAILED, "交易取消", true, true);
			stop();
			App.instance.getSoundUtils().cancelVoice();
			// Only BBPOS readers also get their EMV session cancelled on the controller.
			if(App.instance.getDeviceType() == DeviceType.BBPOS)
				getController().cancelEmv();
		}
	}

	/**
	 * Message 32 does not end the trade; it re-prompts and asks the driver to start PIN entry
	 * again.
	 */
	private void cipherError() {
		if(isValid()){
			TradeProcessDialog.show(getContext(), TradeStatus.PIN, "请输入6位银行卡密码");
			transHandler.pinInputHandler();
		}
	}

	private void cipherSuccess(Message msg) {
		if(isValid()){
			Log.i(TAG, "密码输入成功");
			// The message object must be the encrypted PIN block as a byte array, or the cast
			// fails.
			transHandler.onPinInputResult((byte[]) msg.obj);
		}
	}

	private void cipherTimeout() {
		if(isValid()){
			TradeProcessDialog.show(getContext(), TradeStatus.TRADE_FAILED, "交易超时，请重新操作", true, true);
			stop();
			App.instance.getSoundUtils().cancelVoice();
		}
	}

	/**
	 * The PIN screen is finished before the validity check, so it closes even when no trade is
	 * active.
	 */
	private void connectLost() {
		deviceParams = null;
		if(App.instance.getCurrentActivity() instanceof PwdInputActivity)
			App.instance.getCurrentActivity().finish();
		if(isValid()){
			TradeProcessDialog.show(getContext(), TradeStatus.TRADE_FAILED, "设备断开", true, true);
			stop();
		}
	}
	
	private void connectLostByUser() {
		deviceParams = null;
		if(isValid()){
			stop();
			// The controller is disconnected on a worker thread after the trade is already
			// stopped.
			disconnect(true);
			TradeProcessDialog.show(getContext(), TradeStatus.TRADE_FAILED, "用户断开设备", true, true);
		}
	}

	private void icCardPlugIn() {
		if(isValid()){
			Log.i(TAG, "插卡操作");
			transHandler.icCardHandler();
		}
	}

	/**
	 * Wraps controller events as messages: connect failure posts 7, success posts 4, and a loss
	 * posts 6. A loss is posted only when it was not user-initiated and parameters were cached;
	 * clearing them first means a second loss callback posts nothing. If the factory throws, the
	 * previous controller stays in place.
	 */
	private void initController() {
		try {
			DeviceListener listener = new DeviceListener() {
				public void onConnectFailed(Throwable e) {
	        		Log.e(TAG, "connection failed");
	        		e.printStackTrace();
				    sendEmptyMessage(7);
	        	}
	        	
	        	public void onConnectLost(boolean disconnectByUser, Throwable e) {
	        		Log.w(TAG, "connection lost");
	        		App.instance.getSoundUtils().closeSound();
	        		if(!disconnectByUser && deviceParams != null)
	        		{
	        			deviceParams = null;
	        			sendEmptyMessage(6);
	        		}
	        	}
	        	
	    		@Override
	    		public void onConnectSuccess() {
	    			Log.i(TAG,"The Controller instance connection successed");
	    			App.instance.getSoundUtils().openSound();
	    			sendEmptyMessage(4);
	    		}
			};
			controller = ControllerFactory.getController(App.instance.getDeviceType(), App.instance.getMainActivity(), listener);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Message 38. When the controller is not connected, it posts 8 to go through reconnectDevice
	 * instead of reading.
	 */
	private void openCardReader(Message msg) {
		if(isValid()){
			try {
				if(isControllerConnected()){
					Log.d(TAG, "正在读卡...");
					getController().openCardReader(this, transHandler.getTransName(), transHandler.getShowMessage(), transHandler.getTxAmount());
					if (controller.getDeviceType() == DeviceType.P27 || controller.getDeviceType() == DeviceType.M60A1) {
						// these readers show the prompt after a short delay
						new Thread(new Runnable() {
						    public void run() {
						        try {
									Thread.sleep(500);
								} catch (InterruptedException e) {
								}
						        // Checked again after the 500 ms sleep because the trade may have
						        // been stopped during the wait.
						        if(isValid())
						        	getContext().runOnUiThread(new Runnable() {
										@Override
										public void run() {
								        	TradeProcessDialog.show(getContext(), TradeStatus.CARD_READER, "请刷卡或插入IC卡");
											App.instance.getSoundUtils().cardRead1Voice();
										}
									});
						    }
						}).start();
					}else {
			        	TradeProcessDialog.show(getContext(), TradeStatus.CARD_READER, "请刷卡或插入IC卡");
						App.instance.getSoundUtils().cardRead1Voice();
					}
				}else {
					sendEmptyMessage(8);
				}
			} catch (Exception e) {
				stop();
				TradeProcessDialog.show(getContext(), TradeStatus.CONNECT_DEVICE, "设备连接异常", true, true);
			}
		}
	}

	/**
	 * Tells the driver the device is ready and posts 38 only if the driver wants the card reader
	 * opened.
	 */
	private void startTrade() {
		if(isValid()){
			transHandler.deviceConnected();
			if(transHandler.isOpenCardReader()){
				sendEmptyMessage(38);
			}
		}
	}

	private void swipeSuccess(Message msg) {
		if(isValid()){
			Log.i(TAG, "刷卡操作");
			transHandler.onSwiperResult((ReadCardResult)msg.obj);
		}
	}

	/**
	 * Message 49 reads its text from the "trans_msg" extra, as built by transFails and
	 * connectSuccessed. A last response code of "A0" offers a sign-in instead of the plain failure
	 * dialog.
	 */
	private void tradeFail(Message msg){
		final String msgStr = msg.getData().getString("trans_msg");
		stop();
		final ResponseData rd = RequestHandler.lastResponseData;
		if(rd != null && rd.getRespCode() != null && rd.getRespCode().equals("A0"))
		{
			TradeProcessDialog.show(getContext(), TradeStatus.TRADE_FAILED, "请签到", msgStr, true, true, "签到", new DialogListener() {

				@Override
				public void onClick(int which) {
					if (which == R.id.btn_ok) {
						// This nested start can run only because stop() above already cleared
						// tradeToken; otherwise start would refuse with a toast.
						instance.start(SignInTrans.class, null, false, new TransHandlerListener() {

							@Override
							public void onTransSucceed() {
								// The success dialog is shown, kept for 2000 ms on a worker
								// thread, then dismissed; both dialog calls go through
								// runOnUiThread.
								new Thread(new Runnable() {
									public void run() {
										try {
											getContext().runOnUiThread(new Runnable() {
												@Override
												public void run() {
													TradeProcessDialog.show(App.instance.getCurrentActivity(), TradeStatus.TRADE_SUCCESS, "签到成功", false, false);
												}
											});
											Thread.sleep(2000);
											getContext().runOnUiThread(new Runnable() {
												@Override
												public void run() {
													TradeProcessDialog.dismissDialog();
												}
											});
										} catch (InterruptedException e) {
										}
									}
								}).start();
							}

							@Override
							public void onTransFailed() {

							}
						});
					}
				}
			});
			return ;
		}
		// The title is set after show so it applies to the dialog for the current activity.
		getContext().runOnUiThread(new Runnable() {
			@SuppressWarnings("deprecation")
			@Override
			public void run() {
				TradeProcessDialog.show(App.instance.getCurrentActivity(), TradeStatus.TRADE_FAILED, "交易失败", msgStr, true, true);
				TradeProcessDialog.getInstance().setTitle("交易失败");
			}
		});

	}

	/**
	 * Message 50 has no validity check: the title is set, the result is shown and then the trade
	 * is stopped.
	 */
	private void tradeSucces(Message msg) {
		String msgStr = msg.getData().getString("trans_msg");
		TradeProcessDialog.getInstance().setTitle("交易成功");
		TradeProcessDialog.show(getContext(), TradeStatus.TRADE_SUCCESS, msgStr, true, true);
		stop();
	}

	public void cancelConnect(Message msg) {
		if(isValid()){
			TradeProcessDialog.dismissDialog();
			stop();
		}
	}

	public void cardReading(Message msg) {
		if(isValid()){
			TradeProcessDialog.show(getContext(), TradeStatus.CARD_READER, "正在读卡中");
		}
	}

	/**
	 * deviceParams must already be cached because its merchant number is read here. An empty
	 * merchant number asks to bind, where button 1 opens binding and the trade stops either way. A
	 * number that differs from the logged-in user's number is rejected and the device is
	 * disconnected. A matching number continues with startTrade.
	 */
	public void checkDeviceBindState(){
		if(isValid()){
			final String merchantNo = TradeProcess.instance.getDeviceParams().getMerchantNo();
			getContext().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// For example, "" leads to the bind prompt, while a device number M1 with a
					// user number M2 leads to rejection.
					if (merchantNo == null || merchantNo.length() == 0) {
						DialogUtils.confirmDialog("提示信息", "当前设备未绑定，是否立即绑定？", getContext(), new DialogListener() {
							
							@Override
							public void onClick(int which) {
								stop();
								if (which == 1) {
									DeviceUtils.bindDevice(getContext(), null);
								}else {
									TradeProcessDialog.show(getContext(), TradeStatus.TRADE_FAILED, "当前设备未被绑定", true, true);
								}
							}
						});
					}else if (merchantNo != null && !merchantNo.equals(App.instance.getUserInfo().getMerchantNo())) {
						stop();
						TradeProcessDialog.show(getContext(), TradeStatus.TRADE_FAILED, "当前账号不能使用该设备", true, true);
						disconnect(true);
					}else {
						startTrade();
					}
				}
			});
		}
	}
	
	public void clearDeviceParams(){
		TradeProcess.deviceParams = null;
	}

	/**
	 * Message 1 reuses App's last device on a worker thread; any exception posts 7.
	 */
	public void connectDevice(Message msg) {
		if(isValid()){
			if(isControllerConnected()){
				startTrade();
			}else {
				new Thread(new Runnable() {
					public void run() {
						try {
							connectdevice(App.instance.getLastdevcie());
						} catch (Exception e) {	
							e.printStackTrace();
							Log.i(TAG, "设备链接："+e.getMessage());
							sendEmptyMessage(7);
						}
					}
				}).start();
			}
		}
	}
	
	/**
	 * Message 7 acts only while the trade is current and the process dialog is showing. Audio
	 * devices get a longer checklist of causes, and both branches end by offering device
	 * selection.
	 */
	public void connectFailed(Message msg) {
		if(isValid() && TradeProcessDialog.getInstance() != null && TradeProcessDialog.getInstance().isShowing())
		synchronized (msg) {
			if(App.instance.getDeviceConnectType() == DeviceConnectType.AUDIO){
				final String msgtext = "请检查设备是否选对" +
						"\n检查刷卡器电量是否充足" +
						"\n请确保手机音量调至最高且将音效关闭";
				TradeProcessDialog.show(getContext(), TradeStatus.TRADE_FAILED, "连接失败", "", true, true);
				TradeProcessDialog.getInstance().getActivity().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						DialogUtils.alertDialog("连接失败", msgtext, DialogUtils.ICON_ERROR, TradeProcessDialog.getInstance().getActivity(), null);
					}
				});
			}else {
				TradeProcessDialog.show(getContext(), TradeStatus.TRADE_FAILED, "", true, true);
				TradeProcessDialog.getInstance().getActivity().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						DialogUtils.alertDialog("连接失败", "请检查设备是否选对", DialogUtils.ICON_ERROR, TradeProcessDialog.getInstance().getActivity(), null);
					}
				});
			}
			TradeProcessDialog.getInstance().showDeviceSelect();
	}
	}
	
	public void connectSuccessed() {
		if(isValid()){
			Log.i(TAG, "设备链接成功");
			TradeProcess.instance.clearDeviceParams();
			if((instance.getDeviceParams() != null && instance.getDeviceParams().getSN() != null && instance.getDeviceParams().getMerchantNo() != null))
			{
				if(checkDeviceState) checkDeviceBindState();
				else startTrade();
			}else{
				// Fetches the parameters on a worker thread; a non-null result is cached
				// statically and then goes through the same check or startTrade choice.
				TradeProcessDialog.show(getContext(), TradeStatus.CONNECT_DEVICE, "获取设备参数");
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						try {
							getDeviceParams(new DeviceUtils.GetDeviceParamsListener() {
								
								@Override
								public void result(final DeviceParams deviceParams, final String msg) {
									if(deviceParams != null)
									{
										TradeProcess.deviceParams = deviceParams;
										if(checkDeviceState) checkDeviceBindState();
										else startTrade();
									}else{
										// An unknown device is disconnected right away and the
										// reason is shown, with a default text when the lookup
										// gave none.
										getController().disConnect(true);
										getContext().runOnUiThread(new Runnable() {
											
											@Override
											public void run() {
												if(isValid()){
													String str = msg;
													if(str == null){
														str = "未知的设备";
													}
													TradeProcessDialog.show(getContext(), TradeStatus.CONNECT_DEVICE, "通讯失败，" + str, true, true);
												}
											}
										});
									}
								}
							});
						} catch (Exception e) {
							// Failures such as an empty SN become message 49 with the exception
							// text under "trans_msg", the same shape that transFails builds.
							Message _msg = obtainMessage(49);
							Bundle bundle = new Bundle();
							bundle.putString("trans_msg", e.getMessage());
							_msg.setData(bundle);
							_msg.sendToTarget();
							TradeProcessDialog.getInstance().showDeviceSelect();
						}
					}
				}).start();
			}
		}
	}
	
	/**
	 * Builds a new controller each time and connects only if it is not already connected. A null
	 * context is passed for internal and audio devices; a non-null one is saved as the last device
	 * for connectDevice to reuse. Exceptions post 7.
	 */
	public void connectdevice(BluetoothDeviceContext context) {
		try {
			initController();
			if (controller != null && !controller.isConnected()) {
				Log.v(TAG, "Connected to the bluetoothDevice");
				if(context != null) App.instance.setLastdevcie(context);
				controller.connect(context);
			}
		}catch(Exception e){
			e.printStackTrace();
			sendEmptyMessage(7);
		}
	}

	/**
	 * Runs on a worker thread. The controller is nulled and the trade stopped only when a
	 * controller existed, and exceptions are swallowed.
	 */
	public void disconnect(final boolean isUser) {
		new Thread(new Runnable() {
		    public void run() {
				try {
					if(controller != null)
					{
						Log.v(TAG, "Disconnected");
						controller.disConnect(isUser);
						controller = null;
						TradeProcess.this.stop();
					}
				} catch (Exception e) {
				}
		    }
		}).start();
	}

	public void finish() {
		tradeToken = null;
	}

	/**
	 * Dialogs follow whatever activity App reports as current, so they move with the foreground
	 * screen.
	 */
	public BaseActivity getContext() {
		return App.instance.getCurrentActivity();
	}

	public DeviceController getController() {
		return controller;
	}

	public DeviceParams getDeviceParams(){
		return deviceParams;
	}

	/**
	 * Reads the SN before checking the connection, so a controller must exist. When connected, a
	 * null or empty SN throws; otherwise the lookup runs on the UI thread and answers through the
	 * listener. When not connected, the listener is never called.
	 */
	public void getDeviceParams(final DeviceUtils.GetDeviceParamsListener listener) throws Exception {
		final String sn = getController().getSN();
		if(isControllerConnected()){
			if(sn == null || sn.equals("")) throw new Exception("读取设备信息异常，请检测设备是否有电");
			getContext().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					DeviceUtils.getDeviceParamsInfo(sn, listener);
				}
			});
		}
	}

	@Override
	public void handleMessage(Message msg) {
		// Codes 4, 6 and 7 come from the controller listener and the worker threads. Code 8 comes
		// from start, reConnect, openCardReader and a headset plug-in; 49 and 50 carry trade
		// results.
		switch (msg.what) {
		case 38://打开读卡器
			openCardReader(msg);
			break;
		case 39://插卡操作
			icCardPlugIn();
			break;
		case 14://正在读卡中
			cardReading(msg);
			break;
		case 25://刷卡成功
			swipeSuccess(msg);
			break;
		case 28://刷卡异常
			swipeException(msg);
			break;
		case 26://读卡超时
			cardReadTimeout();
			break;
		case 27://取消读卡
			cardReadCancel();
			break;
		case 29://密码输入成功
			cipherSuccess(msg);
			break;
		case 30://密码输入超时
			cipherTimeout();
			break;
		case 31://取消密码输入
			cipherCancel();
			break;
		case 32://密码错误
			cipherError();
			break;
		case 4://设备链接成功
			connectSuccessed();
			break;
		case 6:
			connectLost();
			break;
		case 5:
			connectLostByUser();
			break;
		case 7:
			connectFailed(msg);
			break;
		case 1:
			connectDevice(msg);
			break;
		case 8:
			reconnectDevice(msg);
			break;
		case 9:
			cancelConnect(msg);
			break;
		case 50:
			tradeSucces(msg);
			break;
		case 49:
			tradeFail(msg);
			break;
		default:
			break;
		}
	}

	/**
	 * The driver class needs a (Bundle, Handler) constructor, which may be non-public because
	 * setAccessible is called. Any failure is logged and returns null.
	 */
	public ITransHandler initTransDriver(final Class<?> transClass, final Bundle bundle, final Handler handler, TransHandlerListener listener){
		ITransHandler transHandler = null;
		try {
			Constructor<?> c = transClass.getDeclaredConstructor(Bundle.class, Handler.class);
			c.setAccessible(true);
			transHandler = (ITransHandler) c.newInstance(bundle, handler);
			if(listener != null) transHandler.setTransHandlerListener(listener);
		} catch (Exception e) {
			Log.e(TAG, "failed to init driver:" + transClass.getName());
			transHandler = null;
		}
		return transHandler;
	}

	public boolean isControllerConnected() {
		return controller == null ? false : controller.isConnected();
	}

	/**
	 * Uses contains, not equals: a driver token "T1-x" still matches a stored token "T1".
	 */
	public boolean isValid() {
		return tradeToken != null && transHandler.getTradeToken().contains(tradeToken);
	}

	/**
	 * Restores the token from the current driver, reviving a stopped trade, then retries the
	 * connection through message 8.
	 */
	public void reConnect() {
		tradeToken = transHandler.getTradeToken();
		sendEmptyMessage(8);
	}

	/**
	 * Message 8. An existing connection goes straight to 4; otherwise the path depends on the
	 * connection type: a Bluetooth search and connect, an internal connect on a worker thread, or
	 * an audio connect that needs the record permission, full volume and a plugged-in reader.
	 */
	public void reconnectDevice(Message msg) {
		if(isValid()){
			if(isControllerConnected()){
				sendEmptyMessage(4);
			}else {
				if(App.instance.getDeviceConnectType() == DeviceConnectType.BLUETOOTH){
					BluetoothHelper.connectDevice(getContext(), connectDeviceListener);
				}else if(App.instance.getDeviceConnectType() == DeviceConnectType.INTERNAL){
					new Thread(new Runnable() {
						public void run() {
							try {
					        	TradeProcessDialog.show(getContext(), TradeStatus.CONNECT_DEVICE, "正在连接中", true, false);
								connectdevice(null);
							} catch (Exception e) {	
								e.printStackTrace();
								sendEmptyMessage(7);
								Log.i(TAG, "设备链接："+e.getMessage());
							}
						}
					}).start();
				}else {
					try {
						// Without RECORD_AUDIO the audio path stops here; exceptions from the
						// permission check are ignored and connection goes on.
						if(!(getContext().getPackageManager().checkPermission(permission.RECORD_AUDIO, getContext().getPackageName()) == PackageManager.PERMISSION_GRANTED)){
							TradeProcessDialog.show(getContext(), TradeStatus.TRADE_FAILED, "连接失败", "应用没有音频/录音权限", true, true);
							return;
						}
					} catch (Exception e) {}
					// The system and voice-call streams are raised to their maximum with no flags,
					// so no volume UI is shown.
					AudioManager audioManager= (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
					try {
						int maxVolumn = audioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
						audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, maxVolumn, 0);
						maxVolumn = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
						audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, maxVolumn, 0);
					} catch (Exception e) {}
					if(isWiredHeadsetOn){
						new Thread(new Runnable() {
							public void run() {
								try {
						        	TradeProcessDialog.show(getContext(), TradeStatus.CONNECT_DEVICE, "正在连接中", true, false);
									connectdevice(null);
								} catch (Exception e) {	
									e.printStackTrace();
									sendEmptyMessage(7);
									Log.i(TAG, "设备链接："+e.getMessage());
								}
							}
						}).start();
					}else{
			        	// With no reader plugged in, the user is prompted and the back button ends
			        	// the trade; HeadsetPlugReceiver posts 8 again once a reader is plugged
			        	// in.
			        	TradeProcessDialog.show(getContext(), TradeStatus.CONNECT_DEVICE, "设备未连接", "请插入刷卡器", true, true, "返回",new DialogListener() {
							
							@Override
							public void onClick(int which) {
								TradeProcessDialog.dismissDialog();
								stop();
							}
						});
						App.instance.getSoundUtils().plugInAudioDeviceVoice();
					}
				}
			}
		}
	}

	public void setController(DeviceController controller) {
		this.controller = controller;
	}

	/**
	 * Button 1 posts 1 to reconnect the last device; any other choice forgets the last device and
	 * posts 9 to cancel.
	 */
	protected void showReconnectPromptDialog(String msg)
	{
		if(getContext() != null)
			DialogUtils.confirmDialog(msg, App.instance.getDeviceConnectType() == DeviceConnectType.AUDIO ? 
												new StringBuilder("检查刷卡器电量是否充足，请确保手机音量调至最高，")
												.append("是否继续连接此设备？")
												.toString()
												: "是否继续连接此设备？", getContext(), new DialogUtils.DialogListener() {
	
				@Override
				public void onClick(int which) {
					if(which == 1){
						sendEmptyMessage(1);
					}else {
						App.instance.setLastConnectDevice(null);
						sendEmptyMessage(9);
					}
				}
			});
	}
	public boolean start(final Class<?> transClass) {
		return start(transClass, null, true, null);
	}

	public boolean start(final Class<?> transClass, Bundle bundle) {
		return start(transClass, bundle, true, null);
	}
	
	/**
	 * The token is taken from the new driver before any connection work starts. With no device
	 * type chosen, DeviceSelectActivity is opened with isConnectDeviceOnFinish instead of
	 * connecting.
	 */
	public boolean start(final Class<?> transClass, Bundle bundle, boolean checkDeviceState, TransHandlerListener listener) {
		if(tradeToken != null){
			DialogUtils.showToast(getContext(), "正在交易中，不能开启新的交易");
			return false;
		}else {
			transHandler = initTransDriver(transClass, bundle, this, listener);
			tradeToken = transHandler.getTradeToken();
			this.checkDeviceState = checkDeviceState;
			if(App.instance.getDeviceType() == DeviceType.NONE){
				Intent intent = new Intent(getContext(), DeviceSelectActivity.class);
				intent.putExtra("isConnectDeviceOnFinish", true);
				getContext().startActivity(intent);
			}else {
				TradeProcessDialog.show(getContext(), TradeStatus.WAIT_CONNECT_DEVICE, "正在检测设备");
				sendEmptyMessage(8);
			}
			return true;
		}
	}

	public boolean start(final Class<?> transClass, TransHandlerListener listener) {
		return start(transClass, null, true, listener);
	}
	
	/**
	 * Only clears the token: the device stays connected and dialogs stay open, but pending
	 * messages for this trade then fail isValid.
	 */
	public void stop() {
		tradeToken = null;
	}
	
	/**
	 * When a driver, a controller and cached parameters all exist, the new driver is told the
	 * device is connected at once and skips the connection. The shared transHandler field is
	 * replaced only if it was null, so message steps keep going to the outer driver. Otherwise a
	 * full start runs.
	 */
	public boolean subStart(final Class<?> transClass, Bundle bundle, boolean checkDeviceState, TransHandlerListener listener) {
		if(transHandler != null && controller != null && deviceParams != null)
		{
			ITransHandler transHandler = initTransDriver(transClass, bundle, this, listener);
			if(this.transHandler == null) this.transHandler = transHandler;
			transHandler.deviceConnected();
			return true;
		}else {
			return start(transClass, bundle, checkDeviceState, listener);
		}
	}

	/**
	 * Message 28 shows a retry prompt and reopens the reader with the same transaction values when
	 * the driver wants card reading.
	 */
	public void swipeException(Message msg) {
		if(isValid()){
			TradeProcessDialog.show(getContext(), TradeStatus.CARD_READER, "刷卡异常，请重新刷卡");
			try {
				if(transHandler.isOpenCardReader()){
					App.instance.getSoundUtils().cardRead2Voice();
					Log.d(TAG, "正在读卡...");
					getController().openCardReader(this, transHandler.getTransName(), transHandler.getShowMessage(), transHandler.getTxAmount());
				}
			} catch (Exception e) {
				stop();
				getContext().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						TradeProcessDialog.show(getContext(), TradeStatus.CONNECT_DEVICE, "设备连接异常", true, true);
					}
				});
			}
		}
	}

	/**
	 * Plays the error sound and posts 49 with the text under "trans_msg" for tradeFail.
	 */
	public void transFails(String msg) {
		App.instance.getSoundUtils().errorSound();
		Message message = obtainMessage(49);
		Bundle bundle = new Bundle();
		bundle.putString("trans_msg", msg);
		message.setData(bundle);
		message.sendToTarget();
	}
	
	/**
	 * Acts only for audio-connected readers. A "state" extra of 0 clears the headset flag, drops
	 * the controller and posts 6. A value of 1 sets the flag and, during a valid trade, posts 8 to
	 * retry the connection.
	 */
	public static class HeadsetPlugReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if(App.instance.getDeviceConnectType() == DeviceConnectType.AUDIO){
				if (intent.hasExtra("state")) {
					if (intent.getIntExtra("state",0) == 0) {
						isWiredHeadsetOn = false;
						if(TradeProcess.instance != null){
							TradeProcess.instance.controller = null;
							TradeProcess.instance.sendEmptyMessage(6);
						}
					}else if(intent.getIntExtra("state",0)==1){
						isWiredHeadsetOn = true;
						if(TradeProcess.instance.isValid()){
							TradeProcess.instance.sendEmptyMessage(8);
						}
					}
				}
			}
		}
		
	}
}
