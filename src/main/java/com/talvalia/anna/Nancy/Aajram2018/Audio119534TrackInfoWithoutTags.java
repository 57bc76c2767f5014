/*
 * Shows the owner's track info for an item whose tags are not read. It closes dialog 3, clears the
 * pending task and item, and uses the item's title and description. Artist, album, year and
 * shoutcast are left blank, the scroll is reset, and dialog 2 opens.
 */
package com.talvalia.anna.Nancy.Aajram2018;

final class Audio119534TrackInfoWithoutTags implements Runnable {
    final AudioItem item;
    final Audio119534 owner;

    Audio119534TrackInfoWithoutTags(Audio119534 audio119534, AudioItem item) {
        this.owner = audio119534;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.trackInfoTask = null;
        this.owner.trackInfoItem = null;
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
