/*
 * Uploads locally stored pending sales to the server, one JSON POST per row, and records each
 * outcome through PosDb. The server address, bearer token and user id come from PosDb key-value
 * entries. run is synchronized, so overlapping calls from the job and elsewhere upload one after
 * another. schedule queues SyncJob, which calls run in the background.
 */
package com.cytevia.pos;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.json.JSONObject;

public class Sync {

    /**
     * sent counts 200/201 replies, refused counts permanent refusals, and left is the count still
     * not synced once the run ends.
     */
    public static class Result {
        public int sent, refused;
        public boolean networkError, authError;
        public int left;
        public String message = "";
    }

    /**
     * A blank server with a saved token gets the default written back, so later calls read it
     * directly; the result is never null.
     */
    public static String server(PosDb db) {
        String s = db.getKv("server");
        if ((s == null || s.isEmpty()) && db.getKv("token") != null && !db.getKv("token").isEmpty()) {
            s = "https://pos.example";   // default server when logged in without one saved
            db.setKv("server", s);
        }
        return s == null ? "" : s;
    }

    /** Posts pending sales one by one. Stops at the first auth, server or connection error. */
    public static synchronized Result run(Context ctx) {
        PosDb db = PosDb.get(ctx);
        Result r = new Result();
        String token = db.getKv("token");
        String uid = db.getKv("user_id");
        String server = server(db);
        // Without credentials or a server nothing is sent, and only the pending count is reported.
        if (token == null || token.isEmpty() || uid == null || server.isEmpty()) {
            r.left = db.countNotSynced();
            return r;
        }

        // Only rows pending for the logged-in user id are posted.
        for (PosDb.Row row : db.pendingFor(Long.parseLong(uid))) {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(server + "/api/sales").openConnection();
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(15000);
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Accept", "application/json");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("Authorization", "Bearer " + token);
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(row.json.getBytes(StandardCharsets.UTF_8));
                }
                int code = conn.getResponseCode();
                // Codes below 400 are read from the input stream, others from the error stream;
                // read returns "" for a null stream.
                String body = read(code < 400 ? conn.getInputStream() : conn.getErrorStream());

                if (code == 200 || code == 201) {
                    db.markSynced(row.uuid, body);
                    r.sent++;
                } else if (code == 401) {
                    r.authError = true; r.message = "Please log in again to sync."; break;
                } else if (code >= 400 && code < 500 && code != 408 && code != 429) {
                    // The server understood and refused this sale — retrying won't help.
                    db.markRefused(row.uuid, errorText(body, code));
                    r.refused++;
                } else {
                    r.networkError = true; r.message = "Server error " + code; break;
                }
            } catch (IOException e) {
                // Connect and read timeouts (8 s and 15 s) also land here.
                r.networkError = true; r.message = "No connection to the server."; break;
            } finally {
                if (conn != null) conn.disconnect();
            }
        }
        // Recounted after the loop, so rows skipped by a break are included.
        r.left = db.countNotSynced();
        return r;
    }

    public static void schedule(Context ctx) {
        JobScheduler js = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Fixed job id 1 means a new schedule call replaces any pending sync job instead of adding
        // another.
        JobInfo job = new JobInfo.Builder(1, new ComponentName(ctx, SyncJob.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true)
                .setBackoffCriteria(30_000, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                .build();
        js.schedule(job);
    }

    /**
     * Given {"errors":{"total":["must be positive"]}} this returns "must be positive"; unparsable
     * bodies give "Refused by server (422)".
     */
    private static String errorText(String body, int code) {
        try {
            JSONObject j = new JSONObject(body);
            JSONObject errs = j.optJSONObject("errors");
            if (errs != null) {
                Iterator<String> it = errs.keys();
                if (it.hasNext()) return errs.getJSONArray(it.next()).getString(0);
            }
            if (j.has("message")) return j.getString("message");
        } catch (Exception ignored) {}
        return "Refused by server (" + code + ")";
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) return "";
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
        in.close();
        return bo.toString("UTF-8");
    }
}
