package com.cytevia.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test public void startShowsNotSyncedSalesAndQueuesOneJob() {
        Start.sale(app, "a", 1, "{}");
        Start.sale(app, "b", 2, "{}");
        Start.sale(app, "c", 1, "{}");
        PosDb.get(app).markSynced("a", "{}");
        PosDb.get(app).markRefused("b", "no");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Not synced: 2", Start.text(main));
        Sync.schedule(main);
        List<JobInfo> jobs = app.getSystemService(JobScheduler.class).getAllPendingJobs();
        assertEquals(1, jobs.size());
        assertEquals(1, jobs.get(0).getId());
    }

    @Test public void runWithoutTokenSendsNothing() throws Exception {
        SalesServer server = new SalesServer("tok");
        PosDb db = PosDb.get(app);
        db.setKv("server", server.url());
        db.setKv("user_id", "1");
        Start.sale(app, "a", 1, "{\"total\":1}");
        Sync.Result r = Sync.run(app);
        server.stop();
        assertEquals(0, r.sent);
        assertEquals(1, r.left);
        assertTrue(server.sales().isEmpty());
    }

    @Test public void serverDefaultIsWrittenOnlyWithToken() {
        PosDb db = PosDb.get(app);
        assertEquals("", Sync.server(db));
        assertNull(db.getKv("server"));
        db.setKv("token", "tok");
        assertEquals("https://pos.example", Sync.server(db));
        assertEquals("https://pos.example", db.getKv("server"));
    }
}
