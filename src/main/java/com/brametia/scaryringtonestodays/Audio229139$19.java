/*
 * Closes dialog 3 and reports that track info could not be fetched; duration 1 is
 * Toast.LENGTH_LONG.
 */
package com.brametia.scaryringtonestodays;

import android.widget.Toast;

final class Audio229139$19 implements Runnable {
    final Audio229139 audio;

    Audio229139$19(Audio229139 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
