package com.talvalia.anna.Nancy.Aajram2018;

/**
 * Gets the tags that AssetInfoTask or LocalMetadataTask read, on the main thread;
 * null when the track could not be read.
 */
public interface TrackInfoCallback
{
	/**
	 * trackInfo may be null; check before reading the tags.
	 */
	void onTrackInfo(TrackInfo trackInfo);
}
