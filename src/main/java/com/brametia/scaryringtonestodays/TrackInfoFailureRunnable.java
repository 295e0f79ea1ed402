package com.brametia.scaryringtonestodays;

/**
 * Runnable to run when track info fails to load.
 */
final class TrackInfoFailureRunnable
	implements Runnable {
	/**
	 * Shows the title-only info dialog after an asset could not be opened.
	 */
	final Audio229134 owner;
	final AudioItem item;
	/** Constructor
	 * 
	 * @param owner the Activity displaying the track info
	 * @param item the AudioItem being displayed
	 */
	TrackInfoFailureRunnable(Audio229134 owner,
							 AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// Clears the pending state so the next info request starts a new task.
		owner.removeDialog(3);
		owner.pendingItem = null;
		owner.pendingTask = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
