package com.brametia.scaryringtonestodays;

/**
 * Callback for loading a track info file.
 */
final class TrackInfoLoadCallback
	implements TrackInfoCallback {
	/**
	 * Fills the activity's track info fields from a loaded file and shows dialog 2.
	 */
	final Audio229134 owner;
	final AudioItem item;
	/** Constructor
	 * 
	 * @param owner the Activity displaying the track info
	 * @param item the AudioItem being displayed
	 */
	TrackInfoLoadCallback(Audio229134 owner, AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo result) {
		// The progress dialog is removed first; a null result shows the title and description
		// only.
		owner.removeDialog(3);
		owner.pendingItem = null;
		owner.trackInfoTitle = item.title;
		if (result != null) {
			owner.trackInfoArtist = result.artist;
			owner.trackInfoAlbum = result.album;
			owner.trackInfoYear = result.year;
		} else {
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
}
