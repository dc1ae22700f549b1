/*
 * Defines and creates the local SQLite schema, file chat.db at version 2, with one table of chat
 * messages and one of online users. The column name constants are shared with code that reads
 * cursors from these tables, such as the chat list rows and the send task. Any version change
 * drops both tables and builds them again, so stored rows do not survive an upgrade.
 */
package com.garmerex.twodchat;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * ContentProvider - SQLiteOpenHelper
 */

class ChatDatabaseHelper extends SQLiteOpenHelper {

    public static final String TABLE_CHAT = "_chat";
    public static final String TABLE_ONLINE_USER = "_online_user";

    public static final String _ID = "_id";
    public static final String _USER_AVATAR_URL = "_user_avatar_url";
    public static final String _USER_ID = "_user_id";
    public static final String _USER_NAME = "_user_name";
    public static final String _USER_REALNAME = "_user_realname";
    public static final String _USER_COLOR = "_user_color";
    public static final String _SELF = "_self";
    public static final String _TIMESTAMP = "_timestamp";
    public static final String _CHAT_QUOTE = "_chat_quote";
    public static final String _CHAT_MSG = "_chat_msg";
    public static final String _CHAT_UA_APP = "_chat_ua_app";
    public static final String _CHAT_SECRET_ID = "_chat_secret_id";
    public static final String _CHAT_SECRET_NAME = "_chat_secret_name";

    final GateProvider provider;

    public ChatDatabaseHelper(GateProvider provider, Context context) {
        super(context, "chat.db", null, 2);
        this.provider = provider;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Autoincrement ids only grow, so ordering by _id descending puts the newest stored
        // message first; the send task relies on this to find the last id.
        String createQuery = "CREATE TABLE IF NOT EXISTS " + TABLE_CHAT
                + " ( " + _ID
                + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + _USER_AVATAR_URL + " TEXT, "
                + _USER_ID + " TEXT, "
                + _USER_NAME + " TEXT, "
                + _USER_COLOR + " INTEGER, "
                + _SELF + " INTEGER, "
                + _TIMESTAMP + " TEXT, "
                + _CHAT_QUOTE +  " TEXT, "
                + _CHAT_MSG + " TEXT, "
                + _CHAT_UA_APP + " INTEGER, "
                + _CHAT_SECRET_ID + " TEXT, "
                + _CHAT_SECRET_NAME + " TEXT );";
        db.execSQL(createQuery);

        // Shares several column names with the chat table, but adds a real-name column and stores
        // the timestamp as INTEGER rather than TEXT.
        String userQuery = "CREATE TABLE IF NOT EXISTS " + TABLE_ONLINE_USER
                + " ( " + _ID
                + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + _USER_AVATAR_URL + " TEXT, "
                + _USER_NAME + " TEXT, "
                + _USER_REALNAME + " TEXT, "
                + _USER_COLOR + " INTEGER, "
                + _SELF + " INTEGER, "
                + _TIMESTAMP + " INTEGER );";
        db.execSQL(userQuery);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Both tables are dropped before onCreate runs, so every upgrade discards all cached
        // messages and users instead of migrating them.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CHAT);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_ONLINE_USER);
        onCreate(db);
    }
}
