/*
 * Robolectric tests for Downloader, which reads a stream server's statistics page, and for
 * AssetInfoTask and LocalMetadataTask, which read tags through MediaMetadataRetriever. Both kinds
 * of callback append what they receive to one shared calls list, so each test checks the results
 * in order. run executes an AsyncTask, waits for its background work, then idles the main looper
 * so the callbacks on that looper run before the asserts. stream starts a local HTTP server that
 * gives the same status and body for every path and records each request.
 */
package com.talvalia.anna.Nancy.Aajram2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
	private HttpServer server;
	/**
	 * Holds each request's path and User-Agent, so the test can check what Downloader requested.
	 */
	private final List<String> requests = new ArrayList<>();
	/**
	 * Holds each callback argument in arrival order: DownloadResult or TrackInfo objects, or
	 * "code:html" strings for errors.
	 */
	private final List<Object> calls = new ArrayList<>();

	private final Downloader.ResultCallback streamCallback = new Downloader.ResultCallback()
	{
		@Override
		public void onMetadataLoaded(DownloadResult result)
		{
			calls.add(result);
		}

		@Override
		public void onTrackError(String html, int code)
		{
			calls.add(code + ":" + html);
		}
	};

	private final TrackInfoCallback tagCallback = new TrackInfoCallback()
	{
		@Override
		public void onTrackInfo(TrackInfo trackInfo)
		{
			calls.add(trackInfo);
		}
	};

	@After
	public void stopServer()
	{
		if (server != null)
		{
			server.stop(0);
		}
	}

	/** A stream on a local server whose every page answers with this status and body. */
	private String stream(final int status, final String page) throws Exception
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requests.add(exchange.getRequestURI().getPath() + " " + exchange.getRequestHeaders().getFirst("User-Agent"));
			final byte[] body = page.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(status, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// The URL names ";stream.mp3", but the first test shows that Downloader requests /7.html
		// on the same host.
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
	}

	@SafeVarargs
	private final <P> void run(AsyncTask<P, ?, ?> task, P... params) throws Exception
	{
		// get() waits only for the background work, and without idle() the results posted to the
		// main looper would never reach calls.
		task.execute(params).get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void sevenHtmlGivesTheStreamStatisticsAndSongTitle() throws Exception
	{
		// The body gives 12,1,40,100,9,128 as current, status, peak, max, unique and bitrate. The
		// title is everything after the sixth comma, so its own comma in "Ah W Noss, Live" is
		// kept.
		run(new Downloader(streamCallback), stream(200,
			"<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>12,1,40,100,9,128,Nancy Ajram - Ah W Noss, Live</body></html>"));
		assertEquals(1, calls.size());
		final DownloadResult result = (DownloadResult) calls.get(0);
		assertEquals("Nancy Ajram - Ah W Noss, Live", result.getSongTitle());
		assertEquals(12, result.currentListeners);
		assertEquals(1, result.status);
		assertEquals(40, result.peakListeners);
		assertEquals(100, result.maxListeners);
		assertEquals(9, result.uniqueListeners);
		assertEquals(128, result.bitrate);
		// The request must be for /7.html with a User-Agent that starts with "Mozilla/".
		assertTrue(requests.get(0), requests.get(0).startsWith("/7.html Mozilla/"));
	}

	@Test
	public void unreadablePagesGiveTheirHtmlAndCodeThenTheEmptyResult() throws Exception
	{
		final String notStatus = "<html><body>It works!</body></html>";
		run(new Downloader(streamCallback), stream(200, notStatus));
		server.stop(0);
		run(new Downloader(streamCallback), stream(404, "no such page"));
		server.stop(0);
		final int closedPort;
		// Binding to port 0 and closing the socket right away gives a port that was free a moment
		// ago, so the connection is expected to be refused.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
		{
			closedPort = socket.getLocalPort();
		}
		run(new Downloader(streamCallback), "http://127.0.0.1:" + closedPort + "/");
		// Each failure gives an error callback followed by the empty result: -3 for a 200 page
		// that is not statistics, -1 for an HTTP error with its body, and -2 with null html when
		// no connection is made.
		assertEquals("-3:" + notStatus, calls.get(0));
		assertEquals("-1:no such page", calls.get(2));
		assertEquals("-2:null", calls.get(4));
		for (int i = 1; i < 6; i += 2)
		{
			// assertSame requires DownloadResult.empty() to return one shared instance.
			assertSame(DownloadResult.empty(), calls.get(i));
		}
		assertEquals(6, calls.size());
	}

	@Test
	public void tagsAreReadFromAnAsset() throws Exception
	{
		final File file = File.createTempFile("track", ".mp3");
		try (FileOutputStream out = new FileOutputStream(file))
		{
			out.write(new byte[64]);
		}
		// The asset covers bytes 16 to 47 of the 64-byte file. The DataSource uses the same
		// descriptor, offset and length, so the shadow matches the registered tags to what the
		// task reads.
		final AssetFileDescriptor asset = new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 16, 32);
		final DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), 16, 32);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Nancy Ajram");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Nancy 9");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2017");
		run(new AssetInfoTask(tagCallback), asset);
		final TrackInfo info = (TrackInfo) calls.get(0);
		assertEquals("Nancy Ajram", info.artist);
		assertEquals("Nancy 9", info.album);
		assertEquals("2017", info.year);
		// the task owns the descriptor the screen opened for it
		assertFalse(asset.getFileDescriptor().valid());
	}

	@Test
	public void aFileWithoutTagsGivesNullTagsAndAnUnreadableOneNoInfo() throws Exception
	{
		// The shadow throws for this path. The untagged path has no metadata registered, so each
		// of its keys reads as null.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/sdcard/broken.mp3"), new IllegalArgumentException("bad file"));
		run(new LocalMetadataTask(tagCallback), "/sdcard/untagged.mp3");
		run(new LocalMetadataTask(tagCallback), "/sdcard/broken.mp3");
		final TrackInfo untagged = (TrackInfo) calls.get(0);
		assertNull(untagged.artist);
		assertNull(untagged.album);
		assertNull(untagged.year);
		// An unreadable file still calls back, but with null instead of a TrackInfo.
		assertNull(calls.get(1));
	}
}
