/*
 * Runs on the UI handler when an asset's file descriptor cannot be opened. It closes the progress
 * dialog and shows the info dialog with only the item's title and description, clearing every
 * other field.
 */
package com.brametia.scaryringtonestodays;

final class Audio229128$17 implements Runnable {
final Audio229128 activity;
final AudioItem item;
Audio229128$17(final Audio229128 activity, final AudioItem item) {
    this.activity = activity;
    this.item = item;
}
@Override
public final void run() {
    activity.removeDialog(3);
    activity.pendingItem = null;
    activity.trackInfoTask = null;
    activity.trackTitle = item.title;
    activity.trackArtist = "";
    activity.trackAlbum = "";
    activity.trackYear = "";
    activity.trackShoutcast = "";
    activity.trackDescription = item.description;
    activity.scrollY = 0;
    activity.showingTrackInfo = true;
    activity.showDialog(2);
}
}
