package com.talvalia.anna.Nancy.Aajram2018;

final class Audio119534Closure16 implements Downloader.ResultCallback {
    final AudioItem inputItem;
    final Audio119534 this_;

    Audio119534Closure16(Audio119534 audio119534, AudioItem inputItem) {
        this.this_ = audio119534;
        this.inputItem = inputItem;
    }

    @Override
    public final void onMetadataLoaded(DownloadResult filledInfo) {
        Audio119534.access$3100(this.this_, this.inputItem, filledInfo);
    }

    @Override
    public final void onTrackError(String message, int errorCode) {
        switch (errorCode) {
            case -3:
            case -1:
                this.this_.lastBadHtml = message;
                break;
            default:
                break;
        }
    }
}
