/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info message, and opens no
 * info dialog.
 */
package com.brametia.scaryringtonestodays;

import android.widget.Toast;

final class Audio338555$19 implements Runnable {

    final Audio338555 activity;

    Audio338555$19(Audio338555 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
