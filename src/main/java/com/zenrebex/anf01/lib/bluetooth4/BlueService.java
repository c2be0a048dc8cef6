/*
 * Binds to DeviceService through the IDeviceCommand interface, registers one broadcast receiver
 * per device event, and turns those events into BleMessage objects for a single BleListener. A
 * connection runs connectDevice, then a state-2 broadcast that starts service discovery, then
 * ServicesDiscoveredHandler, which marks the link connected on the expected service UUID, reports
 * InitOk and enables notifications. writeData sends a command in 20-byte pieces, each paired with
 * a write-confirmation broadcast. It then blocks on dataLock until handleData has assembled a
 * whole response frame from notification chunks, the timeout thread expires, or a device error
 * arrives. The frame buffer fields and flags are shared between the caller's thread, the timeout
 * thread and the receivers, while connected, discoveredDevices and appContext are static and
 * shared by all instances. Construct it, set the callback, and wait for the type 8 message before
 * calling anything that uses deviceService.
 */
package com.zenrebex.anf01.lib.bluetooth4;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import com.zenrebex.anf01.lib.blue.GattFormatter;
import com.zenrebex.anf01.lib.crypto.ByteCodec;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("NewApi")
public class BlueService extends Service {
	private static final String TAG = BlueService.class.getSimpleName();
	/**
	 * Remote interface to DeviceService. It stays null until
	 * BlueServiceConnection.onServiceConnected runs, and becomes null again after
	 * onServiceDisconnected; of the methods that use it, only startScan and isServiceBound test
	 * it.
	 */
	public IDeviceCommand deviceService;
	/**
	 * Static, so the context passed to the last constructed instance is the one every instance
	 * uses for binding and receiver registration.
	 */
	public static Context appContext;
	/**
	 * Devices seen in the current scan, keyed by address. startScan clears it so each device is
	 * reported once per scan, and ServicesDiscoveredHandler looks here before asking the adapter.
	 */
	public static Map<String, BluetoothDevice> discoveredDevices = new HashMap<String, BluetoothDevice>();
	/**
	 * Static connection flag. Only ServicesDiscoveredHandler sets it, on a matching service; a
	 * state-0 broadcast for the current device or disconnect clears it.
	 */
	public static boolean connected = false;
	
	/**
	 * Keeps startScan from restarting a running scan; stopScan, disconnect and the scan-stopped
	 * broadcast clear it.
	 */
	public boolean scanning = false;
	public boolean reconnecting = false;

	private BleListener callback;
	public BlueServiceConnection serviceConnection;

	public DiscoveredDeviceReceiver discoveredReceiver;
	public StopScanReceiver stopScanReceiver;
	public ServicesDiscoveredHandler servicesDiscoveredReceiver;
	public ConnectionStateHandler connectionStateReceiver;

	public RssiReceiver rssiReceiver;
	public CharacteristicChangedReceiver characteristicChangedReceiver;
	public CharacteristicReadReceiver characteristicReadReceiver;
	public CharacteristicWriteReceiver characteristicWriteReceiver;
	public DeviceErrorRecevier deviceErrorReceiver;
	/**
	 * Device whose GATT data is accepted. It is set when its services are discovered and compared
	 * against incoming addresses, and its address is the target of writeData and readRssi.
	 */
	public BluetoothDevice connectedDevice;
	public GattCharacteristicHelper gattHelper;
	public GattServiceParcel serviceParcel;
	
	/**
	 * Current capacity of buffer. It is static, reset to 3072 by each writeData and raised by 1024
	 * when handleData overflows the buffer.
	 */
	private static int bufferSize = 3072;
	/**
	 * Last complete frame copied out of buffer by handleData. writeData clears it first and
	 * returns it, so null means no full frame arrived before the wake-up.
	 */
	private byte[] receivedData = null;
	/**
	 * Monitor writeData waits on for the response; handleData, the timeout thread and
	 * DeviceErrorHandler notify it.
	 */
	private Object dataLock = new Object();
	/**
	 * Response timeout in seconds from the last writeData call. It is also used for each chunk's
	 * write wait and passed to scanDevices, and is 0 until writeData first runs.
	 */
	private int timeoutSeconds;
	/**
	 * True while writeData waits for a response. It keeps timeoutChecker looping and tells
	 * DeviceErrorHandler to wake the waiter.
	 */
	private boolean waitingForData = false;
	/**
	 * Set once when writeData starts, so the timeout counts from the start of sending, chunk waits
	 * included, not from the last chunk received.
	 */
	private long lastReceiveTime = 0;
	private long currentTime = 0; 
	private boolean serviceBound = false;
	/**
	 * Monitor that pairs each chunk write in writeData with its write-confirmation broadcast.
	 */
	private Object writeLock = new Object();
	/**
	 * Polls once a second while waitingForData is set. Once more than timeoutSeconds * 1000 ms
	 * have passed since lastReceiveTime, it wakes writeData and stops. Example: with timeout 5 and
	 * a send started at t=0, the release comes on the first check after 5000 ms, between 5 and
	 * about 6 seconds.
	 */
	private Runnable timeoutChecker = new Runnable(){
		@Override
		public void run() {
			while(waitingForData){
				currentTime = System.currentTimeMillis();
				if(currentTime - lastReceiveTime > timeoutSeconds * 1000){
					ByteCodec.logError(TAG, "receive data outTime...");
					// The break inside the synchronized block ends the loop right after notifying,
					// so the thread exits even though waitingForData is still set; writeData
					// clears the flag afterwards.
					synchronized(dataLock){
						dataLock.notifyAll();
						break;
					}
				}
				else{
					SystemClock.sleep(1000);
				}
			}
		}
	};
	
	/**
	 * Chunk bookkeeping for handleData: receivedLength is the newest chunk size, expectedLength is
	 * the payload length read from the header (0 while no header is parsed), and bufferLength is
	 * the number of bytes held so far.
	 */
	private int receivedLength = 0;
	private int expectedLength = 0;
	private int bufferLength = 0;
	private byte[] buffer = new byte[bufferSize];
	
	/**
	 * Returned by onBind so a bound client in the same process can reach this instance through
	 * LocalBinder.getService.
	 */
	private final IBinder binder = new LocalBinder();
	public class LocalBinder extends Binder {
        public BlueService getService() {
            return BlueService.this;
        }
    }
	
	public static boolean isConnected() {
		return connected;
	}

	/**
	 * Binds and registers receivers at once, so setCallback has to follow before any of those
	 * events are delivered.
	 */
	public BlueService(Context context) {
		BlueService.appContext = context;
		initializeDeviceService();
	}

	/**
	 * Binds with BIND_AUTO_CREATE, then registers one receiver per DeviceService action.
	 * deviceService becomes usable only once onServiceConnected later reports type 8.
	 */
	public void initializeDeviceService() {
		ByteCodec.logDebug(TAG, "initializeDeviceService...");
		serviceConnection = new BlueServiceConnection();
		Intent deviceServiceIntent = new Intent(appContext, DeviceService.class);
		boolean bindRet = appContext.bindService(deviceServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		// Set regardless of bindRet; disconnect uses this flag so unbinding and unregistering
		// happen only once.
		serviceBound = true;
		ByteCodec.logDebug(TAG, "bindService ret::" + bindRet);
		discoveredReceiver = new DiscoveredDeviceReceiver();
		registerAction(discoveredReceiver, DeviceService.ACTION_DEVICE_DISCOVERED);
		
		stopScanReceiver = new StopScanReceiver();
		registerAction(stopScanReceiver, DeviceService.ACTION_SCAN_STOPPED);

		servicesDiscoveredReceiver = new ServicesDiscoveredHandler();
		registerAction(servicesDiscoveredReceiver, DeviceService.ACTION_SERVICES_DISCOVERED);

		connectionStateReceiver = new ConnectionStateHandler();
		registerAction(connectionStateReceiver, DeviceService.ACTION_CONNECTION_STATE);

		rssiReceiver = new RssiReceiver();
		registerAction(rssiReceiver, DeviceService.ACTION_RSSI_READ);

		characteristicChangedReceiver = new CharacteristicChangedReceiver();
		registerAction(characteristicChangedReceiver, DeviceService.ACTION_CHARACTERISTIC_CHANGED);

		characteristicReadReceiver = new CharacteristicReadReceiver();
		registerAction(characteristicReadReceiver, DeviceService.ACTION_CHARACTERISTIC_READ);

		characteristicWriteReceiver = new CharacteristicWriteReceiver();
		registerAction(characteristicWriteReceiver, DeviceService.ACTION_CHARACTERISTIC_WRITE);

		deviceErrorReceiver = new DeviceErrorHandler();
		registerAction(deviceErrorReceiver, DeviceService.ACTION_DEVICE_ERROR);
	}

	/**
	 * Registers one filter per action. On Android 13 and later the receiver is marked
	 * RECEIVER_NOT_EXPORTED, so broadcasts from other apps do not reach it.
	 */
	protected void registerAction(BroadcastReceiver receiver, String action) {
		IntentFilter filter = new IntentFilter();
		filter.addAction(action);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			appContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			appContext.registerReceiver(receiver, filter);
		}
	}

	/**
	 * Every handler, including the service connection, passes its BleMessage here without a null
	 * check.
	 */
	public void setCallback(BleListener cb) {
		this.callback = cb;
	}

	/**
	 * Asks DeviceService for the link state of the address first, so an already-connected device
	 * is not reconnected.
	 */
	public void connectDevice(String deviceAddress) {
		try {
			int connectState = deviceService.getConnectionState(deviceAddress);
			// State 2 for the address already held reports InitOk straight away; reaching this
			// test with state 2 requires connectedDevice to be non-null.
			if (connectState == 2
					&& deviceAddress.equals(connectedDevice.getAddress())) {
				BleMessage msg = new BleMessage();
				msg.setType(6);
				msg.setMessage("InitOk");
				BleDevice device = new BleDevice();
				device.setAddress(connectedDevice.getAddress());
				device.setName(connectedDevice.getName());
				msg.setDevice(device);
				callback.onMessage(msg);
			} else if (connectState != 1) {
				ByteCodec.logDebug(TAG, "mService.connectDevice...");
				if(connected) {
					deviceService.disconnectDevice(connectedDevice.getAddress());
				}
				deviceService.connectDevice(deviceAddress,
						30000);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Does nothing while a scan runs; otherwise it empties discoveredDevices so every device is
	 * reported afresh.
	 */
	public void startScan(List<String> deviceNames) {
		try {
			if (!scanning) {
				discoveredDevices.clear();
				if (deviceService == null) {
					ByteCodec.logError(TAG, "mService is null...");
					BleMessage msg = new BleMessage();
					// Reports type 10 with code 124 and leaves scanning false, so a later call can
					// retry once the service connects.
					msg.setType(10);
					msg.setMessage("绑定服务失败");
					msg.setCode(124);
					callback.onMessage(msg);
				} else {
					scanning = true;
					String[] deviceNameStrs = null;
					// A null or empty list passes null to scanDevices.
					if (deviceNames != null && !deviceNames.isEmpty()) {
						int size = deviceNames.size();
						deviceNameStrs = new String[size];
						for (int i = 0; i < deviceNameStrs.length; i++) {
							deviceNameStrs[i] = deviceNames.get(i);
						}
					}
					// timeoutSeconds here is whatever the last writeData set, or 0 if writeData
					// has not run.
					deviceService.scanDevices(deviceNameStrs, timeoutSeconds);
				}

			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	// Collects incoming chunks until a whole frame ('A', 'F', two length bytes, payload) has arrived
	public void handleData(byte[] chValue){
		ByteCodec.logDebug(TAG, "handleData>>>value::" + ByteCodec.toHexString(chValue));
		// An empty chunk leaves all assembly state untouched.
		receivedLength = chValue.length;
		if(receivedLength > 0){
			bufferLength += receivedLength;
			// Grows the buffer once to the old capacity plus 1024, keeping the bytes already held.
			// Example: with 3072 capacity, 3070 bytes held and a 20-byte chunk, bufferLength
			// becomes 3090, so a 4096-byte buffer replaces the old one before the copy.
			if(bufferLength > buffer.length){
				byte[] tempBuffer = new byte[buffer.length];
				System.arraycopy(buffer, 0, tempBuffer, 0, tempBuffer.length);
				bufferSize = tempBuffer.length + 1024;
				buffer = new byte[bufferSize];
				System.arraycopy(tempBuffer, 0, buffer, 0, tempBuffer.length);
			}
			// Appends at the old end, bufferLength minus the chunk size, because bufferLength was
			// already advanced.
			System.arraycopy(chValue, 0, buffer, bufferLength - receivedLength, receivedLength);
			// The header is read only when at least five bytes are held and no length is known
			// yet, so it comes from the first chunk that brings the total to five.
			if(bufferLength >= 5){
				if(expectedLength == 0){
					byte first = buffer[0];
					byte second = buffer[1];
					// The two length bytes combine high byte first. Example: toChar values 1 and 2
					// give expectedLength 258.
					if(ByteCodec.toChar(first) == 'A' && ByteCodec.toChar(second) == 'F'){
						byte lenH = buffer[2];
						byte lenL = buffer[3];
						ByteCodec.logDebug(TAG, "lenH::" + (int) ByteCodec.toChar(lenH) + ">>>lenL::" + (int) ByteCodec.toChar(lenL));
						expectedLength = (ByteCodec.toChar(lenH) << 8) + ByteCodec.toChar(lenL);
						ByteCodec.logDebug(TAG, "dataLen::" + expectedLength);
					}
					else{
						// A buffer that does not begin with 'A' then 'F' is discarded whole, and
						// assembly restarts with the next chunk.
						expectedLength = 0;
						bufferLength = 0;
					}
				}
				// A frame counts as complete with four header bytes, the payload and two further
				// bytes. Example: expectedLength 16 completes at 22 bytes, and any extra bytes
				// from the same chunk are copied out with it.
				if(bufferLength >= 6 + expectedLength){
					receivedData = new byte[bufferLength];
					System.arraycopy(buffer, 0, receivedData, 0, bufferLength);
					expectedLength = 0;
					bufferLength = 0;
					// The counters are reset before notifying so the next frame starts from an
					// empty buffer; the notify wakes writeData waiting on dataLock.
					synchronized(dataLock){
						dataLock.notifyAll();
					}
				}
			}
		}
	}

	/**
	 * Sends commandBytes to the write characteristic of connectedDevice and blocks until a full
	 * response frame, the timeout thread or a device error wakes it, then returns the frame or
	 * null. The receivers that wake it are registered without a Handler and so run on the main
	 * thread; calling this method there would hold them up.
	 */
	public byte[] writeData(byte[] commandBytes, int timeout) {
		receivedData = null;
		try {
			timeoutSeconds = timeout;
			// Clears any partial frame and restores the 3072-byte buffer before sending, so
			// leftovers from a previous exchange are not joined to this response.
			receivedLength = 0;
			expectedLength = 0;
			bufferLength = 0;
			bufferSize = 3072;
			buffer = new byte[bufferSize];
			synchronized(dataLock){
				lastReceiveTime = System.currentTimeMillis();
				int size = commandBytes.length;
				// Rounds the chunk count up. Example: 45 bytes gives two full chunks plus one of
				// 5, so three writes; an empty command sends nothing and goes straight to waiting.
				int times = size / 20;
				if(size % 20 != 0){
					times++;
				}
				byte[] temp;
				int startIndex = 0;
				int length = 20;
				// sent in 20-byte chunks, each one waiting for its write callback
				for(int i = 0; i < times; i++){
					if(i == times - 1){
						length = size - startIndex;
						temp = new byte[length];
						System.arraycopy(commandBytes, startIndex, temp, 0, length);
					}
					else{
						temp = new byte[length];
						System.arraycopy(commandBytes, startIndex, temp, 0, length);
						startIndex += length;
					}
					
					// Each write waits up to timeoutSeconds for the notify from
					// CharacteristicWriteReceiver. The wait also returns on timeout, so the next
					// chunk is sent either way.
					synchronized(writeLock){
						deviceService.writeCharacteristicByteArray(connectedDevice.getAddress(), 
								GattUuids.SERVICE_UUID, 
								GattUuids.WRITE_CHARACTERISTIC_UUID, 
								temp);
						writeLock.wait(timeoutSeconds * 1000L);
					}
				}
				// Starts the timeout thread only when none is marked as running; it watches the
				// same waitingForData flag that is cleared below.
				if(!waitingForData){
					waitingForData = true;
					Thread timeoutThread = new Thread(timeoutChecker);
					timeoutThread.start();
				}
				// wait releases dataLock so handleData, the timeout thread or DeviceErrorHandler
				// can notify it; the result is whatever receivedData holds at that moment.
				dataLock.wait();
				waitingForData = false;
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} 
		// RemoteException and InterruptedException are only printed, so those paths also return
		// receivedData, which may be null.
		return receivedData;
	}

	/**
	 * Clears scanning before the remote call, so a later scan-stopped broadcast finds it false and
	 * StopScanReceiver reports nothing.
	 */
	public void stopScan() {
		try {
			if (scanning) {
				scanning = false;
				deviceService.stopDeviceScan();
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * cs stays -1 when the remote call throws, so a failure reads as not connected; only state 2
	 * counts as connected.
	 */
	public boolean isDeviceConnected(String address) {
		int cs = -1;
		try {
			cs = deviceService.getConnectionState(address);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return cs == 2;
	}

	/**
	 * Tears down in this order: stop any scan, disconnect the given address if connected, then
	 * unbind DeviceService and unregister all nine receivers, once per binding. No broadcasts
	 * reach this instance afterwards until initializeDeviceService runs again.
	 */
	public void disconnect(String address) {
		try {
			if (scanning) {
				scanning = false;
				deviceService.stopDeviceScan();
			}
			if (connected) {
				deviceService.disconnectDevice(address);
				connected = false;
			}
			if(serviceConnection != null){
				if(serviceBound){
					serviceBound = false;
					appContext.unbindService(serviceConnection);
					appContext.unregisterReceiver(discoveredReceiver);
					appContext.unregisterReceiver(stopScanReceiver);
					appContext.unregisterReceiver(servicesDiscoveredReceiver);
					appContext.unregisterReceiver(connectionStateReceiver);
					appContext.unregisterReceiver(rssiReceiver);
					appContext.unregisterReceiver(characteristicChangedReceiver);
					appContext.unregisterReceiver(characteristicReadReceiver);
					appContext.unregisterReceiver(characteristicWriteReceiver);
					appContext.unregisterReceiver(deviceErrorReceiver);
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The value arrives later through RssiReceiver as a type 7 message.
	 */
	public void readRssi() {
		try {
			deviceService.readRemoteRSSI(connectedDevice.getAddress());
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * True only after onServiceConnected has delivered the binder, not merely after bindService.
	 */
	public boolean isServiceBound(){
		return deviceService != null;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	
	/**
	 * Reports each address once per scan as a type 0 message carrying name, address and RSSI as a
	 * string. Later sightings are dropped, so the RSSI is not refreshed.
	 */
	private class DiscoveredDeviceReceiver extends
			DeviceDiscoveredRecevier {
		@Override
		public void onDeviceDiscovered(BluetoothDevice device, int rssi) {
			ByteCodec.logDebug(TAG, "onDeviceDiscovered...");
			ByteCodec.logDebug(TAG, "device address()::" + device.getAddress());
			if (!discoveredDevices.containsKey(device.getAddress())) {
				discoveredDevices.put(device.getAddress(), device);
				
				BleMessage msg = new BleMessage();
				msg.setType(0);
				BleDevice bleDevice = new BleDevice();
				bleDevice.setAddress(device.getAddress());
				bleDevice.setName(device.getName());
				bleDevice.setRssi(rssi + "");
				msg.setDevice(bleDevice);
				msg.setMessage("AddOk...");
				callback.onMessage(msg);	
			}
		}
	}

	/**
	 * Reports type 9 only while scanning is still set, that is, when the scan ended on the service
	 * side rather than through stopScan or disconnect, which clear the flag first.
	 */
	private class StopScanReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (scanning) {
				scanning = false;
				BleMessage msg = new BleMessage();
				msg.setMessage("StopScan");
				msg.setType(9);
				callback.onMessage(msg);
			}
		}
	}
	
	/**
	 * Finishes a connection: resolves the device, looks for the expected service, and reports
	 * either InitOk or a type 10 failure.
	 */
	private class ServicesDiscoveredHandler extends
			ServicesDiscoveredReceiver {
		@Override
		public void onServicesDiscovered(String address, List<BluetoothGattService> services) {
			boolean found = false;
			BluetoothGattService relatedService = null;
			// connectedDevice comes from this scan's results, falling back to the default adapter
			// for addresses not seen in the scan.
			connectedDevice = discoveredDevices.get(address);
			if (connectedDevice == null) {
				connectedDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
			}
			// Every service, characteristic and descriptor is logged at error level; only the UUID
			// check at the end of each pass affects behavior.
			for (BluetoothGattService temp : services) {
				int type = temp.getType();
				Log.e(TAG, "-->service type:" + GattFormatter.serviceTypeToString(type));
				int includedServiceSize = temp.getIncludedServices().size();
				Log.e(TAG, "-->includedServices size:" + includedServiceSize);
				Log.e(TAG, "-->service uuid:" + temp.getUuid());

				List<BluetoothGattCharacteristic> characteristics = temp
						.getCharacteristics();
				for (BluetoothGattCharacteristic character : characteristics) {
					Log.e(TAG,
							"---->char uuid:" + character.getUuid());
					Log.e(TAG, "---->char permission:"
							+ GattFormatter.charPermissionToString(character.getPermissions()));
					Log.e(TAG, "---->char property:"
							+ GattFormatter.charPropertyToString(character.getProperties()));
					byte[] cValue = character.getValue();
					if (cValue != null && cValue.length > 0) {
						Log.e(TAG, "---->char value:"
								+ new String(cValue));
					}
					List<BluetoothGattDescriptor> descriptors = character
							.getDescriptors();
					for (BluetoothGattDescriptor descriptor : descriptors) {
						Log.e(TAG, "-------->desc uuid:"
								+ descriptor.getUuid());
						Log.e(TAG, "-------->desc permission:"
								+ GattFormatter.descPermissionToString(descriptor.getPermissions()));
						byte[] dValue = descriptor.getValue();
						if (dValue != null && dValue.length > 0) {
							Log.e(TAG, "-------->desc value:"
									+ new String(dValue));
						}
					}
				}
				
				// The UUID string is compared without regard to case. Because connected must also
				// be false, only the first match counts, and a discovery while already connected
				// takes the failure branch.
				if (GattUuids.SERVICE_UUID.equalsIgnoreCase(temp.getUuid().toString()) && !connected) {
					connected = true;
					relatedService = temp;
					found = true;
				}
			}

			// Type 10 with code 105 when no matching service was taken.
			if (!found) {
				BleMessage msg = new BleMessage();
				msg.setType(10);
				msg.setMessage("蓝牙服务启动失败");
				msg.setCode(105);
				callback.onMessage(msg);
			} else {
				BleMessage msg = new BleMessage();
				msg.setType(6);
				msg.setMessage("InitOk");
				BleDevice device = new BleDevice();
				device.setAddress(connectedDevice.getAddress());
				device.setName(connectedDevice.getName());
				msg.setDevice(device);
				callback.onMessage(msg);
				// Stops the scan after reporting InitOk, then enables notifications on the notify
				// characteristic; those notifications feed CharacteristicChangedReceiver and so
				// handleData.
				stopScan();
				try {
					deviceService.setCharacteristicNotification(address, relatedService.getUuid().toString(), 
							GattUuids.NOTIFY_CHARACTERISTIC_UUID, 
							true);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * State 2 starts service discovery, which continues in ServicesDiscoveredHandler. State 0 for
	 * the current device clears connected and reports type 5 with the address as data. Any other
	 * state, or state 0 for a different address, is ignored.
	 */
	private class ConnectionStateHandler extends
			ConnectionStateReceiver {

		@Override
		public void onConnectionStateChanged(String deviceAddress, int connectionState) {
			if(connectionState == 2){
				try {
					deviceService.discoverServices(deviceAddress);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			else if(connectionState == 0){
				ByteCodec.logDebug(TAG, "onConnectionState>>>deviceAdress::" + deviceAddress);
				if(connectedDevice != null && deviceAddress.equals(connectedDevice.getAddress())){
					Log.i(TAG, "蓝牙丢失:" + deviceAddress);
					connected = false;
					BleMessage msg = new BleMessage();
			    	msg.setMessage("DisConnect");
			    	msg.setType(5);
			    	msg.setData(deviceAddress);
			    	callback.onMessage(msg);
				}
			}
		}
	}

	/**
	 * Missing extras read as 0; the RSSI travels as an Integer in data and the status as the code.
	 */
	private class RssiReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			int deviceRssi = intent.getIntExtra(DeviceService.EXTRA_RSSI, 0);
			int status = intent.getIntExtra(DeviceService.EXTRA_STATUS, 0);
			BleMessage msg = new BleMessage();
	    	msg.setType(7);
	    	msg.setMessage("RssiOk");
	    	msg.setCode(status);
	    	msg.setData(Integer.valueOf(deviceRssi));
	    	callback.onMessage(msg);
		}
	}
	
	/**
	 * Only values from connectedDevice reach handleData; notifications from other addresses are
	 * logged and dropped.
	 */
	private class CharacteristicChangedReceiver extends
			CharacteristicReceiver {
		@Override
		public void onCharacteristic(String deviceAddress,
				BluetoothGattService service,
				BluetoothGattCharacteristic characteristic, byte[] value,
				int status) {
			ByteCodec.logDebug(TAG, "------------CharacteristicChangedReceiver-----------");
			ByteCodec.logDebug(TAG, "chValue::" + ByteCodec.toHexString(value));
			if(connectedDevice != null && deviceAddress.equals(connectedDevice.getAddress())){
				handleData(value);
			}
		}
	}
	
	/**
	 * Logs the value only; read results reach neither the callback nor handleData.
	 */
	private class CharacteristicReadReceiver extends
			CharacteristicReceiver {
		@Override
		public void onCharacteristic(String deviceAddress,
				BluetoothGattService service,
				BluetoothGattCharacteristic characteristic, byte[] value,
				int status) {
			Log.e(TAG, "------------CharacteristicReadReceiver-----------");
			Log.e(TAG, "chValue::" + ByteCodec.toHexString(value));
		    
		}
	}
	
	/**
	 * notify wakes one thread waiting in writeData's chunk loop so the next chunk can go; a
	 * confirmation that arrives when nothing is waiting wakes nothing.
	 */
	private class CharacteristicWriteReceiver extends
			CharacteristicReceiver {
		@Override
		public void onCharacteristic(String deviceAddress,
				BluetoothGattService service,
				BluetoothGattCharacteristic characteristic, byte[] value,
				int status) {
			Log.e(TAG, "------------CharacteristicWriteReceiver-----------");
			Log.e(TAG, "chValue::" + ByteCodec.toHexString(value));
			synchronized (writeLock) {
				writeLock.notify();
			}
		}
	}
	
	/**
	 * While a response is awaited, it wakes writeData, which then returns whatever receivedData
	 * holds, null unless a frame completed. The error is then reported as type 10 with the code,
	 * message and address.
	 */
	private class DeviceErrorHandler extends
			DeviceErrorRecevier {
		@Override
		public void onDeviceError(int errorCode, String errorMessage,
				String deviceAddress) {
			Log.e(TAG, "------------LocalDeviceErrorRecevier-----------");
			ByteCodec.logDebug(
					TAG,
					"errorCode::" + errorCode + ">>>errorMsg::"
							+ errorMessage + ">>>deviceAddress::"
							+ deviceAddress);
			if(waitingForData){
				synchronized(dataLock){
					dataLock.notifyAll();					
				}
			}
			BleMessage msg = new BleMessage();
			msg.setType(10);
			msg.setMessage(errorMessage);
			msg.setCode(errorCode);
			msg.setData(deviceAddress);
			callback.onMessage(msg);
		}
	}
	
	/**
	 * onServiceConnected makes deviceService usable and reports type 8. onServiceDisconnected sets
	 * it back to null, which only startScan and isServiceBound check for.
	 */
	private class BlueServiceConnection implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ByteCodec.logDebug(TAG, "onServiceConnected...");
			deviceService = IDeviceCommand.Stub
					.asInterface(service);
			BleMessage msg = new BleMessage();
			msg.setMessage("BleServiceOk");
			msg.setType(8);
			callback.onMessage(msg);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			deviceService = null;
		}
	}

}
