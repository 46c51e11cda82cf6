/*
 * Connects a packet link from a head unit to the local music playback service. processingData
 * decodes each incoming packet with PacketAnalyzer, runs the requested query or control against
 * the bound IMediaPlaybackService or the MusicDatabase, and sends a reply with sendData.
 * Play-state and metadata broadcasts from the music service come in through a registered receiver
 * and become unsolicited notifications, gated by the shared mPlayStatus. Two Timers drive periodic
 * work: one reports the play position every 500 ms, the other steps the position during
 * fast-forward or rewind. init must run before any packet arrives, and close undoes the binding
 * and the receiver it set up.
 */
package com.renvetro.ao2.core.mediacontrol;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;

import com.renvetro.ao2.LogItem.MesgType;
import com.renvetro.ao2.bluetooth.BluetoothAutoPairing;
import com.renvetro.ao2.core.Utils;
import com.renvetro.ao2.core.jkotp.Channel;
import com.renvetro.ao2.core.jkotp.Link;
import com.renvetro.ao2.core.mediacontrol.PacketAnalyzer.DatabaseCategoryType;
import com.renvetro.ao2.core.mediacontrol.PacketAnalyzer.PlayControl;
import com.renvetro.ao2.core.mediacontrol.PacketAnalyzer.PlayStatus;
import com.renvetro.ao2.core.mediacontrol.PacketAnalyzer.RepeatStatus;
import com.renvetro.ao2.core.mediacontrol.PacketAnalyzer.ShuffleStatus;
import com.renvetro.ao2.musicplayer.IMediaPlaybackService;
import com.renvetro.ao2.musicplayer.MusicUtils;

import java.io.ByteArrayOutputStream;
import java.util.Timer;
import java.util.TimerTask;

public class MediaAccessChannel extends Channel {

	public final static String CHANNEL_NAME = "JKIAP1";
	/**
	 * Token from bindToService in init; close hands it back to unbindFromService and nulls it, so
	 * a repeated close does not unbind twice.
	 */
	private MusicUtils.ServiceToken mToken;

	private PacketAnalyzer mPacketAnalyzer = null;
	/**
	 * Answer given to GetUIMode; it starts as extended and is replaced by whatever SetUIMode
	 * decodes.
	 */
	private boolean mExtendedMode = true;
	/**
	 * Sequence number for packets this side starts, such as notifications; replies reuse the
	 * request's mSeqNo instead.
	 */
	private int mMySeqNo = 0;
	/**
	 * Binder proxy set when the bind completes and cleared on disconnect or close; every music
	 * helper checks it for null and returns a default value instead.
	 */
	private IMediaPlaybackService mMusicService = null;
	/**
	 * Queue last passed to open(); it is replaced each time a track list is reopened.
	 */
	private long mPlaylist[] = null;
	/**
	 * Locally tracked play state. playstatechanged broadcasts, GetPlayStatus and close update it.
	 * Starting at PAUSED means a PLAYPAUSE command received before any broadcast issues play.
	 */
	private PlayStatus mPlayStatus = PlayStatus.PAUSED;
	private ShuffleStatus mShuffleStatus = ShuffleStatus.SHUFFLE_OFF;
	private RepeatStatus mRepeatStatus = RepeatStatus.REPEAT_OFF;
	/**
	 * Parses and keeps the payload of SetPlayStatusChangeNotification.
	 */
	private PlayStatusChangeNotification mPlayStatusChangeNotification = new PlayStatusChangeNotification();
	/**
	 * Non-null only while play-time reporting runs; the synchronized start and cancel methods own
	 * it.
	 */
	private Timer mPlayTimeTimer;
	private BluetoothAutoPairing mBluetoothAutoPairing = null;
	private Context mContext = null;
	private MusicDatabase mMusicDatabase = null;
	/**
	 * Shared by fast-forward and rewind, so starting either one replaces the other.
	 */
	private Timer mSeekMusicTimer = null;

	/**
	 * Static link to the live instance, set in init and cleared in release, so the static art
	 * handler can reach instance state.
	 */
	private static MediaAccessChannel mMediaAccessChannel = null;
	/**
	 * JPEG byte limit for artwork; with the 5-byte header the whole art packet is at most 8187 + 5
	 * = 8192 bytes.
	 */
	private static final int MAX_ARTWORK_SIZE = 8187;
	private static final int MSG_SEND_ARTWORK = 1;
	/**
	 * Milliseconds moved per seek tick; ticks come every 500 ms, so fast-forward covers 5 s of
	 * track per half second and rewind covers 7 s.
	 */
	private static final int SEEK_FF_PERIOD = 5000;
	private static final int SEEK_REW_PERIOD = 7000;

	/**
	 * The art request is posted here instead of being handled inline, so JPEG compression runs on
	 * this handler's looper thread and not in the middle of processingData.
	 */
	private static Handler mSendCmdMessageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_SEND_ARTWORK) {
				byte[] outputArray = mMediaAccessChannel.GetAlbumArt();

				if (outputArray != null) {
					// header byte followed by the 32-bit big-endian length of the JPEG data
					byte[] sendPacket = new byte[outputArray.length + 5];
					sendPacket[0] = (byte) 0xe0;
					sendPacket[1] = (byte) ((outputArray.length >> 24) & 0xFF);
					sendPacket[2] = (byte) ((outputArray.length >> 16) & 0xFF);
					sendPacket[3] = (byte) ((outputArray.length >> 8) & 0xFF);
					sendPacket[4] = (byte) ((outputArray.length) & 0xFF);
					// The JPEG follows the five header bytes; for example, a 6000-byte image gives
					// length bytes 00 00 17 70.
					System.arraycopy(outputArray, 0, sendPacket, 5, outputArray.length);
					mMediaAccessChannel.sendArtwork(sendPacket, sendPacket.length);
				} else {
					// A null array means no artwork was found, compression failed, or even the
					// lowest quality stayed above MAX_ARTWORK_SIZE; nothing is sent in that case.
					Utils.sendMessgUI(Utils.context,
							"Fail to compress bitmap!!", MesgType.ERR_MESG);
				}
			}
		}
	};

	/**
	 * Registered in init for the playstatechanged and metachanged actions; each broadcast is
	 * forwarded to eventFromMusicService.
	 */
	private BroadcastReceiver mStatusListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			eventFromMusicService(intent);
		}
	};

	/**
	 * Passed to bindToService in init; the proxy arrives asynchronously, so mMusicService stays
	 * null for a while after init returns.
	 */
	private ServiceConnection osc = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName classname, IBinder obj) {
			mMusicService = IMediaPlaybackService.Stub.asInterface(obj);
			Utils.sendMessgUI(Utils.context,
					"MediaAccessChannel: MusicService Bind completed", MesgType.DBG_MESG);
		}

		@Override
		public void onServiceDisconnected(ComponentName classname) {
			// Until a new bind, every music helper falls back to its default and
			// eventFromMusicService drops broadcasts.
			mMusicService = null;
		}
	};

	/**
	 * Ticks every 500 ms while play-time reporting is active; sendNotification_TrackTimeSec itself
	 * sends only when mPlayStatus is PLAYING.
	 */
	@SuppressLint("ParserError")
	private class DelayPlayTime extends TimerTask {
		public void run() {
			sendNotification_TrackTimeSec();
		}
	}

	/**
	 * One fast-forward step per tick; the position notification goes out only when startFF reports
	 * that a service was present.
	 */
	private class seekMusicTaskFF extends TimerTask {
		public void run() {

			boolean ret = startFF();
			if (ret == true) {
				sendNotification_TrackTimeSec();
			}
		}
	}

	/**
	 * Rewind counterpart of the fast-forward task, stepping back through startREW.
	 */
	private class seekMusicTaskREW extends TimerTask {
		public void run() {

			boolean ret = startREW();
			if (ret == true) {
				sendNotification_TrackTimeSec();
			}
		}
	}

	/**
	 * Only stores the context; the service binding, analyzer, database and receiver are created in
	 * init.
	 */
	public MediaAccessChannel(Context context, Link link, String channelName) {
		super(link, channelName);
		mContext = context;
	}

	@Override
	public void init() {
		// The bind is asynchronous; the analyzer and database created next must exist before the
		// first packet, because processingData uses them without null checks.
		mToken = MusicUtils.bindToService(mContext, osc);
		mPacketAnalyzer = new PacketAnalyzer();
		mMusicDatabase = new MusicDatabase(mContext);
		mBluetoothAutoPairing = new BluetoothAutoPairing();
		mBluetoothAutoPairing.init(mContext);
		// Published before the receiver is registered, so the art handler can find the instance
		// once packets start arriving.
		mMediaAccessChannel = this;

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.renvetro.ao2.jvc.musicplay.music.playstatechanged");
		filter.addAction("com.renvetro.ao2.jvc.musicplay.music.metachanged");
		// The filter is copied; the copy carries the same two actions.
		mContext.registerReceiver(mStatusListener, new IntentFilter(filter));
	}

	@Override
	public void release() {
		// Clears the static instance link and queued art requests, and stops pairing; unbinding
		// and unregistering are left to close.
		Utils.sendMessgUI(Utils.context,
				"MediaAccess->release()", MesgType.DBG_MESG);

		mBluetoothAutoPairing.release();
		mMediaAccessChannel = null;
		// Drops any queued art request, which the handler would otherwise serve after the static
		// link above has been set to null.
		mSendCmdMessageHandler.removeMessages(MSG_SEND_ARTWORK);
	}

	@Override
	public void start() {
		Utils.sendMessgUI(Utils.context,
				"MediaAccess->start()", MesgType.DBG_MESG);
	}

	@Override
	public void close() {
		Utils.sendMessgUI(Utils.context,
				"MediaAccess->close()", MesgType.DBG_MESG);
		// Timers are stopped before the service is stopped and cleared, so no tick reads a
		// half-torn-down state.
		mPlayStatus = PlayStatus.STOPPED;
		cancelPlaytimeTimer();
		cancelSeekMusicTimer();
		// Selection state is reset while the database object still exists; it is set to null a few
		// steps later.
		mMusicDatabase.resetSelectDB();

		try {
			if (mMusicService != null) {
				mMusicService.stop();
				mMusicService = null;
			}
		} catch (RemoteException e) {
			Utils.sendMessgUI(Utils.context,
					"close() Err=" + e.getMessage(), MesgType.ERR_MESG);
			e.printStackTrace();
		}

		// After this, processingData must not be called again, because the database cases use
		// mMusicDatabase directly.
		mMusicDatabase = null;

		// Registered in init whether or not the bind succeeded.
		mContext.unregisterReceiver(mStatusListener);

		// The token is null if init never ran or close already ran.
		if (mToken != null) {
			MusicUtils.unbindFromService(mToken);
			mToken = null;
		}
	}

	// Synchronized: the play-time timer thread and the packet thread both take numbers.
	private synchronized int increaseSeqNo() {
		int seqNo = mMySeqNo;
		mMySeqNo++;
		// Wraps within 16 bits: 65535 is handed out and the next call returns 0.
		if (mMySeqNo >= 65536)
			mMySeqNo = 0;

		return seqNo;
	}

	/**
	 * Returns RETURN_ERR_INVALID_FROMAT only for packets that fail validation; every decoded
	 * command, handled or not, yields RETURN_OK. Most cases leave one reply in retPacket, which is
	 * sent after the switch. Cases that must send several packets send them directly and leave
	 * retPacket null.
	 */
	@Override
	public int processingData(byte[] data, int size) {
		byte[] retPacket = null;
		Packet mPacket = mPacketAnalyzer.analyzerPacket(data, size);

		if (mPacket.isValidPacket() == false) {
			return RETURN_ERR_INVALID_FROMAT;
		}

		switch (mPacket.getCommandID()) {
		case PacketAnalyzer.COMID_UNKOWNN:
			Utils.sendMessgUI(Utils.context,
					"processingData() CMD ID Not found", MesgType.ERR_MESG);
			break;

		case PacketAnalyzer.COMID_GetUIMode:
			Utils.sendMessgUI(Utils.context,
					"processingData() CMD ID=GetUIMode", MesgType.DBG_MESG);
			if (mExtendedMode) {
				// Mode byte 1 reports the extended interface, 0 the standard one.
				retPacket = mPacketAnalyzer.RetUIMode((byte) 1, mPacket.mSeqNo);
				Utils.sendMessgUI(Utils.context,
						"UIMode=Extended IF", MesgType.DBG_MESG);
			} else {
				retPacket = mPacketAnalyzer.RetUIMode((byte) 0, mPacket.mSeqNo);
				Utils.sendMessgUI(Utils.context,
						"UIMode=Standard IF", MesgType.DBG_MESG);
			}
			break;

		case PacketAnalyzer.COMID_SetUIMode:
			Utils.sendMessgUI(Utils.context,
					"processingData() CMD ID=SetUIMode", MesgType.DBG_MESG);
			mExtendedMode = mPacketAnalyzer.SetUIMode(mPacket.mPayload);
			retPacket = mPacketAnalyzer.RetiPodAck(PacketAnalyzer.COMID_SetUIMode, PacketAnalyzer.ACK_STATUS_OK, mPacket.mSeqNo);
			break;

		case PacketAnalyzer.COMID_GetCurrentEQProfileIndex:
			Utils.sendMessgUI(Utils.context,
					"processingData() CMD ID=GetCurrentEQProfileIndex", MesgType.DBG_MESG);
			// The equalizer profile index is always reported as 0.
			retPacket = mPacketAnalyzer.RetCurrentEQProfileIndex(0, mPacket.mSeqNo);
			break;

		case PacketAnalyzer.COMID_SetRemoteEventNotification:
			// Acknowledged without storing anything from the payload.
			retPacket = mPacketAnalyzer.RetiPodAck(PacketAnalyzer.COMID_SetRemoteEventNotification,
					PacketAnalyzer.ACK_STATUS_OK, mPacket.mSeqNo);
			break;

		case PacketAnalyzer.COMID_GetShuffle:
			Utils.sendMessgUI(Utils.context,
					"processingData() CMD ID=GetShuffle", MesgType.DBG_MESG);
			// When no service is bound, getShuffle returns -1, which reaches convert as byte 0xFF.
			mShuffleStatus = ShuffleStatus
					.convert((byte) getShuffle());

			retPacket = mPacketAnalyzer.RetShuffle(mShuffleStatus,
					mPacket.mSeqNo);

			break;

		case PacketAnalyzer.COMID_SetShuffle: {
			Utils.sendMessgUI(Utils.context,
					"processingData() CMD ID=SetShuffle", MesgType.DBG_MESG);
			// A missing or empty payload is answered with a bad-parameter ack, and the service is
			// left untouched.
			if (mPacket.mPayload == null || mPacket.mPayload.length < 1) {
				retPacket = mPacketAnalyzer.RetExtendedAck(PacketAnalyzer.COMID_SetShuffle, PacketAnalyzer.ACK_STATUS_BADPARA, mPacket.mSeqNo);
				break;
			}
			mShuffleStatus = ShuffleStatus
					.convert(mPacket.mPayload[0]);
			setShuffle(mShuffleStatus);

			retPacket = mPacketAnalyzer.RetExtendedAck(
					PacketAnalyzer.COMID_SetShuffle,
					PacketAnalyzer.ACK_STATUS_OK, mPacket.mSeqNo);
		}

			break;

		case PacketAnalyzer.COMID_GetRepeat:
			Utils.sendMessgUI(Utils.context,
					"processingData() CMD ID=GetRepeat", MesgType.DBG_MESG);

			mRepeatStatus = RepeatStatus
					.convert((byte) getRepeat());
			retPacket = mPacketAnalyzer.RetRepeat(mRepeatStatus,
					mPacket.mSeqNo);

			break;

		case PacketAnalyzer.COMID_SetRepeat: {
			Utils.sendMessgUI(Utils.context,
					"processingData() CMD ID=SetRepeat", MesgType.DBG_MESG);
			// Same payload guard as SetShuffle: the repeat mode is read from the first byte only.
			if (mPacket.mPayload == null || mPacket.mPayload.length < 1) {
				retPacket = mPacketAnalyzer.RetExtendedAck(PacketAnalyzer.COMID_SetRepeat, PacketAnalyzer.ACK_STATUS_BADPARA, mPacket.mSeqNo);
				break;
			}
			mRepeatStatus = RepeatStatus.convert(mPacket
					.mPayload[0]);
			setRepeat(mRepeatStatus);

			retPacket = mPacketAnalyzer.RetExtendedAck(
					PacketAnalyzer.COMID_SetRepeat,
					PacketAnalyzer.ACK_STATUS_OK, mPacket.mSeqNo);
		}

			break;

		// The other side's answer to our accessory-status request; no reply is owed.
		case PacketAnalyzer.COMID_RetAccessoryStatusNotification:
			Utils.sendMessgUI(Utils.context,
					"processingData() CMD ID=RetAccessoryStatusNotification", MesgType.DBG_MESG);

			break;

		// The payload carries a Bluetooth address and PIN. Pairing starts only when no paired
		// device matches the address, and this command sends no reply packet.
		case PacketAnalyzer.COMID_AccessoryStatusNotification: {
			Utils.sendMessgUI(Utils.context,
					"processingData() CMD ID=AccessoryStatusNotification", MesgType.DBG_MESG);

			byte[] macAddr = mPacketAnalyzer
					.AccessoryStatusNotification_MacAddr(mPacket
							.mPayload);
			String pin = mPacketAnalyzer
					.AccessoryStatusNotification_PairingPin(mPacket
							.mPayload);

			if (mBluetoothAutoPairing.findPairedDevice(macAddr) == null) {
				if (mBluetoothAutoPairing.startPairing(macAddr, pin) == true) {
					Utils.sendMessgUI(Utils.context,
							"processingData() Start BT Discovering", MesgType.DBG_MESG);
				} else {
					Utils.sendMessgUI(Utils.context,
							"processingData() Start BT Pairing Fail", MesgType.ERR_MESG);
				}
			} else {
				Utils.sendMessgUI(Utils.context,
						"Car receiver BT already PAIRED", MesgType.ERR_MESG);
			}
		}
			break;

		case PacketAnalyzer.COMID_SetEventNotification: {
			Utils.sendMessgUI(Utils.context,
					"processingData() CMD ID=SetEventNotification", MesgType.DBG_MESG);
			retPacket = mPacketAnalyzer.RetiPodAck(
					PacketAnalyzer.COMID_SetEventNotification,
					PacketAnalyzer.ACK_STATUS_OK, mPacket.mSeqNo);
		}

			break;

		case PacketAnalyzer.COMID_GetEventNotification: {
			Utils.sendMessgUI(Utils.context,
					"processingData() CMD ID=GetEventNotification", MesgType.DBG_MESG);
			retPacket = mPacketAnalyzer.RetEventNotification(mPacket
					.mSeqNo);
		}

			break;

		// Sends two packets itself: the supported-events reply under the request's sequence
		// number, then a fresh accessory-status request under a new own sequence number.
		case PacketAnalyzer.COMID_GetSupportedEventNotification: {
			Utils.sendMessgUI(Utils.context,
					"processingData() CMD ID=GetSupportedEventNotification", MesgType.DBG_MESG);

			retPacket = mPacketAnalyzer
					.RetSupportEventNotification(mPacket.mSeqNo);

			if (retPacket != null) {
				sendData(retPacket, retPacket.length);
			}

			retPacket = mPacketAnalyzer
					.SetAccessoryStatusNotification(true, false,
							increaseSeqNo());
			if (retPacket != null) {
				sendData(retPacket, retPacket.length);
				// Cleared so the common send after the switch does not repeat the status request.
				retPacket = null;
			}
		}

			break;

		// Streams one record packet per entry instead of a single reply. In the playlist category,
		// remote index 0 is the virtual "All Songs" entry, and database playlists are shifted up
		// by one.
		case PacketAnalyzer.COMID_RetrieveCategorizedDatabaseRecord: {
			Utils.sendMessgUI(Utils.context,
					"processingData() CMD ID=RetrieveCategorizedDatabaseRecord", MesgType.DBG_MESG);
			DatabaseCategoryType catType = mPacketAnalyzer
					.RetCategorizedDatabaseRecord_ListType(mPacket
							.mPayload);

			// The list is switched only when the category changes; repeated requests for the same
			// category keep the current list.
			if (mMusicDatabase.getCurrentSelectListType() != catType)
				mMusicDatabase.selectListType(catType);

			int start = (int) mPacketAnalyzer
					.RetCategorizedDatabaseRecord_StartIndex(mPacket
							.mPayload);
			int count = (int) mPacketAnalyzer
					.RetCategorizedDatabaseRecord_Count(mPacket
							.mPayload);
			Utils.sendMessgUI(Utils.context,
					"RetrieveCategorizedDatabaseRecord start="+start+" Count="+count, MesgType.DBG_MESG);
			// index 0 of the playlist category is the virtual "All Songs" entry
			if (catType == DatabaseCategoryType.PLAYLIST) {
				// Example with start=0, count=3: "All Songs" goes out as record 0, then database
				// positions 0 and 1 go out as records 1 and 2. With start=5, the cursor moves to
				// database position 4, which is reported as 5.
				if (start == 0) {
					Utils.sendMessgUI(Utils.context,
							"processingData() send Record index="+"00", MesgType.DBG_MESG);
					retPacket = mPacketAnalyzer
							.RetCategorizedDatabaseRecord_Record(
									0,
									"All Songs",
									mPacket.mSeqNo);
					count--;

					if (retPacket != null) {
						sendData(retPacket, retPacket.length);
						retPacket = null;
					}
				} else
				{
					start--;
				}
			}

			mMusicDatabase.moveListStartPosition(start);
			// The loop ends when count reaches 0 or moveListNextPosition returns false at the end
			// of the list, so fewer than count records go out near the end.
			do {
				if (count <= 0)
					break;

				Utils.sendMessgUI(Utils.context,
						"processingData() send Record index="+mMusicDatabase.getListCurrentPosition(), MesgType.DBG_MESG);
				if (catType == DatabaseCategoryType.PLAYLIST) {
					// Adds one back to the database position, undoing the earlier start-- so the
					// record numbers match what the remote asked for.
					retPacket = mPacketAnalyzer
							.RetCategorizedDatabaseRecord_Record(
									mMusicDatabase.getListCurrentPosition() + 1,
									mMusicDatabase.getListCurrentText(),
									mPacket.mSeqNo);
				}
				else
				{
					retPacket = mPacketAnalyzer
							.RetCategorizedDatabaseRecord_Record(mMusicDatabase
											.getListCurrentPosition(),
									mMusicDatabase.getListCurrentText(),
									mPacket.mSeqNo);
				}

				count--;
				if (retPacket != null) {
					sendData(retPacket, retPacket.length);
					retPacket = null;
				}

			} while (mMusicDatabase.moveListNextPosition());
		}

			break;

		// With no media, the reply reports STOPPED with zero duration and position. Otherwise it
		// reports the tracked mPlayStatus. Along the way the play-time timer is started or
		// cancelled to match, and a null status packet is replaced by a command-failed ack.
		case PacketAnalyzer.COMID_GetPlayStatus: {
			Utils.sendMessgUI(Utils.context,
					"processingData() CMD ID=GetPlayStatus", MesgType.DBG_MESG);
			Utils.sendMessgUI(Utils.context,
					"processingData() PlayStatus=" + mPlayStatus, MesgType.DBG_MESG);

			try {
				if (mMusicService!= null && mMusicService.isNoMediaFound()) {
					mPlayStatus = PlayStatus.STOPPED;
					retPacket = mPacketAnalyzer
							.RetPlayStatus(
									0,
									0,
									PlayStatus.STOPPED,
									mPacket.mSeqNo);

					if (retPacket == null) {
						retPacket = mPacketAnalyzer
								.RetExtendedAck(
										PacketAnalyzer.COMID_GetPlayStatus,
										PacketAnalyzer.ACK_STATUS_CMDFAIL,
										mPacket.mSeqNo);
					}
					break;
				}
			} catch (RemoteException e) {
				// A remote failure here ends the case with retPacket still null, so no reply is
				// sent.
				e.printStackTrace();
				break;
			}

			if (mPlayStatus == PlayStatus.STOPPED) {
				cancelPlaytimeTimer();
				retPacket = mPacketAnalyzer.RetPlayStatus(getTrackDuration(),
						getTrackPositionMsec(), PlayStatus.STOPPED,
						mPacket.mSeqNo);

				Utils.sendMessgUI(Utils.context,
						"processingData() getTrackDuration()="+getTrackDuration(), MesgType.DBG_MESG);
				Utils.sendMessgUI(Utils.context,
						"processingData() getTrackPositionMsec()="+getTrackPositionMsec(), MesgType.DBG_MESG);

				if (retPacket == null) {
					retPacket = mPacketAnalyzer.RetExtendedAck(
							PacketAnalyzer.COMID_GetPlayStatus,
							PacketAnalyzer.ACK_STATUS_CMDFAIL, mPacket.mSeqNo);
				}
			}
			else
			{
				// Polling status also restarts play-time reporting while PLAYING, so the reports
				// resume even if the timer had been cancelled elsewhere.
				if (mPlayStatus == PlayStatus.PLAYING) {
					startPlaytimeTimer();
				} else if (mPlayStatus == PlayStatus.PAUSED) {
					cancelPlaytimeTimer();
				} else {
					cancelPlaytimeTimer();
				}

				retPacket = mPacketAnalyzer.RetPlayStatus(getTrackDuration(),
						getTrackPositionMsec(), mPlayStatus, mPacket.mSeqNo);

				if (retPacket == null) {
					retPacket = mPacketAnalyzer.RetExtendedAck(
							PacketAnalyzer.COMID_GetPlayStatus,
							PacketAnalyzer.ACK_STATUS_CMDFAIL, mPacket.mSeqNo);
				}
			}
		}

			break;

		case PacketAnalyzer.COMID_GetCurrentPlayingTrackIndex: {
			Utils.sendMessgUI(Utils.context,
					"processingData() CMD ID=GetCurrentPlayingTrackIndex", MesgType.DBG_MESG);

			// getTrackIndex yields -1 unless the service is playing or mPlayStatus is PAUSED.
			retPacket = mPacketAnalyzer.RetCurrentPlayingTrackIndex(
					getTrackIndex(), mPacket.mSeqNo);
		}

			break;

		case PacketAnalyzer.COMID_GetIndexedPlayingTrackTitle: {
			Utils.sendMessgUI(Utils.context,
					"processingData() CMD ID=GetIndexedPlayingTrackTitle", MesgType.DBG_MESG);

			retPacket = mPacketAnalyzer
					.RetIndexedPlayingTrackTitle(getTrackTitle(),
							mPacket.mSeqNo);
		}

			break;

		case PacketAnalyzer.COMID_GetIndexedPlayingTrackArtistName: {
			Utils.sendMessgUI(Utils.context,
					"processingData() CMD ID=GetIndexedPlayingTrackArtistName", MesgType.DBG_MESG);

			retPacket = mPacketAnalyzer
					.RetIndexedPlayingTrackArtistName(getArtistName(),
							mPacket.mSeqNo);

			// An artist-name request also queues the artwork, which the static handler builds and
			// sends separately from this reply.
			Message msg = mSendCmdMessageHandler.obtainMessage();
			msg.what = MSG_SEND_ARTWORK;
			mSendCmdMessageHandler.sendMessage(msg);

		}

			break;

		case PacketAnalyzer.COMID_GetIndexedPlayingTrackAlbumName: {
			Utils.sendMessgUI(Utils.context,
					"processingData() CMD ID=GetIndexedPlayingTrackAlbumName", MesgType.DBG_MESG);

			retPacket = mPacketAnalyzer
					.RetIndexedPlayingTrackAlbumName(getAlbumName(), mPacket
							.mSeqNo);

		}

			break;

		case PacketAnalyzer.COMID_GetNumberCategorizedDBRecords:
			Utils.sendMessgUI(Utils.context,
					"processingData() CMD ID=GetNumberCategorizedDBRecords", MesgType.DBG_MESG);
			// An empty payload gets a bad-parameter ack before the category byte is read.
			if (mPacket.mPayload.length < 1) {
				Utils.sendMessgUI(Utils.context,
						"processingData() CMD ID=GetNumberCategorizedDBRecords", MesgType.ERR_MESG);
				retPacket = mPacketAnalyzer.RetExtendedAck(PacketAnalyzer.COMID_GetNumberCategorizedDBRecords, PacketAnalyzer.ACK_STATUS_BADPARA, mPacket.mSeqNo);
				break;
			}

			DatabaseCategoryType listType = mPacketAnalyzer
					.RetCategorizedDatabaseRecord_ListType(mPacket
							.mPayload);
			if (mMusicDatabase.selectListType(listType) == true) {
				Utils.sendMessgUI(Utils.context,
						"selectListType() seccussful", MesgType.DBG_MESG);
			}

			// Example: 4 playlists in the database are reported as 5, counting "All Songs".
			long total = mMusicDatabase.getListTotalRecord();
			
			if (listType == DatabaseCategoryType.PLAYLIST) {
				total++; // For All Songs Playlist
			}
			
			retPacket = mPacketAnalyzer
					.RetNumberCategorizedDBRecord(total, mPacket
							.mSeqNo);
			Utils.sendMessgUI(Utils.context,
					"GetNumberCategorizedDBRecords Record number=" + total, MesgType.DBG_MESG);
			break;

		case PacketAnalyzer.COMID_ResetDBSelection:
			Utils.sendMessgUI(Utils.context,
					"processingData() CMD ID=ResetDBSelection", MesgType.DBG_MESG);
			mMusicDatabase.resetSelectDB();
			Utils.sendMessgUI(Utils.context,
					"ResetDBSelection", MesgType.DBG_MESG);
			retPacket = mPacketAnalyzer.RetExtendedAck(
					PacketAnalyzer.COMID_ResetDBSelection,
					PacketAnalyzer.ACK_STATUS_OK, mPacket.mSeqNo);
			break;

		case PacketAnalyzer.COMID_SelectDB: {
			Utils.sendMessgUI(Utils.context,
					"processingData() CMD ID=SelectDB", MesgType.DBG_MESG);
			// A TRACK category plays the given index of the current list. PLAYLIST, ARTIST, ALBUM
			// and GENRE narrow the selection through selectDatabase. Any other category gets a
			// bad-parameter ack.
			long db_index = mPacketAnalyzer
					.selectDatabase_Index(mPacket.mPayload);
			DatabaseCategoryType dbType = mPacketAnalyzer
					.selectDatabase_CatType(mPacket.mPayload);
			
			Utils.sendMessgUI(Utils.context,
					"SelectDB", MesgType.DBG_MESG);
			Utils.sendMessgUI(Utils.context,
					"dbType="+dbType+" index="+db_index, MesgType.DBG_MESG);

			if (dbType == DatabaseCategoryType.TRACK) {
				// A false result from playCurrentList is reported as a bad parameter, not as a
				// command failure.
				if (mMusicDatabase.playCurrentList((int) db_index)) {
					Utils.sendMessgUI(Utils.context,
							"Return SelectDB OK", MesgType.DBG_MESG);
					retPacket = mPacketAnalyzer
							.RetExtendedAck(PacketAnalyzer.COMID_SelectDB,
									PacketAnalyzer.ACK_STATUS_OK,
									mPacket.mSeqNo);
				} else {
					Utils.sendMessgUI(Utils.context,
							"Return SelectDB FAIL.", MesgType.ERR_MESG);
					retPacket = mPacketAnalyzer
							.RetExtendedAck(PacketAnalyzer.COMID_SelectDB,
									PacketAnalyzer.ACK_STATUS_BADPARA,
									mPacket.mSeqNo);
				}
			} else if ((dbType == DatabaseCategoryType.PLAYLIST)
					|| (dbType == DatabaseCategoryType.ARTIST)
					|| (dbType == DatabaseCategoryType.ALBUM)
					|| (dbType == DatabaseCategoryType.GENRE)) {
				mMusicDatabase.selectDatabase(dbType, db_index, true);
				
				retPacket = mPacketAnalyzer
						.RetExtendedAck(PacketAnalyzer.COMID_SelectDB,
								PacketAnalyzer.ACK_STATUS_OK,
								mPacket.mSeqNo);
			} else {
				retPacket = mPacketAnalyzer
						.RetExtendedAck(PacketAnalyzer.COMID_SelectDB,
								PacketAnalyzer.ACK_STATUS_BADPARA,
								mPacket.mSeqNo);
			}
		}
			break;

		// Index -1 re-selects the previous category and index, passing false as the last argument
		// to selectDatabase. Non-negative indexes are turned into a database ID through the list
		// cursor. Any other negative index gets a bad-parameter ack.
		case PacketAnalyzer.COMID_SelectSortDB: {
			Utils.sendMessgUI(Utils.context,
					"processingData() CMD ID=SelectSortDB", MesgType.DBG_MESG);
			int db_index = (int)mPacketAnalyzer
					.selectDatabase_Index(mPacket.mPayload);
			DatabaseCategoryType DBCat_Type = mPacketAnalyzer
					.selectDatabase_CatType(mPacket.mPayload);

			Utils.sendMessgUI(Utils.context,
					"DBCat_Type="+DBCat_Type+" selectDB_Index="+db_index, MesgType.DBG_MESG);

			if (db_index == -1) {
				DBCat_Type = mMusicDatabase.getPreviousSelectCatType();
				db_index = (int) (mMusicDatabase.getPreviousDBIndex() & 0xFFFFFFFF);
				mMusicDatabase.selectDatabase(DBCat_Type, db_index, false);
				Utils.sendMessgUI(Utils.context,
						"SelectSortDB DBCat_Type="+DBCat_Type+" selectDB_Index="+db_index, MesgType.DBG_MESG);
				retPacket = mPacketAnalyzer
						.RetExtendedAck(PacketAnalyzer.COMID_SelectSortDB,
								PacketAnalyzer.ACK_STATUS_OK,
								mPacket.mSeqNo);
			} else if (db_index >= 0) {
				if (DBCat_Type == DatabaseCategoryType.PLAYLIST) {
					if (db_index == 0) {
						// All songs
						mMusicDatabase.selectDatabase(DBCat_Type, db_index, true);
					} else {
						// Undoes the "All Songs" shift; for example, remote playlist 3 moves the
						// cursor to position 2, and that row's ID is selected.
						db_index--;
						mMusicDatabase.moveListStartPosition(db_index);
						int id = mMusicDatabase.getListCurrentID();
						mMusicDatabase.selectDatabase(DBCat_Type, id, true);
					}
				} else {
					mMusicDatabase.moveListStartPosition(db_index);
					int id = mMusicDatabase.getListCurrentID();
					mMusicDatabase.selectDatabase(DBCat_Type, id, true);
				}
				
				retPacket = mPacketAnalyzer
						.RetExtendedAck(PacketAnalyzer.COMID_SelectSortDB,
								PacketAnalyzer.ACK_STATUS_OK,
								mPacket.mSeqNo);
			} else {
				retPacket = mPacketAnalyzer
						.RetExtendedAck(PacketAnalyzer.COMID_SelectSortDB,
								PacketAnalyzer.ACK_STATUS_BADPARA,
								mPacket.mSeqNo);
			}
		}

			break;

		case PacketAnalyzer.COMID_SetPlayStatusChangeNotification: {
			Utils.sendMessgUI(Utils.context,
					"processingData() CMD ID=SetPlayStatusChangeNotification", MesgType.DBG_MESG);

			// Any result other than RETURN_OK is answered with a bad-parameter ack.
			int notificationResult = mPlayStatusChangeNotification
					.setPlayStatusChangeNotification(mPacket.mPayload);

			if (notificationResult == PlayStatusChangeNotification.RETURN_OK) {
				retPacket = mPacketAnalyzer.RetExtendedAck(
						PacketAnalyzer.COMID_SetPlayStatusChangeNotification,
						PacketAnalyzer.ACK_STATUS_OK, mPacket.mSeqNo);
			} else {
				Utils.sendMessgUI(Utils.context,
						"processingData() SetPlayStatusChangeNotification Fail due to error="+notificationResult, MesgType.DBG_MESG);
				retPacket = mPacketAnalyzer
						.RetExtendedAck(
								PacketAnalyzer.COMID_SetPlayStatusChangeNotification,
								PacketAnalyzer.ACK_STATUS_BADPARA,
								mPacket.mSeqNo);
			}
		}

			break;

		case PacketAnalyzer.COMID_PlayCurrentSelection: {
			Utils.sendMessgUI(Utils.context,
					"processingData() CMD ID=PlayCurrentSelection", MesgType.DBG_MESG);
			int current_index = mPacketAnalyzer
					.PlayCurrentSelection_Index(mPacket.mPayload);
			if (mMusicDatabase.playCurrentList(current_index)) {
				Utils.sendMessgUI(Utils.context,
						"PlayCurrentSelection", MesgType.DBG_MESG);
				retPacket = mPacketAnalyzer
						.RetExtendedAck(PacketAnalyzer.COMID_PlayCurrentSelection,
								PacketAnalyzer.ACK_STATUS_OK,
								mPacket.mSeqNo);
			} else {
				retPacket = mPacketAnalyzer
						.RetExtendedAck(PacketAnalyzer.COMID_PlayCurrentSelection,
								PacketAnalyzer.ACK_STATUS_BADPARA,
								mPacket.mSeqNo);
			}
		}

			break;

		case PacketAnalyzer.COMID_PlayControl: {
			Utils.sendMessgUI(Utils.context,
					"processingData() CMD ID=PlayControl", MesgType.DBG_MESG);
			boolean ret = false;
			
			PlayControl playcontrol = mPacketAnalyzer.getPlayControlOpt(mPacket
					.mPayload);

			Utils.sendMessgUI(Utils.context,
					"processingData() PlayControl="+playcontrol, MesgType.DBG_MESG);

			// Play-time reporting is started or cancelled only when the service call succeeded, so
			// the timer follows the real outcome.
			if (playcontrol == PlayControl.PLAY) {
				ret = playMusic();
				if (ret == true)
					startPlaytimeTimer();
			} else if (playcontrol == PlayControl.PAUSE) {
				ret = pauseMusic();
				if (ret == true)
					cancelPlaytimeTimer();
			} else if (playcontrol == PlayControl.PLAYPAUSE) {
				// PLAYPAUSE toggles based on mPlayStatus; when STOPPED, neither branch runs, ret
				// stays false, and a command-failed ack goes back.
				if (mPlayStatus == PlayStatus.PAUSED) {
					ret = playMusic();
					if (ret == true)
						startPlaytimeTimer();
				} else if (mPlayStatus == PlayStatus.PLAYING) {
					ret = pauseMusic();
					if (ret == true)
						cancelPlaytimeTimer();
				}
			} else if ((playcontrol == PlayControl.NEXT) || (playcontrol == PlayControl.NEXTCHAP)) {
				ret = nextMusic();
				if (ret == true)
					startPlaytimeTimer();
			} else if ((playcontrol == PlayControl.PREV) || (playcontrol == PlayControl.PREVCHAP)) {
				ret = prevMusic();
				if (ret == true)
					startPlaytimeTimer();
			} else if (playcontrol == PlayControl.STARTFF) {
				// Play-time reporting pauses during the seek, because each seek tick sends its own
				// position notification.
				this.startSeekMusicFF();
				cancelPlaytimeTimer();
				ret = true;
			} else if (playcontrol == PlayControl.STARTREW) {
				this.startSeekMusicREW();
				cancelPlaytimeTimer();
				ret = true;
			} else if (playcontrol == PlayControl.ENDFFREW) {
				// Ends either seek direction; play-time reporting resumes only if the state is
				// PLAYING.
				this.cancelSeekMusicTimer();
				if (mPlayStatus == PlayStatus.PLAYING)
					startPlaytimeTimer();
				ret = true;
			} else {
				ret = false;
				Utils.sendMessgUI(Utils.context,
						"processingData() unknown playcontrol="+playcontrol, MesgType.ERR_MESG);
			}

			if (ret == true) {
				retPacket = mPacketAnalyzer
						.RetExtendedAck(PacketAnalyzer.COMID_PlayControl,
								PacketAnalyzer.ACK_STATUS_OK,
								mPacket.mSeqNo);
			} else {
				retPacket = mPacketAnalyzer
						.RetExtendedAck(PacketAnalyzer.COMID_PlayControl,
								PacketAnalyzer.ACK_STATUS_CMDFAIL,
								mPacket.mSeqNo);
			}
		}

			break;
		case PacketAnalyzer.COMID_GetIndexedPlayingTrackInfo: {
			// The first payload byte selects the kind of track info; the track duration is passed
			// along for every kind.
			if (mPacket.mPayload == null || mPacket.mPayload.length < 1) {
				retPacket = mPacketAnalyzer.RetExtendedAck(PacketAnalyzer.COMID_GetIndexedPlayingTrackInfo, PacketAnalyzer.ACK_STATUS_BADPARA, mPacket.mSeqNo);
				break;
			}
			Utils.sendMessgUI(Utils.context,
					"processingData() Get TrackInfo Type="+mPacket.mPayload[0], MesgType.DBG_MESG);
			retPacket = mPacketAnalyzer.RetIndexedPlayingTrackInfo(
					mPacket.mPayload[0], getTrackDuration(),
					mPacket.mSeqNo);
		}

			break;

		case PacketAnalyzer.COMID_GetNumPlayingTracks: {
			Utils.sendMessgUI(Utils.context,
					"processingData() CMD ID=GetNumPlayingTracks", MesgType.DBG_MESG);
			Utils.sendMessgUI(Utils.context,
					"processingData() getQueueLen:"+getQueueLen(), MesgType.DBG_MESG);
			retPacket = mPacketAnalyzer.RetNumPlayingTracks(getQueueLen(),
					mPacket.mSeqNo);
		}

			break;

		case PacketAnalyzer.COMID_ContexButtonStatus:
			Utils.sendMessgUI(Utils.context,
					"processingData() CMD ID=ContexButtonStatus", MesgType.DBG_MESG);
			break;

		case PacketAnalyzer.COMID_SetCurrentPlayingTrack: {
			Utils.sendMessgUI(Utils.context,
					"processingData() CMD ID=SetCurrentPlayingTrack", MesgType.DBG_MESG);
			long trackIndex = mPacketAnalyzer
					.SetCurrentPlayingTrackOpt(mPacket.mPayload,
							mPacket.mPayloadSize);
			Utils.sendMessgUI(Utils.context,
					"processingData() mPlayStatus: "+mPlayStatus, MesgType.DBG_MESG);
			// A track can be changed only while PAUSED or PLAYING; in STOPPED the command fails
			// without touching the service.
			if ((mPlayStatus == PlayStatus.PAUSED) || (mPlayStatus == PlayStatus.PLAYING)) {
				if (playMusic(trackIndex)) {
					retPacket = mPacketAnalyzer
							.RetiPodAck(PacketAnalyzer.COMID_SetCurrentPlayingTrack,
									PacketAnalyzer.ACK_STATUS_OK,
									mPacket.mSeqNo);
				} else {
					retPacket = mPacketAnalyzer
							.RetiPodAck(PacketAnalyzer.COMID_SetCurrentPlayingTrack,
									PacketAnalyzer.ACK_STATUS_CMDFAIL,
									mPacket.mSeqNo);
				}
			}
			else
			{
				retPacket = mPacketAnalyzer
						.RetiPodAck(PacketAnalyzer.COMID_SetCurrentPlayingTrack,
								PacketAnalyzer.ACK_STATUS_CMDFAIL,
								mPacket.mSeqNo);
			}
		}

			break;

		case PacketAnalyzer.COMID_GetAudiobookSpeed: {
			// Audiobook speed is always reported as 0.
			retPacket = mPacketAnalyzer.RetAudiobookSpeed((byte) 0,
					mPacket.mSeqNo);
		}

			break;

		default:
			Utils.sendMessgUI(Utils.context,
					"processingData() unhandle CMD ID "+mPacket.getCommandID(), MesgType.ERR_MESG);
			break;

		}

		// Common send point for the single reply built by most cases.
		if (retPacket != null) {
			sendData(retPacket, retPacket.length);
		}
		else
		{
			Utils.sendMessgUI(Utils.context,
					"processingData() No Reply", MesgType.DBG_MESG);
		}

		return RETURN_OK;
	}

	// The timers are started and cancelled from the packet thread, the main thread and their own
	// threads; synchronized, none finds a timer field nulled between its check and its use.
	private synchronized void startPlaytimeTimer() {
		// Calling cancel first keeps at most one play-time timer alive; the first tick comes after
		// 500 ms, then every 500 ms.
		Utils.sendMessgUI(Utils.context,
				"startPlaytimeTimer() ==================================================", MesgType.DBG_MESG);
		cancelPlaytimeTimer();

		mPlayTimeTimer = new Timer();
		DelayPlayTime delayPlay = new DelayPlayTime();
		// Fixed-rate scheduling makes java.util.Timer run late ticks back to back to catch up,
		// rather than drifting.
		mPlayTimeTimer.scheduleAtFixedRate(delayPlay, 500, 500);
	}

	private synchronized void cancelPlaytimeTimer() {
		if (mPlayTimeTimer != null) {
			mPlayTimeTimer.cancel();
			// purge removes the cancelled task from the timer's queue before the reference is
			// dropped.
			mPlayTimeTimer.purge();
			mPlayTimeTimer = null;
		}
	}

	private synchronized void startSeekMusicFF() {
		// Both seek directions share mSeekMusicTimer, so starting fast-forward ends a running
		// rewind.
		cancelSeekMusicTimer();
		if (mSeekMusicTimer == null) {
			mSeekMusicTimer = new Timer();
			mSeekMusicTimer.scheduleAtFixedRate(new seekMusicTaskFF(), 500,
					500);
			Utils.sendMessgUI(Utils.context,
					"startSeekMusic()", MesgType.DBG_MESG);
		}
	}
	
	private synchronized void startSeekMusicREW() {
		cancelSeekMusicTimer();
		if (mSeekMusicTimer == null) {
			mSeekMusicTimer = new Timer();
			mSeekMusicTimer.scheduleAtFixedRate(new seekMusicTaskREW(), 500,
					500);
			Utils.sendMessgUI(Utils.context,
					"startSeekMusic()", MesgType.DBG_MESG);
		}
	}

	private synchronized void cancelSeekMusicTimer() {
		// Also called from inside the seek tasks when they reach either end of the track;
		// cancelling a Timer from its own task is allowed.
		if (mSeekMusicTimer != null) {
			mSeekMusicTimer.cancel();
			mSeekMusicTimer.purge();
			mSeekMusicTimer = null;
		}
	}

	/**
	 * Position is sent in whole seconds, both to the UI and as a notification under a new own
	 * sequence number; for example, 73450 ms becomes 73.
	 */
	private void sendNotification_TrackTimeSec() {
		if (mPlayStatus == PlayStatus.PLAYING) {
			long playtime = getTrackPositionSec();
			Utils.sendPlaytimeUI(Utils.context, playtime);

			byte[] retPacket = mPacketAnalyzer
					.PlayStatusChangeNotification_TrackTimeSec(playtime,
							increaseSeqNo());

			if (retPacket != null) {
				sendData(retPacket, retPacket.length);
			}
		}
	}

	/****************************************************************************
	 * Event from Music Service
	 ****************************************************************************/
	public void setMusicService(IMediaPlaybackService musicservice) {
		// Lets other code supply the service proxy directly; a later bind callback overwrites it.
		mMusicService = musicservice;
		Utils.sendMessgUI(Utils.context,
				"MA Channel get music service pointer.", MesgType.DBG_MESG);
	}

	/**
	 * BLUETOOTH_INIT and BLUETOOTH_PAIR both send an accessory-status notification, with the two
	 * flags swapped between them; the third action only starts playback.
	 */
	public void eventFromSystemService(Intent intent) {
		byte[] retPacket;

		String action = intent.getAction();
		if (action
				.equals("com.renvetro.ao2.jvc.musicplay.action.BLUETOOTH_INIT")) {
			retPacket = mPacketAnalyzer
					.SetAccessoryStatusNotification(false, true, increaseSeqNo());
			if (retPacket != null) {
				sendData(retPacket, retPacket.length);
			}
		} else if (action
				.equals("com.renvetro.ao2.jvc.musicplay.action.BLUETOOTH_PAIR")) {
			retPacket = mPacketAnalyzer
					.SetAccessoryStatusNotification(true, false, increaseSeqNo());
			if (retPacket != null) {
				sendData(retPacket, retPacket.length);
			}
		} else if (action.equals("com.renvetro.ao2.jvc.musicplay.action.TEST2")) {
			playMusic();
		}
	}

	public void eventFromMusicService(Intent intent) {
		String action = intent.getAction();

		// Broadcasts that arrive before the asynchronous bind completes, or after close, are
		// dropped.
		if (mMusicService == null) {
			Utils.sendMessgUI(Utils.context,
					"eventFromMusicService() mMusicService == null", MesgType.ERR_MESG);
			return;
		}

		byte[] retPacket;

		if (action.equals("com.renvetro.ao2.jvc.musicplay.music.metachanged")) {
			// While STOPPED, metadata changes are not reported; otherwise the new track index and
			// then its position go out, each under its own sequence number.
			if (mPlayStatus != PlayStatus.STOPPED) {
				Utils.sendMessgUI(Utils.context,
						"eventFromMusicService() META_CHANGED TrackIndex="+getTrackIndex(), MesgType.DBG_MESG);
				retPacket = mPacketAnalyzer
						.PlayStatusChangeNotification_TrackIndex(
								getTrackIndex(), increaseSeqNo());
				if (retPacket != null) {
					sendData(retPacket, retPacket.length);
				}

				retPacket = mPacketAnalyzer
						.PlayStatusChangeNotification_TrackTimeSec(
								getTrackPositionSec(), increaseSeqNo());
				if (retPacket != null) {
					sendData(retPacket, retPacket.length);
				}

			}

		} else if (action.equals("com.renvetro.ao2.jvc.musicplay.music.playstatechanged")) {
			// Derives mPlayStatus: no media gives STOPPED with the timer untouched; playing gives
			// PLAYING and restarts the timer; otherwise the state is STOPPED at the end of the
			// playlist and PAUSED anywhere else.
			try {
				if (mMusicService.isNoMediaFound()) {
					mPlayStatus = PlayStatus.STOPPED;
				} else if (mMusicService.isPlaying()) {
					mPlayStatus = PlayStatus.PLAYING;
					startPlaytimeTimer();
				} else {
					if (mMusicService.isEndOfPlaylist()) {
						mPlayStatus = PlayStatus.STOPPED;
						cancelPlaytimeTimer();
					} else {
						mPlayStatus = PlayStatus.PAUSED;
						cancelPlaytimeTimer();
					}
				}

				// At the end of the playlist, STOPPED is reported, and the queue is reloaded with
				// all songs from index 0; play is not called here.
				if (mMusicService.isEndOfPlaylist()) {
					retPacket = mPacketAnalyzer
							.PlayStatusChangeNotification_PlayStatusExtended(
									PlayStatus.STOPPED, increaseSeqNo());
					if (retPacket != null) {
						sendData(retPacket, retPacket.length);
					}
					
					mPlaylist = MusicUtils.getAllSongs(mContext);
					mMusicService.open(mPlaylist, 0);
					
					Utils.sendMessgUI(Utils.context,
							"eventFromMusicService() PLAYSTATE_CHANGED TrackIndex="+getTrackIndex(), MesgType.DBG_MESG);
				}
				else if (mMusicService.isNoMediaFound()) {
					// With no media, the state change is only logged; no notification packet is
					// sent.
					Utils.sendMessgUI(Utils.context,
							"eventFromMusicService() PLAYSTATE_CHANGED mPlayStatus="+mPlayStatus, MesgType.DBG_MESG);
				} else {
					Utils.sendMessgUI(Utils.context,
							"eventFromMusicService() PLAYSTATE_CHANGED mPlayStatus="+mPlayStatus, MesgType.DBG_MESG);
					retPacket = mPacketAnalyzer
							.PlayStatusChangeNotification_PlayStatusExtended(
									mPlayStatus, increaseSeqNo());
					if (retPacket != null) {
						sendData(retPacket, retPacket.length);
					}
				}
				
			} catch (RemoteException e) {
				Utils.sendMessgUI(Utils.context,
						"eventFromMusicService() Err="+e.getMessage(), MesgType.ERR_MESG);
				e.printStackTrace();
			}
		}
	}

	/****************************************************************************
	 * Music Control
	 ****************************************************************************/
	private boolean playMusic() {
		// Returns true once play has been requested and false when no service is bound or the call
		// fails; callers start play-time reporting only on true.
		try {
			if (mMusicService != null) {
				mMusicService.play();
				Utils.sendMessgUI(Utils.context,
						"playMusic()", MesgType.DBG_MESG);
				
				return true;
			}
		} catch (RemoteException e) {
			Utils.sendMessgUI(Utils.context,
					"playMusic() Err="+e.getMessage(), MesgType.ERR_MESG);
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Reopens the service's current queue at trackIndex, cut to an int, and starts playback.
	 */
	private boolean playMusic(long trackIndex) {
		try {
			if (mMusicService != null) {
				
				Utils.sendMessgUI(Utils.context,
						"playMusic(long) with index="+trackIndex, MesgType.DBG_MESG);
				
				mPlaylist = mMusicService.getQueue();
				mMusicService.open(mPlaylist, (int) trackIndex);
				mMusicService.play();
				
				return true;
			}
		} catch (RemoteException e1) {
			Utils.sendMessgUI(Utils.context,
					"playMusic(long) Err="+e1.getMessage(), MesgType.ERR_MESG);
			e1.printStackTrace();
		}

		return false;
	}

	@SuppressWarnings("unused")
	private boolean stopMusic() {
		boolean ret;

		try {
			mMusicService.stop();
			Utils.sendMessgUI(Utils.context,
					"stopMusic()", MesgType.DBG_MESG);
			ret = true;
		} catch (RemoteException e) {
			Utils.sendMessgUI(Utils.context,
					"stopMusic() Err="+e.getMessage(), MesgType.ERR_MESG);
			e.printStackTrace();
			ret = false;
		}

		return ret;
	}

	/**
	 * Returns true only when a bound service accepted the pause.
	 */
	private boolean pauseMusic() {
		try {
			if (mMusicService != null) {
				mMusicService.pause();
				Utils.sendMessgUI(Utils.context,
						"pauseMusic()", MesgType.DBG_MESG);
				return true;
			}
		} catch (RemoteException e) {
			Utils.sendMessgUI(Utils.context,
					"pauseMusic() Err="+e.getMessage(), MesgType.ERR_MESG);
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Returns true only when a bound service accepted the skip.
	 */
	private boolean nextMusic() {
		try {
			if (mMusicService != null) {
				mMusicService.next();
				Utils.sendMessgUI(Utils.context,
						"nextMusic()", MesgType.DBG_MESG);
				return true;
			}
		} catch (RemoteException e) {
			Utils.sendMessgUI(Utils.context,
					"nextMusic() Err="+e.getMessage(), MesgType.ERR_MESG);
			e.printStackTrace();
		}
		return false;
	}

	private boolean prevMusic() {
		try {
			if (mMusicService != null) {
				// near the start of a track go to the previous one, otherwise restart it
				if (mMusicService.position() < 3500) {
					// 3500 ms is the cut-off: at 2000 ms into a track the previous track starts,
					// while at 10000 ms the current one restarts from 0.
					mMusicService.prev();
					Utils.sendMessgUI(Utils.context,
							"prevMusic()", MesgType.DBG_MESG);
				} else {
					mMusicService.seek(0);
				}
				return true;
			}
		} catch (RemoteException e) {
			e.printStackTrace();
			Utils.sendMessgUI(Utils.context,
					"prevMusic() Err="+e.getMessage(), MesgType.ERR_MESG);
		}
		return false;
	}

	/**
	 * Each tick moves forward 5000 ms. Within 5 s of the end it seeks to the duration and stops
	 * the seek timer; for example, position 100000 with duration 103000 seeks to 103000. Returns
	 * true whenever a service is bound.
	 */
	private boolean startFF() {
		try {
			if (mMusicService != null) {
				if ((mMusicService.position() + SEEK_FF_PERIOD) >= mMusicService
						.duration()) {
					cancelSeekMusicTimer();
					mMusicService.seek(mMusicService.duration());
				} else {
					mMusicService.seek(mMusicService.position() + SEEK_FF_PERIOD);
					Utils.sendMessgUI(
							Utils.context,
							"seekMusic: time="
									+ Integer.toString((int) (mMusicService
											.position() + SEEK_FF_PERIOD) / 1000),
							MesgType.DBG_MESG);
				}
				return true;
			}
		} catch (RemoteException e) {
			e.printStackTrace();
			Utils.sendMessgUI(Utils.context,
					"startFF Err="+e.getMessage(), MesgType.ERR_MESG);
		}

		return false;
	}

	/**
	 * Each tick moves back 7000 ms. Within 7 s of the start it seeks to 0, resumes playback, stops
	 * seeking and restarts play-time reporting; for example, position 5000 gives -2000, which
	 * triggers that branch.
	 */
	private boolean startREW() {
		try {
			if (mMusicService != null) {
				if ((mMusicService.position() - SEEK_REW_PERIOD) <= 0) {
					cancelSeekMusicTimer();
					mMusicService.seek(0);
					mMusicService.play();
					startPlaytimeTimer();
				} else {
					mMusicService.seek(mMusicService.position() - SEEK_REW_PERIOD);
					Utils.sendMessgUI(
							Utils.context,
							"seekMusic: time="
									+ Integer.toString((int) (mMusicService
											.position() + SEEK_REW_PERIOD) / 1000),
							MesgType.DBG_MESG);
				}
				return true;
			}
		} catch (RemoteException e) {
			e.printStackTrace();
			Utils.sendMessgUI(Utils.context,
					"startFF Err="+e.getMessage(), MesgType.ERR_MESG);
		}

		return false;
	}
	
	/**
	 * Returns false both when no service is bound and when the remote call fails.
	 */
	public boolean isPlaying() {
		boolean ret = false;

		try {
			if (mMusicService != null) {
				ret = mMusicService.isPlaying();
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * -1 means the ID could not be read; the same default applies to getAlbumID below.
	 */
	public long getSongID() {
		long ret = -1;

		try {
			if (mMusicService != null) {
				ret = mMusicService.getAudioId();
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		return ret;
	}

	public long getAlbumID() {
		long ret = -1;

		try {
			if (mMusicService != null) {
				ret = mMusicService.getAlbumId();
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * Returns an empty string without a service, which the title reply then carries; the album and
	 * artist getters below follow the same pattern.
	 */
	public String getTrackTitle() {
		String ret = "";

		try {
			if (mMusicService != null) {
				ret = mMusicService.getTrackName();
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		return ret;
	}

	public String getAlbumName() {
		String ret = "";

		try {
			if (mMusicService != null) {
				ret = mMusicService.getAlbumName();
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		return ret;
	}

	public String getArtistName() {
		String ret = "";

		try {
			if (mMusicService != null) {
				ret = mMusicService.getArtistName();
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * Reports 0 while a shuffle is in progress and the queue position otherwise, and pushes that
	 * value to the UI. The value is returned only when the service is playing or mPlayStatus is
	 * PAUSED; otherwise the result is -1.
	 */
	private long getTrackIndex() {
		long ret = -1;
		try {
			if (mMusicService != null) {
				int trackIndex = 0;
				if (mMusicService.isShuffleInProgress() == true) {
					trackIndex = 0;
				}
				else
				{
					trackIndex = mMusicService.getQueuePosition();
				}

				Utils.sendTrackIndexUI(Utils.context, trackIndex);

				if (mMusicService.isPlaying() || (mPlayStatus == PlayStatus.PAUSED)) {
					ret = trackIndex;
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * Duration in milliseconds, or -1 without a service.
	 */
	private long getTrackDuration() {
		long ret = -1;
		try {
			if (mMusicService != null) {
				ret = mMusicService.duration();
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * IllegalStateException is caught as well, so a failed position read yields -1 instead of
	 * breaking a timer thread.
	 */
	private long getTrackPositionSec() {
		long ret = -1;
		try {
			if (mMusicService != null) {
				ret = mMusicService.position() / 1000;
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * Millisecond variant used in play-status replies, with the same -1 fallback.
	 */
	private long getTrackPositionMsec() {
		long ret = -1;
		try {
			if (mMusicService != null) {
				ret = mMusicService.position();
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * Length of the service's current queue, or 0 without a service.
	 */
	private int getQueueLen() {
		int len = 0;
		try {
			if (mMusicService != null) {
				len = mMusicService.getQueue().length;
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		return len;
	}

	/**
	 * The enum's getId value is what the service receives.
	 */
	private void setShuffle(ShuffleStatus shuffleMode) {
		try {
			if (mMusicService != null) {
				mMusicService.setShuffleMode(shuffleMode.getId());
			}
			else
			{
				Utils.sendMessgUI(Utils.context,
						"setShuffle() Err=mMusicService is null!", MesgType.ERR_MESG);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
			Utils.sendMessgUI(Utils.context,
					"setShuffle() Err="+e.getMessage(), MesgType.ERR_MESG);
			
		}
	}

	/**
	 * Reads the mode twice, once for the UI and once for the return value; -1 means no service or
	 * a failed call.
	 */
	private int getShuffle() {
		int shuffleMode = -1;

		try {
			if (mMusicService != null) {
				Utils.sendShuffleUI(Utils.context,
						mMusicService.getShuffleMode());
				shuffleMode = mMusicService.getShuffleMode();
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		return shuffleMode;
	}

	private void setRepeat(RepeatStatus repeatMode) {
		try {
			if (mMusicService != null) {
				mMusicService.setRepeatMode(repeatMode.getId());
			}
			else
			{
				Utils.sendMessgUI(Utils.context,
						"setRepeat() Err=mMusicService is null!", MesgType.ERR_MESG);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
			Utils.sendMessgUI(Utils.context,
					"setRepeat() Err="+e.getMessage(), MesgType.ERR_MESG);
			
		}
	}

	/**
	 * Same pattern as getShuffle, for the repeat mode.
	 */
	private int getRepeat() {
		int repeatMode = -1;

		try {
			if (mMusicService != null) {
				Utils.sendRepeatUI(Utils.context,
						mMusicService.getRepeatMode());
				repeatMode = mMusicService.getRepeatMode();
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		return repeatMode;
	}

	/**
	 * Loads the artwork for the current song and album, scales it to 180x180, then encodes JPEG at
	 * quality 80, 70, 50 and 10 in turn until the data is at most MAX_ARTWORK_SIZE bytes. Returns
	 * null when there is no artwork, every attempt fails, or even quality 10 is too large.
	 */
	private byte[] GetAlbumArt() {
		byte[] artworkBytes = null;
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

		Bitmap artwork = MusicUtils.getArtwork(mContext, getSongID(), getAlbumID());
		if (artwork != null) {
			Utils.sendMessgUI(Utils.context,
					"Original Width: " + artwork.getWidth(), MesgType.DBG_MESG);
			Utils.sendMessgUI(Utils.context,
					"Original Height: " + artwork.getHeight(), MesgType.DBG_MESG);

			artwork = getResizedBitmap(artwork, 180, 180);
			Utils.sendMessgUI(Utils.context,
					"Resize Width: " + artwork.getWidth(), MesgType.DBG_MESG);
			Utils.sendMessgUI(Utils.context,
					"Resize Height: " + artwork.getHeight(), MesgType.DBG_MESG);

			// lower the JPEG quality step by step until the data fits MAX_ARTWORK_SIZE
			int quality = 80;
			// Trace when every attempt is too large: 80 drops to 70, then 50, then 10; only the
			// fourth attempt has no further step.
			boolean isCompressSuccess = artwork.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
			boolean isCompressSizeSuccess = false;

			if (isCompressSuccess) {
				if (outputStream.size() > MAX_ARTWORK_SIZE) {
					quality -= 10;
				} else {
					isCompressSizeSuccess = true;
				}
			}

			if (!isCompressSizeSuccess) {
				// A fresh stream for each attempt keeps earlier JPEG bytes from piling up in front
				// of the new ones.
				outputStream = new ByteArrayOutputStream();
				isCompressSuccess = artwork.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);

				if (isCompressSuccess) {
					if (outputStream.size() > MAX_ARTWORK_SIZE) {
						quality -= 20;
					} else {
						isCompressSizeSuccess = true;
					}
				}
			}

			if (!isCompressSizeSuccess) {
				outputStream = new ByteArrayOutputStream();
				isCompressSuccess = artwork.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);

				if (isCompressSuccess) {
					if (outputStream.size() > MAX_ARTWORK_SIZE) {
						quality -= 40;
					} else {
						isCompressSizeSuccess = true;
					}
				}
			}

			if (!isCompressSizeSuccess) {
				outputStream = new ByteArrayOutputStream();
				isCompressSuccess = artwork.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);

				if (isCompressSuccess) {
					if (outputStream.size() > MAX_ARTWORK_SIZE) {
						Utils.sendMessgUI(Utils.context,
								"Compress jpeg size too large!!", MesgType.ERR_MESG);
						Utils.sendMessgUI(Utils.context,
								"Output Stream Size: " + outputStream.size() + ", Quality: " + quality, MesgType.DBG_MESG);
					} else {
						isCompressSizeSuccess = true;
					}
				}
			}

			if (isCompressSizeSuccess) {
				Utils.sendMessgUI(Utils.context,
						"Output Stream Size: " + outputStream.size() + ", Quality: " + quality, MesgType.DBG_MESG);
				artworkBytes = outputStream.toByteArray();
			}
		} else {
			Utils.sendMessgUI(Utils.context,
					"Fail to get artwork!!", MesgType.ERR_MESG);
		}

		return artworkBytes;
	}

	/**
	 * Width and height are scaled separately, so the aspect ratio is not kept: 600x400 gives
	 * factors 0.3 and 0.45, both ending at 180x180.
	 */
	private Bitmap getResizedBitmap(Bitmap bitmap, int newWidth, int newHeight) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;

		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);

		Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height,
				matrix, false);
		return resizedBitmap;
	}
}
