/*
 * Stands in for the Android host that starts the app, with Robolectric as the device: it launches
 * MainActivity with PosDb's server pointed at a running SalesServer and a user logged in, takes the
 * job MainActivity scheduled and starts its service for it, as the system would. The README's
 * start command runs it.
 */
package com.cytevia.pos;

import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Context;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test public void start() throws Exception {
        SalesServer server = new SalesServer("demo-token");
        Context app = RuntimeEnvironment.getApplication();
        PosDb db = PosDb.get(app);
        db.setKv("server", server.url());
        db.setKv("token", "demo-token");
        db.setKv("user_id", "1");
        sale(app, "sale-1", 1, "{\"total\":12.5,\"items\":[\"coffee\",\"cake\"]}");
        sale(app, "sale-2", 1, "{\"total\":3.2,\"items\":[\"tea\"]}");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("MainActivity shows: " + text(main));
        startJob(app);
        System.out.println("The server has: " + server.sales());
        System.out.println("MainActivity shows: " + text(main));
        server.stop();
    }

    /** Puts a pending sale in the store, as the till would. */
    static void sale(Context ctx, String uuid, long userId, String json) {
        PosDb.get(ctx).getWritableDatabase().execSQL("INSERT INTO sales (uuid, user_id, json) VALUES (?, ?, ?)",
                new Object[]{uuid, userId, json});
    }

    /** The figure that the MainActivity shows. */
    static String text(MainActivity main) {
        ViewGroup content = main.findViewById(android.R.id.content);
        return ((TextView) content.getChildAt(0)).getText().toString();
    }

    /**
     * Starts the service of the scheduled job for it, waits until the job has finished and asked
     * the MainActivity shown to refresh, and runs that refresh.
     */
    @SuppressWarnings("unchecked")
    static JobService startJob(Context ctx) throws Exception {
        JobInfo job = ctx.getSystemService(JobScheduler.class).getAllPendingJobs().get(0);
        JobService service = Robolectric.setupService(
                (Class<? extends JobService>) Class.forName(job.getService().getClassName()));
        service.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0,
                false, false, false, null, null, null));
        long deadline = System.currentTimeMillis() + 30_000;
        while (shadowOf(Looper.getMainLooper()).isIdle()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("the job did not finish");
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }
}
