/*
 * Fills the owner's track-info fields for one item from its tags, with title and description taken
 * from the item. It then clears the pending task and item, resets the scroll, and swaps dialog 3
 * for dialog 2.
 */
package com.talvalia.anna.Nancy.Aajram2018;

final class Audio119534TagInfoCallback implements TrackInfoCallback {
    final AudioItem item;
    final Audio119534 owner;

    Audio119534TagInfoCallback(Audio119534 audio119534, AudioItem item) {
        this.owner = audio119534;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo filledInfo) {
        this.owner.removeDialog(3);
        this.owner.trackInfoTask = null;
        this.owner.trackInfoTitle = this.item.title;
        // A null result still shows the dialog, with blank artist, album and year in place of
        // nulls.
        if (filledInfo != null) {
            this.owner.trackInfoArtist = filledInfo.artist;
            this.owner.trackInfoAlbum = filledInfo.album;
            this.owner.trackInfoYear = filledInfo.year;
        } else {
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
