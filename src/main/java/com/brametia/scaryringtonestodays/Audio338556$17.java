/*
 * Track-info callback that closes dialog 3, clears pendingItem and shoutcastTask, and fills the
 * track-info fields of the held Audio338556 instance before opening dialog 2. Title and
 * description come from the stored item; artist, album and year come from trackinfo, or are set to
 * empty strings when it is null.
 */
package com.brametia.scaryringtonestodays;

final class Audio338556$17 implements TrackInfoCallback
{

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        activity.pendingItem = null;
        activity.trackInfoTitle = item.title;
        if(trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.shoutcastTask = null;
        activity.showDialog(2);
    }

    final Audio338556 activity;
    final AudioItem item;

    Audio338556$17(Audio338556 audio338556_1, AudioItem audioitem)
    {
        super();
        activity = audio338556_1;
        item = audioitem;
    }
}
