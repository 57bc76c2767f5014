/*
 * Fills the owner's track-info fields from tag data read for one audio item, then shows the
 * track-info dialog.
 */
package com.talvalia.anna.Nancy.Aajram2018;

final class Audio119509TagInfoCallback implements TrackInfoCallback
{
	final Audio119509 owner;
	final AudioItem item;

	Audio119509TagInfoCallback(Audio119509 audio, AudioItem audioItem)
	{
		this.owner = audio;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Dialog 3 is removed here, before dialog 2 is shown at the end.
		this.owner.removeDialog(3);
		this.owner.trackInfoTask = null;
		this.owner.trackInfoTitle = this.item.title;
		// A null result still opens the dialog, with artist, album and year set to empty strings.
		if(trackInfo != null)
		{
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}

		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.trackInfoItem = null;
		this.owner.showDialog(2);
	}
}
