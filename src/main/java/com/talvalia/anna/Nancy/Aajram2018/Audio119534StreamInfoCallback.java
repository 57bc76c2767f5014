/*
 * Hands a stream's Downloader results to the owner. Statistics go to showTrackInfo with the item,
 * even the empty result that follows an error. The page of a failed read is kept in lastBadHtml.
 */
package com.talvalia.anna.Nancy.Aajram2018;

final class Audio119534StreamInfoCallback implements Downloader.ResultCallback {
    final AudioItem item;
    final Audio119534 owner;

    Audio119534StreamInfoCallback(Audio119534 audio119534, AudioItem item) {
        this.owner = audio119534;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(DownloadResult filledInfo) {
        this.owner.showTrackInfo(this.item, filledInfo);
    }

    @Override
    public final void onTrackError(String html, int errorCode) {
        // Codes -1 (error status) and -3 (not a status page) come with a fetched page; -2 (network
        // failure) has none, so it is ignored.
        switch (errorCode) {
            case -3:
            case -1:
                this.owner.lastBadHtml = html;
                break;
            default:
                break;
        }
    }
}
