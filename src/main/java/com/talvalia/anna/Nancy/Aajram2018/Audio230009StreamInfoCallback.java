/*
 * Handles downloader results for one AudioItem on behalf of an Audio230009. It passes loaded
 * metadata with the item to showTrackInfo, keeps the returned HTML in owner.lastBadHtml for error
 * codes -3 and -1, and ignores other codes.
 */
package com.talvalia.anna.Nancy.Aajram2018;

final class Audio230009StreamInfoCallback implements Downloader.ResultCallback
{
    final Audio230009 owner;

    final AudioItem item;

    Audio230009StreamInfoCallback(Audio230009 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(DownloadResult result)
    {
        owner.showTrackInfo(this.item, result);
    }

    @Override
    public final void onTrackError(String html, int errorCode)
    {
        switch (errorCode)
        {
            case -3:
            case -1:
            {
                owner.lastBadHtml = html;
                break;
            }
            default:
                break;
        }
    }
}
