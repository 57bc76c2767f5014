package com.talvalia.anna.Nancy.Aajram2018;

final class Audio119534Closure18 implements Runnable {
    final AudioItem inputItem;
    final Audio119534 this_;

    Audio119534Closure18(Audio119534 audio119534, AudioItem inputItem) {
        this.this_ = audio119534;
        this.inputItem = inputItem;
    }

    @Override
    public final void run() {
        this.this_.removeDialog(3);
        Audio119534.access$5100(this.this_);
        Audio119534.access$5300(this.this_);
        this.this_.trackInfoTitle = this.inputItem.title;
        this.this_.trackInfoArtist = "";
        this.this_.trackInfoAlbum = "";
        this.this_.trackInfoYear = "";
        this.this_.trackInfoShoutcast = "";
        this.this_.trackInfoDescription = this.inputItem.description;
        Audio119534.access$4900(this.this_);
        this.this_.showingTrackInfo = true;
        this.this_.showDialog(2);
    }
}
