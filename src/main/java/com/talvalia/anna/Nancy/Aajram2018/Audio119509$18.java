package com.talvalia.anna.Nancy.Aajram2018;

final class Audio119509$18 implements Runnable
{
	final Audio119509 owner;
	final AudioItem item;

	Audio119509$18(Audio119509 audio, AudioItem audioItem)
	{
		this.owner = audio;
		this.item = audioItem;
	}

	@Override
	public final void run()
	{
		this.owner.removeDialog(3);
		Audio119509.access$5100(this.owner);
		Audio119509.access$5300(this.owner);
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		Audio119509.access$4900(this.owner);
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
