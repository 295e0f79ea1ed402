/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.brametia.scaryringtonestodays;

import android.widget.Toast;

final class Audio338546$19 implements Runnable {
    final Audio338546 this$0;

    Audio338546$19(final Audio338546 activity) {
        this$0 = activity;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
