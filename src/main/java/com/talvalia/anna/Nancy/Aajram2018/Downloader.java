package com.talvalia.anna.Nancy.Aajram2018;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Asks a live stream's SHOUTcast server for its status page /7.html, whose body is
 * "currentListeners,status,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle".
 * execute(streamUri); the callback gets the statistics on the main thread. When they
 * can't be had it gets onTrackError and then DownloadResult.empty().
 */
public class Downloader extends MetadataTask<String, DownloadResult>
{
	/** The server answered with an error status; the page is its error page. */
	private static final int ERROR_STATUS = -1;
	/** The page could not be fetched at all; there is no page. */
	private static final int ERROR_NETWORK = -2;
	/** The page the server answered is not a 7.html status page. */
	private static final int ERROR_NOT_STATUS_PAGE = -3;

	/** SHOUTcast servers send the stream itself rather than 7.html to a client that isn't a browser. */
	private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36";

	/**
	 * Lazy and DOTALL: the statistics may span lines, and only the first body is read.
	 */
	private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	public interface ResultCallback
	{
		void onMetadataLoaded(DownloadResult result);

		/** html is the page that could not be read (null when none was fetched). */
		void onTrackError(String html, int code);
	}

	private final ResultCallback callback;
	private String errorHtml;
	private int errorCode;

	public Downloader(ResultCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected DownloadResult doInBackground(String... uris)
	{
		HttpURLConnection connection = null;
		try
		{
			final URL stream = new URL(uris[0]);
			// Only the stream's scheme, host and port are kept; a URL without a port gives -1,
			// which means the scheme's default port.
			connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
			connection.setRequestProperty("User-Agent", USER_AGENT);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				// An error response may have no error stream; read then gives "".
				errorHtml = read(connection.getErrorStream());
				errorCode = ERROR_STATUS;
				return null;
			}
			final String html = read(connection.getInputStream());
			final DownloadResult result = parse(html);
			if (result == null)
			{
				errorHtml = html;
				errorCode = ERROR_NOT_STATUS_PAGE;
			}
			return result;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			// errorHtml stays null here, since no page was fetched.
			errorCode = ERROR_NETWORK;
			return null;
		}
		finally
		{
			if (connection != null)
			{
				connection.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(DownloadResult result)
	{
		// The error goes out first, then an empty result, so the callback always gets
		// onMetadataLoaded.
		if (result == null)
		{
			callback.onTrackError(errorHtml, errorCode);
			result = DownloadResult.empty();
		}
		callback.onMetadataLoaded(result);
	}

	/** The statistics in a 7.html page, or null when it isn't one. */
	private static DownloadResult parse(String html)
	{
		final Matcher body = BODY.matcher(html);
		if (!body.find())
		{
			return null;
		}
		// Limit 7 keeps commas inside the song title: "5,1,10,100,4,128,A, B" gives the title "A,
		// B".
		final String[] fields = body.group(1).split(",", 7);
		if (fields.length != 7)
		{
			return null;
		}
		final int[] numbers = new int[6];
		try
		{
			// Only the first six fields are numbers; spaces around them are trimmed, and the title
			// is kept as sent.
			for (int i = 0; i < 6; i++)
			{
				numbers[i] = Integer.parseInt(fields[i].trim());
			}
		}
		catch (NumberFormatException e)
		{
			return null;
		}
		return new DownloadResult(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5], fields[6]);
	}

	private static String read(InputStream in) throws IOException
	{
		// getErrorStream may return null.
		if (in == null)
		{
			return "";
		}
		try
		{
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			final byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1)
			{
				out.write(buffer, 0, n);
			}
			return out.toString(StandardCharsets.UTF_8.name());
		}
		finally
		{
			in.close();
		}
	}
}
