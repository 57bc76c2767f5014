/*
 * Shows the track-info dialog using only the item's title and description. It closes dialog 3,
 * clears the pending task and item, empties the tag fields, resets the scroll and opens dialog 2,
 * the same end state as the tag callback with a null TrackInfo.
 */
package com.talvalia.anna.Nancy.Aajram2018;

final class Audio230009TrackInfoWithoutTags implements Runnable
{
    final Audio230009 owner;

    final AudioItem item;

    Audio230009TrackInfoWithoutTags(Audio230009 owner, final AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);

        owner.trackInfoTask = null;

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
}
