/*
 * Fills the owner's track-info fields from the item and the loaded TrackInfo, then shows dialog 2
 * in place of dialog 3. A null TrackInfo leaves artist, album and year blank.
 */
package com.brametia.scaryringtonestodays;

final class TrackInfoLoadedCallback implements TrackInfoCallback {

   @Override
   public final void onTrackInfo( TrackInfo trackInfo ) {
      this.owner.removeDialog( 3 );
      this.owner.showHideMarquees();
      this.owner.trackInfoTitle = this.item.title;
      if ( trackInfo != null ) {
         this.owner.trackInfoArtist = trackInfo.artist;
         this.owner.trackInfoAlbum = trackInfo.album;
         this.owner.trackInfoYear = trackInfo.year;
      } else {
         this.owner.trackInfoArtist = "";
         this.owner.trackInfoAlbum = "";
         this.owner.trackInfoYear = "";
      }
      // The Shoutcast text is always cleared here, because enableShoutcastMetadata runs only after
      // every field is set.
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      this.owner.enableDisableInfoButtons();
      this.owner.showingTrackInfo = true;
      this.owner.enableShoutcastMetadata();
      this.owner.showDialog( 2 );
   }

   TrackInfoLoadedCallback( Audio338548 pThis, AudioItem item2 ) {
      this.owner = pThis;
      this.item = item2;
   }

   final Audio338548 owner;
   final AudioItem item;

}
