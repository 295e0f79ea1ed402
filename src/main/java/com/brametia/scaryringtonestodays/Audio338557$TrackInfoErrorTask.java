/*
 * Runnable for a failed track info lookup: it removes dialog 3 and shows a long toast with the
 * unable-to-get-track-info message.
 */
package com.brametia.scaryringtonestodays;

import android.widget.Toast;

final class Audio338557$TrackInfoErrorTask implements Runnable {
    final Audio338557 this$0;

    Audio338557$TrackInfoErrorTask(Audio338557 audio338557) {
        this$0 = audio338557;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
