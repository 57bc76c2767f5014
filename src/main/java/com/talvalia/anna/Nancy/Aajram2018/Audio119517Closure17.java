package com.talvalia.anna.Nancy.Aajram2018;

final class Audio119517Closure17 implements TrackInfoCallback {
	final Audio119517 activity;
	final AudioItem item;
	
	Audio119517Closure17(Audio119517 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
    @Override
	public final void onTrackInfo(TrackInfo trackinfo) {
    	// stop showing progress dialog
    	activity.removeDialog(3);
    	Audio119517.access$5100(activity);
		activity.trackInfoTitle = item.title;
		if (trackinfo != null) {
			activity.trackInfoArtist = trackinfo.artist;
			activity.trackInfoAlbum = trackinfo.album;
			activity.trackInfoYear = trackinfo.year;
		}
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio119517.access$4900(activity);
		activity.showingTrackInfo = true;
		Audio119517.access$5300(activity);
		activity.showDialog(2);
	}

} // class Audio119517Closure17
