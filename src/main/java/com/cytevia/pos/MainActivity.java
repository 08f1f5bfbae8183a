/* The app's start: shows the sales not synced and queues the sync job. */
package com.cytevia.pos;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class MainActivity extends Activity {
    /**
     * Set in onResume and cleared in onPause, so notifySynced refreshes only a resumed activity,
     * and does it on the UI thread.
     */
    private static volatile MainActivity shown;
    private TextView notSynced;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(notSynced = new TextView(this));
        refresh();
        Sync.schedule(this);
    }

    @Override protected void onResume() {
        super.onResume();
        shown = this;
    }

    @Override protected void onPause() {
        // Cleared only if it is still this instance, so a newer activity that has already resumed
        // keeps its place.
        if (shown == this) shown = null;
        super.onPause();
    }

    public static void notifySynced() {
        MainActivity a = shown;
        // The local copy keeps a later onPause from nulling the reference between the check and
        // the use.
        if (a != null) a.runOnUiThread(a::refresh);
    }

    private void refresh() {
        notSynced.setText("Not synced: " + PosDb.get(this).countNotSynced());
    }
}
