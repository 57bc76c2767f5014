/*
 * Copies one audio item's tag lookup result into the owner's track-info fields, then removes
 * dialog 3 and shows dialog 2 with those fields.
 */
package com.talvalia.anna.Nancy.Aajram2018;

final class Audio119527TagInfoCallback implements TrackInfoCallback {
   final Audio119527 owner;
   final AudioItem item;

   Audio119527TagInfoCallback(Audio119527 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.owner.removeDialog(3);
      this.owner.trackInfoTask = null;
      this.owner.trackInfoTitle = this.item.title;
      // A null result still opens the info dialog, with artist, album and year set to empty
      // strings instead of keeping values from an earlier track.
      if(info != null) {
         this.owner.trackInfoArtist = info.artist;
         this.owner.trackInfoAlbum = info.album;
         this.owner.trackInfoYear = info.year;
      } else {
         this.owner.trackInfoArtist = "";
         this.owner.trackInfoAlbum = "";
         this.owner.trackInfoYear = "";
      }

      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      this.owner.trackInfoScrollY = 0;
      this.owner.showingTrackInfo = true;
      this.owner.trackInfoItem = null;
      this.owner.showDialog(2);
   }
}
