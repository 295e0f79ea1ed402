/*
 * Passes metadata for one captured AudioItem to the Audio338554 screen through showTrackInfo, and
 * records some error messages.
 */
package com.brametia.scaryringtonestodays;

final class Audio338554$16 implements MetadataFetchTask.MetadataCallback
{
	final Audio338554 audio;
	final AudioItem item;
	Audio338554$16(Audio338554 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(TrackMetadata metadata) {
		audio.showTrackInfo(item, metadata);
	}
	
	@Override
	public final void onError(String str, int code)
	{
		// Only codes -3 and -1 store the message; any other code is ignored and metadataError
		// keeps its earlier value.
		if (code == -3 || code == -1) {
			audio.metadataError = str;
		}
	}
}
