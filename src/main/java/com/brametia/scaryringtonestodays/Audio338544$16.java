/*
 * Receives metadata fetched for one item and hands it to the activity's track info display. On any
 * error it still shows that item, with empty metadata, so the user always gets a result.
 */
package com.brametia.scaryringtonestodays;

final class Audio338544$16
  implements MetadataTask.MetadataCallback
{
  final Audio338544 audio;
  final AudioItem item;

  Audio338544$16(Audio338544 paramAudio338544, AudioItem paramAudioItem)
  {
    this.audio = paramAudio338544;
    this.item = paramAudioItem;
  }

  @Override
  public final void onMetadata(TrackMetadata paramShoutcastInfo)
  {
    this.audio.showTrackInfo(this.item, paramShoutcastInfo);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // only these two error codes carry the response text
    if ((paramInt == -3) || (paramInt == -1))
      this.audio.lastErrorHtml = paramString;
    // Empty metadata stands in for the failed fetch, so the item's own fields are still shown.
    this.audio.showTrackInfo(this.item, TrackMetadata.empty());
  }
}
