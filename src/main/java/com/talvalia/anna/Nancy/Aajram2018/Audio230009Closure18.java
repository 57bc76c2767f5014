package com.talvalia.anna.Nancy.Aajram2018;

final class Audio230009Closure18 implements Runnable
{
    final Audio230009 owner;

    final AudioItem item;

    Audio230009Closure18(Audio230009 owner, final AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);

        Audio230009.access$5100(owner);

        Audio230009.access$5300(owner);

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        Audio230009.access$4900(owner);

        owner.showingTrackInfo = true;

        owner.showDialog(2);
    }
}
