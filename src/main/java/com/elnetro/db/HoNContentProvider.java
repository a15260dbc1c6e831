/*
 * Backs the tweets and vids tables with one SQLite database behind a ContentProvider whose every
 * entry point first maps the URI to a table name with table(). selection and selectionArgs turn a
 * row URI into an _id filter, so query, update and delete share one code path for table and row
 * URIs. Duplicates are refused by the UNIQUE constraints in the schema together with
 * CONFLICT_IGNORE in insert.
 */
package com.elnetro.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import com.elnetro.db.HoNContentProviderMetaData.TweetTableMetaData;
import com.elnetro.db.HoNContentProviderMetaData.VidsTableMetaData;

/**
 * Stores tweets and videos in SQLite. A table URI addresses the whole table, a row URI
 * (.../vids/5) the row with that _id. Query cursors watch their URI and every write notifies it.
 * A tweet or video that is already stored is not inserted again.
 */
public class HoNContentProvider extends ContentProvider
{
    private static final String DATABASE_NAME = "hon.db";
    private static final int DATABASE_VERSION = 1;

    private static final int TABLE = 1;
    private static final int ROW = 2;
    /**
     * Maps each registered URI to TABLE or ROW; any other URI gives NO_MATCH.
     */
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static
    {
        for (String table : new String[] { TweetTableMetaData.TABLE_NAME, VidsTableMetaData.TABLE_NAME })
        {
            URI_MATCHER.addURI(HoNContentProviderMetaData.AUTHORITY, table, TABLE);
            // The # wildcard matches only a numeric segment, so .../vids/abc gives NO_MATCH and is
            // rejected by table().
            URI_MATCHER.addURI(HoNContentProviderMetaData.AUTHORITY, table + "/#", ROW);
        }
    }

    /**
     * Set in onCreate; the helper opens the database only on the first getReadableDatabase or
     * getWritableDatabase call.
     */
    private SQLiteOpenHelper dbHelper;

    private static class DatabaseHelper extends SQLiteOpenHelper
    {
        DatabaseHelper(Context context)
        {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
            // The UNIQUE pair of tweet_id and time_sent is what lets insert drop a repeated tweet.
            db.execSQL("CREATE TABLE " + TweetTableMetaData.TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "tweet_id INTEGER, time_sent INTEGER, sender TEXT, text TEXT, UNIQUE (tweet_id, time_sent))");
            // Making url UNIQUE turns a re-fetched video into a conflict, which insert reports as
            // a null result.
            db.execSQL("CREATE TABLE " + VidsTableMetaData.TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "title TEXT, description TEXT, uploaded_time INTEGER, url TEXT UNIQUE, stream_url TEXT, "
                    + "thumbnail_uri TEXT, thumbnail_img BLOB, channel TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            // Any version change drops both tables, losing every stored tweet and video, and then
            // recreates them.
            db.execSQL("DROP TABLE IF EXISTS " + TweetTableMetaData.TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + VidsTableMetaData.TABLE_NAME);
            onCreate(db);
        }
    }

    @Override
    public boolean onCreate()
    {
        dbHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri)
    {
        // An unknown URI takes the dir branch here but then throws in table().
        String kind = URI_MATCHER.match(uri) == ROW ? "vnd.android.cursor.item" : "vnd.android.cursor.dir";
        return kind + "/vnd.elnetro." + table(uri);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        Cursor cursor = dbHelper.getReadableDatabase().query(table(uri), projection,
                selection(uri, selection), selectionArgs(uri, selectionArgs), null, null, sortOrder);
        // Ties the cursor to uri so that the notifyChange sent by writes can reach it.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    /**
     * @return the new row's URI, or null when the row is already stored.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        // Inserting through a row URI is refused, because SQLite assigns the new _id.
        if (URI_MATCHER.match(uri) != TABLE)
            throw new IllegalArgumentException("Not a table URI: " + uri);

        long rowId = dbHelper.getWritableDatabase().insertWithOnConflict(table(uri), null, values,
                SQLiteDatabase.CONFLICT_IGNORE);
        // CONFLICT_IGNORE yields -1 when a UNIQUE constraint blocks the row; no change is notified
        // in that case.
        if (rowId == -1)
            return null;

        notifyChange(uri);
        return ContentUris.withAppendedId(uri, rowId);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        int count = dbHelper.getWritableDatabase().update(table(uri), values,
                selection(uri, selection), selectionArgs(uri, selectionArgs));
        // Observers are told only when at least one row changed.
        if (count > 0)
            notifyChange(uri);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        int count = dbHelper.getWritableDatabase().delete(table(uri),
                selection(uri, selection), selectionArgs(uri, selectionArgs));
        if (count > 0)
            notifyChange(uri);
        return count;
    }

    private void notifyChange(Uri uri)
    {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    private static String table(Uri uri)
    {
        if (URI_MATCHER.match(uri) == UriMatcher.NO_MATCH)
            throw new IllegalArgumentException("Unknown URI: " + uri);
        // The first path segment is the table name, since the matcher registered only tweets and
        // vids as first segments.
        return uri.getPathSegments().get(0);
    }

    /**
     * A row URI narrows the selection to its _id, which selectionArgs passes as the first parameter.
     */
    private static String selection(Uri uri, String selection)
    {
        if (URI_MATCHER.match(uri) != ROW)
            return selection;
        // The parentheses keep an OR in the caller's selection from escaping the _id filter; for
        // example, vids/5 with channel=? becomes _id=? AND (channel=?).
        return TextUtils.isEmpty(selection) ? "_id=?" : "_id=? AND (" + selection + ")";
    }

    private static String[] selectionArgs(Uri uri, String[] selectionArgs)
    {
        if (URI_MATCHER.match(uri) != ROW)
            return selectionArgs;
        // The _id goes first to match the leading _id=?; vids/5 with args [x] gives [5, x], and
        // with null args just [5].
        int n = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[n + 1];
        args[0] = uri.getLastPathSegment();
        if (n > 0)
            System.arraycopy(selectionArgs, 0, args, 1, n);
        return args;
    }
}
