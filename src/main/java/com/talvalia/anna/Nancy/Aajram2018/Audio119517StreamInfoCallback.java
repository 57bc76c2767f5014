/*
 * Forwards download results for one audio item to its owner: loaded metadata goes to the owner's
 * showTrackInfo, and for error codes -3 and -1 the page text is kept in the owner's lastBadHtml.
 */
package com.talvalia.anna.Nancy.Aajram2018;

final class Audio119517StreamInfoCallback implements Downloader.ResultCallback {
	final Audio119517 owner;
	final AudioItem item;
	
	Audio119517StreamInfoCallback(Audio119517 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(DownloadResult result) {
		// handle track data
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onTrackError(String html, int error) {
		switch (error) {
			case -3:
			case -1:
				// store last bad page
				owner.lastBadHtml = html;
				break;
			default:
				break;
		}
	}
	
} // class Audio119517StreamInfoCallback
