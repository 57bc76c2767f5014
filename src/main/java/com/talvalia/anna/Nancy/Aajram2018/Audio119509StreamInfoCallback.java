/*
 * Passes downloader results for one audio item back to its owning Audio119509, which shows the
 * loaded metadata as track info.
 */
package com.talvalia.anna.Nancy.Aajram2018;

final class Audio119509StreamInfoCallback implements Downloader.ResultCallback
{
	final Audio119509 owner;
	final AudioItem item;

	Audio119509StreamInfoCallback(Audio119509 audio, AudioItem audioItem)
	{
		this.owner = audio;
		this.item = audioItem;
	}

		@Override
		public final void onMetadataLoaded(DownloadResult metadata) { this.owner.showTrackInfo(this.item, metadata); }

		@Override
		public final void onTrackError(String html, int errorCode)
		{
			// Only codes -3 and -1 keep the html on the owner; others do nothing.
			switch(errorCode)
			{
			case -3:
			case -1:
				this.owner.lastBadHtml = html; return;
			case -2:
			default:
			}
			
		}
}
