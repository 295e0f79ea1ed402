package com.brametia.scaryringtonestodays;

/**
 * Callback for MetadataTask
 */
final class TrackMetadataCallback 
	implements MetadataTask.MetadataCallback {
	/**
	 * Passes MetadataTask results to the activity's track info dialog.
	 */
	final Audio229134 owner;
	final AudioItem item;

	/**
	 * Constructor
	 * 
	 * @param owner the Activity using this callback
	 * @param item the AudioItem being loaded
	 */
	TrackMetadataCallback(Audio229134 owner, AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		owner.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String html, int responseCode) {
		// Only codes -3 and -1 record the response, and it blocks refetching that stream; other
		// failures allow retrying.
		if (responseCode == -3 ||
				   responseCode == -1) {
			owner.lastBadHtml = html;
		}
		owner.showTrackInfo(item, TrackMetadata.empty());
	}
}
