package com.talvalia.anna.Nancy.Aajram2018;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the tasks behind the track-info dialog: the live-stream statistics
 * (Downloader) and the tags of an asset or a file (AssetInfoTask, LocalMetadataTask).
 * The screens keep the running one to cancel it.
 */
public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
	/** The artist, album and year tags of the retriever's source; a missing tag is null. */
	static TrackInfo readTags(MediaMetadataRetriever retriever)
	{
		final TrackInfo info = new TrackInfo();
		info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		return info;
	}

	static void release(MediaMetadataRetriever retriever)
	{
		try
		{
			retriever.release();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
}
