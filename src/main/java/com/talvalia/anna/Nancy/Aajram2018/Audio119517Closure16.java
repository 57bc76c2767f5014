package com.talvalia.anna.Nancy.Aajram2018;

final class Audio119517Closure16 implements Downloader.ResultCallback {
	final Audio119517 activity;
	final AudioItem item;
	
	Audio119517Closure16(Audio119517 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(DownloadResult result) {
		// handle track data
		Audio119517.access$3100(activity, item, result);
	}

	@Override
	public final void onTrackError(String html, int error) {
		switch (error) {
			case -3:
			case -1:
				// store last bad page
				activity.lastBadHtml = html;
				break;
			default:
				break;
		}
	}
	
} // class Audio119517Closure16
