/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast, with the owner
 * as the toast's context.
 */
package com.brametia.scaryringtonestodays;

import android.widget.Toast;

/**
 * Runnable showing the TOAST when trackinfo unobtainable.
 */
final class Audio338549_UnableToGetInfoRunnable implements Runnable {
    Audio338549_UnableToGetInfoRunnable(final Audio338549 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    private final Audio338549 owner;
}
