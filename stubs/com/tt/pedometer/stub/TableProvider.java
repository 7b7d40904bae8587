// Stand-in content provider for Robolectric, which has neither the calendar provider nor the MIUI
// step provider: registered under either authority, it keeps each path's rows in an in-memory
// SQLite table named after the path's last segment, adding columns as rows bring them.
package com.tt.pedometer.stub;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

public final class TableProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // The database lives only in memory, so every row is lost when the provider is created
        // again, unlike the calendar provider, which keeps its rows on disk.
        db = SQLiteDatabase.create(null);
        return true;
    }

    private static String table(Uri uri) {
        return "\"" + uri.getLastPathSegment().replace("\"", "") + "\"";
    }

    /**
     * A column that a row brings is added to its table on the spot, unlike the calendar provider,
     * whose tables have a fixed set of columns.
     */
    private void ensureColumns(String table, ContentValues values) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT)");
        for (String column : values.keySet()) {
            // Numbers get numeric affinity, so that a selection argument compares as a number.
            String type = values.get(column) instanceof Number ? " NUMERIC" : "";
            try {
                db.execSQL("ALTER TABLE " + table + " ADD COLUMN \"" + column.replace("\"", "") + "\"" + type);
            } catch (SQLiteException alreadyThere) {
                // The table has that column.
            }
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ensureColumns(table(uri), values);
        long id = db.insert(table(uri), null, values);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    /* A table or column that no row has brought yet matches nothing. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        try {
            return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
        } catch (SQLiteException e) {
            return new MatrixCursor(projection == null ? new String[]{"_id"} : projection);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        ensureColumns(table(uri), values);
        return db.update(table(uri), values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        try {
            return db.delete(table(uri), selection, selectionArgs);
        } catch (SQLiteException e) {
            return 0;
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
