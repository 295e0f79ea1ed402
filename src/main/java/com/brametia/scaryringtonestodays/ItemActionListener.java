package com.brametia.scaryringtonestodays;

/**
 * <p>Forwards track metadata callbacks for an item to the
 * activity.</p>
 */
final class ItemActionListener implements MetadataTask.MetadataCallback {
	
	//
	// Private members
	//
	
	/**
	 * <p>This <code>AudioItem</code> toward which the described action
	 * would be performed.</p>
	 */
	final AudioItem item;
	
	/**
	 * <p>The activity that handles the callbacks.</p>
	 */
	final Audio338551 owner;
	
	//
	// Constructors
	//
	
	/**
	 * <p>Constructor.</p>
	 */
	ItemActionListener(Audio338551 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	//
	// Public methods
	//
	
	/**
	 * <p>Receives the <code>TrackMetadata</code> callback.</p>
	 */
	@Override
	public final void onMetadata(TrackMetadata tm) {
		// Handle the action:
		owner.showTrackInfo(item, tm);
	}
	
	/**
	 * <p>Remembers the message of errors with status -3 or -1.</p>
	 */
	@Override
	public final void onError(String m, int status) {
		// Only statuses -3 and -1 are recorded. Any other error code is ignored.
		if ( (status == -3)
			|| (status == -1)
			)
		{
			// This only overwrites the owner's last message. The track info is shown below
			// without stream data.
			owner.lastBad7Html = m;
		}
		owner.showTrackInfo(item, TrackMetadata.empty());
	}
	
} // end final class ItemActionListener
