package com.talvalia.anna.Nancy.Aajram2018;

final class Audio119527Closure17 implements TrackInfoCallback {
   final Audio119527 owner;
   final AudioItem item;

   Audio119527Closure17(Audio119527 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.owner.removeDialog(3);
      Audio119527.access$5100(this.owner);
      this.owner.trackInfoTitle = this.item.title;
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
      Audio119527.access$4900(this.owner);
      this.owner.showingTrackInfo = true;
      Audio119527.access$5300(this.owner);
      this.owner.showDialog(2);
   }
}
