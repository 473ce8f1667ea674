/*
 * Queues analytics events in one events table. Each row is tagged with a kind (app, issue or
 * vertical) and holds the columns that kind carries. All rows can be read back as JSON objects,
 * and rows can be deleted by id. Every call opens its own EventsDatabaseHelper and closes it in a
 * finally block, so no connection is held between calls and the singleton keeps no state. The
 * expected order is to insert events over time, call getEvents to build a batch, then call
 * deleteEvents with the ids of the rows that were sent. Rows that were not sent stay for the next
 * read.
 */
package com.alvavex.svenbenny.mibkit.eventsTracker;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alvavex.svenbenny.mibkit.db.EventsDatabaseHelper;
import com.alvavex.svenbenny.mibkit.db.tables.AppEvents;
import com.alvavex.svenbenny.mibkit.db.tables.IssueEvents;
import com.alvavex.svenbenny.mibkit.db.tables.VerticalEvents;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores the analytics rows in the app's database until they are sent.
 */
public class PushEventInDB {

    /**
     * Written to the kind column so a reader of the shared table can tell which of the three
     * shapes a row holds. An insert sets only the columns of its own kind.
     */
    public static final String KIND_APP = "app";
    public static final String KIND_ISSUE = "issue";
    public static final String KIND_VERTICAL = "vertical";

    private static final PushEventInDB INSTANCE = new PushEventInDB();

    public static PushEventInDB getInstance() {
        return INSTANCE;
    }

    /**
     * App events carry only the three columns shared by every kind.
     */
    public void insertInDB(Context context, AppEvents event) {
        insert(context, values(KIND_APP, event.getAnalytics_event_id(), event.getCreated_at()));
    }

    public void insertInDB(Context context, IssueEvents event) {
        // Issue rows add the product id and the analytics type to the shared columns.
        ContentValues values = values(KIND_ISSUE, event.getAnalytics_event_id(), event.getCreated_at());
        values.put(EventsDatabaseHelper.COLUMN_PRODUCT_ID, event.getProduct_id());
        values.put(EventsDatabaseHelper.COLUMN_ANALYTICS_TYPE, event.getAnalytics_type());
        insert(context, values);
    }

    public void insertInDB(Context context, VerticalEvents event) {
        // Vertical rows add the issue id, vertical id, URL and duration to the shared columns.
        ContentValues values = values(KIND_VERTICAL, event.getAnalytics_event_id(), event.getCreated_at());
        values.put(EventsDatabaseHelper.COLUMN_ISSUE_ID, event.getIssue_id());
        values.put(EventsDatabaseHelper.COLUMN_VERTICAL_ID, event.getVertical_id());
        values.put(EventsDatabaseHelper.COLUMN_URL, event.getUrl());
        values.put(EventsDatabaseHelper.COLUMN_DURATION, event.getDuration());
        insert(context, values);
    }

    /**
     * Every stored row, oldest first, as a JSON object of its non-null columns (the id included).
     */
    public List<JSONObject> getEvents(Context context) {
        List<JSONObject> events = new ArrayList<JSONObject>();
        EventsDatabaseHelper helper = new EventsDatabaseHelper(context);
        try {
            // No selection means every row is read, into memory at once. Rows are ordered by the
            // id column, ascending.
            Cursor cursor = helper.getReadableDatabase().query(EventsDatabaseHelper.TABLE_EVENTS,
                    null, null, null, null, null, EventsDatabaseHelper.COLUMN_ID);
            try {
                while (cursor.moveToNext()) {
                    JSONObject event = new JSONObject();
                    for (int i = 0; i < cursor.getColumnCount(); i++) {
                        // Integer columns go in as long, which keeps the id numeric for
                        // deleteEvents. A null column reports FIELD_TYPE_NULL, so it fails this
                        // test and is skipped by the next one; absent columns are left out of the
                        // JSON rather than written as null.
                        if (cursor.getType(i) == Cursor.FIELD_TYPE_INTEGER) {
                            event.put(cursor.getColumnName(i), cursor.getLong(i));
                        } else if (!cursor.isNull(i)) {
                            event.put(cursor.getColumnName(i), cursor.getString(i));
                        }
                    }
                    events.add(event);
                }
            } finally {
                // The cursor is closed before the helper's finally closes the database it reads
                // from.
                cursor.close();
            }
        } catch (JSONException e) {
            // put fails only for a null name or a non-finite number, which a column never gives
            throw new IllegalStateException(e);
        } finally {
            helper.close();
        }
        return events;
    }

    /** Deletes the rows with these ids (the ones that were sent). */
    public void deleteEvents(Context context, List<Long> ids) {
        EventsDatabaseHelper helper = new EventsDatabaseHelper(context);
        try {
            SQLiteDatabase db = helper.getWritableDatabase();
            // All deletes run in one transaction. If a delete throws, endTransaction runs without
            // setTransactionSuccessful and rolls back every delete. An id with no row deletes
            // nothing, and an empty list commits an empty transaction.
            db.beginTransaction();
            try {
                for (Long id : ids) {
                    db.delete(EventsDatabaseHelper.TABLE_EVENTS, EventsDatabaseHelper.COLUMN_ID + " = ?",
                            new String[]{String.valueOf(id)});
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } finally {
            helper.close();
        }
    }

    /**
     * The columns every kind shares, filled first so each insertInDB only adds its own columns.
     */
    private static ContentValues values(String kind, int analyticsEventId, long createdAt) {
        ContentValues values = new ContentValues();
        values.put(EventsDatabaseHelper.COLUMN_KIND, kind);
        values.put(EventsDatabaseHelper.COLUMN_ANALYTICS_EVENT_ID, analyticsEventId);
        values.put(EventsDatabaseHelper.COLUMN_CREATED_AT, createdAt);
        return values;
    }

    private static void insert(Context context, ContentValues values) {
        // A fresh helper for each insert, closed even when the insert throws.
        EventsDatabaseHelper helper = new EventsDatabaseHelper(context);
        try {
            helper.getWritableDatabase().insert(EventsDatabaseHelper.TABLE_EVENTS, null, values);
        } finally {
            helper.close();
        }
    }
}
