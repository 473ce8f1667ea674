package com.alvavex.svenbenny.mibkit.eventsTracker;

import android.content.Context;

import com.alvavex.svenbenny.mibkit.db.tables.AppEvents;
import com.alvavex.svenbenny.mibkit.db.tables.IssueEvents;
import com.alvavex.svenbenny.mibkit.db.tables.VerticalEvents;

/**
 * Stores the analytics rows in the app's database until they are sent.
 */
public class PushEventInDB {

    private static final PushEventInDB INSTANCE = new PushEventInDB();

    public static PushEventInDB getInstance() {
        return INSTANCE;
    }

    public void insertInDB(Context context, AppEvents event) {
        throw new UnsupportedOperationException("issue 9");
    }

    public void insertInDB(Context context, IssueEvents event) {
        throw new UnsupportedOperationException("issue 9");
    }

    public void insertInDB(Context context, VerticalEvents event) {
        throw new UnsupportedOperationException("issue 9");
    }
}
