/*
 * Closes dialog 3 and tells the user that track info could not be fetched.
 */
package com.brametia.scaryringtonestodays;

import android.widget.Toast;

final class Audio338544$19
  implements Runnable
{
  final Audio338544 audio;

  Audio338544$19(Audio338544 paramAudio338544)
  {
    this.audio = paramAudio338544;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    // A duration of 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
  }
}
