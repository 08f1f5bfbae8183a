/*
 * The app's start: shows how many sales are not synced yet and queues the background sync job.
 */
package com.cytevia.pos;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class MainActivity extends Activity {

    /** The MainActivity being shown, or null; SyncJob's worker thread reads it. */
    private static volatile MainActivity shown;
    private TextView notSynced;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        notSynced = new TextView(this);
        setContentView(notSynced);
        refresh();
        Sync.schedule(this);
    }

    @Override protected void onResume() {
        super.onResume();
        shown = this;
    }

    @Override protected void onPause() {
        if (shown == this) shown = null;
        super.onPause();
    }

    /** Refreshes the figure of the MainActivity being shown, on its UI thread. */
    public static void notifySynced() {
        MainActivity a = shown;
        if (a != null) a.runOnUiThread(a::refresh);
    }

    private void refresh() {
        notSynced.setText("Not synced: " + PosDb.get(this).countNotSynced());
    }
}
