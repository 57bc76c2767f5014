/*
 * Parameterized Robolectric tests that drive each listed audio screen class through its real
 * views, menus and context menus, one test instance per class. Each test builds a fresh Device
 * before the activity, so the screen's service binding reaches the Device's single AudioService
 * and its playlist downloads reach the local server. After every user action the helpers call
 * device.run(), so the started services and main-looper work finish before the assertions read the
 * service state, the toasts, the dialogs or the started intents. The @After step closes the
 * Device, which frees its fixed server port for the next test.
 */
package com.talvalia.anna.Nancy.Aajram2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.Arrays;
import java.util.Collection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Every job of an audio screen, through the screen as the app joins it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreenTest {
	/**
	 * The "{0}" name labels each run with the screen class, so a failure shows which screen broke.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		return Arrays.asList(new Object[][] {
			{ Audio119509.class },
			{ Audio119517.class },
			{ Audio119524.class },
			{ Audio119527.class },
			{ Audio119531.class },
			{ Audio119534.class },
			{ Audio230009.class },
		});
	}

	/**
	 * The activity class under test for this run, given by the runner from screens().
	 */
	private final Class<? extends Activity> screen;
	private Device device;
	/**
	 * The controller is kept so that a test can take the activity through pause, stop and destroy,
	 * and then build a new one.
	 */
	private ActivityController<? extends Activity> controller;
	private Activity activity;

	public AudioScreenTest(Class<? extends Activity> screen) {
		this.screen = screen;
	}

	@Before
	public void start() throws Exception {
		// The Device must exist before setup(), because setup() creates the activity and it binds
		// to the service as it starts.
		device = new Device();
		controller = Robolectric.buildActivity(screen).setup();
		activity = controller.get();
		// This runs the services that the screen started while it set up, such as expanding the
		// online playlist from the local server, so the list is complete before any test reads it.
		device.run();
	}

	@After
	public void stop() {
		// Without this call the HttpServer would keep port 8765 bound, and the next test's Device
		// constructor would fail to bind it.
		device.close();
	}

	private ListView list() {
		return (ListView) find(activity.getWindow().getDecorView(), ListView.class);
	}

	/**
	 * This is a depth-first search in child order that returns the first view of the type, or null
	 * if no view matches; the screens' tests use it to reach the single list.
	 */
	private static View find(View view, Class<?> type) {
		if (type.isInstance(view)) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private String rowTitle(int index) {
		// The adapter builds a fresh row view with no convertView, so the title comes from the
		// data at that index and not from whichever rows happen to be laid out on screen.
		return ((TextView) list().getAdapter().getView(index, null, list()).findViewById(R.id.row_title)).getText().toString();
	}

	private void click(int id) throws Exception {
		activity.findViewById(id).performClick();
		// A click sends commands to the service, and they take effect only once the main looper
		// and the started services run.
		device.run();
	}

	private void menu(int id) throws Exception {
		shadowOf(activity).clickMenuItem(id);
		device.run();
	}

	/** Picks the entry of the row's context menu in the given group. */
	private void contextMenu(int row, int group) throws Exception {
		// A standalone ContextMenuBuilder collects the items that the row's view registers, and
		// each item in the group is passed straight to the activity's handler, as a long press
		// would pass it.
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		list().getAdapter().getView(row, null, list()).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.getGroupId() == group) {
				activity.onContextItemSelected(item);
			}
		}
		device.run();
	}

	private String trackTitle() {
		return ((TextView) activity.findViewById(R.id.track_title)).getText().toString();
	}

	@Test
	public void theListShowsTheTracksAndTheExpandedOnes() {
		// Five rows are the screen's own entries plus the two tracks served by the Device by
		// default (onlineTracks is 2), which become rows 3 and 4.
		assertEquals(5, list().getAdapter().getCount());
		assertEquals("Track 1", rowTitle(0));
		assertEquals("Live radio", rowTitle(2));
		assertEquals("Online 2", rowTitle(4));
	}

	@Test
	public void aTapPlaysThatTrack() throws Exception {
		list().getAdapter().getView(1, null, list()).performClick();
		device.run();
		assertTrue(device.audioService.isPlaying());
		assertEquals("Track 2", device.audioService.getCurrentItem().title);
		assertTrue(trackTitle().startsWith("Track 2"));
		// The pause button is shown while a track plays, and the play button is shown while it is
		// paused (see the next test).
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void playPauseNextPreviousAndStop() throws Exception {
		click(R.id.play);
		assertTrue(device.audioService.isPlaying());
		assertEquals("Track 1", device.audioService.getCurrentItem().title);
		click(R.id.pause);
		assertTrue(device.audioService.isPaused());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		click(R.id.next);
		assertEquals("Track 2", device.audioService.getCurrentItem().title);
		click(R.id.prev);
		assertEquals("Track 1", device.audioService.getCurrentItem().title);
		// Stop is reached through the options menu and not through a button.
		menu(R.id.stop);
		assertTrue(device.audioService.isStopped());
	}

	@Test
	public void theSeekBarMovesThePlayback() throws Exception {
		click(R.id.play);
		SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		assertEquals(3000, seekBar.getMax());
		// This calls the listener as a user drag would (fromUser is true). 2000 ms on a 3000 ms
		// track, the length that Device gives every source, should show "0:02" as the elapsed
		// time.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
		device.run();
		assertEquals(2000, device.audioService.getCurrentPosition());
		assertEquals("0:02", ((TextView) activity.findViewById(R.id.time_current)).getText().toString());
	}

	@Test
	public void shuffleAndRepeatByButtonAndMenuAreKeptAcrossARestart() throws Exception {
		click(R.id.indicator_shuffle);
		assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		menu(R.id.repeat_mode_all);
		// The old activity is taken through its full shutdown before a new one is built. The
		// Device and its service live on, so play on the new screen must carry the modes chosen
		// before the restart.
		controller.pause().stop().destroy();
		controller = Robolectric.buildActivity(screen).setup();
		activity = controller.get();
		device.run();
		click(R.id.play);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, device.audioService.getShuffleMode());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, device.audioService.getRepeatMode());
	}

	@Test
	public void shareFromTheMenuAndFromARow() throws Exception {
		list().getAdapter().getView(1, null, list()).performClick();
		device.run();
		menu(R.id.share);
		Intent shared = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, shared.getAction());
		assertEquals(activity.getString(R.string.listening_to, "Track 2"), shared.getStringExtra(Intent.EXTRA_TEXT));
		// Row 3 is the first served online track, and group 4 of its context menu shares it. The
		// shared text holds the track title followed by its URI on the Device's server.
		contextMenu(3, 4);
		shared = shadowOf(activity).getNextStartedActivity();
		assertEquals(activity.getString(R.string.listening_to, "Online 1 http://localhost:8765/remote1.mp3"),
			shared.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void aRowBecomesTheNotificationSoundOnceStorageMayBeWritten() throws Exception {
		// The storage state is set to mounted, so that the screen asks for write permission and
		// does not refuse at once.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Group 2 of the context menu sets the row as the notification sound. On the first try the
		// write permission is not yet granted, so the screen only requests it, and the second try
		// after the grant sets the sound.
		contextMenu(0, 2);
		assertEquals("android.permission.WRITE_EXTERNAL_STORAGE", shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(activity.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
		contextMenu(0, 2);
		assertTrue(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION) != null);
		// Row 2 is the live stream. Group 3 on that row gives the message that a live stream
		// cannot be set, naming the alarm sound.
		contextMenu(2, 3);
		assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)),
			ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void trackInfoShowsTheTitleDescriptionAndTagsOfATrack() throws Exception {
		// This keys every file-descriptor data source by its start offset. The metadata added
		// below is then found again when the same asset is opened by its descriptor.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		try (AssetFileDescriptor afd = activity.getAssets().openFd(screen.getSimpleName() + "/track1.wav")) {
			ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
				MediaMetadataRetriever.METADATA_KEY_ARTIST, "Nancy Ajram");
		}
		// Group 6 opens the track-info dialog for row 0.
		contextMenu(0, 6);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Track 1", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
		assertEquals("Nancy Ajram", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
		assertEquals("The first song.", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
	}

	@Test
	public void trackInfoOfALiveStreamShowsItsStatistics() throws Exception {
		contextMenu(2, 6);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The dialog title is the row title, a blank line, and the last field of the Device's
		// status page. The listener counts 12 and 9 also come from that page.
		assertEquals("Live radio\n\nNancy Ajram - Live", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
		assertTrue(((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString()
			.contains(activity.getString(R.string.metadata_current_listeners, 12, 9)));
	}

	@Test
	public void refreshExpandsTheOnlinePlaylistAgain() throws Exception {
		// The tap on row 3 plays the first online track before the refresh, so the test can check
		// that it stays current.
		list().getAdapter().getView(3, null, list()).performClick();
		device.run();
		// The server reads onlineTracks on each request, so the refresh downloads three tracks and
		// the list grows from 5 rows to 6.
		device.onlineTracks = 3;
		menu(R.id.refresh);
		assertEquals(6, list().getAdapter().getCount());
		assertEquals("Online 3", rowTitle(5));
		// the track playing stays current in the new list
		click(R.id.next);
		assertEquals("Online 2", device.audioService.getCurrentItem().title);
	}

	@Test
	public void goToCurrentTrackSaysThereIsNone() throws Exception {
		// Nothing has been played yet, so there is no current track to jump to.
		menu(R.id.goto_current_track);
		assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}
}
