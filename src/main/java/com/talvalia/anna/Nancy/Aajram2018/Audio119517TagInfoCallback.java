/*
 * Handles a finished tag lookup: it clears the owner's task and item references and copies the
 * item's title and description, plus the tag artist, album and year, into the owner's track-info
 * fields. When trackinfo is null, those three fields are set to empty strings. It then closes
 * dialog 3 and opens dialog 2.
 */
package com.talvalia.anna.Nancy.Aajram2018;

final class Audio119517TagInfoCallback implements TrackInfoCallback {
	final Audio119517 owner;
	final AudioItem item;
	
	Audio119517TagInfoCallback(Audio119517 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
    @Override
	public final void onTrackInfo(TrackInfo trackinfo) {
    	// stop showing progress dialog
    	owner.removeDialog(3);
    	owner.trackInfoTask = null;
		owner.trackInfoTitle = item.title;
		if (trackinfo != null) {
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Tag lookups carry no stream statistics, so the stream section is always left empty.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.trackInfoItem = null;
		owner.showDialog(2);
	}

} // class Audio119517TagInfoCallback
