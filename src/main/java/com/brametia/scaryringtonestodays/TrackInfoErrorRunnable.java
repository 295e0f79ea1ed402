package com.brametia.scaryringtonestodays;

import android.widget.Toast;

/**
 * Closes the progress dialog and shows a long toast (1 is LENGTH_LONG) when there is no item to
 * look up, or when the track info could not be fetched. Its owners are Audio229114, Audio338548
 * and Audio338552.
 */
final class TrackInfoErrorRunnable
        implements Runnable {

    final AndromoActivity activity;

    TrackInfoErrorRunnable(AndromoActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Hide the track info loading state (dialog 3); needs the UI thread, as Toast and
        // dialogs are touched here.
        activity.removeDialog(3);
        // Show track info error message
        Toast.makeText(activity, R.string.unable_to_get_track_info,
                1).show();
    }

}
