/*
 * Metadata callback that passes the result to showTrackInfo on the held Audio338556 instance for
 * the stored item; on an error it shows empty metadata instead, and for codes -3 or -1 first keeps
 * the error string in lastBadHtml.
 */
package com.brametia.scaryringtonestodays;

final class Audio338556$16 implements MetadataTask.MetadataCallback
{

    @Override
    public final void onMetadata(TrackMetadata trackmetadata)
    {
        activity.showTrackInfo(item, trackmetadata);
    }

    @Override
    public final void onError(String s, int i)
    {
        if(i == -3 || i == -1)
            activity.lastBadHtml = s;
        activity.showTrackInfo(item, TrackMetadata.empty());
    }

    final Audio338556 activity;
    final AudioItem item;

    Audio338556$16(Audio338556 audio338556_1, AudioItem audioitem)
    {
        super();
        activity = audio338556_1;
        item = audioitem;
    }
}
