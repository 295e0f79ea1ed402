/*
 * Passes metadata fetched for one AudioItem back to its owner to describe that track; on an error
 * it may store the bad HTML, then describes the track with empty metadata.
 */
package com.brametia.scaryringtonestodays;

final class ShoutcastMetadataCallback implements MetadataTask.MetadataCallback {

   @Override
   public final void onMetadata( TrackMetadata metadata ) {
      this.owner.describeTrack( this.item, metadata );
   }

   @Override
   public final void onError( String badHtml, int responseCode ) {
      // Only response codes -3 and -1 keep the bad HTML on the owner, but every error still
      // describes the track.
      if ( responseCode == -3 || responseCode == -1 ) {
         this.owner.lastBadHtml = badHtml;
      }
      this.owner.describeTrack( this.item, TrackMetadata.empty() );
   }

   ShoutcastMetadataCallback( Audio338548 pThis, AudioItem item ) {
      this.owner = pThis;
      this.item = item;
   }

   final Audio338548 owner;
   final AudioItem item;

}
