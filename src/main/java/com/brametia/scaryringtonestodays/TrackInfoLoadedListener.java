package com.brametia.scaryringtonestodays;

/**
 * <p>Shows the track info loaded for a track, together with the
 * item's own title and description, in a dialog.</p>
 */
final class TrackInfoLoadedListener implements TrackInfoCallback {

	final Audio338551 owner;
	final AudioItem item;
	
	TrackInfoLoadedListener(Audio338551 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is closed before dialog 2 opens, so only one of them is shown at a time.
		owner.removeDialog(3);
		owner.pendingItem = null;
		owner.trackInfoTitle = item.title;
		// Get data from loaded track info if possible:
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			// Without loaded info, these fields are cleared so values from an earlier track are
			// not shown.
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingTask = null;
		owner.showDialog(2);
	}

} // end final class TrackInfoLoadedListener
