/*
 * Content provider that exposes every table of the chat database by URI. The authority must equal
 * this class's fully qualified name, and the first path segment names the table. URIs with any
 * other host are ignored, and the call returns 0, null or an empty type. Inserts replace rows on
 * conflict. Queries default to ascending _id and register the request URI for change
 * notifications. getTableUri builds the matching URI for a table name.
 */
package com.garmerex.twodchat;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class GateProvider extends ContentProvider {

    private ChatDatabaseHelper dbHelper;

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int ret = 0;
        if(uri.getHost().equals(getClass().getName())) {
            String tblName = uri.getPathSegments().get(0);
            ret = dbHelper.getWritableDatabase().delete(tblName, selection, selectionArgs);
        }
        return ret;
    }

    @Override
    public String getType(Uri uri) {
        String ret = "";
        if(uri.getHost().equals(getClass().getName())) {
            ret = getClass().getName();
        }
        return ret;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri ret = null;
        if(uri.getHost().equals(getClass().getName())) {
            String tblName = uri.getPathSegments().get(0);
            // With CONFLICT_REPLACE, a row whose key already exists replaces the old row. The
            // returned URI is the request URI with the row id appended: for example, row 42 in
            // _chat gives .../_chat/42.
            long rowId = dbHelper.getWritableDatabase().insertWithOnConflict(tblName, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            ret = Uri.withAppendedPath(uri, String.valueOf(rowId));
        }
        return ret;
    }

    @Override
    public boolean onCreate() {
        dbHelper = new ChatDatabaseHelper(this, getContext());
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor ret = null;
        if(uri.getHost().equals(getClass().getName())) {
            String tblName = uri.getPathSegments().get(0);
            if(sortOrder == null) {
                sortOrder = "_id ASC";
            }
            ret = dbHelper.getReadableDatabase().query(tblName, projection, selection, selectionArgs, null, null, sortOrder);
            // Tying the cursor to the request URI lets a notifyChange on that URI prompt loaders
            // watching it to reload.
            ret.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return ret;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int ret = 0;
        if(uri.getHost().equals(getClass().getName())) {
            String tblName = uri.getPathSegments().get(0);
            ret = dbHelper.getWritableDatabase().update(tblName, values, selection, selectionArgs);
        }
        return ret;
    }

    public static Uri getTableUri(String table) {
        return (new Uri.Builder())
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(GateProvider.class.getName())
                .appendPath(table).build();
    }
}
