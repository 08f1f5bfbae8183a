package com.cytevia.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.DatabaseUtils;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final PosDb db = PosDb.get(app);
    private SalesServer server;

    @Before public void logIn() throws IOException {
        server = new SalesServer("tok");
        db.setKv("server", server.url());
        db.setKv("token", "tok");
        db.setKv("user_id", "7");
    }

    @After public void stopServer() {
        server.stop();
    }

    /** The sale's status, then its reply or error text. */
    private String row(String uuid) {
        return DatabaseUtils.stringForQuery(db.getReadableDatabase(),
                "SELECT status || ' ' || COALESCE(reply, error, '') FROM sales WHERE uuid = ?", new String[]{uuid});
    }

    @Test public void uploadsTheUsersPendingSales() {
        Start.sale(app, "a", 7, "{\"total\":5}");
        Start.sale(app, "b", 8, "{\"total\":6}");
        Start.sale(app, "c", 7, "{\"total\":7}");
        Sync.Result r = Sync.run(app);
        assertEquals(2, r.sent);
        assertEquals(1, r.left);
        assertEquals(2, server.sales().size());
        assertEquals("synced " + server.sales().get(1), row("c"));
        assertEquals("pending ", row("b"));
    }

    @Test public void refusedSalesAreMarkedAndTheRunGoesOn() {
        Start.sale(app, "negative", 7, "{\"total\":-1}");
        Start.sale(app, "garbled", 7, "not json");
        Start.sale(app, "good", 7, "{\"total\":2}");
        Sync.Result r = Sync.run(app);
        assertEquals(2, r.refused);
        assertEquals(1, r.sent);
        assertEquals(2, r.left);
        assertEquals("refused must be positive", row("negative"));
        assertEquals("refused Refused by server (400)", row("garbled"));
        assertEquals(1, server.sales().size());
    }

    @Test public void authServerAndConnectionErrorsStopTheRun() throws IOException {
        Start.sale(app, "a", 7, "{\"total\":1}");
        Start.sale(app, "b", 7, "{\"total\":2}");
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
        assertTrue(server.sales().isEmpty());
    }

    private void assertStops(boolean authError, String message) {
        Sync.Result r = Sync.run(app);
        assertEquals(message, r.message);
        assertEquals(authError, r.authError);
        assertEquals(!authError, r.networkError);
        assertEquals(0, r.sent);
        assertEquals(2, r.left);
    }

    @Test public void syncJobReschedulesOnlyAfterANetworkError() throws Exception {
        Start.sale(app, "a", 7, "{\"total\":1}");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Not synced: 1", Start.text(main));
        assertFalse(shadowOf(Start.startJob(app)).getIsRescheduleNeeded());
        assertEquals("Not synced: 0", Start.text(main));

        Start.sale(app, "b", 7, "{\"total\":1}");
        db.setKv("token", "wrong");
        assertFalse(shadowOf(Start.startJob(app)).getIsRescheduleNeeded());
        server.stop();
        assertTrue(shadowOf(Start.startJob(app)).getIsRescheduleNeeded());
    }
}
