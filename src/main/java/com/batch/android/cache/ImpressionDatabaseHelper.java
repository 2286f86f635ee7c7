/*
 * SQLite helper for an impression store. It creates an event table with an autoincrement row key
 * and a unique text id, plus two counter tables with an identical layout keyed by a text id.
 */
package com.batch.android.cache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the impression database: the impression queue, and the display counters per module type
 * (moment_display) and per module (moment_ui_display).
 */
final class ImpressionDatabaseHelper extends SQLiteOpenHelper {
    private static final String[] TABLES = {"impression", "moment_display", "moment_ui_display"};

    ImpressionDatabaseHelper(Context context) {
        super(context, "batch_impressions.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE impression (_moment_id INTEGER PRIMARY KEY AUTOINCREMENT, id TEXT NOT NULL UNIQUE, "
                + "name TEXT NOT NULL, date INTEGER NOT NULL, timezone TEXT, parameters TEXT, state INTEGER NOT NULL, "
                + "serverts INTEGER, sdate INTEGER, session_id TEXT)");
        // The loop starts at 1 to skip impression, whose layout differs; the other two tables
        // share one schema.
        for (int i = 1; i < TABLES.length; i++) {
            db.execSQL("CREATE TABLE " + TABLES[i] + " (_moment_id TEXT PRIMARY KEY, global_count INTEGER, "
                    + "daily_count INTEGER, first_display_date INTEGER, last_display_date INTEGER)");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops all three tables, losing stored impressions and counters, and
        // then rebuilds them.
        for (String table : TABLES) {
            db.execSQL("DROP TABLE IF EXISTS " + table);
        }
        onCreate(db);
    }
}
