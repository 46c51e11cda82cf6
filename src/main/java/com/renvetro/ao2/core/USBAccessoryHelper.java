/*
 * Manages one USB accessory connection. initUSBAccessory registers a broadcast receiver for detach
 * events, picks the given accessory or the first one UsbManager lists, and then either opens a
 * UsbConnection at once or requests permission and returns WAITING_PERMISSION. When the permission
 * broadcast arrives, the receiver opens the accessory and tells the listener it is connected, or
 * reports a disconnect if permission was refused. A detach broadcast for the held accessory
 * notifies the listener and calls releaseUSBAccessory, which closes the connection, unregisters
 * the receiver and clears the accessory and manager. mConnection is the shared state: non-null
 * means connected, and its accessors are synchronized on the helper.
 */
package com.renvetro.ao2.core;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.renvetro.ao2.LogItem.MesgType;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

/**
 * 　USBアクセサリーのヘルパークラス、USB　Accessoryと接続を管理する
 */
public class USBAccessoryHelper {
	/**
	 * Results of initUSBAccessory; with WAITING_PERMISSION the final outcome arrives later through
	 * the listener instead of the return value.
	 */
	public enum ReturnCode {
		OK,
		WAITING_PERMISSION,
		FAIL_CREATE_USBACC,
		NO_Accessory_Connected,
	}
	
	/**
	 * Called from the broadcast receiver: connected after permission is granted and the accessory
	 * is opened, disconnected on refusal or when the held accessory is detached.
	 */
	public interface USBAccessoryHelperListener {
		public void onUSBAccessoryConnected();
		public void onUSBAccessoryDisconnected();
	}
	
	private static final String ACTION_USB_PERMISSION = "com.renvetro.ao2.action.USB_PERMISSION";

	private Context mContext;
	
	private UsbManager mUSBManager;
	private PendingIntent mPermissionIntent;
	/**
	 * True from the permission request until its broadcast arrives, so a repeated initUSBAccessory
	 * call does not register the receiver and request permission a second time.
	 */
	private boolean mPermissionRequestPending;
	
	private UsbAccessory mAccessory = null;
	
	private Connection mConnection = null;
	USBAccessoryHelperListener mListener;
	
	/**
	 * Guards releaseUSBAccessory so unregisterReceiver runs at most once per registration.
	 */
	private boolean mRegistered = false;
	
	/**
	 * USB切断と権限要求の結果を受け取るBroadcast Receiver
	 */
	private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// デバイスを抜くアクション
			if (UsbManager.ACTION_USB_ACCESSORY_DETACHED.equals(action)) {
				UsbAccessory accessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
				// Only the accessory this helper holds triggers teardown; detaching any other
				// accessory is ignored.
				if (accessory != null && accessory.equals(mAccessory)) {
					Utils.sendMessgUI(Utils.context,"UsbAccessory() closing accessory",MesgType.DBG_MESG);
					if ( mListener != null )
					{
						mListener.onUSBAccessoryDisconnected();
					}
					// The listener is told first, then the connection is closed and this receiver
					// is unregistered, so later broadcasts no longer reach it.
					USBAccessoryHelper.this.releaseUSBAccessory();
				}

			}

			// アプリケーション方でbroadcastアクションを受け取る
			if (ACTION_USB_PERMISSION.equals(intent.getAction())) {
				// Locks the anonymous receiver object itself, not the helper.
				synchronized (this) {
					mUSBManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
					HashMap<String, UsbDevice> deviceList = mUSBManager.getDeviceList();
					Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
					
					// The device list is only logged here; nothing below uses it.
					Utils.sendMessgUI(Utils.context,"mUsbReceiver() deviceList have device = " + deviceIterator.hasNext(),MesgType.DBG_MESG);
					while (deviceIterator.hasNext()) {
						UsbDevice device = deviceIterator.next();

			            Utils.sendMessgUI(Utils.context,"mUsbReceiver() Device Name " + device.getDeviceName(),MesgType.DBG_MESG);
			            Utils.sendMessgUI(Utils.context,"mUsbReceiver() Device ID " + device.getDeviceId(),MesgType.DBG_MESG);			            
					}

					UsbAccessory accessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
					UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

					// A broadcast without the permission extra counts as refused, because the
					// default is false.
					if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED,
							false)) {
						USBAccessoryHelper.this.openUSBAccessory(accessory,device);
						if ( mListener != null )
						{
							mListener.onUSBAccessoryConnected();
						}						
					} else {
						if ( mListener != null )
						{
							mListener.onUSBAccessoryDisconnected();
						}
					}
					// Cleared on both outcomes so that a later initUSBAccessory call can request
					// permission again.
					mPermissionRequestPending = false;
				}
			}
		}
	};

	
	public USBAccessoryHelper() {
		super();
	}
	
	/**
	 *　アクセサリーの初期化
	 * @param context
	 * @param accessory
	 */
	public ReturnCode initUSBAccessory(Context context, UsbAccessory accessory) {
		// The detach receiver is registered on every call before any accessory is looked up, so it
		// stays registered even after NO_Accessory_Connected until releaseUSBAccessory runs.
		IntentFilter filter = new IntentFilter();
		mContext = context;
		
		mUSBManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
		
		// デバイスを抜くアクション
		filter.addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED);
		mContext.registerReceiver(mUsbReceiver, filter);
		mRegistered = true;
		
		// With no accessory passed in, the first entry of getAccessoryList is used; a null list
		// returns NO_Accessory_Connected.
		if (accessory == null) {
			UsbAccessory accessorys[] = mUSBManager.getAccessoryList();
			mAccessory = (accessorys == null ? null : accessorys[0]);
			if (mAccessory != null) {
				HashMap<String, UsbDevice> deviceList = mUSBManager.getDeviceList();
				Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
				
				Utils.sendMessgUI(Utils.context, "initUSBAccessory() deviceList have device = " + deviceIterator.hasNext(),MesgType.DBG_MESG);
				while (deviceIterator.hasNext()) {
					UsbDevice device = deviceIterator.next();

		            Utils.sendMessgUI(Utils.context,"initUSBAccessory() Device Name " + device.getDeviceName(),MesgType.DBG_MESG);
		            Utils.sendMessgUI(Utils.context,"initUSBAccessory() Device ID " + device.getDeviceId(),MesgType.DBG_MESG);
				}

				// If permission is already held, the accessory is opened now and the result is OK
				// or FAIL_CREATE_USBACC; otherwise the user is asked.
				if (mUSBManager.hasPermission(mAccessory)) {
					if ( !openUSBAccessory(mAccessory,null))
					{
						return ReturnCode.FAIL_CREATE_USBACC;
					}
				} else {
					synchronized (mAccessory) {
						// 権限要求アクションのintentを送る、権限許可ウィンドウが出て、deviceを接続
						mPermissionIntent = PendingIntent.getBroadcast(mContext,0, new Intent(ACTION_USB_PERMISSION), 0);
						if (!mPermissionRequestPending) {
							IntentFilter usbPermission_filter = new IntentFilter(
									ACTION_USB_PERMISSION);
							// broadcast　Receiverを登録する
							mContext.registerReceiver(mUsbReceiver,usbPermission_filter);
							mUSBManager.requestPermission(mAccessory,mPermissionIntent);
							mPermissionRequestPending = true;
						}
					}
					return ReturnCode.WAITING_PERMISSION;
				}

			} else {
				return ReturnCode.NO_Accessory_Connected;
			}
		} else {
			// An accessory passed in by the caller is opened directly, without a permission check.
			mAccessory = accessory;
			if ( !openUSBAccessory( mAccessory,null))
			{
				return ReturnCode.FAIL_CREATE_USBACC;
			}
		}
		return ReturnCode.OK;
	}

	/**
	 * USB接続オブジェクトを作る
	 * @param accessory
	 * @param device
	 */
	public synchronized boolean openUSBAccessory(UsbAccessory accessory, UsbDevice device) {
		
		try {
			// device is null on the initUSBAccessory paths and otherwise comes from the permission
			// broadcast's extras.
			mConnection = new UsbConnection(mUSBManager,accessory,device);
		} catch (IllegalArgumentException eIllegalArgumentException) {
			// On IllegalArgumentException, mConnection keeps its earlier value, and that value
			// decides the return.
			Utils.sendMessgUI(Utils.context, "openUSBAccessory() Fail " + eIllegalArgumentException.getMessage(),MesgType.ERR_MESG);
		}

		return (mConnection != null);
	}

	public synchronized boolean isConnected() {
		return (mConnection != null);
	}
	
	
	public synchronized Connection getConnection() {
		return mConnection;
	}

	/**
	 * An IOException from close is swallowed; the finally block still nulls mConnection, so
	 * isConnected turns false even when close fails.
	 */
	public synchronized void closeUSBAccessory() {
		Utils.sendMessgUI(Utils.context, "USBAccessoryHelper->closeUSBAccessory()",MesgType.DBG_MESG);
		if (mConnection != null) {
			try {
				mConnection.close();
			} catch (IOException e) {
			}
			finally {
				mConnection = null;
			}
		}
	}

	public void releaseUSBAccessory() {
		closeUSBAccessory();
		Utils.sendMessgUI(Utils.context, "USBAccessoryHelper->releaseUSBAccessory()",MesgType.DBG_MESG);
		if (mRegistered) {
			mRegistered = false;
			mContext.unregisterReceiver(mUsbReceiver);
		}
		
		// initUSBAccessory must run again before reuse, because it fetches mUSBManager again and
		// registers the receiver again.
		mAccessory = null;
		mUSBManager = null;
	}
	
	public void setUSBAccessoryHelperListener(USBAccessoryHelperListener listener) {
		mListener = listener;
	}
}
