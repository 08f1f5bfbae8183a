/*
 * The app's local SQLite store: key-value settings (server, token, user_id) and the sales table,
 * where each sale is pending, synced (with the server's reply kept) or refused (with the error
 * text kept).
 */
package com.cytevia.pos;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class PosDb extends SQLiteOpenHelper {

    public static class Row {
        public String uuid, json;
    }

    private static PosDb instance;
    private final Context app;

    private PosDb(Context app) {
        super(app, "pos.db", null, 1);
        this.app = app;
    }

    /** One shared instance per application, so it never outlives the application it opened for. */
    public static synchronized PosDb get(Context ctx) {
        Context app = ctx.getApplicationContext();
        if (instance == null || instance.app != app) instance = new PosDb(app);
        return instance;
    }

    @Override public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE kv (k TEXT PRIMARY KEY, v TEXT)");
        db.execSQL("CREATE TABLE sales (uuid TEXT PRIMARY KEY, user_id INTEGER NOT NULL, json TEXT NOT NULL,"
                + " status TEXT NOT NULL DEFAULT 'pending', reply TEXT, error TEXT)");
    }

    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

    public String getKv(String key) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT v FROM kv WHERE k = ?", new String[]{key})) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    public void setKv(String key, String value) {
        ContentValues cv = new ContentValues();
        cv.put("k", key);
        cv.put("v", value);
        getWritableDatabase().insertWithOnConflict("kv", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** The user's pending sales, oldest first. */
    public List<Row> pendingFor(long userId) {
        List<Row> rows = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT uuid, json FROM sales WHERE status = 'pending' AND user_id = ? ORDER BY rowid",
                new String[]{String.valueOf(userId)})) {
            while (c.moveToNext()) {
                Row r = new Row();
                r.uuid = c.getString(0);
                r.json = c.getString(1);
                rows.add(r);
            }
        }
        return rows;
    }

    public void markSynced(String uuid, String body) {
        mark(uuid, "synced", "reply", body);
    }

    public void markRefused(String uuid, String errorText) {
        mark(uuid, "refused", "error", errorText);
    }

    private void mark(String uuid, String status, String column, String text) {
        ContentValues cv = new ContentValues();
        cv.put("status", status);
        cv.put(column, text);
        getWritableDatabase().update("sales", cv, "uuid = ?", new String[]{uuid});
    }

    /** Sales of every user that are not synced; refused ones count. */
    public int countNotSynced() {
        return (int) DatabaseUtils.longForQuery(getReadableDatabase(),
                "SELECT COUNT(*) FROM sales WHERE status != 'synced'", null);
    }
}
