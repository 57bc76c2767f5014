package com.talvalia.anna.Nancy.Aajram2018;

final class Audio119531Closure17 implements TrackInfoCallback {
    final Audio119531 nowPlaying;
    final AudioItem item;

    Audio119531Closure17(Audio119531 nowPlaying, AudioItem item) {
        this.nowPlaying = nowPlaying;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.nowPlaying.removeDialog(3);
        Audio119531.access$5100(this.nowPlaying);
        this.nowPlaying.trackInfoTitle = this.item.title;
        if(info != null) {
            this.nowPlaying.trackInfoArtist = info.artist;
            this.nowPlaying.trackInfoAlbum = info.album;
            this.nowPlaying.trackInfoYear = info.year;
        }
        else {
            this.nowPlaying.trackInfoArtist = "";
            this.nowPlaying.trackInfoAlbum = "";
            this.nowPlaying.trackInfoYear = "";
        }

        this.nowPlaying.trackInfoShoutcast = "";
        this.nowPlaying.trackInfoDescription = this.item.description;
        Audio119531.access$4900(this.nowPlaying);
        this.nowPlaying.showingTrackInfo = true;
        Audio119531.access$5300(this.nowPlaying);
        this.nowPlaying.showDialog(2);
    }
}
