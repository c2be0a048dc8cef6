/*
 * Runs a picker for nearby Bluetooth POS devices and hands the chosen one to a listener.
 * connectDevice turns the adapter on, builds a non-cancelable dialog list and starts a worker
 * thread. The worker waits 2 s, shows the dialog on the main thread, waits for the adapter to be
 * on, starts a 30-second searchDevices scan, then polls until the user picks or cancels. Each call
 * stamps a new processUUID; worker and timeout threads compare their captured copy against the
 * static field, so a newer attempt or a cancel makes older threads stop. A two-slot array locked
 * on itself passes the result from UI callbacks to the worker.
 */
package com.zalraria.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zalraria.App;
import com.zalraria.R;
import com.zalraria.device.listener.BluetoothDeviceSearchListener;
import com.zalraria.device.resources.BluetoothDeviceContext;
import com.zalraria.trades.TradeProcess;
import com.zalraria.ui.adapter.DeviceInfoListAdapter;
import com.zalraria.ui.base.BaseActivity;
import com.zalraria.ui.dialog.CustomDialog;

import java.util.ArrayList;
import java.util.List;

public class BluetoothHelper {
	
	/**
	 * Devices already reported in the current scan, used to drop repeat ACTION_FOUND broadcasts
	 * for the same address.
	 */
	private static List<BluetoothDeviceContext> discoveredDevices = new ArrayList<>();
	
	static BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	/**
	 * Receiver of the latest scan, unregistered at the next connectDevice; errors there are
	 * swallowed because the timeout thread may already have unregistered it.
	 */
	private static BroadcastReceiver lastDiscoveryReciever;
	
	static String processUUID = "";
	
	public static void connectDevice(final BaseActivity activity,final ConnectDeviceListener listener){

		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		processUUID = PayUtils.getUUID();
		
		// A final local copy captured by the inner classes; comparing it with
		// BluetoothHelper.processUUID tells them whether this attempt is still current.
		final String processUUID = BluetoothHelper.processUUID;
		final DeviceInfoListAdapter adapter = new DeviceInfoListAdapter(activity, R.layout.item_device_name);
		adapter.clear();
		if(lastDiscoveryReciever!=null){
			try{
				activity.unregisterReceiver(lastDiscoveryReciever);
			}catch(Exception e){
			}
		}
		try{
			if (!bluetoothAdapter.isEnabled()) {
				// If enable() refuses, the attempt counts as cancelled; an exception instead
				// reports a failure.
				if(!bluetoothAdapter.enable()){
						listener.cancel();
						return;
				}
			}
		}catch (Exception e) {
			listener.failed("打开蓝牙失败，请检查应用是否有蓝牙权限!");
			return;
		}
		

		// Slot 1 non-null means the picker is done; slot 0 then holds the chosen device, or null
		// after cancel.
		final BluetoothDeviceContext[] deviceInfo = new BluetoothDeviceContext[2];
		
		final CustomDialog.Builder builder = new CustomDialog.Builder(activity);
		builder.setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				synchronized (deviceInfo) {
					deviceInfo[0]=null;
					deviceInfo[1]=new BluetoothDeviceContext();
				}
				dialog.dismiss();
				bluetoothAdapter.cancelDiscovery();	
				// A new token makes this attempt's worker loops and scan timeout see a mismatch
				// and stop.
				BluetoothHelper.processUUID = PayUtils.getUUID();
				listener.cancel();
			}
		});
		final ListView view = new ListView(activity);
		builder.setContentView(view);
		builder.setTitle("请连接附近的POS设备");
		
		int contentHeight= DisplayUtils.px2sp(activity, metrics.heightPixels);
		// The dialog content height is capped at 900.
		builder.setContentLayoutHeight(contentHeight>=900?900:contentHeight);
		
        final CustomDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        
        view.setAdapter(adapter);
		AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            	BluetoothDeviceContext deviceContext = (BluetoothDeviceContext)adapter.getItem(position);
            	// Entries without an address are ignored and the dialog stays open.
            	if(deviceContext.getAddress()==null||deviceContext.getAddress().equals("")){
            		return;
            	}else{
            		synchronized (deviceInfo) {
            			deviceInfo[0] = deviceContext;
            			deviceInfo[1] = new BluetoothDeviceContext();
            		}
            		dialog.dismiss();
            	}
			}
        };
        
        view.setOnItemClickListener(onItemClickListener);
		bluetoothAdapter.cancelDiscovery();
		final BluetoothDeviceSearchListener deviceSearchListener = new BluetoothDeviceSearchListener() {

						@Override
			public void discoverDevice(BluetoothDeviceContext deviceContext) {
				// The discovery receiver is registered without a handler, so this runs on the main
				// thread and can update the adapter.
				adapter.add(deviceContext);
				adapter.notifyDataSetChanged();
			}

			@Override
			public void discoverComplete() {
				listener.discoverComplete();
			}
		};
		listener.searchStart();
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					Thread.sleep(2000);
				} catch (Exception e) {
				}
				// Stops early if the trade is no longer valid or a newer attempt or cancel
				// replaced the token.
				if(!(TradeProcess.instance.isValid()&&processUUID.equals(BluetoothHelper.processUUID))){
					return;
				}
				App.instance.getSoundUtils().selectBluetoothDevceVoice();
				Runnable showDialogTask = new Runnable() {
					
					@Override
					public void run() {
						if(!TradeProcess.instance.isValid()||!processUUID.equals(BluetoothHelper.processUUID)){
							return;
						}
						dialog.show();
					}
				};
				// Dialogs must be shown on the main thread, so the worker posts to the main
				// looper.
				new Handler(Looper.getMainLooper()).post(showDialogTask);
				
				// Busy-waits until the adapter reports it is on or this attempt ends.
				while(bluetoothAdapter.getState()!=BluetoothAdapter.STATE_ON&&TradeProcess.instance.isValid()&&processUUID.equals(BluetoothHelper.processUUID)){
					try{
						Thread.sleep(10);
					}catch (InterruptedException e) {}
				}
				
				if(!(TradeProcess.instance.isValid()&&processUUID.equals(BluetoothHelper.processUUID))){
					return;
				}
				BluetoothHelper.searchDevices(activity, deviceSearchListener, 30000);
				// Polls every 200 ms. An item click, cancel, a newer attempt or an invalid trade ends this loop.
				while(!isDone(deviceInfo)&&TradeProcess.instance.isValid()&&processUUID.equals(BluetoothHelper.processUUID)){
					try{
						Thread.sleep(200);
					}catch (InterruptedException e) {}
				}
				// The loop also ends on an invalid trade or a stale token; connect only when a
				// device was actually chosen. listener.connect runs on this worker thread.
				if(!isDone(deviceInfo)||deviceInfo[0]==null){
					return;
				}
				listener.connect(deviceInfo[0]);
				App.instance.setLastConnectDeviceName(deviceInfo[0].getName());

			}
		}).start();

	   
	}
	
	public static interface ConnectDeviceListener{
		public void searchStart();
		public void discoverComplete();
		public void connect(BluetoothDeviceContext deviceContext);
		public void cancel();
		public void failed(String errorMsg);
	}
	
	
	private static boolean isDone(BluetoothDeviceContext[] deviceInfo){
		synchronized (deviceInfo) {
			return deviceInfo[1]!=null;
		}
	}
	
	/**
	 * Linear scan under the list's lock; repeat broadcasts for one address are dropped.
	 */
	private static boolean ifAddressExist(String mac){
		boolean result = false;
		synchronized (discoveredDevices) {
			for(BluetoothDeviceContext context:discoveredDevices){
				if(mac.equals(context.getAddress())){
					result = true;
					break;
				}
			}
		}
		return result;
	}
	
	static void searchDevices(final Context context,final BluetoothDeviceSearchListener listener,final int timeOut){
		if(discoveredDevices!=null){
			discoveredDevices.clear();
		}
		
		
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        final BroadcastReceiver discoveryReciever= new BroadcastReceiver() {
            public void onReceive(Context ctx, Intent intent) {  
                String action = intent.getAction();
                if (BluetoothDevice.ACTION_FOUND.equals(action)){
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if(!ifAddressExist(device.getAddress())){
                        
                        // Falls back to the address as the display name when the device reports no
                        // name.
                        BluetoothDeviceContext deviceContext = new BluetoothDeviceContext(device.getName()==null?device.getAddress():device.getName(), device.getAddress(), device);
                        
                        String lastConnectDevice = App.instance.getLastConnectDevice();
                        // Marks the device whose address matches the last connected one.
                        if(lastConnectDevice!=null&&lastConnectDevice.equals(device.getAddress())){
                        	deviceContext.setIsLastConnectDevice(true);
                        }
                        listener.discoverDevice(deviceContext);
                        discoveredDevices.add(deviceContext);
                    }
                }
            }
        };
        // Stops any running scan before registering and starting a new one.
        bluetoothAdapter.cancelDiscovery();
        context.registerReceiver(discoveryReciever, filter);
        lastDiscoveryReciever = discoveryReciever;
        bluetoothAdapter.startDiscovery();
        final String currentProcessUUID = processUUID;
        new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					Thread.sleep(timeOut);
					// Only the attempt that started this scan stops discovery and reports
					// completion; its receiver is unregistered either way, and any exception is
					// swallowed.
					if(currentProcessUUID.equals(processUUID)){
						bluetoothAdapter.cancelDiscovery();
						listener.discoverComplete();
					}
					context.unregisterReceiver(discoveryReciever);
				} catch (Exception e) {
				}
			}
		}).start();
        
	}

}
