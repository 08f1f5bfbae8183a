/* The app's local store: key-value settings and the sales. */
package com.cytevia.pos;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class PosDb extends SQLiteOpenHelper {

    /**
     * One pending sale as pendingFor reads it: its uuid and its stored JSON text.
     */
    public static class Row { public String uuid, json; }

    private static PosDb instance;
    private static Context app;

    private PosDb(Context app) {
        super(app, "pos.db", null, 1);
    }

    /**
     * Builds a new helper whenever the caller's application context differs from the stored one,
     * so the returned helper always matches the latest application context; synchronized keeps two
     * threads from each building one.
     */
    public static synchronized PosDb get(Context ctx) {
        if (app != ctx.getApplicationContext()) instance = new PosDb(app = ctx.getApplicationContext());
        return instance;
    }

    @Override public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE kv (k PRIMARY KEY, v)");
        // status defaults to 'pending', so a sale inserted without a status is queued for upload;
        // outcome later holds the server's body or the refusal text.
        db.execSQL("CREATE TABLE sales (uuid PRIMARY KEY, user_id INTEGER, json, status DEFAULT 'pending', outcome)");
    }

    @Override public void onUpgrade(SQLiteDatabase db, int from, int to) {}

    public String getKv(String key) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT v FROM kv WHERE k = ?", new String[]{key})) {
            // A missing key gives null.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    public void setKv(String key, String value) {
        getWritableDatabase().execSQL("INSERT OR REPLACE INTO kv VALUES (?, ?)", new Object[]{key, value});
    }

    public List<Row> pendingFor(long userId) {
        List<Row> rows = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT uuid, json FROM sales"
                + " WHERE status = 'pending' AND user_id = ? ORDER BY rowid", new String[]{"" + userId})) {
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
        // An unknown uuid updates no row and raises no error.
        getWritableDatabase().execSQL("UPDATE sales SET status = 'synced', outcome = ? WHERE uuid = ?",
                new Object[]{body, uuid});
    }

    public void markRefused(String uuid, String errorText) {
        getWritableDatabase().execSQL("UPDATE sales SET status = 'refused', outcome = ? WHERE uuid = ?",
                new Object[]{errorText, uuid});
    }

    public int countNotSynced() {
        // Counts pending and refused sales of every user; with a synced, b refused and c pending,
        // this gives 2.
        return (int) DatabaseUtils.longForQuery(getReadableDatabase(),
                "SELECT COUNT(*) FROM sales WHERE status != 'synced'", null);
    }
}
