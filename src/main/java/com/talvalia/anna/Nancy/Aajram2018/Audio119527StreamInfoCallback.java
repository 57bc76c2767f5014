/*
 * Passes the downloader's results for one audio item back to its owner: loaded metadata goes to
 * showTrackInfo, and some error codes keep the returned page.
 */
package com.talvalia.anna.Nancy.Aajram2018;

final class Audio119527StreamInfoCallback implements Downloader.ResultCallback {
   final Audio119527 owner;
   final AudioItem item;

   Audio119527StreamInfoCallback(Audio119527 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onMetadataLoaded(DownloadResult result) {
      this.owner.showTrackInfo(this.item, result);
   }

   @Override
   public final void onTrackError(String html, int code) {
      // Codes -1 and -3 keep the returned page for later use.
      switch (code) {
         case -1:
         case -3:
            this.owner.lastBadHtml = html;
            break;
         // Any other code leaves the owner's lastBadHtml unchanged.
         default:
            return;
      }
   }
}
