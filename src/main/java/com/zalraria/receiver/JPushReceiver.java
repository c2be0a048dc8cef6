/*
 * Routes JPush broadcasts by their action. Registration, connection-change and rich-push callbacks
 * are only logged, while custom messages and notifications drive app behaviour. A custom message
 * with a known command prefix is parsed as JSON and either re-broadcast as a payment-result
 * intent, used to force a logout when the same phone number logs in from another client, or used
 * to update the user's control bitmap. Other messages go to the main screen only while it is in
 * the foreground. When a notification is opened, canMake picks one of two background checks, which
 * decides between launching LoadingActivity with the push extras and showing a dialog over the
 * current activity.
 */
package com.zalraria.receiver;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.zalraria.App;
import com.zalraria.trades.TradeProcess;
import com.zalraria.ui.LoadingActivity;
import com.zalraria.ui.LoginActivity;
import com.zalraria.ui.MainActivity;
import com.zalraria.utils.AuthoSharePreference;
import com.zalraria.utils.DialogUtils;
import com.zalraria.utils.json.JsonUtil;

import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class JPushReceiver extends BroadcastReceiver {
	private static final String TAG = "JPush";
	/**
	 * Set to true, together with title and content, whenever an opened notification starts
	 * LoadingActivity; nothing in this class resets them.
	 */
	public static boolean TAGJPUSH = false;
	public static String title = "";
	public static String content = "";
	/**
	 * Each branch compares the intent action with a JPushInterface constant. If the intent has no
	 * extras, printBundle throws before any branch runs, and the outer catch ends the call
	 * silently, as it does for every exception below, such as a null message or bad JSON.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			App app = (App) context.getApplicationContext();
			Bundle bundle = intent.getExtras();
			Log.d(TAG, "onReceive - " + intent.getAction() + ", extras: " + printBundle(bundle));
	        if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
	            String regId = bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);
	            Log.d(TAG, "接收Registration Id : " + regId);
	        } else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
				Log.d(TAG,
						"接收到推送下来的自定义消息: " + bundle.getString(JPushInterface.EXTRA_MESSAGE));
				String message = bundle.getString(JPushInterface.EXTRA_MESSAGE);
				// The prefix test upper-cases the message, but the substring cuts the original
				// text, so "cmd:weixinresult:{...}" still matches and the JSON keeps its own case;
				// every command branch below uses the same scheme.
				if (message.toUpperCase(Locale.getDefault()).startsWith("CMD:WEIXINRESULT:")) {
					message = message.substring("CMD:WEIXINRESULT:".length());
					JSONObject msg_json = new JSONObject(message);
					String orderId = JsonUtil.getJsonValue(msg_json,"orderId");
					String chOrderId = JsonUtil.getJsonValue(msg_json,"chOrderId");
					String transTime = JsonUtil.getJsonValue(msg_json,"transTime");
					String productName = JsonUtil.getJsonValue(msg_json,"productName");
					String payType = JsonUtil.getJsonValue(msg_json,"payType");
					
					// The WeChat and Alipay branches forward the same five JSON fields and differ
					// only in the action string of the re-broadcast intent.
					Intent it = new Intent("COM.ZALRARIA.WEIXIN.MESSAGE_RECEIVED_ACTION");
					it.putExtra("orderId",orderId);
					it.putExtra("chOrderId",chOrderId);
					it.putExtra("payType",payType);
					it.putExtra("productName",productName);
					it.putExtra("transTime",transTime);
					context.sendBroadcast(it);

				} else if (message.toUpperCase(Locale.getDefault()).startsWith("CMD:ALIPAYRESULT:")) {
					message = message.substring("CMD:ALIPAYRESULT:".length());
					JSONObject msg_json = new JSONObject(message);
					String orderId = JsonUtil.getJsonValue(msg_json,"orderId");
					String chOrderId = JsonUtil.getJsonValue(msg_json,"chOrderId");
					String transTime = JsonUtil.getJsonValue(msg_json,"transTime");
					String productName = JsonUtil.getJsonValue(msg_json,"productName");
					String payType = JsonUtil.getJsonValue(msg_json,"payType");
					
					Intent it = new Intent("COM.ZALRARIA.ZHIFUBAO.MESSAGE_RECEIVED_ACTION");
					it.putExtra("orderId",orderId);
					it.putExtra("chOrderId",chOrderId);
					it.putExtra("payType",payType);
					it.putExtra("productName",productName);
					it.putExtra("transTime",transTime);
					context.sendBroadcast(it);
				}else if(message.toUpperCase(Locale.getDefault()).startsWith("CMD:APPLOGIN:")){
					message = message.substring("CMD:APPLOGIN:".length());
					JSONObject msg_json = new JSONObject(message);
					String tel = JsonUtil.getJsonValue(msg_json,"tel");
					String remoteClientId = JsonUtil.getJsonValue(msg_json,"clientId");
					long loginTimeStamp = JsonUtil.getJsonLongValue(msg_json,"loginTimeStamp");
					// Kick-out needs all four conditions: a logged-in user, a pushed phone number
					// equal to theirs, a newer pushed login time and a different client id. For
					// example, a local timestamp of 100, a pushed one of 200 and another clientId
					// clear the session, while an equal timestamp or the same clientId leaves it
					// alone.
					if( app.getUserInfo()!= null 
							&& app.getUserInfo().getTel().equals(tel) 
							&& app.getUserInfo().getLoginTimeStamp() < loginTimeStamp
							&& !remoteClientId.equals(app.getClientId())){
						// The session is cleared first, MainActivity then serves as the context
						// for the preference write and for starting LoginActivity, the other
						// activities are closed, and the shared trade token is cleared last.
						app.setUserInfo(null);
						MainActivity machin =  app.getMainActivity();
						AuthoSharePreference.putisSms(machin, false);
						Intent intent2 = new Intent(machin, LoginActivity.class);
						intent2.putExtra("KICK_LOGIN",true);
						machin.startActivity(intent2);
						app.killAllActivityWithoutLoginActivity();
						TradeProcess.instance.tradeToken = null;
					}
				}else if(message.toUpperCase(Locale.getDefault()).startsWith("CMD:CONTROLBITMAP:")){
					message = message.substring("CMD:CONTROLBITMAP:".length());
					JSONObject msg_json = new JSONObject(message);
					String controlBitmap = JsonUtil.getJsonValue(msg_json,"controlBitmap");
					// If no user is logged in, this call throws and the outer catch drops the
					// update.
					app.getUserInfo().setControlBitmap(controlBitmap);
				} else if (MainActivity.isForeground) {
					// any other message is shown by the main screen (MainActivity.MessageReceiver)
					Intent it = new Intent(MainActivity.MESSAGE_RECEIVED_ACTION);
					// A message that matches no command is dropped when MainActivity is not in the
					// foreground.
					it.putExtra(MainActivity.KEY_MESSAGE, message);
					it.putExtra(MainActivity.KEY_EXTRAS, bundle.getString(JPushInterface.EXTRA_EXTRA));
					context.sendBroadcast(it);
				}
	        } else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
	            Log.d(TAG, "[MyReceiver] 接收到推送下来的通知");
	            int notifactionId = bundle.getInt(JPushInterface.EXTRA_NOTIFICATION_ID);
	            Log.d(TAG, "[MyReceiver] 接收到推送下来的通知的ID: " + notifactionId);
	            if (null != bundle) {
	            	// These locals shadow the static title and content fields, so receiving a
	            	// notification leaves the static values untouched; only the opened branch
	            	// writes them.
	            	String title = bundle.getString(JPushInterface.EXTRA_NOTIFICATION_TITLE);
	        		String content = bundle.getString(JPushInterface.EXTRA_ALERT);
					String extra = bundle.getString(JPushInterface.EXTRA_EXTRA);
					// The extra payload must be JSON. A msgType of "1" triggers the uchangeaction
					// broadcast, while any other value or unparsable extras do nothing further.
					JSONObject jb = new JSONObject(extra);
					String msgType = JsonUtil.getJsonValue(jb,"msgType");
					if(msgType.equals("1")){
						context.sendBroadcast(new Intent("android.intent.action.uchangeaction"));
					}
				} 
	        } else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
	            Log.d(TAG, "[MyReceiver] 用户点击打开了通知");
	            if (null != bundle) {
	            	// Above API level 21 the process importance decides, otherwise the top running
	            	// task does; both paths lead to the same two outcomes.
	            	if(canMake()){
	            		if(isBackgroundRun(context)){
	            			// A receiver is not an activity, so FLAG_ACTIVITY_NEW_TASK is required
	            			// to start one; the notification extras travel along in the intent.
	            			Intent i = new Intent(context, LoadingActivity.class);
		                	i.putExtras(bundle);
		                	i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		                	context.startActivity(i);
		                	TAGJPUSH = true;
		                	title = bundle.getString(JPushInterface.EXTRA_NOTIFICATION_TITLE);
		            		content = bundle.getString(JPushInterface.EXTRA_ALERT);
	            		}else{
	            			// When the app is already in front, the notification is shown as an
	            			// info dialog on the current activity instead of relaunching anything.
	            			DialogUtils.alertDialog(bundle.getString(JPushInterface.EXTRA_NOTIFICATION_TITLE),
									bundle.getString(JPushInterface.EXTRA_ALERT), 
									DialogUtils.ICON_INFO, app.getCurrentActivity() , null);
	            		}
	            	}else{
            			if(isApplicationBroughtToBackground(context)){
		                	Intent i = new Intent(context, LoadingActivity.class);
		                	i.putExtras(bundle);
		                	i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		                	context.startActivity(i);
		                	TAGJPUSH = true;
		                	title = bundle.getString(JPushInterface.EXTRA_NOTIFICATION_TITLE);
		            		content = bundle.getString(JPushInterface.EXTRA_ALERT);
		            	}else{
		            		DialogUtils.alertDialog(bundle.getString(JPushInterface.EXTRA_NOTIFICATION_TITLE),
									bundle.getString(JPushInterface.EXTRA_ALERT), 
									DialogUtils.ICON_INFO, app.getCurrentActivity() , null);
		            	}
	            	}
	            } 
	        } else if (JPushInterface.ACTION_RICHPUSH_CALLBACK.equals(intent.getAction())) {
	            Log.d(TAG, "[MyReceiver] 用户收到到RICH PUSH CALLBACK: " + bundle.getString(JPushInterface.EXTRA_EXTRA));
	        } else if (JPushInterface.ACTION_CONNECTION_CHANGE.equals(intent.getAction())) {
	        	boolean connected = intent.getBooleanExtra(JPushInterface.EXTRA_CONNECTION_CHANGE, false);
	            Log.w(TAG, "[MyReceiver]" + intent.getAction() +" connected state change to "+connected);
	        } else {
	        	Log.d(TAG, "[MyReceiver] Unhandled intent - " + intent.getAction());
	        }
		} catch (Exception e) {
			// do nothing
		}
	}
	 
	/**
	 * Returns true for SDK_INT 22 and above, and false for 21 and below.
	 */
	@SuppressLint("NewApi") public static boolean canMake(){
		if(Build.VERSION.SDK_INT > 21){
			return true;
		}
		return false;
	}
	
	/**
	 * Looks only at the single most recent task. It returns true when that task's top activity
	 * belongs to another package, and false when it belongs to this app or the list is empty.
	 */
	@SuppressLint("NewApi") public static boolean isApplicationBroughtToBackground(final Context context) {  
	       ActivityManager am =(ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);  
	       List<RunningTaskInfo> tasks =am.getRunningTasks(1);  
	       if (!tasks.isEmpty()) {  
	        ComponentName topActivity =tasks.get(0).topActivity;  
	        if (!topActivity.getPackageName().equals(context.getPackageName())) {  
	            return true;  
	           }  
	        }  
	       return false;  
	}
	
	/**
	 * Finds the process whose name equals the package name and reports background when its
	 * importance is anything other than IMPORTANCE_FOREGROUND. If no such process is listed, the
	 * result stays false, so the app counts as foreground.
	 */
	public static boolean isBackgroundRun(Context context) {
		boolean isInBackground = false;
	    ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	     @SuppressWarnings("deprecation")
		List<RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
	     for (RunningAppProcessInfo processInfo : runningProcesses) {
	         if (processInfo.processName.equals(context.getPackageName())) {
	        	 Log.i(context.getPackageName(),"此appimportace ="+
	        			 processInfo.importance+",context.getClass().getName()="+
	        			 context.getClass().getName());
	             if (processInfo.importance != RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
	                 Log.i(context.getPackageName(), "处于后台" + processInfo.processName);
	                 isInBackground = true;
	             } else {
	                 Log.i(context.getPackageName(), "处于前台" + processInfo.processName);
	                 isInBackground = false;
	             }
	             break;
	         }
	     }
	     return isInBackground;
	}
	
	// 打印所有的 intent extra 数据
	private static String printBundle(Bundle bundle) {
		StringBuilder sb = new StringBuilder();
		for (String key : bundle.keySet()) {
			// The notification id and connection state are stored as int and boolean, so they are
			// read with their typed getters; getString on them would yield null instead of the
			// value.
			if (key.equals(JPushInterface.EXTRA_NOTIFICATION_ID)) {
				sb.append("\nkey:" + key + ", value:" + bundle.getInt(key));
			}else if(key.equals(JPushInterface.EXTRA_CONNECTION_CHANGE)){
				sb.append("\nkey:" + key + ", value:" + bundle.getBoolean(key));
			} else {
				sb.append("\nkey:" + key + ", value:" + bundle.getString(key));
			}
		}
		return sb.toString();
	}
}
