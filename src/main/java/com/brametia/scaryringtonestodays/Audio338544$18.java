/*
 * Opens track info dialog 2 for one item using only its title and description, after closing
 * dialog 3 and clearing the pending item and task. It is the fallback when no lookup result is
 * available.
 */
package com.brametia.scaryringtonestodays;

final class Audio338544$18
  implements Runnable
{
  final Audio338544 audio;
  final AudioItem item;

  Audio338544$18(Audio338544 paramAudio338544, AudioItem paramAudioItem)
  {
    this.audio = paramAudio338544;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    this.audio.pendingTrackItem = null;
    this.audio.trackInfoTask = null;
    this.audio.trackInfoTitle = this.item.title;
    // Artist, album, year and Shoutcast text are blanked, so values from an earlier track are not
    // left on screen.
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.trackInfoScrollY = 0;
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
