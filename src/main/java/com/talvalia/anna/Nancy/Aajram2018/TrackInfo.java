package com.talvalia.anna.Nancy.Aajram2018;

/**
 * The tags of a track that the track-info dialog shows.
 */
public class TrackInfo
{
	/**
	 * Each field is null until it is set.
	 */
	public String artist;
	public String album;
	public String year;
}
