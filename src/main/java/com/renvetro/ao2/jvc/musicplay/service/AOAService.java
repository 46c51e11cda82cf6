/*
 * Runs an Android service that opens a USB accessory connection, builds a JKOTP link on it and
 * registers a media channel, which bound clients then query over AIDL. Start commands either
 * connect at once (accessory attached) or post a delayed MSG_AOA_CONNECTED to the static handler,
 * which calls startJKOTP and then connectAOA. Setup is staged through callbacks: a good helper
 * init leads to onUSBAccessoryConnected, which creates the link. The link's handshake callback
 * creates and registers the channel, and the registration callback starts it. Every loss path goes
 * through onConnectionLost, which queues MSG_AOA_SHUTDOWN so that shutDownAOAService tears down
 * the channel, the link and the helper, in that order. The static handler reaches the service only
 * through the static mAOAService, which is set in onCreate and cleared in onDestroy.
 */
package com.renvetro.ao2.jvc.musicplay.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.renvetro.ao2.LogItem;
import com.renvetro.ao2.core.USBAccessoryHelper;
import com.renvetro.ao2.core.Utils;
import com.renvetro.ao2.core.jkotp.Channel;
import com.renvetro.ao2.core.jkotp.JKOTPLink;
import com.renvetro.ao2.core.jkotp.Link;
import com.renvetro.ao2.core.mediacontrol.MediaAccessChannel;

import java.lang.ref.WeakReference;

/**
 * One object receives both USB helper callbacks and link callbacks, so both paths read and replace
 * the same helper, link and channel fields.
 */
public class AOAService extends Service implements USBAccessoryHelper.USBAccessoryHelperListener,
		Link.LinkListener {


	/**
	 * Actions handled by onStartCommand; only ACTION_DISCONNECT_LINK2 also arrives through the
	 * broadcast receiver registered in onCreate.
	 */
	public static final String ACTION_SHUTDOWN = "com.renvetro.ao2.jvc.musicplay.action.ACTION_SHUTDOWN";
	public static final String ACTION_TEST1 = "com.renvetro.ao2.jvc.musicplay.action.TEST1";
    public static final String ACTION_TEST2 = "com.renvetro.ao2.jvc.musicplay.action.TEST2";
	public static final String ACTION_DISCONNECT_LINK = "com.renvetro.ao2.jvc.musicplay.action.ACTION_DISCONNECT_LINK";
	public static final String ACTION_DISCONNECT_LINK2 = "com.renvetro.ao2.jvc.musicplay.action.ACTION_DISCONNECT_LINK2";
	public static final String ACTION_BLUETOOTH_INIT = "com.renvetro.ao2.jvc.musicplay.action.BLUETOOTH_INIT";
	public static final String ACTION_BLUETOOTH_PAIR = "com.renvetro.ao2.jvc.musicplay.action.BLUETOOTH_PAIR";

    /**
     * Both actions schedule a delayed connect; the _WITH_OBJ form carries the accessory in the
     * FIELD_AOACONNECTED_ACCESSORY extra, while the plain form sends null.
     */
    public static final String ACTION_AOACONNECTED = "com.renvetro.ao2.jvc.musicplay.action.AOACONNECTED";
    public static final String ACTION_AOACONNECTED_WITH_OBJ = "com.renvetro.ao2.jvc.musicplay.action.AOACONNECTED_OBJ";
    public static final String FIELD_AOACONNECTED_ACCESSORY     = "ACCESSORY";
    public static final String CONF_AOA_STATUS_CONNECTED = "com.renvetro.ao2.jvc.musicplay.conf.status.connected";
    
    /**
     * Status code sent to the UI once the media channel registers successfully.
     */
    public static final int AOASERVICE_STATUS = 2;
    public static final String PREF_SYSTEM_TIME = "PREF_system_time";
    
	private static final int MSG_AOA_CONNECTED = 1;
	private static final int MSG_AOA_SHUTDOWN = 2;

	private static final boolean FOREGROUND_SERVICE = false;
	
	/**
	 * A successful connect resets mConnectDelayMs to INIT_CONNECT_DELAY, and a failed one adds
	 * INIT_CONNECT_DELAY_INC; with these values a failure gives 200 + 0 = 200 ms, so the delay
	 * stays at 200 ms.
	 */
	private static final int INIT_CONNECT_DELAY = 200;
	private static final int INIT_CONNECT_DELAY_INC = 0;
	
	/**
	 * Kept static so the static handler can update it; onCreate resets it because static state can
	 * outlive one service instance in the process.
	 */
	private static int mConnectDelayMs = INIT_CONNECT_DELAY;
	
	// HANDLER
	private static Handler mMessageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// msg.obj is the accessory to connect, or null when it comes from ACTION_AOACONNECTED
			// or shutDownJKOTP; messages arriving after onDestroy find mAOAService null and are
			// dropped.
			if (msg.what == MSG_AOA_CONNECTED) {
				if (mAOAService != null) {
					if (mAOAService.startJKOTP((UsbAccessory) msg.obj)) {
						mConnectDelayMs = INIT_CONNECT_DELAY;
					} else {
						mConnectDelayMs += INIT_CONNECT_DELAY_INC;
					}
				}
			} else if (msg.what == MSG_AOA_SHUTDOWN) {
				if (mAOAService != null) {
					mAOAService.shutDownAOAService();
				}
			}
		}
	};

	/**
	 * True while a client is bound; shutDownAOAService calls stopSelf only when this is false.
	 */
	boolean mServiceInUse = false;
	private static AOAService mAOAService = null;
	private USBAccessoryHelper mUSBAccessoryHelper = null;
	private JKOTPLink mJKOTPLink = null;
	private MediaAccessChannel mMediaAccessChannel = null;
	/**
	 * Blocks re-entry into shutDownAOAService while a teardown is already in progress.
	 */
	private boolean mAOAShuttingDown = false;

	// ---------------------------------------------------------------------------
	// OVERRIDE METHODS FOR SERVICE
	// ---------------------------------------------------------------------------
	@Override
	public void onCreate() {
		// Utils helpers that take Utils.context, such as the calls in the test branches of
		// onStartCommand, use this instance.
		Utils.context = this;
		mAOAService = this;
		mConnectDelayMs = INIT_CONNECT_DELAY;
		Utils.sendMessgUI(this, "AOAService.onCreate()", LogItem.MesgType.DBG_MESG);
		startForegroundService("waiting...");
		
		// Prepare filter for the link disconnect command
		IntentFilter commandFilter = new IntentFilter();
		// Registered here and unregistered in onDestroy; the receiver reacts only to this action.
		commandFilter.addAction(ACTION_DISCONNECT_LINK2);
		registerReceiver(mIntentReceiver, commandFilter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		stopForegroundService();
		Utils.sendMessgUI(this, "AOAService.onDestroy()", LogItem.MesgType.DBG_MESG);
		Utils.context = null;
		// Clearing the static reference makes any handler message still delivered a no-op.
		mAOAService = null;
		
		// Drops a pending delayed connect or shutdown, so neither can run against a destroyed
		// service.
		mMessageHandler.removeMessages(MSG_AOA_CONNECTED);
		mMessageHandler.removeMessages(MSG_AOA_SHUTDOWN);
		
		unregisterReceiver(mIntentReceiver);
		System.gc();
		System.exit(0);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Stays START_NOT_STICKY for a null intent or a null action; any non-null action, known or
		// not, makes the result START_STICKY.
		int result = START_NOT_STICKY;
		if (intent != null) {
			String action = intent.getAction();

			if (action != null) {
				Utils.sendMessgUI(this, "onStartCommand with " + intent.getAction(), LogItem.MesgType.DBG_MESG);
	
				// Any command cancels a pending shutdown, including the 5-second one posted by
				// onUnbind, so the service stays alive.
				mMessageHandler.removeMessages(MSG_AOA_SHUTDOWN);
				
				if (action.equals(UsbManager.ACTION_USB_ACCESSORY_ATTACHED)) {
					Utils.sendMessgUI(this, "onStartCommand() ACTION_USB_ACCESSORY_ATTACHED", LogItem.MesgType.DBG_MESG);
	                UsbAccessory accessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
					connectAOA(accessory);
                } else if (action.equals(ACTION_AOACONNECTED_WITH_OBJ)) {
					Utils.sendMessgUI(this, "ACTION_AOACONNECTED_WITH_OBJ", LogItem.MesgType.DBG_MESG);
                    UsbAccessory usbAccessory = intent.getParcelableExtra(FIELD_AOACONNECTED_ACCESSORY);
					// Removing the earlier message collapses repeated broadcasts within the delay
					// into one connect attempt, using the latest accessory.
					mMessageHandler.removeMessages(MSG_AOA_CONNECTED);
					Message msg = mMessageHandler.obtainMessage();
					msg.what = MSG_AOA_CONNECTED;
					msg.obj = usbAccessory;
					mMessageHandler.sendMessageDelayed(msg, mConnectDelayMs);
                } else if (action.equals(ACTION_AOACONNECTED)) {
                    mMessageHandler.removeMessages(MSG_AOA_CONNECTED);
					Message msg = mMessageHandler.obtainMessage();
					msg.what = MSG_AOA_CONNECTED;
					msg.obj = null;
					mMessageHandler.sendMessageDelayed(msg, mConnectDelayMs);
				} else if (action.equals(ACTION_SHUTDOWN)) {
					// Shutdown is queued through onConnectionLost rather than run inline, so the
					// duplicate check there applies.
					onConnectionLost();
				} else if (action.equals(ACTION_BLUETOOTH_INIT)
						|| action.equals(ACTION_BLUETOOTH_PAIR)) {
					// Bluetooth commands are dropped while no media channel exists.
					if (mMediaAccessChannel != null) {
						mMediaAccessChannel.eventFromSystemService(intent);
					}
				} else if (action.equals(ACTION_TEST1)) {
					// Replaces the channel on the current link and starts it directly, without
					// registering it with the link as onCompletedHandShaking does.
					if (mMediaAccessChannel != null) {
						mMediaAccessChannel.close();
						mMediaAccessChannel.release();
						mMediaAccessChannel = null;
					}
					Utils.sendMessgUI(Utils.context, "onStartCommand() ACTION_TEST1", LogItem.MesgType.DBG_MESG);
					mMediaAccessChannel = new MediaAccessChannel(this, mJKOTPLink, "JKIAP1");
					mMediaAccessChannel.init();
					mMediaAccessChannel.start();
				} else if (action.equals(ACTION_DISCONNECT_LINK)) {
					if (mJKOTPLink != null) {
						// Only drops the link; the helper and the channel stay until a
						// connection-lost callback or another command tears them down.
						mJKOTPLink.disconnect();
					}
				} else if (action.equals(ACTION_TEST2)) {
					Utils.sendMessgUI(Utils.context, "onStartCommand() ACTION_TEST2", LogItem.MesgType.DBG_MESG);
					if (mJKOTPLink != null) {
						mJKOTPLink.disconnect();
					}
				} else {
					Utils.sendMessgUI(this, "onStartCommand() No Action", LogItem.MesgType.WARN_MESG);
					onConnectionLost();
				}
				
				result = START_STICKY;
			} else {
				Utils.sendMessgUI(this, "onStartCommand() action == null", LogItem.MesgType.DBG_MESG);
			}
		} else {
			Utils.sendMessgUI(this, "onStartCommand() intent == null", LogItem.MesgType.DBG_MESG);
		}
		
		return result;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Marking the service in use and cancelling a pending shutdown keep a bound client's
		// service from stopping.
		mServiceInUse = true;
		
		mMessageHandler.removeMessages(MSG_AOA_SHUTDOWN);
		
		return mBinder;
	}

	@Override
	public void onRebind(Intent intent) {
		mServiceInUse = true;

		mMessageHandler.removeMessages(MSG_AOA_SHUTDOWN);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// With a helper that is not connected, shutdown is queued now; with a connected helper,
		// nothing happens; with no helper at all, shutdown waits 5 seconds. Returning true makes
		// the system call onRebind on the next bind.
		mServiceInUse = false;
	
		if (mUSBAccessoryHelper != null) {
			if (!mUSBAccessoryHelper.isConnected()) onConnectionLost();
		} else {
			Utils.sendMessgUI(this, "onUnbind()-delay shutDownAOAService", LogItem.MesgType.DBG_MESG);
			
			// delay 再結束service，如果5秒後都還沒有rebind，就進入結束程序
			mMessageHandler.removeMessages(MSG_AOA_SHUTDOWN);
	
			Message msg = mMessageHandler.obtainMessage();
			msg.what = MSG_AOA_SHUTDOWN;
			mMessageHandler.sendMessageDelayed(msg, 5000);
		}

		return true;
	}

	// ---------------------------------------------------------------------------
	// OVERRIDE METHODS FOR USBAccessoryHelperListener
	// ---------------------------------------------------------------------------
	@Override
	public void onUSBAccessoryConnected() {
		// Reached from connectAOA after a good init and from the helper itself. The old channel is
		// closed and the old link released before the new link is built, so only one link uses the
		// connection. A helper that reports not connected is released and cleared, so the next
		// connectAOA creates a fresh one.
		if (mUSBAccessoryHelper != null) {
			if (mUSBAccessoryHelper.isConnected()) {
				Utils.sendMessgUI(this, "onUSBAccessoryConnected() AOA Connected", LogItem.MesgType.DBG_MESG);

				if (mMediaAccessChannel != null) {
					mMediaAccessChannel.close();
					mMediaAccessChannel = null;
				}
				if (mJKOTPLink != null) {
					mJKOTPLink.release();
					mJKOTPLink = null;
				}
				// Only the link is created here; the media channel waits for
				// onCompletedHandShaking.
				mJKOTPLink = new JKOTPLink();
				mJKOTPLink.init(AOAService.this, mUSBAccessoryHelper.getConnection());
				mJKOTPLink.setLinkListener(this);
				Utils.sendAOAStatusMainUI(this, Utils.AOASTATUS_CONNECTING);
				
                startForegroundService("Connecting...");
			} else {
				mUSBAccessoryHelper.releaseUSBAccessory();
				mUSBAccessoryHelper = null;
			}
		}
	}

	@Override
	public void onUSBAccessoryDisconnected() {
		// Shows a toast, then queues the normal shutdown.
		Utils.toastMesg("AOA Disconnected");
		onConnectionLost();
	}

	// ---------------------------------------------------------------------------
	// METHODS FOR USB ACCESSORY HELPER
	// ---------------------------------------------------------------------------
	private boolean connectAOA(UsbAccessory accessory) {
		// Returns false only when helper init fails with a code other than OK or
		// WAITING_PERMISSION, or when an existing helper is not connected. WAITING_PERMISSION
		// counts as success, so the handler still resets the delay.
		boolean result = true;
		USBAccessoryHelper.ReturnCode ret = USBAccessoryHelper.ReturnCode.OK;
		if (mUSBAccessoryHelper == null) {
			mUSBAccessoryHelper = new USBAccessoryHelper();
			// The listener is set before init so that callbacks raised during init reach this
			// service.
			mUSBAccessoryHelper.setUSBAccessoryHelperListener(this);
			ret = mUSBAccessoryHelper.initUSBAccessory(this, accessory);
	
			if (ret == USBAccessoryHelper.ReturnCode.OK) {
				Utils.sendAOAStatusMainUI(this, Utils.AOASTATUS_DETECTED);
				onUSBAccessoryConnected();
			} else if (ret == USBAccessoryHelper.ReturnCode.WAITING_PERMISSION) {
				Utils.sendMessgUI(this, "onStartCommand() waiting user accept permission", LogItem.MesgType.DBG_MESG);
				Utils.sendAOAStatusMainUI(this, Utils.AOASTATUS_PERMISSION);
			} else {
				Utils.sendMessgUI(this, "onStartCommand() USB AOA is not connected ret=" + ret, LogItem.MesgType.DBG_MESG);
				onConnectionLost();
				
				Utils.sendAOAStatusMainUI(this, Utils.AOASTATUS_NOT_DECTETED);
				result = false;
			}
		} else {
			// An existing connected helper is left as it is; no new link is created.
			if (mUSBAccessoryHelper.isConnected()) {
				Utils.sendMessgUI(this, "onStartCommand() AOA service already started", LogItem.MesgType.DBG_MESG);	
			} else {
				onConnectionLost();
				
				Utils.sendAOAStatusMainUI(this, Utils.AOASTATUS_NOT_DECTETED);
				result = false;
			}
		}
		return result;
	}

	// ---------------------------------------------------------------------------
	// METHODS FOR SERVICE
	// ---------------------------------------------------------------------------
	private void shutDownAOAService() {
		// Teardown order is channel, then link, then helper, since the channel uses the link and
		// the link uses the helper's connection.
		if (!mAOAShuttingDown) {
			Utils.sendAOAStatusMainUI(this, Utils.AOASTATUS_DISCONNECTED);
			Utils.sendMessgUI(this, "Cleanup the resource", LogItem.MesgType.DBG_MESG);
			mAOAShuttingDown = true;
			if (mUSBAccessoryHelper != null) {
				Utils.sendMessgUI(this, "Cleanup the resource 1", LogItem.MesgType.DBG_MESG);
				if (mMediaAccessChannel != null) {
					mMediaAccessChannel.close();
					
					mMediaAccessChannel = null;
				}
		
				if (mJKOTPLink != null) {
					mJKOTPLink.release();
					// Polls every 100 ms until the released link reports IDLE, blocking the
					// calling thread, which is the handler's thread when reached through
					// MSG_AOA_SHUTDOWN.
					while (!isAOAStopped()) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					mJKOTPLink = null;
				}
				mUSBAccessoryHelper.releaseUSBAccessory();
				mUSBAccessoryHelper = null;
			}

			// The flag is cleared again so that a later connection loss can run a new teardown.
			mAOAShuttingDown = false;
			// While a client is bound the service stays up; onUnbind decides later whether to shut
			// down.
			if (!mServiceInUse) {
				stopSelf();
			}
		}
	}

	/**
	 * Runs the same teardown as shutDownAOAService, but without the UI status, re-entry flag or
	 * stopSelf, and then asks at once for a reconnect.
	 */
	private void shutDownJKOTP() {
		Utils.sendMessgUI(this, "Shut down JKOTP...", LogItem.MesgType.DBG_MESG);
		if (mUSBAccessoryHelper != null) {
			if (mMediaAccessChannel != null) {
				mMediaAccessChannel.close();
				mMediaAccessChannel = null;
			}

			if (mJKOTPLink != null) {
				mJKOTPLink.release();
				while (!isAOAStopped()) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				mJKOTPLink = null;
			}
			mUSBAccessoryHelper.releaseUSBAccessory();
			mUSBAccessoryHelper = null;
		}
		
		mMessageHandler.removeMessages(MSG_AOA_CONNECTED);
		// An empty message has a null obj, so the handler calls connectAOA(null) with no delay.
		mMessageHandler.sendEmptyMessage(MSG_AOA_CONNECTED);
	}

	/**
	 * The handler uses the boolean result to choose between resetting and growing the connect
	 * delay.
	 */
	private boolean startJKOTP(UsbAccessory accessory) {
		return connectAOA(accessory);
	}

	// ---------------------------------------------------------------------------
	// LinkListener implementations
	// ---------------------------------------------------------------------------
	@Override
	public void onCompletedHandShaking() {
		// The channel is created only once the handshake is done; it is started later, in
		// onCompletedChannelReg, after the link confirms registration.
		mMediaAccessChannel = new MediaAccessChannel(this, mJKOTPLink, "JKIAP1");
		mMediaAccessChannel.init();
		mJKOTPLink.registerChannel(mMediaAccessChannel);
	}

	@Override
	public void onCompletedChannelReg(Channel channel,
			Link.RegChannelResultStatus status) {
		if (status == Link.RegChannelResultStatus.Succuss) {
			// Only the channel this service registered is started; a result for any other channel
			// is just logged.
			if (mMediaAccessChannel == channel) {
				mMediaAccessChannel.start();
				Utils.sendAOAStatusMainUI(this, AOASERVICE_STATUS);
				startForegroundService("Connected");
			} else {
				Utils.sendMessgUI(this, "Register channel successful but without request from service", LogItem.MesgType.ERR_MESG);
			}
		} else {
			Utils.sendMessgUI(this, "Register channel fail due to " + status.name(), LogItem.MesgType.ERR_MESG);
			Utils.sendAOAStatusMainUI(this, Utils.AOASTATUS_FAIL);
			startForegroundService("Fail to connect");
		}
	}

	@Override
	public void onConnectionLost() {
		// Any pending shutdown, including the delayed one from onUnbind, counts as a duplicate, so
		// no second shutdown is queued. Posting at the front of the queue lets shutdown run before
		// connect messages that are already waiting.
		if (!mMessageHandler.hasMessages(MSG_AOA_SHUTDOWN)) {
			Utils.sendMessgUI(this, "Connection lost! Shutdown service...", LogItem.MesgType.ERR_MESG);

			Message msg = mMessageHandler.obtainMessage();
			msg.what = MSG_AOA_SHUTDOWN;
			mMessageHandler.sendMessageAtFrontOfQueue(msg);
		}
	}

	/**
	 * Returns false when no link exists.
	 */
	public boolean isAOAConnected() {
		return mJKOTPLink != null ? (mJKOTPLink.getLinkStatus() == Link.LinkStatus.CONNECTED) : false;
	}

	/**
	 * Returns false when no link exists, so the wait loops in the shutdown methods run only while
	 * a link is set.
	 */
	private boolean isAOAStopped() {
		return mJKOTPLink != null ? (mJKOTPLink.getLinkStatus() == Link.LinkStatus.IDLE) : false;
	}
	
	/**
	 * Returns -2 with no link, 1 while the link is CONNECTING, and -1 for any other status,
	 * CONNECTED included.
	 */
	public int AOAConnectStatus() {
		int result = -2;
		
		if (mJKOTPLink != null) {
			Log.w("AOA2", "AOAConnectStatus() mJKOTPLink.getLinkStatus()=" + mJKOTPLink.getLinkStatus());
			if (mJKOTPLink.getLinkStatus() == Link.LinkStatus.CONNECTING) result = 1;
			else result = -1;
		}
		
		return result;
	}

	// ---------------------------------------------------------------------------
	// Intent BroadcastReceiver
	// ---------------------------------------------------------------------------
	// Command: disconnect the AOA link
	private BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
		// Actions other than ACTION_DISCONNECT_LINK2 are ignored.
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ACTION_DISCONNECT_LINK2.equals(action)) {
				if (mJKOTPLink != null) 
					mJKOTPLink.disconnect();
			}
		}
	};
	
	// ---------------------------------------------------------------------------
	// OTHERS
	// ---------------------------------------------------------------------------
	private void startForegroundService(String Message) {
	}

	private void stopForegroundService() {
	}

	// ---------------------------------------------------------------------------
	// * 定義AIDL界面的活動 - Stub *
	// ---------------------------------------------------------------------------
	private final IBinder mBinder = new ServiceStub(this);
	/**
	 * AIDL binder that holds the service only through a weak reference, so each call dereferences
	 * it with get() and then reads the service's fields directly.
	 */
	static class ServiceStub extends IAOAService.Stub {
		WeakReference<AOAService> mService;

		ServiceStub(AOAService service) {
			mService = new WeakReference<AOAService>(service);
		}

		@Override
		public boolean isConnected() throws RemoteException {
			return mService.get().isAOAConnected();
		}

		@Override
		public boolean connectAOA() throws RemoteException {
			// Runs connectAOA with no accessory on the binder thread that received the call, not
			// through the handler, so the connect delay and its reset do not apply.
			return mService.get().connectAOA( null );
		}
		
		@Override
		public int AOAConnectStatus() throws RemoteException {
			// Returns the same -2, 1 or -1 codes that the service method produces.
			return mService.get().AOAConnectStatus( );
		}
		
		@Override
		public boolean isPlay() throws RemoteException {
			// When no channel exists, callers get false, an empty string or -1. The field is read
			// once, as the main thread may clear it meanwhile.
			MediaAccessChannel channel = mService.get().mMediaAccessChannel;
			return channel == null ? false : channel.isPlaying();
		}

		@Override
		public String getSongTitle() throws RemoteException {
			MediaAccessChannel channel = mService.get().mMediaAccessChannel;
			return channel == null ? "" : channel.getTrackTitle();
		}

		@Override
		public String getSongArtistName() throws RemoteException {
			MediaAccessChannel channel = mService.get().mMediaAccessChannel;
			return channel == null ? "" : channel.getArtistName();
		}

		@Override
		public String getSongAlbumName() throws RemoteException {
			MediaAccessChannel channel = mService.get().mMediaAccessChannel;
			return channel == null ? "" : channel.getAlbumName();
		}

		@Override
		public long getSongID() throws RemoteException {
			MediaAccessChannel channel = mService.get().mMediaAccessChannel;
			return channel == null ? -1 : channel.getSongID();
		}

		@Override
		public long getAlbumID() throws RemoteException {
			MediaAccessChannel channel = mService.get().mMediaAccessChannel;
			return channel == null ? -1 : channel.getAlbumID();
		}
	}
}
