/*
 * Runnable that fills the owner's track-info fields from the item alone, with its title and
 * description and blank artist, album, year and Shoutcast text. It removes dialog 3, sets
 * showingTrackInfo and shows dialog 2.
 */
package com.brametia.scaryringtonestodays;

final class TrackInfoFallback implements Runnable {

   @Override
   public final void run() {
      this.owner.removeDialog( 3 );
      this.owner.showHideMarquees();
      this.owner.enableShoutcastMetadata();
      this.owner.trackInfoTitle = this.item.title;
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      this.owner.enableDisableInfoButtons();
      this.owner.showingTrackInfo = true;
      this.owner.showDialog( 2 );
   }

   TrackInfoFallback( Audio338548 pThis, AudioItem item2 ) {
      this.owner = pThis;
      this.item = item2;
   }

   final Audio338548 owner;
   final AudioItem item;

}
