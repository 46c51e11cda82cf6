/*
 * Lets a remote browser walk the device's music library through MediaStore and another content
 * provider, one list at a time, and start playback from a track list. A caller first picks a
 * category and row id with selectDatabase, then picks which kind of list to show with
 * selectListType. That query opens the single shared cursor, which the move, count, text and id
 * methods then read. selectDatabase with sort set also pushes the choice onto a five-slot history
 * that getPreviousSelectCatType and getPreviousDBIndex walk back through. The playlist query sets
 * a flag that later decides which column names and track query are used for playlists.
 */
package com.renvetro.ao2.core.mediacontrol;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.renvetro.ao2.LogItem;
import com.renvetro.ao2.core.Utils;
import com.renvetro.ao2.core.mediacontrol.PacketAnalyzer.DatabaseCategoryType;
import com.renvetro.ao2.musicplayer.MusicUtils;

public class MusicDatabase {
    
    /**
     * Used for every content resolver query and for handing the track cursor to playback.
     */
    private Context mContext = null;

    /**
     * The one open result cursor, or null. Every place that replaces it closes the old one first,
     * so at most one cursor is held at a time.
     */
    private Cursor SelectDatabaseCursor = null;

    private DatabaseCategoryType mSelectDatabase = DatabaseCategoryType.TOP_LEVEL;
    private DatabaseCategoryType mListType = null;
    private long mSelectDBIndex = 0l;
    /**
     * True when the playlist list came from the non-MediaStore provider. Only
     * getDefaultCursor_Playlist sets it true and only resetSelectDB clears it outside that method.
     * It then picks the name column in getCursorData and the track query in
     * getSelectionDBWithListType.
     */
    private boolean bGooglePlayMusicCursor = false;

    /**
     * History of the selections, indexed by BrowseLevel (0 to 4). Slot 0 is always TOP_LEVEL with
     * index 0 after a reset.
     */
    private DatabaseCategoryType[] SelectedDBArray = new DatabaseCategoryType[5];
    private long[] SelectedDBIndex = new long[5];
    private int BrowseLevel = 0;

    public MusicDatabase(Context context) {
        mContext = context;
        resetSelectDB();
    }

    /**
     * Records the category and row id that the next selectListType call queries under. When sort
     * is true the choice is also pushed onto the history first. Either way the current cursor and
     * list type are dropped, so list reads return nothing until selectListType is called again.
     */
    public void selectDatabase(DatabaseCategoryType selectDatabase, long selectDBIndex, boolean sort) {

        if (sort) {
            // for previous browse level
            if (BrowseLevel < 4) {
                // Caps the level at 4, the last slot of the five-element arrays. Once there,
                // further pushes overwrite slot 4 instead of growing the history.
                BrowseLevel++;
            }
            // The level is raised before storing, so slot 0 keeps TOP_LEVEL. For example, the
            // first push after a reset lands in slot 1.
            SelectedDBArray[BrowseLevel] = selectDatabase;
            SelectedDBIndex[BrowseLevel] = selectDBIndex;
        }

        mSelectDatabase = selectDatabase;
        mSelectDBIndex = selectDBIndex;

        if (null != SelectDatabaseCursor) {
            SelectDatabaseCursor.close();
            SelectDatabaseCursor = null;
        }
        mListType = null;

        Utils.sendMessgUI(Utils.context, "SelectSortDB mSelectDatabase=" + mSelectDatabase + " index=" + mSelectDBIndex, LogItem.MesgType.DBG_MESG);
    }

    /**
     * Returns to the top of the library with an empty history and no cursor. The constructor
     * relies on it to set up slot 0.
     */
    public void resetSelectDB() {
        if (null != SelectDatabaseCursor) {
            SelectDatabaseCursor.close();
            SelectDatabaseCursor = null;
        }
        mSelectDatabase = DatabaseCategoryType.TOP_LEVEL;
        mListType = null;
        mSelectDBIndex = 0l;
        BrowseLevel = 0;

        SelectedDBArray[BrowseLevel] = mSelectDatabase;
        SelectedDBIndex[BrowseLevel] = mSelectDBIndex;
        // Cleared so the next playlist list query decides afresh which provider supplies
        // playlists.
        bGooglePlayMusicCursor = false;
    }

    /**
     * Runs the query for the chosen list type under the current selection and keeps the resulting
     * cursor. It returns true whenever a selection exists, even if the query produced no cursor,
     * so callers should check getListTotalRecord for content.
     */
    public boolean selectListType(DatabaseCategoryType listType) {
        boolean bStatus = false;

        if (null != mSelectDatabase) {
            // must be set first.
            mListType = listType;

            if ((null != mSelectDatabase) && (mSelectDBIndex >= 0) && (null != mListType)) {
                Utils.sendMessgUI(Utils.context, "mSelectDatabase=" + mSelectDatabase + " mListType=" + mListType + " mSelectDBIndex=" + mSelectDBIndex, LogItem.MesgType.DBG_MESG);
                if (null != SelectDatabaseCursor) {
                    SelectDatabaseCursor.close();
                    SelectDatabaseCursor = null;
                }
                // The cursor may be null here for a pairing that getSelectionDBWithListType does
                // not handle, for example ALBUM under ALBUM.
                SelectDatabaseCursor = getSelectionDBWithListType(mSelectDatabase, mSelectDBIndex, mListType, mContext);
            }

            bStatus = true;
        }
        return bStatus;
    }

    /**
     * Steps the history back one level and returns the category stored there. At level 0 it stays
     * put and returns TOP_LEVEL.
     */
    public DatabaseCategoryType getPreviousSelectCatType() {
        Utils.sendMessgUI(Utils.context, "getPreviousSelectCatType BrowseLevel=" + BrowseLevel, LogItem.MesgType.DBG_MESG);
        if (BrowseLevel > 0) {
            BrowseLevel--;
        }
        return SelectedDBArray[BrowseLevel];
    }

    /**
     * Reads the slot at the current level, so it pairs with getPreviousSelectCatType only when
     * called after it.
     */
    public long getPreviousDBIndex() {
        return SelectedDBIndex[BrowseLevel];
    }

    public DatabaseCategoryType getCurrentSelectListType() {
        return mListType;
    }

    /**
     * Zero both when no cursor exists and when the query matched no rows.
     */
    public int getListTotalRecord() {
        int total = 0;

        if (null != SelectDatabaseCursor) {
            total = SelectDatabaseCursor.getCount();
        }

        return total;
    }

    /**
     * Passes Cursor.moveToPosition's result through, so an out-of-range position returns false. It
     * also returns false when there is no cursor.
     */
    public boolean moveListStartPosition(int startPosition) {
        boolean Status = false;

        if (null != SelectDatabaseCursor) {
            Status = SelectDatabaseCursor.moveToPosition(startPosition);
        }

        return Status;
    }

    public boolean moveListFirstPosition() {
        boolean Status = false;

        if (null != SelectDatabaseCursor) {
            Status = SelectDatabaseCursor.moveToFirst();
        }

        return Status;
    }

    public boolean moveListNextPosition() {
        boolean Status = false;

        if (null != SelectDatabaseCursor) {
            Status = SelectDatabaseCursor.moveToNext();
        }
        return Status;
    }

    /**
     * A new cursor sits at -1, before its first row, so -1 is returned both for no cursor and for
     * a cursor not yet moved.
     */
    public int getListCurrentPosition() {
        int position = -1;

        if (null != SelectDatabaseCursor) {
            position = SelectDatabaseCursor.getPosition();
        }
        return position;
    }

    /**
     * Reads the name column for the current list type at the cursor's current row. A move method
     * must have placed the cursor on a row first.
     */
    public String getListCurrentText() {
        String name = null;
        if (null != SelectDatabaseCursor) {
            name = getCursorData();
        }
        return name;
    }

    /**
     * Only a non-empty TRACK list can be played. The whole cursor and the chosen index go to
     * MusicUtils.playAll.
     */
    public boolean playCurrentList(int selectIndex) {
        boolean Status = false;

        if ((mListType == DatabaseCategoryType.TRACK) && (null != SelectDatabaseCursor) && (SelectDatabaseCursor.getCount() > 0)) {
            MusicUtils.playAll(mContext, SelectDatabaseCursor, selectIndex);
            Status = true;
        }
        return Status;
    }

    /**
     * Picks the display column by list type. List types outside the five handled ones yield null
     * without touching the cursor.
     */
    private String getCursorData() {
        int indexposition = 0;
        String data = null;

        if (mListType == DatabaseCategoryType.PLAYLIST) {
            if (bGooglePlayMusicCursor == true) {
                // Matches the "playlist_name" column projected by the non-MediaStore playlist
                // query in getDefaultCursor_Playlist.
                indexposition = SelectDatabaseCursor.getColumnIndex("playlist_name");
            } else {
                indexposition = SelectDatabaseCursor.getColumnIndex(MediaStore.Audio.Playlists.NAME);
            }
        } else if (mListType == DatabaseCategoryType.ARTIST) {
            indexposition = SelectDatabaseCursor.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST);
        } else if (mListType == DatabaseCategoryType.ALBUM) {
            indexposition = SelectDatabaseCursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM);
        } else if (mListType == DatabaseCategoryType.GENRE) {
            indexposition = SelectDatabaseCursor.getColumnIndex(MediaStore.Audio.GenresColumns.NAME);
        } else if (mListType == DatabaseCategoryType.TRACK) {
            indexposition = SelectDatabaseCursor.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE);
        } else {
            return null;
        }

        data = SelectDatabaseCursor.getString(indexposition);

        return data;
    }

    public int getListCurrentID() {
        int currentIndexId = -1;

        if (null != SelectDatabaseCursor) {
            currentIndexId = getCursorIndexID();
        }

        return currentIndexId;
    }

    /**
     * Picks the id column by list type and, where the cursor came from a sub-query, by the parent
     * selection. This is because genre and artist sub-lists project ARTIST_ID or ALBUM_ID instead
     * of _ID.
     */
    private int getCursorIndexID() {
        int indexposition = 0;
        int Value = -1;

        if (mListType == DatabaseCategoryType.PLAYLIST) {
            indexposition = SelectDatabaseCursor.getColumnIndex(MediaStore.Audio.Playlists.Members._ID);
        } else if (mListType == DatabaseCategoryType.ARTIST) {
            // getArtistListCursorForGenre projects ARTIST_ID rather than an _ID column.
            if (mSelectDatabase == DatabaseCategoryType.GENRE) {
                indexposition = SelectDatabaseCursor.getColumnIndex(MediaStore.Audio.Genres.Members.ARTIST_ID);
            } else {
                indexposition = SelectDatabaseCursor.getColumnIndex(MediaStore.Audio.Artists._ID);
            }
        } else if (mListType == DatabaseCategoryType.ALBUM) {
            // getAlbumListCursorForGenre projects ALBUM_ID, and the artist album cursor is read
            // the same way.
            if ((mSelectDatabase == DatabaseCategoryType.ARTIST) || (mSelectDatabase == DatabaseCategoryType.GENRE)) {
                indexposition = SelectDatabaseCursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM_ID);
            } else {
                indexposition = SelectDatabaseCursor.getColumnIndex(MediaStore.Audio.Albums._ID);
            }
        } else if (mListType == DatabaseCategoryType.GENRE) {
            indexposition = SelectDatabaseCursor.getColumnIndex(MediaStore.Audio.Genres._ID);
        } else if (mListType == DatabaseCategoryType.TRACK) {
            indexposition = SelectDatabaseCursor.getColumnIndex(MediaStore.Audio.Media._ID);
        } else {
            return Value;
        }

        Value = SelectDatabaseCursor.getInt(indexposition);

        return Value;
    }

    /**
     * Maps a (selection, list type) pair to a query. Pairings not listed here, such as anything
     * under ALBUM other than TRACK, return null.
     */
    private Cursor getSelectionDBWithListType(DatabaseCategoryType selectDatabase, long selectDBIndex, DatabaseCategoryType ListType, Context context) {
        Cursor selectionCursor = null;

        if (selectDatabase == DatabaseCategoryType.TOP_LEVEL) {
            selectionCursor = RetCategorizedDatabaseRecord_DefaultList(ListType, context);
        } else if (selectDatabase == DatabaseCategoryType.PLAYLIST) {
            // A playlist index of 0 means all songs rather than one playlist.
            if ((ListType == DatabaseCategoryType.TRACK) && (0 == selectDBIndex)) {
                return RetCategorizedDatabaseRecord_DefaultList(ListType, context);
            } else if (ListType == DatabaseCategoryType.TRACK) {
                // Playlist ids from the other provider are queried through its own track lookup.
                // The playlist list must therefore have been loaded in this session so the flag
                // matches the source of selectDBIndex.
                if (bGooglePlayMusicCursor == true) {
                    return MusicUtils.getSongListCursorForGooglePlaylist(context, selectDBIndex);
                } else {
                    return MusicUtils.getSongListCursorForPlaylist(context, selectDBIndex);
                }
            }
        } else if (selectDatabase == DatabaseCategoryType.ARTIST) {
            if (ListType == DatabaseCategoryType.ALBUM) {
                return MusicUtils.getAlbumCursorFromArtist(context, selectDBIndex);
            } else if (ListType == DatabaseCategoryType.TRACK) {
                return MusicUtils.getSongListCursorForArtist(context, selectDBIndex);
            }
        } else if (selectDatabase == DatabaseCategoryType.ALBUM) {
            if (ListType == DatabaseCategoryType.TRACK) {
                return MusicUtils.getSongListCursorForAlbum(context, selectDBIndex);
            }
        } else if (selectDatabase == DatabaseCategoryType.GENRE) {
            if (ListType == DatabaseCategoryType.ARTIST) {
                return getArtistListCursorForGenre(context, selectDBIndex);
            } else if (ListType == DatabaseCategoryType.ALBUM) {
                return getAlbumListCursorForGenre(context, selectDBIndex);
            } else if (ListType == DatabaseCategoryType.TRACK) {
                return getSongListCursorForGenre(context, selectDBIndex);
            }
        } else if (selectDatabase == DatabaseCategoryType.TRACK) {
            // A TRACK selection ignores the requested list type and always lists every song.
            return RetCategorizedDatabaseRecord_DefaultList(DatabaseCategoryType.TRACK, context);
        }

        return selectionCursor;
    }

    /**
     * Lists the tracks of one genre, keeping only those whose duration is at least the whereArgs
     * value, sorted by title.
     */
    public static Cursor getSongListCursorForGenre(Context context, long GenreID) {
        Cursor cursor ;

        final String[] ccols = new String[] {
            MediaStore.Audio.Genres.Members._ID, MediaStore.Audio.Genres.Members.TITLE
        };

        cursor = context.getContentResolver().query(MediaStore.Audio.Genres.Members.getContentUri("external", GenreID), ccols, "duration>=?", whereArgs, MediaStore.Audio.Genres.Members.TITLE
                + " ASC");
        return cursor;
    }

    public static Cursor getArtistListCursorForGenre(Context context, long GenreID) {
        Cursor cursor;

        // The provider wraps the selection in parentheses in its WHERE clause. Closing them early
        // here appends a GROUP BY, giving one row per artist id. For example, it expands to WHERE
        // (duration>=?) GROUP BY (artist_id).
        final String selection = "duration>=?) GROUP BY (" + MediaStore.Audio.Genres.Members.ARTIST_ID;
        final String[] ccols = new String[] {
            MediaStore.Audio.Genres.Members.ARTIST_ID, MediaStore.Audio.Genres.Members.ARTIST
        };
        cursor = context.getContentResolver().query(MediaStore.Audio.Genres.Members.getContentUri("external", GenreID), ccols, selection, whereArgs, MediaStore.Audio.Genres.Members.ARTIST
                + " ASC");
        return cursor;
    }

    public static Cursor getAlbumListCursorForGenre(Context context, long GenreID) {
        Cursor cursor;

        // Same GROUP BY approach as the artist query, giving one row per album id within the
        // genre.
        final String selection = "duration>=?) GROUP BY (" + MediaStore.Audio.Genres.Members.ALBUM_ID;
        final String[] ccols = new String[] {
            MediaStore.Audio.Genres.Members.ALBUM_ID, MediaStore.Audio.Genres.Members.ALBUM
        };
        cursor = context.getContentResolver().query(MediaStore.Audio.Genres.Members.getContentUri("external", GenreID), ccols, selection, whereArgs, MediaStore.Audio.Genres.Members.ALBUM
                + " ASC");
        return cursor;
    }

    /**
     * Used only by the all-songs query. The genre queries spell the same duration condition out
     * inline but share whereArgs.
     */
    private static final String where = MediaStore.Audio.Media.DURATION + ">=?";

    /**
     * Shared by the songs and genre queries: MediaStore durations are in milliseconds, so this
     * keeps items of 20000 ms (20 s) or longer.
     */
    private static final String[] whereArgs = new String[] {
        "20000"
    };


    /**
     * Returns null for TOP_LEVEL or any category not listed.
     */
    private Cursor RetCategorizedDatabaseRecord_DefaultList(DatabaseCategoryType DatabaseCategory, Context context) {
        Cursor DefaultCursor = null;

        if (DatabaseCategory == DatabaseCategoryType.ARTIST) {
            DefaultCursor = getDefaultCursor_Artist(context);
        } else if (DatabaseCategory == DatabaseCategoryType.ALBUM) {
            DefaultCursor = getDefaultCursor_Album(context);
        } else if (DatabaseCategory == DatabaseCategoryType.TRACK) {
            DefaultCursor = getDefaultCursor_Songs(context);
        } else if (DatabaseCategory == DatabaseCategoryType.PLAYLIST) {
            DefaultCursor = getDefaultCursor_Playlist(context);
        } else if (DatabaseCategory == DatabaseCategoryType.GENRE) {
            DefaultCursor = getDefaultCursor_Genre(context);
        }

        return DefaultCursor;
    }

    /**
     * Artists are listed without the duration filter used for songs.
     */
    private Cursor getDefaultCursor_Artist(Context context) {
        Cursor cursor;

        final String[] cols = new String[] {
                MediaStore.Audio.Artists._ID,
                MediaStore.Audio.Artists.ARTIST,
                MediaStore.Audio.Artists.NUMBER_OF_ALBUMS,
                MediaStore.Audio.Artists.NUMBER_OF_TRACKS
        };

        cursor = context.getContentResolver().query(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
                cols,
                null,
                null,
                MediaStore.Audio.Artists.ARTIST + " ASC");
        return cursor;
    }

    private Cursor getDefaultCursor_Album(Context context) {
        Cursor cursor;

        String[] PROJECTION_ALBUMS = new String[] {
                MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM,
                MediaStore.Audio.Albums.ARTIST, "SUM(" + MediaStore.Audio.Albums.NUMBER_OF_SONGS + ")"
        };
        // 0 = 0 matches every row, and the parenthesis trick then appends GROUP BY _id, which lets
        // the SUM aggregate sit in the projection.
        String SELECTION_ALBUMS = "0 = 0) GROUP BY (" + MediaStore.Audio.Media._ID;
        String SORT_ORDER_ALBUMS = MediaStore.Audio.Albums.ALBUM + " ASC";

        cursor = context.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                PROJECTION_ALBUMS,
                SELECTION_ALBUMS,
                null,
                SORT_ORDER_ALBUMS);
        return cursor;
    }

    /**
     * Tries the other provider's playlists first and falls back to MediaStore when that gives no
     * cursor or no rows. The outcome is recorded in bGooglePlayMusicCursor.
     */
    private Cursor getDefaultCursor_Playlist(Context context) {
        Cursor cursor = null;
        String sort_order_1 = "playlist_name ASC";

        final String[] cols_1 = new String[] {
                MediaStore.Audio.Playlists._ID,
                "playlist_name"
        };

        // Google Play Music playlists are preferred; fall back to MediaStore playlists
        cursor = context.getContentResolver().query(Uri.parse("content://com.google.android.music.MusicContent/playlists"),
                cols_1,
                null,
                null,
                sort_order_1);
        // An empty cursor is closed before the fallback so only the returned cursor stays open.
        if ((null == cursor) || (0 == cursor.getCount())) {
            if (cursor != null) {
                cursor.close();
            }
            bGooglePlayMusicCursor = false;
            String sort_order_2 = MediaStore.Audio.Playlists.NAME + " ASC";

            final String[] cols_2 = new String[] {
                    MediaStore.Audio.Playlists._ID,
                    MediaStore.Audio.Playlists.NAME
            };
            cursor = context.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                    cols_2,
                    null,
                    null,
                    sort_order_2);
        } else {
            bGooglePlayMusicCursor = true;
        }
        return cursor;
    }

    private Cursor getDefaultCursor_Genre(Context context) {
        Cursor cursor;
        String sort_order = MediaStore.Audio.Genres.NAME + " ASC";

        final String[] cols = new String[] {
                MediaStore.Audio.Genres._ID,
                MediaStore.Audio.Genres.NAME
        };

        cursor = context.getContentResolver().query(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI,
                cols,
                null,
                null,
                sort_order);
        return cursor;
    }

    /**
     * Lists all songs meeting the duration filter, sorted by title. An empty result is closed and
     * returned as null.
     */
    private Cursor getDefaultCursor_Songs(Context context) {
        Cursor cursor;
        String sort_order = MediaStore.Audio.AudioColumns.TITLE + " ASC";

        cursor = query(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] {
                        MediaStore.Audio.Media._ID,
                        MediaStore.Audio.Media.TITLE
                },
                where, whereArgs, sort_order);
        if ((null == cursor) || (0 == cursor.getCount())) {
            if (cursor != null) {
                cursor.close();
            }
            cursor = null;
        }
        return cursor;
    }

    /**
     * @see #query(Context, Uri, String[], String, String[], String, int)
     */
    private Cursor query(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Passes a limit of 0, so no row limit is added.
        return query(context, uri, projection, selection, selectionArgs, sortOrder, 0);
    }

    /**
     * Simple shortcut for
     * getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
     * that catches UnsupportedOperationException and returns a null result
     * cursor in that case.
     * 
     * @param projection Which columns to return. Passing null will return all columns.
     * @param selection WHERE clause. Passing null will return all rows.
     * @param selectionArgs WHERE clause args.
     * @param sortOrder How to order the rows, formatted as an SQL ORDER BY clause
     *            (excluding the ORDER BY itself). Passing null will use the default sort order,
     *            which may be unordered.
     * @param limit Limits the query to this many rows
     * @return A cursor on the data that was queried
     */
    private Cursor query(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder, int limit) {
        Cursor cursor = null;

        try {
            ContentResolver resolver = context.getContentResolver();
            if (null == resolver) {
                return null;
            }
            Uri localUri = uri;
            // Only a positive limit changes the URI. For example, a limit of 50 appends limit=50
            // as a query parameter.
            if (limit > 0) {
                localUri = uri.buildUpon().appendQueryParameter("limit", "" + limit).build();
            }

            // If this throws UnsupportedOperationException, the catch below leaves cursor null and
            // null is returned.
            cursor = resolver.query(localUri, projection, selection, selectionArgs, sortOrder);
        } catch (UnsupportedOperationException ex) {
        }

        return cursor;
    }
}
