/*
 * Runs Sync.run off the main thread whenever the system starts the job; returning true keeps the
 * job open until jobFinished is called.
 */
package com.cytevia.pos;

import android.app.job.JobParameters;
import android.app.job.JobService;

/** Runs the sync when connectivity returns. Survives app restarts. */
public class SyncJob extends JobService {
    @Override public boolean onStartJob(JobParameters params) {
        new Thread(() -> {
            Sync.Result r = Sync.run(getApplicationContext());
            // Auth errors never reschedule, so syncing waits until the next schedule call.
            boolean reschedule = r.networkError && r.left > 0;
            jobFinished(params, reschedule);
            MainActivity.notifySynced();
        }).start();
        return true;
    }

    @Override public boolean onStopJob(JobParameters params) {
        return true;   // retry if the system stops us (e.g. connectivity dropped)
    }
}
