/*
 * Binds UI contexts to MediaPlaybackService and builds the MediaStore queries that supply song
 * ids. bindToService starts the service, binds through a ServiceBinder and records it per wrapped
 * context. The binder's connect callback publishes the remote interface in sService, which playAll
 * uses to open and play a list of ids. unbindFromService undoes one binding and clears sService
 * once none remain. Each song and album query keeps only rows of at least MIN_DURATION
 * milliseconds.
 */
package com.renvetro.ao2.musicplayer;

import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * Binding to the playback service and the MediaStore queries behind the car's browsing.
 */
public class MusicUtils {

	/**
	 * Set when a binding connects; playAll() uses it.
	 */
	public static IMediaPlaybackService sService = null;
	/**
	 * Maps each wrapped context to its binder so a token can find the connection to unbind; when
	 * the map empties, sService is dropped.
	 */
	private static HashMap<Context, ServiceBinder> sConnectionMap = new HashMap<Context, ServiceBinder>();

	/**
	 * Songs shorter than 20 seconds are left out, as in MusicDatabase.
	 */
	private static final String DURATION_WHERE = MediaStore.Audio.Media.DURATION + ">=?";
	/**
	 * Milliseconds, bound as a selection argument rather than spliced into the SQL.
	 */
	private static final String MIN_DURATION = "20000";

	private static final Uri ALBUM_ART_URI = Uri.parse("content://media/external/audio/albumart");
	private static final String GOOGLE_PLAYLISTS_URI = "content://com.google.android.music.MusicContent/playlists/";

	/**
	 * Handle given to callers; its wrapper is the key into sConnectionMap.
	 */
	public static class ServiceToken {
		ContextWrapper mWrappedContext;

		ServiceToken(ContextWrapper context) {
			mWrappedContext = context;
		}
	}

	public static ServiceToken bindToService(Context context, ServiceConnection callback) {
		ContextWrapper cw = new ContextWrapper(context);
		// The service is started as well as bound, so it keeps running after the binding ends.
		cw.startService(new Intent(cw, MediaPlaybackService.class));
		ServiceBinder sb = new ServiceBinder(callback);
		// Flag 0 means binding alone does not create the service; it relies on the startService
		// call above.
		if (cw.bindService((new Intent()).setClass(cw, MediaPlaybackService.class), sb, 0)) {
			sConnectionMap.put(cw, sb);
			return new ServiceToken(cw);
		}
		// null when binding fails; unbindFromService accepts that null.
		return null;
	}

	public static void unbindFromService(ServiceToken token) {
		if (token == null) {
			return;
		}
		ContextWrapper cw = token.mWrappedContext;
		// An unknown token, or one already unbound, is ignored.
		ServiceBinder sb = sConnectionMap.remove(cw);
		if (sb == null) {
			return;
		}
		cw.unbindService(sb);
		if (sConnectionMap.isEmpty()) {
			sService = null;
		}
	}

	private static class ServiceBinder implements ServiceConnection {
		ServiceConnection mCallback;

		ServiceBinder(ServiceConnection callback) {
			mCallback = callback;
		}

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Any connecting binder replaces the shared sService before the caller's callback
			// runs.
			sService = IMediaPlaybackService.Stub.asInterface(service);
			if (mCallback != null) {
				mCallback.onServiceConnected(className, service);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			if (mCallback != null) {
				mCallback.onServiceDisconnected(className);
			}
			// Cleared after the callback, so the callback can still read sService.
			sService = null;
		}
	}

	/**
	 * The album's art, or null when the album has none.
	 */
	public static Bitmap getArtwork(Context context, long songId, long albumId) {
		// A negative album id, as openCurrent leaves for an untagged song, means no art.
		if (albumId < 0) {
			return null;
		}
		// A missing art file raises FileNotFoundException, an IOException, so it also yields null.
		try (InputStream in = context.getContentResolver().openInputStream(ContentUris.withAppendedId(ALBUM_ART_URI, albumId))) {
			return in == null ? null : BitmapFactory.decodeStream(in);
		} catch (IOException e) {
			return null;
		}
	}

	public static long[] getAllSongs(Context context) {
		Cursor c = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Audio.Media._ID }, DURATION_WHERE, new String[] { MIN_DURATION },
				MediaStore.Audio.Media.TITLE + " ASC");
		// The cursor is closed in finally even if reading ids throws; a null cursor yields an
		// empty array.
		try {
			return getSongListForCursor(c);
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Plays the cursor's songs from position on.
	 */
	public static void playAll(Context context, Cursor cursor, int position) {
		long[] list = getSongListForCursor(cursor);
		// Does nothing when no service is bound yet or the cursor holds no songs.
		if (sService == null || list.length == 0) {
			return;
		}
		try {
			sService.open(list, position);
			sService.play();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Song ids of a cursor: its audio_id column where it has one (playlist members), else _id.
	 */
	private static long[] getSongListForCursor(Cursor cursor) {
		if (cursor == null) {
			return new long[0];
		}
		// In playlist member rows _id names the membership row and audio_id the song, so audio_id
		// wins when present.
		int column = cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.AUDIO_ID);
		if (column < 0) {
			column = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
		}
		long[] list = new long[cursor.getCount()];
		// The cursor position is saved and restored so the caller's current row is unchanged.
		int position = cursor.getPosition();
		cursor.moveToPosition(-1);
		for (int i = 0; cursor.moveToNext(); i++) {
			list[i] = cursor.getLong(column);
		}
		cursor.moveToPosition(position);
		return list;
	}

	public static Cursor getSongListCursorForPlaylist(Context context, long playlistId) {
		// Ordered by play order so the id list follows the playlist.
		return context.getContentResolver().query(MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId),
				new String[] { MediaStore.Audio.Playlists.Members._ID, MediaStore.Audio.Playlists.Members.AUDIO_ID,
						MediaStore.Audio.Playlists.Members.TITLE },
				DURATION_WHERE, new String[] { MIN_DURATION }, MediaStore.Audio.Playlists.Members.PLAY_ORDER + " ASC");
	}

	public static Cursor getSongListCursorForGooglePlaylist(Context context, long playlistId) {
		// Same columns and duration filter against another provider's playlist members URI, with
		// no sort order.
		return context.getContentResolver().query(Uri.parse(GOOGLE_PLAYLISTS_URI + playlistId + "/members"),
				new String[] { MediaStore.Audio.Playlists.Members._ID, MediaStore.Audio.Playlists.Members.AUDIO_ID,
						MediaStore.Audio.Playlists.Members.TITLE },
				DURATION_WHERE, new String[] { MIN_DURATION }, null);
	}

	public static Cursor getSongListCursorForArtist(Context context, long artistId) {
		return getSongs(context, MediaStore.Audio.Media.ARTIST_ID, artistId);
	}

	public static Cursor getSongListCursorForAlbum(Context context, long albumId) {
		return getSongs(context, MediaStore.Audio.Media.ALBUM_ID, albumId);
	}

	/**
	 * The id and the minimum duration bind in the order of the ? marks.
	 */
	private static Cursor getSongs(Context context, String idColumn, long id) {
		return context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE },
				idColumn + "=? AND " + DURATION_WHERE, new String[] { String.valueOf(id), MIN_DURATION },
				MediaStore.Audio.Media.TITLE + " ASC");
	}

	/**
	 * One row per album of the artist. As in MusicDatabase, the selection carries a GROUP BY past
	 * the provider's parentheses.
	 */
	public static Cursor getAlbumCursorFromArtist(Context context, long artistId) {
		// The provider wraps the selection in parentheses, so the final SQL reads (artist_id=? AND
		// duration>=?) GROUP BY (album_id), giving one row per album.
		return context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.ALBUM },
				MediaStore.Audio.Media.ARTIST_ID + "=? AND " + DURATION_WHERE + ") GROUP BY (" + MediaStore.Audio.Media.ALBUM_ID,
				new String[] { String.valueOf(artistId), MIN_DURATION }, MediaStore.Audio.Media.ALBUM + " ASC");
	}
}
