/*
 * Runs one MediaPlayer over a queue of MediaStore audio ids and exposes it through an AIDL stub.
 * open() copies the queue and clamps the start position. openCurrent() resets the player, reads
 * the row's tags and prepares the song, and play, pause and the time methods act only while
 * mPrepared is true. next(), prev() and the completion callback choose a position and pass it to
 * moveTo(), where -1 ends the queue. Changes are announced with META_CHANGED and PLAYSTATE_CHANGED
 * broadcasts.
 */
package com.renvetro.ao2.musicplayer;

import android.app.Service;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.provider.MediaStore;

import java.lang.ref.WeakReference;
import java.util.Random;

/**
 * Plays a queue of MediaStore songs for the car. Shuffle and repeat modes are numbered as
 * PacketAnalyzer's ShuffleStatus and RepeatStatus ids.
 */
public class MediaPlaybackService extends Service implements MediaPlayer.OnCompletionListener {
	public static final String META_CHANGED = "com.renvetro.ao2.jvc.musicplay.music.metachanged";
	public static final String PLAYSTATE_CHANGED = "com.renvetro.ao2.jvc.musicplay.music.playstatechanged";

	public static final int SHUFFLE_NONE = 0;
	public static final int REPEAT_NONE = 0;
	public static final int REPEAT_CURRENT = 1;
	public static final int REPEAT_ALL = 2;

	private MediaPlayer mPlayer;
	/**
	 * True only between a successful prepare() and the next reset; play, pause, seek and the time
	 * getters check it.
	 */
	private boolean mPrepared = false;
	private long[] mPlayList = new long[0];
	/**
	 * -1 while the queue is empty or before any open(); otherwise an index into mPlayList.
	 */
	private int mPlayPos = -1;
	private int mShuffleMode = SHUFFLE_NONE;
	private int mRepeatMode = REPEAT_NONE;
	/**
	 * Set when a move runs past the end of a non-empty queue; cleared by open().
	 */
	private boolean mEndOfPlaylist = false;
	private final Random mRandom = new Random();

	private long mAlbumId = -1;
	private String mTrackName = "";
	private String mArtistName = "";
	private String mAlbumName = "";

	private final IBinder mBinder = new ServiceStub(this);

	@Override
	public void onCreate() {
		super.onCreate();
		mPlayer = new MediaPlayer();
		mPlayer.setOnCompletionListener(this);
	}

	@Override
	public void onDestroy() {
		mPlayer.release();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	public synchronized void open(long[] list, int position) {
		// The list is cloned so later changes by the caller leave the queue alone; null becomes an
		// empty queue.
		mPlayList = list == null ? new long[0] : list.clone();
		mEndOfPlaylist = false;
		if (mPlayList.length == 0) {
			mPlayPos = -1;
			stopPlayer();
			return;
		}
		// Clamped into range, e.g. position 7 on a 5-song queue starts at index 4 and -2 starts at
		// 0.
		mPlayPos = Math.max(0, Math.min(position, mPlayList.length - 1));
		openCurrent();
	}

	/**
	 * Loads the song at the queue position into the player and reads its tags.
	 */
	private void openCurrent() {
		// Reset first, because MediaPlayer accepts setDataSource only in its idle state.
		stopPlayer();
		long id = mPlayList[mPlayPos];
		Cursor c = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
						MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ALBUM_ID },
				MediaStore.Audio.Media._ID + "=?", new String[] { String.valueOf(id) }, null);
		// Tags are blanked first so a song missing from MediaStore shows empty names and album id
		// -1 rather than the previous song's.
		mTrackName = mArtistName = mAlbumName = "";
		mAlbumId = -1;
		if (c != null) {
			if (c.moveToFirst()) {
				mTrackName = c.getString(0);
				mArtistName = c.getString(1);
				mAlbumName = c.getString(2);
				mAlbumId = c.getLong(3);
			}
			c.close();
		}
		try {
			mPlayer.setDataSource(this, ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id));
			mPlayer.prepare();
			mPrepared = true;
		} catch (Exception e) {
			e.printStackTrace();
			mPlayer.reset();
		}
		sendBroadcast(new Intent(META_CHANGED));
	}

	private void stopPlayer() {
		mPlayer.reset();
		mPrepared = false;
	}

	public synchronized void play() {
		// A second play() while playing, or play() with nothing loaded, does nothing and sends no
		// broadcast.
		if (mPrepared && !mPlayer.isPlaying()) {
			mPlayer.start();
			sendBroadcast(new Intent(PLAYSTATE_CHANGED));
		}
	}

	public synchronized void pause() {
		if (mPrepared && mPlayer.isPlaying()) {
			mPlayer.pause();
			sendBroadcast(new Intent(PLAYSTATE_CHANGED));
		}
	}

	public synchronized void stop() {
		// Read before stopPlayer clears the flag, so PLAYSTATE_CHANGED goes out only if a song was
		// loaded.
		boolean wasPrepared = mPrepared;
		stopPlayer();
		if (wasPrepared) {
			sendBroadcast(new Intent(PLAYSTATE_CHANGED));
		}
	}

	public synchronized void next() {
		moveTo(nextPosition());
	}

	public synchronized void prev() {
		if (mPlayList.length == 0) {
			return;
		}
		int pos = mPlayPos - 1;
		if (pos < 0) {
			// Stepping back from the first song wraps to the last under repeat-all, otherwise
			// stays on index 0; e.g. with 5 songs it goes to 4 or 0.
			pos = mRepeatMode == REPEAT_ALL ? mPlayList.length - 1 : 0;
		}
		moveTo(pos);
	}

	/**
	 * The position after the current song, or -1 when the queue has played to its end.
	 */
	private int nextPosition() {
		if (mPlayList.length == 0) {
			return -1;
		}
		if (mShuffleMode != SHUFFLE_NONE && mPlayList.length > 1) {
			// Draws among the other length-1 positions and shifts draws at or above the current
			// index up one, so the current song never repeats; e.g. 4 songs at index 1 map draws
			// 0, 1, 2 to 0, 2, 3. Shuffle never returns -1.
			int pos = mRandom.nextInt(mPlayList.length - 1);
			return pos >= mPlayPos ? pos + 1 : pos;
		}
		if (mPlayPos + 1 < mPlayList.length) {
			return mPlayPos + 1;
		}
		// Past the last song: wraps to 0 under repeat-all, else -1 to mark the end.
		return mRepeatMode == REPEAT_ALL ? 0 : -1;
	}

	private void moveTo(int pos) {
		// A negative position stops playback and flags the end; on an empty queue nothing changes.
		if (pos < 0) {
			if (mPlayList.length > 0) {
				mEndOfPlaylist = true;
				stop();
			}
			return;
		}
		mPlayPos = pos;
		openCurrent();
		// Each successful move starts the new song at once.
		play();
	}

	@Override
	public synchronized void onCompletion(MediaPlayer mp) {
		// Repeat-current restarts the loaded song without reloading tags or broadcasting.
		if (mRepeatMode == REPEAT_CURRENT) {
			mPlayer.seekTo(0);
			mPlayer.start();
		} else {
			moveTo(nextPosition());
		}
	}

	public synchronized long duration() {
		return mPrepared ? mPlayer.getDuration() : -1;
	}

	public synchronized long position() {
		return mPrepared ? mPlayer.getCurrentPosition() : -1;
	}

	public synchronized long seek(long pos) {
		if (!mPrepared) {
			return -1;
		}
		// The target is clamped to 0..duration, e.g. 90000 on a 60000 ms song seeks to 60000.
		mPlayer.seekTo((int) Math.max(0, Math.min(pos, mPlayer.getDuration())));
		return pos;
	}

	public synchronized boolean isPlaying() {
		return mPrepared && mPlayer.isPlaying();
	}

	public synchronized long getAudioId() {
		return mPlayPos >= 0 ? mPlayList[mPlayPos] : -1;
	}

	/**
	 * Forwards each AIDL call to the service, which it holds only through a WeakReference, so the
	 * binder does not keep the service object reachable.
	 */
	static class ServiceStub extends IMediaPlaybackService.Stub {
		WeakReference<MediaPlaybackService> mService;

		ServiceStub(MediaPlaybackService service) {
			mService = new WeakReference<MediaPlaybackService>(service);
		}

		@Override public void open(long[] list, int position) { mService.get().open(list, position); }
		/**
		 * Returns a copy so callers cannot change the live queue.
		 */
		@Override public long[] getQueue() { return mService.get().mPlayList.clone(); }
		@Override public int getQueuePosition() { return mService.get().mPlayPos; }
		@Override public boolean isPlaying() { return mService.get().isPlaying(); }
		@Override public void stop() { mService.get().stop(); }
		@Override public void pause() { mService.get().pause(); }
		@Override public void play() { mService.get().play(); }
		@Override public void prev() { mService.get().prev(); }
		@Override public void next() { mService.get().next(); }
		@Override public long duration() { return mService.get().duration(); }
		@Override public long position() { return mService.get().position(); }
		@Override public long seek(long pos) { return mService.get().seek(pos); }
		@Override public String getTrackName() { return mService.get().mTrackName; }
		@Override public String getAlbumName() { return mService.get().mAlbumName; }
		@Override public String getArtistName() { return mService.get().mArtistName; }
		@Override public long getAudioId() { return mService.get().getAudioId(); }
		@Override public long getAlbumId() { return mService.get().mAlbumId; }
		/**
		 * Stored as given; nextPosition treats any nonzero shuffle value as on, and repeat is
		 * compared with REPEAT_ALL and REPEAT_CURRENT.
		 */
		@Override public void setShuffleMode(int shufflemode) { mService.get().mShuffleMode = shufflemode; }
		@Override public int getShuffleMode() { return mService.get().mShuffleMode; }
		@Override public void setRepeatMode(int repeatmode) { mService.get().mRepeatMode = repeatmode; }
		@Override public int getRepeatMode() { return mService.get().mRepeatMode; }
		/**
		 * An empty queue is reported as no media found.
		 */
		@Override public boolean isNoMediaFound() { return mService.get().mPlayList.length == 0; }
		@Override public boolean isEndOfPlaylist() { return mService.get().mEndOfPlaylist; }
		@Override public boolean isShuffleInProgress() { return mService.get().mShuffleMode != SHUFFLE_NONE; }
	}
}
