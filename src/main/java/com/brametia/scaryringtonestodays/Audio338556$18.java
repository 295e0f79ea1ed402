/*
 * Runnable that closes dialog 3, clears pendingItem and shoutcastTask, and takes title and
 * description from the stored item. It sets artist, album, year and shoutcast text to empty
 * strings, resets the scroll position to 0 and opens dialog 2.
 */
package com.brametia.scaryringtonestodays;

final class Audio338556$18
    implements Runnable
{

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.pendingItem = null;
        activity.shoutcastTask = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    final Audio338556 activity;
    final AudioItem item;

    Audio338556$18(Audio338556 audio338556_1, AudioItem audioitem)
    {
        super();
        activity = audio338556_1;
        item = audioitem;
    }
}
