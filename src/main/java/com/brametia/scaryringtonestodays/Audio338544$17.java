/*
 * Fills the activity's shared track info fields from a lookup result for one item, then swaps the
 * waiting dialog 3 for the track info dialog 2. It clears the pending item and the task reference,
 * so the lookup counts as finished.
 */
package com.brametia.scaryringtonestodays;

final class Audio338544$17
  implements TrackInfoCallback
{
  final Audio338544 audio;
  final AudioItem item;

  Audio338544$17(Audio338544 paramAudio338544, AudioItem paramAudioItem)
  {
    this.audio = paramAudio338544;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.audio.removeDialog(3);
    this.audio.pendingTrackItem = null;
    this.audio.trackInfoTitle = this.item.title;
    // A null result still opens the dialog, with blank artist, album and year.
    if (paramTrackInfo != null)
    {
      this.audio.trackInfoArtist = paramTrackInfo.artist;
      this.audio.trackInfoAlbum = paramTrackInfo.album;
      this.audio.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    // The Shoutcast text is always blank here, because this path only handles stored tracks.
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.trackInfoScrollY = 0;
    this.audio.showingTrackInfo = true;
    this.audio.trackInfoTask = null;
    this.audio.showDialog(2);
  }
}
