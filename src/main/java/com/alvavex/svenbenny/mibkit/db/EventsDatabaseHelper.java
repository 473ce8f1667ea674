/*
 * Creates the single events table the first time the database is opened. The fields of AppEvents,
 * IssueEvents and VerticalEvents match its column names. Only id and kind are constrained, so each
 * kind of row fills just its own columns and leaves the rest null.
 */
package com.alvavex.svenbenny.mibkit.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database: the local analytics rows waiting to be sent, all kinds in one events table.
 */
public class EventsDatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "analytics.db";
    /**
     * Raising this number calls onUpgrade on existing databases; as written, that leaves the table
     * as it was.
     */
    private static final int DATABASE_VERSION = 1;

    public static final String TABLE_EVENTS = "events";
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_KIND = "kind";
    public static final String COLUMN_ANALYTICS_EVENT_ID = "analytics_event_id";
    public static final String COLUMN_PRODUCT_ID = "product_id";
    public static final String COLUMN_ANALYTICS_TYPE = "analytics_type";
    public static final String COLUMN_ISSUE_ID = "issue_id";
    public static final String COLUMN_VERTICAL_ID = "vertical_id";
    public static final String COLUMN_URL = "url";
    /**
     * Text, matching the String duration in VerticalEvents.
     */
    public static final String COLUMN_DURATION = "duration";
    /**
     * An integer, holding the millisecond times that the row classes take at construction.
     */
    public static final String COLUMN_CREATED_AT = "created_at";

    public EventsDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The id is assigned by SQLite; kind may not be null, and every other column accepts null.
        db.execSQL("CREATE TABLE " + TABLE_EVENTS + " ("
                + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COLUMN_KIND + " TEXT NOT NULL, "
                + COLUMN_ANALYTICS_EVENT_ID + " INTEGER, "
                + COLUMN_PRODUCT_ID + " TEXT, "
                + COLUMN_ANALYTICS_TYPE + " TEXT, "
                + COLUMN_ISSUE_ID + " TEXT, "
                + COLUMN_VERTICAL_ID + " TEXT, "
                + COLUMN_URL + " TEXT, "
                + COLUMN_DURATION + " TEXT, "
                + COLUMN_CREATED_AT + " INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
