package com.talvalia.anna.Nancy.Aajram2018;

final class Audio119517Closure18 implements Runnable {
	final Audio119517 activity;
	final AudioItem item;
	
	Audio119517Closure18(Audio119517 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Audio119517.access$5100(activity);
		// show track info using data from the audio item only
		Audio119517.access$5300(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio119517.access$4900(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

} // class Audio119517Closure18
