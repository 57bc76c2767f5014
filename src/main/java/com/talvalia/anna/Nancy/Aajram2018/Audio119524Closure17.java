package com.talvalia.anna.Nancy.Aajram2018;

final class Audio119524Closure17 implements TrackInfoCallback {
	final Audio119524 activity;
	final AudioItem item;
	
	Audio119524Closure17(Audio119524 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

    @Override
	public final void onTrackInfo(TrackInfo trackinfo) {
    	// stop showing progress dialog
    	activity.removeDialog(3);
    	Audio119524.access$5100(activity);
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
		Audio119524.access$4900(activity);
		activity.showingTrackInfo = true;
		Audio119524.access$5300(activity);
		activity.showDialog(2);
	}

} // class Audio119524Closure17
