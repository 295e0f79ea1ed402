/*
 * Closes dialog 3 and tells the user that track info could not be fetched.
 */
package com.brametia.scaryringtonestodays;

import android.widget.Toast;

final class Audio338545$19
  implements Runnable
{
  final Audio338545 audio;

  Audio338545$19(Audio338545 paramAudio338545)
  {
    this.audio = paramAudio338545;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    // A duration of 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
  }
}
