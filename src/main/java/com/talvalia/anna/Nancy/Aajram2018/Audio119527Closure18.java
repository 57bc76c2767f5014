package com.talvalia.anna.Nancy.Aajram2018;

final class Audio119527Closure18 implements Runnable {
   final Audio119527 owner;
   final AudioItem item;

   Audio119527Closure18(Audio119527 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      Audio119527.access$5100(this.owner);
      Audio119527.access$5300(this.owner);
      this.owner.trackInfoTitle = this.item.title;
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      Audio119527.access$4900(this.owner);
      this.owner.showingTrackInfo = true;
      this.owner.showDialog(2);
   }
}
