/*
 * Forwards downloader results for one audio item to its owner: loaded metadata goes to
 * showTrackInfo with that item, error events -3 and -1 store the HTML in lastBadHtml, and other
 * events are ignored.
 */
package com.talvalia.anna.Nancy.Aajram2018;

final class Audio119531StreamInfoCallback implements Downloader.ResultCallback {
    final Audio119531 owner;
    final AudioItem item;

    Audio119531StreamInfoCallback(Audio119531 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(DownloadResult metadata) {
        this.owner.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onTrackError(String html, int event) {
        switch(event) {
            case -3: 
            case -1: {
                this.owner.lastBadHtml = html;
                break;
            }
            default: {
                break;
            }
        }
    }
}
