/*
 * Robolectric tests that run SetRingtoneService with the extras a screen sends, then check the
 * action it broadcasts and what it leaves in the system. setAsSound builds the service and calls
 * onHandleIntent on the test thread, so all of its work and broadcasts are done before the helper
 * returns. assertDefault then follows RingtoneManager's default URI for the type to a MediaStore
 * row and checks that row's kind flag, folder name and file bytes. The cases cover an asset track,
 * an HTTP download, a plain file path and a missing file.
 */
package com.talvalia.anna.Nancy.Aajram2018;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {
	/**
	 * Every extra key and broadcast action is this prefix plus a name, for example SERVICE +
	 * "ERROR" or SERVICE + "RINGTONE_SET".
	 */
	private static final String SERVICE = "com.talvalia.anna.Nancy.Aajram2018.SetRingtoneService.";

	private final Application app = RuntimeEnvironment.getApplication();

	/** Runs the service on the item as a screen's setAsSound sends it; returns the action it broadcast. */
	private String setAsSound(AudioItem item, String folder, int ringtoneType) {
		Intent intent = new Intent(app, SetRingtoneService.class)
			.putExtra(SERVICE + "AUDIO_ITEM", item)
			.putExtra(SERVICE + "AUDIO_FOLDER", folder)
			.putExtra(SERVICE + "RINGTONE_TYPE", ringtoneType);
		// create() attaches the service to the application before onHandleIntent is called
		// directly, so the test does not depend on a worker thread.
		Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// The newest broadcast is this call's result; the second test calls the service twice, so
		// the first element would be the earlier call's.
		Intent result = sent.get(sent.size() - 1);
		// Result broadcasts must carry CATEGORY_DEFAULT, and every test depends on that.
		assertTrue(result.hasCategory(Intent.CATEGORY_DEFAULT));
		return result.getAction();
	}

	/** Checks that the default sound of the type is a MediaStore entry of that kind in the folder, holding the bytes. */
	private void assertDefault(int ringtoneType, String kindColumn, String folder, byte[] bytes) throws Exception {
		Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, ringtoneType);
		// The projection fixes column 0 as the file path and column 1 as the kind flag;
		// moveToFirst fails when the default URI points at no row.
		try (Cursor row = app.getContentResolver().query(sound, new String[] {MediaStore.MediaColumns.DATA, kindColumn}, null, null, null)) {
			assertTrue(row.moveToFirst());
			assertEquals(1, row.getInt(1));
			File file = new File(row.getString(0));
			// The parent folder name is fixed by the type, for example "Notifications" for
			// TYPE_NOTIFICATION.
			assertEquals(folder, file.getParentFile().getName());
			assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));
		}
	}

	@Test
	public void anAssetTrackBecomesTheDefaultNotificationSound() throws Exception {
		// An ASSET item names a file inside the asset folder passed as folder, so the expected
		// bytes come from "Audio119509/track1.wav".
		AudioItem item = new AudioItem("Track 1", null, "track1.wav", null, null, null, AudioItem.Type.ASSET);
		assertEquals(SERVICE + "RINGTONE_SET", setAsSound(item, "Audio119509", RingtoneManager.TYPE_NOTIFICATION));
		byte[] asset;
		try (InputStream in = app.getAssets().open("Audio119509/track1.wav")) {
			asset = in.readAllBytes();
		}
		assertDefault(RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, "Notifications", asset);
	}

	@Test
	public void aRemoteTrackBecomesTheAlarmAndAFileTheRingtone() throws Exception {
		byte[] song = "ID3 remote song".getBytes();
		// Port 0 lets the system pick a free port, and the URL reads it back from getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, song.length);
			exchange.getResponseBody().write(song);
			exchange.close();
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/songs/wake.mp3";
			assertEquals(SERVICE + "RINGTONE_SET", setAsSound(new AudioItem("Wake", null, url, null, null, null, AudioItem.Type.REMOTE), "", RingtoneManager.TYPE_ALARM));
		} finally {
			// The server is stopped before the checks, which only works because the download
			// finished inside setAsSound.
			server.stop(0);
		}
		assertDefault(RingtoneManager.TYPE_ALARM, MediaStore.Audio.AudioColumns.IS_ALARM, "Alarms", song);

		File file = new File(app.getFilesDir(), "ring.mp3");
		Files.write(file.toPath(), "ID3 local song".getBytes());
		// A REMOTE item whose path is a local file, not a URL, is still expected to be copied and
		// set, here as the ringtone.
		assertEquals(SERVICE + "RINGTONE_SET", setAsSound(new AudioItem("Ring", null, file.getPath(), null, null, null, AudioItem.Type.REMOTE), "", RingtoneManager.TYPE_RINGTONE));
		assertDefault(RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.AudioColumns.IS_RINGTONE, "Ringtones", Files.readAllBytes(file.toPath()));
	}

	@Test
	public void anItemWhoseFileIsMissingSendsErrorAndSetsNothing() {
		String missing = new File(app.getFilesDir(), "gone.mp3").getPath();
		AudioItem item = new AudioItem("Gone", null, missing, null, null, null, AudioItem.Type.REMOTE);
		// The missing file must end in ERROR, and the message has to name the file.
		assertEquals(SERVICE + "ERROR", setAsSound(item, "", RingtoneManager.TYPE_NOTIFICATION));
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertTrue(sent.get(0).getStringExtra(SERVICE + "ERROR_MESSAGE").contains("gone.mp3"));
		// A failed run must set no default and add no MediaStore row.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
		try (Cursor rows = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
			assertEquals(0, rows.getCount());
		}
	}
}
