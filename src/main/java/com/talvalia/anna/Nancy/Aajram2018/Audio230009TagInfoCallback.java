/*
 * Copies a TrackInfo result for one AudioItem into the owner's track-info fields, closes dialog 3
 * and opens dialog 2.
 */
package com.talvalia.anna.Nancy.Aajram2018;

final class Audio230009TagInfoCallback implements TrackInfoCallback
{
    final Audio230009 owner;

    final AudioItem item;

    Audio230009TagInfoCallback(Audio230009 owner,final AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
        owner.removeDialog(3);

        owner.trackInfoTask = null;

        owner.trackInfoTitle = item.title;

        // A null result leaves artist, album and year as empty strings instead of null.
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

        owner.trackInfoScrollY = 0;

        owner.showingTrackInfo = true;

        owner.trackInfoItem = null;

        // The fields are all set before this call, so the dialog reads the values for this item.
        owner.showDialog(2);
    }
}
