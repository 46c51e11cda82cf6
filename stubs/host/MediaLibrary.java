/*
 * onCreate builds an in-memory SQLite database of audio, artist, album, genre and playlist tables
 * plus two member views, then fills it from media.tsv, numbering artist, album and genre ids from
 * 1 in first-seen order and computing artist and album counts from the audio rows afterwards.
 * query maps an external/audio path onto one table or view with an optional id filter, and
 * openFile serves art files keyed by album id.
 */
package host;

// Stand-in for the phone's media library (Android's MediaStore provider): a ContentProvider for
// the "media" authority on SQLite, filled from media.tsv beside this file. It answers the URIs the
// app queries, wrapping the app's selection in parentheses as MediaStore does, and serves album art.

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MediaLibrary extends ContentProvider {
	private SQLiteDatabase mDb;
	private final Map<Long, String> mArt = new LinkedHashMap<Long, String>();

	@Override
	public boolean onCreate() {
		mDb = SQLiteDatabase.create(null);
		mDb.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, title TEXT, artist TEXT, artist_id INTEGER,"
				+ " album TEXT, album_id INTEGER, duration INTEGER)");
		mDb.execSQL("CREATE TABLE artists (_id INTEGER PRIMARY KEY, artist TEXT, number_of_albums INTEGER, number_of_tracks INTEGER)");
		mDb.execSQL("CREATE TABLE albums (_id INTEGER PRIMARY KEY, album TEXT, artist TEXT, numsongs INTEGER)");
		mDb.execSQL("CREATE TABLE genres (_id INTEGER PRIMARY KEY, name TEXT)");
		mDb.execSQL("CREATE TABLE genre_map (audio_id INTEGER, genre_id INTEGER)");
		mDb.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY, name TEXT)");
		mDb.execSQL("CREATE TABLE playlist_map (_id INTEGER PRIMARY KEY, playlist_id INTEGER, audio_id INTEGER, play_order INTEGER)");
		mDb.execSQL("CREATE VIEW genre_members AS SELECT a.*, a._id AS audio_id, g.genre_id AS genre_id"
				+ " FROM audio a JOIN genre_map g ON g.audio_id = a._id");
		mDb.execSQL("CREATE VIEW playlist_members AS SELECT m._id AS _id, m.audio_id AS audio_id, m.playlist_id AS playlist_id,"
				+ " m.play_order AS play_order, a.title AS title, a.artist AS artist, a.artist_id AS artist_id, a.album AS album,"
				+ " a.album_id AS album_id, a.duration AS duration FROM playlist_map m JOIN audio a ON a._id = m.audio_id");
		try {
			load();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return true;
	}

	private void load() throws IOException {
		Map<String, Long> artists = new LinkedHashMap<String, Long>();
		Map<String, Long> albums = new LinkedHashMap<String, Long>();
		Map<String, Long> genres = new LinkedHashMap<String, Long>();
		List<String[]> rows = new ArrayList<String[]>();
		try (InputStream in = MediaLibrary.class.getResourceAsStream("media.tsv");
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
			for (String line; (line = reader.readLine()) != null;) {
				if (!line.isEmpty() && !line.startsWith("#")) {
					rows.add(line.split("\t"));
				}
			}
		}
		for (String[] f : rows) {
			if (f[0].equals("song")) {
				long artistId = idOf(artists, f[3]);
				long albumId = idOf(albums, f[4]);
				mDb.execSQL("INSERT INTO audio VALUES (?, ?, ?, ?, ?, ?, ?)",
						new Object[] { Long.parseLong(f[1]), f[2], f[3], artistId, f[4], albumId, Long.parseLong(f[6]) });
				mDb.execSQL("INSERT INTO genre_map VALUES (?, ?)", new Object[] { Long.parseLong(f[1]), idOf(genres, f[5]) });
			} else if (f[0].equals("playlist")) {
				mDb.execSQL("INSERT INTO playlists VALUES (?, ?)", new Object[] { Long.parseLong(f[1]), f[2] });
				String[] songs = f[3].split(",");
				for (int i = 0; i < songs.length; i++) {
					mDb.execSQL("INSERT INTO playlist_map (playlist_id, audio_id, play_order) VALUES (?, ?, ?)",
							new Object[] { Long.parseLong(f[1]), Long.parseLong(songs[i]), i });
				}
			} else if (f[0].equals("art")) {
				mArt.put(albums.get(f[1]), f[2]);
			}
		}
		for (Map.Entry<String, Long> e : artists.entrySet()) {
			mDb.execSQL("INSERT INTO artists SELECT ?, ?, COUNT(DISTINCT album_id), COUNT(*) FROM audio WHERE artist_id = ?",
					new Object[] { e.getValue(), e.getKey(), e.getValue() });
		}
		for (Map.Entry<String, Long> e : albums.entrySet()) {
			mDb.execSQL("INSERT INTO albums SELECT ?, ?, MIN(artist), COUNT(*) FROM audio WHERE album_id = ?",
					new Object[] { e.getValue(), e.getKey(), e.getValue() });
		}
		for (Map.Entry<String, Long> e : genres.entrySet()) {
			mDb.execSQL("INSERT INTO genres VALUES (?, ?)", new Object[] { e.getValue(), e.getKey() });
		}
	}

	private static long idOf(Map<String, Long> ids, String name) {
		Long id = ids.get(name);
		if (id == null) {
			id = (long) ids.size() + 1;
			ids.put(name, id);
		}
		return id;
	}

	/** Every song's id and duration in ms, for the player. */
	public Map<Long, Integer> durations() {
		Map<Long, Integer> durations = new LinkedHashMap<Long, Integer>();
		try (Cursor c = mDb.rawQuery("SELECT _id, duration FROM audio", null)) {
			while (c.moveToNext()) {
				durations.put(c.getLong(0), c.getInt(1));
			}
		}
		return durations;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// external/audio/<kind>[/<id>[/members]]
		List<String> path = uri.getPathSegments();
		if (path.size() < 3 || !path.get(0).equals("external") || !path.get(1).equals("audio")) {
			return null;
		}
		String kind = path.get(2);
		String table;
		String filter = null;
		if (path.size() == 5 && path.get(4).equals("members") && (kind.equals("genres") || kind.equals("playlists"))) {
			table = kind.equals("genres") ? "genre_members" : "playlist_members";
			filter = (kind.equals("genres") ? "genre_id" : "playlist_id") + " = ?";
		} else if (kind.equals("media") || kind.equals("artists") || kind.equals("albums") || kind.equals("genres") || kind.equals("playlists")) {
			table = kind.equals("media") ? "audio" : kind;
			if (path.size() == 4) {
				filter = "_id = ?";
			} else if (path.size() != 3) {
				return null;
			}
		} else {
			return null;
		}
		List<String> args = new ArrayList<String>();
		StringBuilder sql = new StringBuilder("SELECT ");
		sql.append(projection == null ? "*" : String.join(", ", projection)).append(" FROM ").append(table).append(" WHERE ");
		if (filter != null) {
			sql.append(filter).append(" AND ");
			args.add(path.get(3));
		}
		sql.append('(').append(selection == null || selection.isEmpty() ? "1" : selection).append(')');
		if (selectionArgs != null) {
			args.addAll(java.util.Arrays.asList(selectionArgs));
		}
		if (sortOrder != null) {
			sql.append(" ORDER BY ").append(sortOrder);
		}
		return mDb.rawQuery(sql.toString(), args.toArray(new String[0]));
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		List<String> path = uri.getPathSegments();
		String art = path.size() == 4 && path.get(2).equals("albumart") ? mArt.get(Long.parseLong(path.get(3))) : null;
		if (art == null) {
			throw new FileNotFoundException("no album art for " + uri);
		}
		try (InputStream in = MediaLibrary.class.getResourceAsStream(art)) {
			File file = File.createTempFile("albumart", ".png");
			file.deleteOnExit();
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
		} catch (IOException e) {
			throw new FileNotFoundException(e.getMessage());
		}
	}

	@Override
	public String getType(Uri uri) {
		// No URI has a MIME type here, where MediaStore reports the directory and item types of
		// its audio URIs.
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Any write throws here, while MediaStore accepts inserts such as new playlists and their
		// members; delete and update throw the same way.
		throw new UnsupportedOperationException("read-only");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("read-only");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("read-only");
	}
}
