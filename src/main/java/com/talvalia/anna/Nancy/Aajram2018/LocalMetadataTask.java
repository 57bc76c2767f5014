/*
 * Reads artist, album and year of the first given path or URL on a worker thread and hands them,
 * or null on failure, to the callback on the main thread.
 */
package com.talvalia.anna.Nancy.Aajram2018;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track from a file path or an http(s) URL.
 */
public class LocalMetadataTask extends MetadataTask<String, TrackInfo>
{
	private final TrackInfoCallback callback;

	public LocalMetadataTask(TrackInfoCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(String... uris)
	{
		final String uri = uris[0];
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			if (uri.startsWith("http://") || uri.startsWith("https://"))
			{
				// The map form takes a network URL with request headers, here none; the
				// one-argument form is for file paths.
				retriever.setDataSource(uri, new HashMap<String, String>());
			}
			else
			{
				retriever.setDataSource(uri);
			}
			return readTags(retriever);
		}
		catch (RuntimeException e)
		{
			e.printStackTrace();
			return null;
		}
		finally
		{
			release(retriever);
		}
	}

	@Override
	protected void onPostExecute(TrackInfo trackInfo)
	{
		callback.onTrackInfo(trackInfo);
	}
}
