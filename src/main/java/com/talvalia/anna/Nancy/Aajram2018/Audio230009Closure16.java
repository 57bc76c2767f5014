package com.talvalia.anna.Nancy.Aajram2018;

final class Audio230009Closure16 implements Downloader.ResultCallback
{
    final Audio230009 owner;

    final AudioItem item;

    Audio230009Closure16(Audio230009 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(DownloadResult result)
    {
        Audio230009.access$3100(owner, this.item, result);
    }

    @Override
    public final void onTrackError(String html, int errorCode)
    {
        switch (errorCode)
        {
            case -3:
            case -1:
            {
                owner.lastHtml = html;
                break;
            }
            default:
                break;
        }
    }
}
