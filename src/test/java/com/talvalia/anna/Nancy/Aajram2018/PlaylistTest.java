/*
 * Robolectric tests of the playlist code: the 119509 playlist manager service, and Playlist
 * navigation, shuffling and parceling of AudioItem. A local HttpServer on a free port serves one
 * two-track XSPF file. The Manager subclass feeds the screen's string arrays from the test, so a
 * playlist entry can carry the server's URL. handle() builds an action intent, runs the manager
 * synchronously and returns its last broadcast. The manager's playlist is static, so each test
 * sets it before it acts.
 */
package com.talvalia.anna.Nancy.Aajram2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	/** The 119509 manager reading the screen's four arrays (ids 1 to 4) from the test, so an entry can name the server's port. */
	public static class Manager extends Audio119509_PlaylistManager {
		/**
		 * This field must be set before the manager reads its arrays. The ids given in the intent
		 * index into it starting at 1.
		 */
		static String[][] arrays;

		@Override
		public Resources getResources() {
			Resources r = super.getResources();
			return new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
				@Override
				public String[] getStringArray(int id) {
					// An id of 1 returns arrays[0], so the ids 1 to 4 passed by expand() map to
					// files, titles, descriptions and types in that order.
					return arrays[id - 1];
				}
			};
		}
	}

	private static final String MANAGER = "com.talvalia.anna.Nancy.Aajram2018.Audio119509.PlaylistManager.";
	private static final String EXTRA = "com.talvalia.anna.Nancy.Aajram2018.PlaylistManager.extra.";
	private static final String XSPF = "<?xml version=\"1.0\"?><playlist version=\"1\" xmlns=\"http://xspf.org/ns/0/\">"
		+ "<title>Hits</title><creator>Nancy</creator><annotation>Best of</annotation><trackList>"
		+ "<track><location>http://example.com/a.mp3</location><title>Ah w Noss</title><creator>Nancy Ajram</creator><album>Ya Tabtab</album></track>"
		+ "<track><location>http://example.com/b.mp3</location><title>Sheel Oyoonak Anni</title></track>"
		+ "</trackList></playlist>";

	private HttpServer server;
	private String url;
	private Manager manager;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, which is read back below to build the URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/hits.xspf", exchange -> {
			byte[] body = XSPF.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/hits.xspf";
		manager = Robolectric.buildService(Manager.class).create().get();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private Intent handle(String action, Object... extras) {
		Intent intent = new Intent(MANAGER + "action." + action);
		// The extras come in name-value pairs. The value's boxed type picks the putExtra overload,
		// so for example 10L is stored as a long extra, as the manager reads it. handle("LOAD",
		// "FILENAME", "x.json") yields one string extra named EXTRA + "FILENAME".
		for (int i = 0; i < extras.length; i += 2) {
			if (extras[i + 1] instanceof Integer) {
				intent.putExtra(EXTRA + extras[i], (Integer) extras[i + 1]);
			} else if (extras[i + 1] instanceof Long) {
				intent.putExtra(EXTRA + extras[i], (Long) extras[i + 1]);
			} else if (extras[i + 1] instanceof Boolean) {
				intent.putExtra(EXTRA + extras[i], (Boolean) extras[i + 1]);
			} else {
				intent.putExtra(EXTRA + extras[i], (String) extras[i + 1]);
			}
		}
		// The manager runs directly on this thread, so all of its broadcasts have been sent when
		// the call returns.
		manager.onHandleIntent(intent);
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		return sent.get(sent.size() - 1);
	}

	private void expand(String... entry) {
		// The screen has two entries: a fixed asset "intro.mp3" and the given file with the given
		// type. Expanding a served playlist therefore yields the intro plus the served tracks.
		Manager.arrays = new String[][] {{"intro.mp3", entry[0]}, {"Intro", ""}, {"Welcome", ""}, {"ASSET", entry[1]}};
		Playlist.PlaylistExpander screen = new Playlist.PlaylistExpander(manager);
		screen.playlistId = "Audio119509/playlist_575992_605300_119509";
		screen.expandMode = Playlist.ExpandMode.AUTOMATIC;
		screen.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		screen.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		screen.ownerClassName = Audio119509.class.getName();
		// The screen playlist is set before EXPAND so the manager expands it and keeps its modes
		// and owner.
		Audio119509_PlaylistManager.setPlaylist(screen.build());
		handle("EXPAND", "FILES_RES_ID", 1, "TITLES_RES_ID", 2, "DESCRIPTIONS_RES_ID", 3, "TRACK_TYPES_RES_ID", 4,
			"FILENAME", "Audio119509_playlist.json", "SAVE_AFTER_EXPANDING", true);
	}

	private static Playlist tracks(int n) {
		// Each file name also serves as the track's title and description.
		String[] files = new String[n], types = new String[n];
		for (int i = 0; i < n; i++) {
			files[i] = "track" + i + ".mp3";
			types[i] = "ASSET";
		}
		return new Playlist.PlaylistExpander("Audio119509/p", "t").expand(files, files, files, types).build();
	}

	@Test
	public void managerExpandsAServedPlaylistSavesItAndLoadsItBackFresh() {
		expand(url, "PLAYLIST");
		assertTrue(Playlist.isExpandable(manager, 4, 1));
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// On success the two last broadcasts are the expanded one and then the saved one.
		assertEquals(MANAGER + "broadcast.PLAYLIST_EXPANDED", sent.get(sent.size() - 2).getAction());
		assertEquals(MANAGER + "broadcast.PLAYLIST_SAVED", sent.get(sent.size() - 1).getAction());

		Playlist expanded = Audio119509_PlaylistManager.getPlaylist();
		// The count is 3 because the intro asset comes first, followed by the two served tracks at
		// indexes 1 and 2.
		assertEquals(3, expanded.size());
		assertEquals("Audio119509", expanded.folder);
		// the screen's modes, so a shuffled screen's expanded tracks play shuffled
		assertEquals(Playlist.ShuffleMode.SHUFFLE, expanded.shuffleMode);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, expanded.repeatMode);
		AudioItem hit = expanded.getItem(1);
		assertEquals("http://example.com/a.mp3 Ah w Noss Nancy Ajram Ya Tabtab", hit.uri + " " + hit.title + " " + hit.artist + " " + hit.album);
		assertTrue(hit.isCacheable());
		assertTrue(expanded.getItem(0).isAsset());

		// Clearing the static playlist makes LOAD rebuild it from the saved file.
		Audio119509_PlaylistManager.setPlaylist(null);
		assertEquals(MANAGER + "broadcast.PLAYLIST_LOADED", handle("LOAD", "FILENAME", "Audio119509_playlist.json").getAction());
		assertEquals(PlaylistStatus.FRESH, Audio119509_PlaylistManager.getStatus(manager));
		Playlist loaded = Audio119509_PlaylistManager.getPlaylist();
		assertTrue(loaded.hasSameOrder(expanded));
		assertEquals(Audio119509.class.getName(), loaded.ownerClassName);
		assertEquals("Sheel Oyoonak Anni", loaded.getItem(2).title);
	}

	@Test
	public void failuresAreBroadcastWithTheirStatus() throws Exception {
		Audio119509_PlaylistManager.setPlaylist(tracks(2));
		handle("SAVE", "FILENAME", "old.json");
		// The save is 20 ms old by the time of the load, past the 10 ms maximum age, so the load
		// is refused as STALE.
		Thread.sleep(20);
		Intent stale = handle("LOAD", "FILENAME", "old.json", "MAX_AGE_MILLISECS", 10L);
		assertEquals(MANAGER + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
		assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));

		assertEquals("NOT_FOUND", handle("LOAD", "FILENAME", "missing.json").getStringExtra(EXTRA + "STATUS"));

		try (OutputStream out = manager.openFileOutput("bad.json", 0)) {
			out.write("{ not json".getBytes(StandardCharsets.UTF_8));
		}
		assertEquals("ERROR_LOADING", handle("LOAD", "FILENAME", "bad.json").getStringExtra(EXTRA + "STATUS"));

		// The server has no handler for this path, so the download fails.
		expand(url.replace("hits", "gone"), "PLAYLIST");
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		Intent error = sent.get(sent.size() - 1);
		assertEquals(MANAGER + "broadcast.ERROR", error.getAction());
		assertEquals("ERROR_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void nextAndPreviousObeyTheRepeatMode() {
		Playlist playlist = tracks(3);
		playlist.setCurrentIndex(2);
		// With the default repeat mode there is no move past either end: next at the last index
		// and previous at 0 both return false and keep the index.
		assertFalse(playlist.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(2, playlist.getCurrentIndex());
		playlist.setCurrentIndex(0);
		assertFalse(playlist.previous());
		assertEquals(0, playlist.getCurrentIndex());

		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		assertTrue(playlist.previous());
		assertEquals(2, playlist.getCurrentIndex());
		assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, playlist.getCurrentIndex());

		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// In ONE_TRACK mode, a completion keeps index 0, while a manual next still advances to
		// index 1.
		assertTrue(playlist.next(Playlist.AdvanceReason.COMPLETED));
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(1, playlist.getCurrentIndex());
	}

	@Test
	public void shuffleKeepsTheCurrentTrackAndPlaysEveryOtherOnce() {
		Playlist playlist = tracks(6);
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.setCurrentIndex(4);
		// The shuffle leaves index 4 current. The loop then requires each following next to reach
		// an index not yet played until next returns false, so all six are reached exactly once.
		playlist.shuffle();
		assertEquals(4, playlist.getCurrentIndex());
		Set<Integer> played = new HashSet<>();
		played.add(4);
		while (playlist.next(Playlist.AdvanceReason.MANUAL)) {
			assertTrue(played.add(playlist.getCurrentIndex()));
		}
		assertEquals(6, played.size());

		// a list in order whose mode a screen sets to SHUFFLE, as on loading, draws a shuffled order
		playlist = tracks(20);
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		boolean inOrder = true;
		// No shuffle() is called here. The check is that next, in SHUFFLE mode, does not simply
		// walk indexes 1, 2, 3 and so on.
		for (int i = 1; playlist.next(Playlist.AdvanceReason.MANUAL); i++) {
			inOrder &= (playlist.getCurrentIndex() == i);
		}
		assertFalse(inOrder);
	}

	@Test
	public void audioItemSurvivesAParcel() {
		AudioItem item = new AudioItem("Live", "Radio", "http://example.com/live", "Nancy", "Album", "2018", AudioItem.Type.STREAM);
		Parcel parcel = Parcel.obtain();
		item.writeToParcel(parcel, 0);
		// The position is rewound to 0 so that reading starts where writing began.
		parcel.setDataPosition(0);
		AudioItem back = AudioItem.CREATOR.createFromParcel(parcel);
		assertEquals("Live Radio http://example.com/live Nancy Album 2018",
			back.title + " " + back.description + " " + back.uri + " " + back.artist + " " + back.album + " " + back.year);
		assertTrue(back.type.isLiveStream());
		assertTrue(AudioItem.areSame(item, back));
	}
}
