package com.brametia.scaryringtonestodays;

import android.widget.Toast;

/**
 * Closes the progress dialog and shows a long toast (1 is LENGTH_LONG) when there is no item to
 * look up.
 */
final class TrackInfoErrorRunnable
        implements Runnable {

    final Audio229114 activity;

    TrackInfoErrorRunnable(Audio229114 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info,
                1).show();
    }

}
