/*
 * Posted when no item is pending: closes progress dialog 3 and shows an unable-to-get-track-info
 * toast.
 */
package com.brametia.scaryringtonestodays;

import android.widget.Toast;

final class Audio229117TrackInfoError implements Runnable {
    final Audio229117 audio;

    Audio229117TrackInfoError(Audio229117 sound) {
        audio = sound;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
