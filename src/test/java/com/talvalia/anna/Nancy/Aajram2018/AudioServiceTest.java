/*
 * Robolectric tests of AudioService alone, driven by sending its start commands directly and
 * idling the main looper. Each test uses a two-item playlist of an app asset and a remote URI,
 * both registered with ShadowMediaPlayer as 1000 ms sources. The results are read back from the
 * broadcasts that the service sends, which states() collects in order and then clears. The static
 * interstitial state is reset after each test so that it does not leak into the next one.
 */
package com.talvalia.anna.Nancy.Aajram2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	/**
	 * This is the package prefix that the service's action, extra and broadcast names are built
	 * on.
	 */
	private static final String P = "com.talvalia.anna.Nancy.Aajram2018.";
	/** A track in the app's assets (assets/Audio119509) and a remote file. */
	private static final String[] URIS = {"track1.wav", "http://127.0.0.1/b.mp3"};

	private Application app;
	private AudioService service;
	private Playlist playlist;

	@Before
	public void setUp() throws IOException {
		app = RuntimeEnvironment.getApplication();
		// The asset's data source is keyed by its file descriptor, the same way the service opens
		// it, so the 1000 ms media info applies to it.
		try (AssetFileDescriptor afd = app.getAssets().openFd("Audio119509/" + URIS[0])) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd), new ShadowMediaPlayer.MediaInfo(1000, 0));
		}
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URIS[1]), new ShadowMediaPlayer.MediaInfo(1000, 0));
		Intent bind = new Intent(P + "audio.action.START", null, app, AudioService.class);
		service = Robolectric.buildService(AudioService.class, bind).create().get();
		// The binder holds a reference back to the service. The test keeps working on the instance
		// reached through the binder, the same one that a bound screen would use.
		service = ((ServiceBinder<AudioService>) service.onBind(bind)).serviceReference.get();
		playlist = playlist(URIS, "ASSET", "REMOTE");
		service.setPlaylist(playlist);
	}

	@After
	public void tearDown() {
		service.onDestroy();
		InterstitialHelperBase.unregisterStateReceiver(app);
		InterstitialHelperBase.awaitingCurrentItem = false;
	}

	private static Playlist playlist(String[] uris, String... types) {
		// Both calls share the two titles. The descriptions are a two-element array of nulls, so a
		// playlist built from a one-element URI array still gets the titles "Ah w Noss" and so on
		// by index.
		return new Playlist.PlaylistExpander("Audio119509/playlist_test", "Test").expand(uris, new String[] {"Ah w Noss", "Ya Tabtab"}, new String[2], types).build();
	}

	private void send(String action, int index) {
		// The track index goes in as an extra under the package prefix. Idling afterwards runs the
		// prepare and start callbacks that the command posts, so playback has begun when send
		// returns.
		service.onStartCommand(new Intent(action).putExtra(P + "extra.TRACK_INDEX", index), 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void finishTrack() {
		// Idling for 1000 ms, the length given to every source in setUp, lets the current track
		// reach its completion.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
	}

	/** The broadcasts of this action sent so far. */
	private List<Intent> sent(String action) {
		List<Intent> result = new ArrayList<>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (intent.getAction().equals(P + "broadcast." + action)) {
				result.add(intent);
			}
		}
		return result;
	}

	/** The states broadcast so far, in order; forgets every broadcast. */
	private List<String> states() {
		List<String> result = new ArrayList<>();
		for (Intent intent : sent("STATE_CHANGED")) {
			result.add(intent.getStringExtra(P + "extra.STATE"));
		}
		// Clearing here means each later call sees only the states sent after this one.
		shadowOf(app).clearBroadcastIntents();
		return result;
	}

	@Test
	public void playSendsPreparingThenPlayingWithTheItem() {
		send(service.getPlayAction(), 0);

		// The list is read before states() clears the broadcasts. Index 1 is the Playing
		// broadcast, which carries the current item.
		List<Intent> changes = sent("STATE_CHANGED");
		assertEquals(List.of("Preparing", "Playing"), states());
		AudioItem item = changes.get(1).getParcelableExtra(P + "extra.CURRENT_ITEM");
		assertTrue(item.matches(playlist.getItem(0)));
		assertSame(playlist.getItem(0), service.getCurrentItem());
		assertTrue(service.isPlaying() && service.isPrepared() && !service.isStreaming());
		assertEquals(1000, service.getDuration());
		assertEquals("Ah w Noss", service.getNowPlayingText());
	}

	@Test
	public void pauseResumesAndStopsAndTheControlsMove() {
		send(service.getPlayAction(), 0);
		send(service.getPauseAction(), 0);
		assertTrue(service.isPaused());
		send(service.getPlayAction(), 0);
		send(service.getNextAction(), 0);
		send(service.getPreviousAction(), 0);
		send(service.getStopAction(), 0);
		// play resumes the paused track; next and previous prepare their tracks
		assertEquals(List.of("Preparing", "Playing", "Paused", "Playing", "Preparing", "Playing", "Preparing", "Playing", "Stopped"), states());
		assertEquals(0, playlist.getCurrentIndex());
		// After stop the service reports a duration of -1, even though the playlist keeps index 0.
		assertEquals(-1, service.getDuration());
		assertEquals(AudioService.PlaybackState.Stopped, playlist.playerState);

		// a pause while the track is preparing leaves it paused once prepared, at a seek asked for meanwhile
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URIS[1]), new ShadowMediaPlayer.MediaInfo(1000, 100));
		// The command is sent without idling, so the track has not finished preparing when the
		// pause comes.
		service.onStartCommand(new Intent(service.getPlayAction()).putExtra(P + "extra.TRACK_INDEX", 1), 0, 1);
		send(service.getPauseAction(), 0);
		service.seekTo(400);
		// Idling for the 100 ms delay completes the preparation. The track then settles as Paused
		// at the 400 ms seek instead of starting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(List.of("Preparing", "Paused"), states());
		assertEquals(400, service.getCurrentPosition());
	}

	@Test
	public void completionMovesOnAsTheRepeatModeSays() {
		send(service.getPlayAction(), 0);
		// as a screen does when it binds again while the track plays
		service.setAutoResume(false);
		// With the default repeat mode, the first completion moves to track 1. The second
		// completion at the last track stops playback and leaves the index at 1.
		finishTrack();
		assertEquals(1, playlist.getCurrentIndex());
		finishTrack();
		assertEquals(List.of("Preparing", "Playing", "Preparing", "Playing", "Stopped"), states());
		assertEquals(1, playlist.getCurrentIndex());

		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		send(service.getPlayAction(), 0);
		finishTrack();
		// ONE_TRACK replays index 0 after it completes.
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		send(service.getPlayAction(), 1);
		finishTrack();
		// ALL_TRACKS wraps from the last index, 1, back to 0.
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());
	}

	@Test
	public void anUnplayableSourceSendsError() {
		// an asset that isn't there
		service.setPlaylist(playlist(new String[] {"missing.mp3"}, "ASSET"));
		send(service.getPlayAction(), 0);
		// after the Stopped state, which makes the screens clear the title the message goes into
		List<Intent> all = shadowOf(app).getBroadcastIntents();
		// The error message rides on the last broadcast, which comes after the Stopped state.
		assertEquals("Unable to play Ah w Noss.", all.get(all.size() - 1).getStringExtra(P + "extra.ERROR_MESSAGE"));
		assertEquals(List.of("Stopped"), states());

		// a stream that fails while playing
		ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(1000, 0);
		// This schedules a playback error 500 ms into the remote track, and the idle below reaches
		// exactly that offset.
		info.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URIS[1]), info);
		service.setPlaylist(playlist);
		send(service.getPlayAction(), 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(1, sent("ERROR").size());
		assertEquals(List.of("Preparing", "Playing", "Stopped"), states());
	}

	@Test
	public void interstitialReceiverRecordsTheItemOnPause() {
		InterstitialHelperBase.registerStateReceiver(app);
		InterstitialHelperBase.currentItem = null;
		// The receiver records the item only while it is awaiting one. The play broadcast leaves
		// the item null, and the pause broadcast fills it in.
		InterstitialHelperBase.awaitingCurrentItem = true;
		send(service.getPlayAction(), 1);
		assertNull(InterstitialHelperBase.currentItem);
		send(service.getPauseAction(), 1);
		assertTrue(InterstitialHelperBase.currentItem.matches(playlist.getItem(1)));
	}
}
