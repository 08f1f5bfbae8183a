/*
 * Robolectric tests that run Sync, SyncJob and MainActivity over PosDb against a SalesServer on a
 * local port. Before each test, logIn saves that server's URL, the token it accepts and user id 7,
 * and inserts pending sales a and b for user 7. The tests check Sync.Result counts and messages,
 * each sale's status and outcome, the count on screen, the queued jobs and retry requests.
 */
package com.cytevia.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final PosDb db = PosDb.get(app);
    private final JobScheduler jobs = app.getSystemService(JobScheduler.class);
    private SalesServer server;

    @Before public void logIn() throws Exception {
        server = new SalesServer("tok");
        db.setKv("server", server.url());
        db.setKv("token", "tok");
        db.setKv("user_id", "7");
        sale("a", 7, "{\"total\":5}");
        sale("b", 7, "{\"total\":2}");
    }

    @After public void stop() {
        server.stop();
    }

    private void sale(String uuid, long userId, String json) {
        db.getWritableDatabase().execSQL("INSERT INTO sales (uuid, user_id, json) VALUES (?, ?, ?)",
                new Object[]{uuid, userId, json});
    }

    private String row(String uuid) {
        return DatabaseUtils.stringForQuery(db.getReadableDatabase(),
                "SELECT status || ' ' || outcome FROM sales WHERE uuid = ?", new String[]{uuid});
    }

    private String text(MainActivity main) {
        return ((TextView) shadowOf(main).getContentView()).getText().toString();
    }

    /** Runs the queued job; true if it asks for a retry. */
    private boolean runJob() throws Exception {
        // Passes the id of pending job 1, so that job must already be queued, as
        // MainActivity.onCreate does through Sync.schedule.
        SyncJob service = Robolectric.setupService(SyncJob.class);
        service.onStartJob(new JobParameters(null, null, jobs.getPendingJob(1).getId(), null, null, null, 0,
                false, false, false, null, null, null));
        // Polls every 10 ms, up to about 30 seconds, while the main looper is empty, so work the
        // job posts back to the main thread is queued before idle runs it.
        for (int i = 0; i < 3000 && shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(service).getIsRescheduleNeeded();
    }

    @Test public void start() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println(text(main));
        assertFalse(runJob());
        System.out.println(server.sales + "\n" + text(main));
        // Reaching 0 needs both sales uploaded and the screen refreshed after the job, not only at
        // start.
        assertEquals("Not synced: 0", text(main));
    }

    @Test public void startShowsNotSyncedSalesAndQueuesOneJob() {
        sale("c", 8, "{}");
        db.markSynced("a", "{}");
        db.markRefused("b", "no");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Counts b, which is refused, and c, another user's pending sale; only a, which is synced,
        // is left out.
        assertEquals("Not synced: 2", text(main));
        Sync.schedule(main);
        // Scheduling again still leaves one pending job.
        assertEquals(1, jobs.getAllPendingJobs().size());
    }

    @Test public void withoutTokenNothingIsSentNorServerDefaulted() {
        db.setKv("token", "");
        // With an empty token, both sales stay unsent.
        assertEquals(2, Sync.run(app).left);
        db.setKv("server", "");
        assertEquals("", Sync.server(db));
        db.setKv("token", "tok");
        // Once a token is set, an empty server setting is replaced by the default and saved.
        Sync.server(db);
        assertEquals("https://pos.example", db.getKv("server"));
    }

    @Test public void uploadsTheUsersSalesAndMarksRefusals() {
        sale("c", 8, "{\"total\":1}");
        sale("d", 7, "{\"total\":-1}");
        sale("e", 7, "not json");
        sale("f", 7, "{\"total\":1}");
        // User 7's pending sales in rowid order are a 5, b 2, d -1, e (not JSON) and f 1. The
        // server takes a, b and f as ids 1 to 3 and answers 422 for d and 400 for e. Sale c
        // belongs to user 8, so left counts c, d and e.
        Sync.Result r = Sync.run(app);
        assertEquals(3, r.sent);
        assertEquals(2, r.refused);
        assertEquals(3, r.left);
        // Index 1 of server.sales is b, stored with id 2, and its outcome is the body the server
        // echoed back.
        assertEquals("synced " + server.sales.get(1), row("b"));
        assertEquals("refused must be positive", row("d"));
        assertEquals("refused Refused by server (400)", row("e"));
    }

    @Test public void authServerAndConnectionErrorsStopTheRun() throws Exception {
        db.setKv("token", "wrong");
        assertStops(true, "Please log in again to sync.");
        db.setKv("token", "tok");
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        failing.createContext("/", x -> { x.sendResponseHeaders(503, -1); x.close(); });
        failing.start();
        db.setKv("server", "http://127.0.0.1:" + failing.getAddress().getPort());
        assertStops(false, "Server error 503");
        failing.stop(0);
        assertStops(false, "No connection to the server.");
    }

    /**
     * Each stopping error must leave both a and b not synced.
     */
    private void assertStops(boolean authError, String message) {
        Sync.Result r = Sync.run(app);
        assertEquals(message, r.message);
        assertEquals(authError, r.authError);
        assertEquals(2, r.left);
    }

    @Test public void syncJobReschedulesOnlyAfterANetworkError() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        db.setKv("token", "wrong");
        assertFalse(runJob());
        server.stop();
        // With the server stopped the connection fails, and only then is a retry asked for.
        assertTrue(runJob());
    }
}
