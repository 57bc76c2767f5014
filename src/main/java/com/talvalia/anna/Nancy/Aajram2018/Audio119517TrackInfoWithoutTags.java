/*
 * Runnable that closes the owner's dialog 3, drops the pending task and item, and opens dialog 2
 * with only the item's title and description; the artist, album, year and stream fields are
 * blanked and the scroll is reset to the top.
 */
package com.talvalia.anna.Nancy.Aajram2018;

final class Audio119517TrackInfoWithoutTags implements Runnable {
	final Audio119517 owner;
	final AudioItem item;
	
	Audio119517TrackInfoWithoutTags(Audio119517 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		// show track info using data from the audio item only
		owner.trackInfoItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

} // class Audio119517TrackInfoWithoutTags
