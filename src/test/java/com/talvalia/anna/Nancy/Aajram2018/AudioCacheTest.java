/*
 * Tests AudioCacheService under Robolectric by sending it start intents and fetching URLs from a
 * local HTTP server. When the cache service starts a helper service, runHelper runs it
 * synchronously on the test thread and then idles the main looper so that its broadcasts are
 * recorded. Each test checks the outcome in three places: the files on disk, the service's item
 * map, and the action of the last broadcast. AsyncTask work runs inline, so results are ready when
 * the call returns.
 */
package com.talvalia.anna.Nancy.Aajram2018;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.talvalia.anna.Nancy.Aajram2018.AudioCacheService.Action;
import com.talvalia.anna.Nancy.Aajram2018.AudioCacheService.BroadcastAction;
import com.talvalia.anna.Nancy.Aajram2018.AudioCacheService.IntentKey;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
	/**
	 * Served for any path ending in .mp3; the download test compares the stored file with these
	 * bytes, byte for byte.
	 */
	private static final byte[] SONG = "ID3 not really a song".getBytes();

	private final Application app = RuntimeEnvironment.getApplication();
	private HttpServer server;
	private String base;
	/**
	 * Written on the server's handler thread and read on the test thread, so it is volatile.
	 */
	private volatile String accept;
	private AudioCacheService cache;

	@Before
	public void setUp() throws Exception {
		// The storage test later switches this to read-only, after it has seeded its cache entry.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Port 0 lets the system choose a free port, so base is built from the bound address after
		// start.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			accept = exchange.getRequestHeaders().getFirst("Accept");
			String path = exchange.getRequestURI().getPath();
			// For example, /song.mp3 gets SONG as audio/mpeg with status 200, /page gets an HTML
			// body with status 200, and /gone.mp3 gets status 404.
			byte[] body = path.endsWith(".mp3") ? SONG : "<html>not found</html>".getBytes();
			exchange.getResponseHeaders().set("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "text/html; charset=utf-8");
			exchange.sendResponseHeaders(path.startsWith("/gone") ? 404 : 200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		Intent bind = new Intent(app, AudioCacheService.class);
		// The binder holds the service only weakly, so the cache field keeps the strong reference
		// for the test's lifetime.
		cache = ((ServiceBinder<AudioCacheService>) Robolectric.buildService(AudioCacheService.class, bind).create().get()
				.onBind(bind)).serviceReference.get();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private void send(String action, String extra, String value) {
		// Every command uses flags 0 and start id 1.
		cache.onStartCommand(new Intent(action).putExtra(extra, value), 0, 1);
	}

	/** Runs the helper service that the cache service started last, as the system would, then delivers its broadcasts. */
	private void runHelper() throws Exception {
		// Each call takes one queued start from the shadow, so a later null shows that no further
		// helper was started.
		Intent intent = shadowOf(app).getNextStartedService();
		Service helper = Robolectric.buildService(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent)
				.create().get();
		// onHandleIntent is protected, so the test calls it by reflection instead of through the
		// service's worker thread.
		ReflectionHelpers.callInstanceMethod(helper, "onHandleIntent", ReflectionHelpers.ClassParameter.from(Intent.class, intent));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent lastBroadcast() {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		return sent.get(sent.size() - 1);
	}

	@Test
	public void downloadStoresTheFileOnceAndDeleteRemovesIt() throws Exception {
		String url = base + "/song.mp3";
		send(Action.DOWNLOAD, IntentKey.FROM_URI, url);
		runHelper();
		File file = new File(cache.getItemPath(url));
		assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
		assertEquals("audio/*", accept);
		assertTrue(cache.getItem(url).downloaded);
		assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(url).state);
		assertEquals(BroadcastAction.DOWNLOADED, lastBroadcast().getAction());

		// A URL that is already cached is answered at once with ALREADY_IN_CACHE and the stored
		// path, and no helper is started.
		send(Action.DOWNLOAD, IntentKey.FROM_URI, url);
		assertEquals(BroadcastAction.ALREADY_IN_CACHE, lastBroadcast().getAction());
		assertEquals(file.getPath(), lastBroadcast().getStringExtra(IntentKey.TO_PATH));
		assertNull(shadowOf(app).getNextStartedService());

		send(Action.DELETE, IntentKey.FROM_URI, url);
		// The delete's result reaches the test only after the main looper has run its posted work.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(file.exists());
		assertFalse(cache.getItem(url).downloaded);
		assertEquals(BroadcastAction.DELETED, lastBroadcast().getAction());
	}

	@Test
	public void refusedAndFailedDownloadsAreErrorsAndLeaveNoFile() throws Exception {
		// The first URL succeeds at the HTTP level but returns HTML; the second has an audio type
		// but returns 404. Both must end in ERROR and leave no file.
		for (String url : new String[] {base + "/page", base + "/gone.mp3"}) {
			send(Action.DOWNLOAD, IntentKey.FROM_URI, url);
			runHelper();
			assertEquals(CacheItem.CacheState.ERROR, cache.getItemStatus(url));
			assertFalse(cache.isItemCached(url));
			assertFalse(new File(cache.getItemPath(url)).exists());
			assertEquals(BroadcastAction.ERROR, lastBroadcast().getAction());
		}
	}

	@Test
	public void storageThatIsNotWritableRefusesDownloadAndDelete() throws Exception {
		File file = new File(cache.getCachePath(), "kept.mp3");
		file.getParentFile().mkdirs();
		file.createNewFile();
		cache.setItemPath("http://example.invalid/kept.mp3", file.getPath());
		cache.setItemDownloaded("http://example.invalid/kept.mp3", true);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);

		assertFalse(cache.requestDownload(base + "/song.mp3", false, false));
		assertNull(shadowOf(app).getNextStartedService());
		assertFalse(cache.deleteItem("http://example.invalid/kept.mp3"));
		assertTrue(file.exists());
	}

	@Test
	public void switchingCachesSavesTheMapAndLoadsItBack() throws Exception {
		String url = base + "/song.mp3";
		cache.switchCache("a.dat");
		runHelper(); // a.dat was never saved: an empty map
		cache.setItemPriorityAndStatus(url, 2, CacheItem.CacheState.READY);
		cache.setItemPath(url, "/somewhere/song.mp3");
		cache.setItemDownloaded(url, true);

		cache.switchCache("b.dat");
		runHelper(); // saves a.dat
		runHelper(); // loads b.dat
		assertEquals(BroadcastAction.LOADED, lastBroadcast().getAction());
		assertFalse(cache.containsItem(url));

		// This runs two helpers again, one saving b.dat and one loading a.dat. The entry's state,
		// priority, downloaded flag and path must all come back exactly as set.
		cache.switchCache("a.dat");
		runHelper();
		runHelper();
		CacheItem item = cache.getItem(url);
		assertEquals(CacheItem.CacheState.READY, item.state);
		assertEquals(2, item.priority);
		assertTrue(item.downloaded);
		assertEquals("/somewhere/song.mp3", item.path);
	}

	@Test
	public void anUnreadableCacheFileIsAnError() throws Exception {
		// c.dat exists but is empty. Unlike a.dat, which had never been saved and loaded as an
		// empty map, reading it must broadcast ERROR.
		new FileOutputStream(app.getFileStreamPath("c.dat")).close();
		cache.switchCache("c.dat");
		runHelper();
		assertEquals(BroadcastAction.ERROR, lastBroadcast().getAction());
	}
}
