/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a toast, where duration 1 is
 * LENGTH_LONG.
 */
package com.brametia.scaryringtonestodays;

import android.widget.Toast;

final class Audio338558$19 implements Runnable {
    final Audio338558 owner;

    Audio338558$19(final Audio338558 owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
