package com.talvalia.anna.Nancy.Aajram2018;

final class Audio119531Closure16 implements Downloader.ResultCallback {
    final Audio119531 nowPlaying;
    final AudioItem item;

    Audio119531Closure16(Audio119531 nowPlaying, AudioItem item) {
        this.nowPlaying = nowPlaying;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(DownloadResult metadata) {
        Audio119531.access$3100(this.nowPlaying, this.item, metadata);
    }

    @Override
    public final void onTrackError(String html, int event) {
        switch(event) {
            case -3: 
            case -1: {
                this.nowPlaying.lastBadHtml = html;
                break;
            }
            default: {
                break;
            }
        }
    }
}
