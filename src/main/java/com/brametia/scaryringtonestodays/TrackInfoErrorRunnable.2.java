package com.brametia.scaryringtonestodays;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user track info could not be fetched.
 */
final class TrackInfoErrorRunnable implements Runnable {

   @Override
   public final void run() {
      this.owner.removeDialog( 3 );
      // Needs the UI thread, as Toast and dialogs are touched here.
      Toast.makeText( this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
   }

   TrackInfoErrorRunnable( Audio338548 pThis ) {
      this.owner = pThis;
   }

   final Audio338548 owner;

}
