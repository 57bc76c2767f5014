/*
 * Shows track info for one item without tag data: it removes dialog 3, clears the pending task,
 * and opens dialog 2 with the item's title and description.
 */
package com.talvalia.anna.Nancy.Aajram2018;

final class Audio119527TrackInfoWithoutTags implements Runnable {
   final Audio119527 owner;
   final AudioItem item;

   Audio119527TrackInfoWithoutTags(Audio119527 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      this.owner.trackInfoTask = null;
      this.owner.trackInfoItem = null;
      this.owner.trackInfoTitle = this.item.title;
      // The tag fields are blanked so no values from an earlier track remain.
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      this.owner.trackInfoScrollY = 0;
      this.owner.showingTrackInfo = true;
      this.owner.showDialog(2);
   }
}
