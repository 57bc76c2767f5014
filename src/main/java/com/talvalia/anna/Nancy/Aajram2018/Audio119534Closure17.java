package com.talvalia.anna.Nancy.Aajram2018;

final class Audio119534Closure17 implements TrackInfoCallback {
    final AudioItem inputItem;
    final Audio119534 this_;

    Audio119534Closure17(Audio119534 audio119534, AudioItem inputItem) {
        this.this_ = audio119534;
        this.inputItem = inputItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo filledInfo) {
        this.this_.removeDialog(3);
        Audio119534.access$5100(this.this_);
        this.this_.trackInfoTitle = this.inputItem.title;
        if (filledInfo != null) {
            this.this_.trackInfoArtist = filledInfo.artist;
            this.this_.trackInfoAlbum = filledInfo.album;
            this.this_.trackInfoYear = filledInfo.year;
        } else {
            this.this_.trackInfoArtist = "";
            this.this_.trackInfoAlbum = "";
            this.this_.trackInfoYear = "";
        }
        this.this_.trackInfoShoutcast = "";
        this.this_.trackInfoDescription = this.inputItem.description;
        Audio119534.access$4900(this.this_);
        this.this_.showingTrackInfo = true;
        Audio119534.access$5300(this.this_);
        this.this_.showDialog(2);
    }
}
