package com.talvalia.anna.Nancy.Aajram2018;

final class Audio119524Closure16 implements Downloader.ResultCallback {
	final Audio119524 activity;
	final AudioItem item;
	
	Audio119524Closure16(Audio119524 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(DownloadResult result) {
		// handle track data
		Audio119524.access$3100(activity, item, result);
	}

	@Override
	public final void onTrackError(String html, int error) {
		switch (error) {
			case -3:
			case -1:
				// store last erroneous page
				activity.lastBadHtml = html;
				break;
			default:
				break;
		}
	}
	
} // class Audio119524Closure16
