package com.talvalia.anna.Nancy.Aajram2018;

final class Audio119509$17 implements TrackInfoCallback
{
	final Audio119509 owner;
	final AudioItem item;

	Audio119509$17(Audio119509 audio, AudioItem audioItem)
	{
		this.owner = audio;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this.owner.removeDialog(3);
		Audio119509.access$5100(this.owner);
		this.owner.trackInfoTitle = this.item.title;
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
		Audio119509.access$4900(this.owner);
		this.owner.showingTrackInfo = true;
		Audio119509.access$5300(this.owner);
		this.owner.showDialog(2);
	}
}
