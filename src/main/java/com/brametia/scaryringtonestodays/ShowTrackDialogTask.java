package com.brametia.scaryringtonestodays;

/**
 * <p>Shows the item's own title and description for the current
 * track in a dialog, without further track info.</p>
 */
final class ShowTrackDialogTask implements Runnable {

	final Audio338551 owner;
	final AudioItem item;
	
	ShowTrackDialogTask(Audio338551 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		
		owner.pendingItem = null;
		owner.pendingTask = null;
		// All the display fields are reset, so nothing from an earlier track's info shows through.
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

} // end final class ShowTrackDialogTask
