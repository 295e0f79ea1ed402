/*
 * Opens track info dialog 2 for one item with only its title and description, after closing dialog
 * 3. Unlike the result callback, it calls both access$5100 and access$5300 before filling the
 * fields, and access$4900 after.
 */
package com.brametia.scaryringtonestodays;

final class Audio338545$18
  implements Runnable
{
  final Audio338545 audio;
  final AudioItem item;

  Audio338545$18(Audio338545 paramAudio338545, AudioItem paramAudioItem)
  {
    this.audio = paramAudio338545;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Audio338545.access$5100(this.audio);
    Audio338545.access$5300(this.audio);
    this.audio.trackInfoTitle = this.item.title;
    // Old values are blanked, so an earlier track's details are not shown.
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    Audio338545.access$4900(this.audio);
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
