/*
 * Runs when a track-info lookup fails: it removes dialog 3 and shows a long toast saying the info
 * is unavailable.
 */
package com.talvalia.anna.Nancy.Aajram2018;

import android.widget.Toast;

final class Audio119527TrackInfoFailure implements Runnable {
   final Audio119527 owner;

   Audio119527TrackInfoFailure(Audio119527 owner) {
      this.owner = owner;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
