package com.talvalia.anna.Nancy.Aajram2018;

final class Audio230009Closure17 implements TrackInfoCallback
{
    final Audio230009 owner;

    final AudioItem item;

    Audio230009Closure17(Audio230009 owner,final AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
        owner.removeDialog(3);

        Audio230009.access$5100(owner);

        owner.trackInfoTitle = item.title;

        if (trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        Audio230009.access$4900(owner);

        owner.showingTrackInfo = true;

        Audio230009.access$5300(owner);

        owner.showDialog(2);
    }
}
