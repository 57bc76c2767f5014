/*
 * Displays an audio playlist in a RecyclerView and controls playback through a bound AudioService,
 * sending it play, pause, stop, next and previous as start-service intents. A non-expandable
 * playlist is built at once from resource arrays. An expandable one is loaded or expanded by the
 * playlist manager service, and the result comes back as broadcasts to PlaylistManagerReceiver,
 * which adopts it and syncs it into the audio service. AudioServiceReceiver keeps the seek bar,
 * title, play/pause buttons and the blinking time in step, but only while the service is playing
 * this activity's playlist. Shuffle and repeat modes are kept in shared preferences and copied to
 * both the local and the service playlist. Binding and the receivers start in onStart and end in
 * onStop.
 */
package com.talvalia.anna.Nancy.Aajram2018;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the row click and row context-menu listener for its PlaylistAdapter, and as the click
 * listener for the transport buttons and the mode indicators.
 */
public class Audio230009 extends AndromoActivity implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, View.OnClickListener {
	private static boolean sDefaultFlag = true;
	/**
	 * Shared by every instance and used only by isParentReachable to test the parent activity.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	/**
	 * True only between onServiceConnected and onStop or a disconnect. serviceBindRequested below
	 * stops a second bindService call while a bind is still in flight; onStop clears both after
	 * unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * Reset to false in onCreate. When true, the first of onServiceConnected or setupPlaylistView
	 * that has both a playlist and a service plays track 0 and clears it.
	 */
	private boolean pendingAutoplay;
	private boolean retainingConfig;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is saved across recreation so
	 * the menu matches the restored playlist type.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner request made before the refresh menu item existed; onCreateOptionsMenu
	 * replays it once the item is found.
	 */
	private boolean progressWhenReady;
	/**
	 * True when the resource arrays describe a playlist that the manager service must expand; it
	 * switches lifecycle methods to the load, save and expand paths.
	 */
	private boolean playlistExpandable;
	private PlayerType playerType = PlayerType.STREAM;
	int themeColor = -1;
	/**
	 * -1 means no request is pending. Otherwise these hold the ringtone type (1, 2 or 3) and the
	 * row index across the permission dialogs, the system settings screen and the permission
	 * callback.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionItem = -1;
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
	/**
	 * The item whose metadata is being fetched. It is non-null from the context-menu choice until
	 * showTrackInfo or a cancel clears it, and it is saved so a recreated activity can resume.
	 */
	AudioItem trackInfoItem;
	private View trackInfoView;
	/**
	 * Text sections for the track info dialog. showTrackInfo fills them, onPrepareDialog shows
	 * each non-empty one, and onSaveInstanceState keeps them across recreation.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	MetadataTask trackInfoTask;
	/**
	 * A stream URI compared by isNewBadHtml; a match skips a network fetch for that stream. It is
	 * volatile so a write on any thread is visible to main-thread reads.
	 */
	volatile String lastBadHtml;
	boolean showingTrackInfo;
	private Toast toast = null;
	/**
	 * Tint for active controls. inactiveColor is the tint for off-state indicators.
	 * applyToolbarTheme recomputes both from the toolbar theme or a palette colour.
	 */
	private int normalColor = 0xdfffffff;
	private int inactiveColor = normalColor;
	private boolean showRingtoneAction = true;
	private boolean showNotificationAction = true;
	private boolean showAlarmAction = true;
	private boolean showShareAction = true;
	private boolean showShareMenuAction = true;
	private String statusText;
	private Playlist playlist;
	private SeekBar seekBar;
	private TextView totalTimeView;
	private TextView currentTimeView;
	private TextView titleView;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private AudioCacheStore cacheHandle;
	private AudioServiceReceiver audioReceiver;
	private boolean cacheBound;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private boolean blinkVisible = false;
	/**
	 * Built with the no-argument constructor, so it posts to the looper of the thread that creates
	 * the activity. showTrackInfo relies on this to touch views.
	 */
	private final Handler handler = new Handler();
	private CacheSyncTask cacheTask;
	private int toolbarColor;
	/**
	 * Each tick flips the current-time label, which makes the time blink while paused. Starting
	 * with blinkVisible false, the first tick hides the label and sets the flag true, and the next
	 * tick shows it again.
	 */
	private BlinkController blinkController = new BlinkController(new Runnable() {
			public final void run() {
				if (currentTimeView != null) {
					if (blinkVisible) {
						currentTimeView.setVisibility(View.VISIBLE);
					} else {
						currentTimeView.setVisibility(View.INVISIBLE);
					}
					blinkVisible = !blinkVisible;
				}
			}
		});
	/**
	 * Screen rotation captured in onCreate; -1 until a display is available.
	 */
	private int displayRotation = -1;
	/**
	 * Runs when the bind from onStart or playTrackAt completes, and reconciles the service's
	 * playlist with this activity's.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(final ComponentName name, final IBinder binder) {
				// The binder exposes the service through a reference object; get() returns the
				// service instance.
				audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
				serviceBound = true;
				updateSeekBar();
				// A service that was already paused when the activity attached starts the time
				// blink at once, without waiting for a state broadcast.
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					startTimeBlink();
				}
				if (playlist != null && audioService != null) {
					final Playlist servicePlaylist = audioService.getPlaylist();
					// If the service already holds a non-empty list that isSameAs ours, its
					// instance is adopted so the rows show its current index and state. If it
					// holds none, ours is handed over. A different non-empty list is left alone.
					if (servicePlaylist != null && servicePlaylist.size() != 0) {
						if (playlist.isSameAs(servicePlaylist)) {
							playlist = servicePlaylist;
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							final PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(servicePlaylist);
							}
						}
					} else {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
					}
					// Autoplay waits until this point so the service has a playlist before
					// playTrackAt sends the play intent.
					if (pendingAutoplay) {
						playTrackAt(0);
						pendingAutoplay = false;
					}
				}
				updateShuffleIndicator(getShuffleMode());
				updateRepeatIndicator(getRepeatMode());
			}
			@Override
			public final void onServiceDisconnected(final ComponentName name) {
				serviceBound = false;
			}
		};
	/**
	 * Until this connects, cacheService stays null and the cache actions in onContextItemSelected
	 * fall back to start-service intents.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(final ComponentName name, final IBinder binder) {
				cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
				cacheBound = true;
				// Points the cache service at this activity's own cache data file.
				cacheService.switchCache("Audio230009_cache.dat");
			}
			@Override
			public final void onServiceDisconnected(final ComponentName name) {
				cacheBound = false;
				cacheHandle = null;
			}
		};
	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		if (color != -1) {
			toolbarColor = color;
			final LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(textColor);
	}
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent resultIntent) {
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (pendingPermissionRequest != -1 &&
						pendingPermissionItem != -1) {
						setRingtoneWithPermission(pendingPermissionRequest, pendingPermissionItem);
					}
				} else {
					pendingPermissionRequest = -1;
					pendingPermissionItem = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, resultIntent);
	}
	/**
	 * Builds the lowercase event name, for example "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio230009_activity_title);
	}
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	/**
	 * SHUFFLE keeps the current drawable in the active colour. SEQUENTIAL and any other value
	 * reset the drawable and dim it with inactiveColor.
	 */
	private void updateShuffleIndicator(final Playlist.ShuffleMode shuffle) {
		final ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (shuffle) {
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					indicator.setColorFilter(normalColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	/**
	 * ONE_TRACK switches to the repeat-one icon. ALL_TRACKS keeps the plain repeat icon in the
	 * active colour. OFF and any other value use the plain icon, dimmed.
	 */
	private void updateRepeatIndicator(final Playlist.RepeatMode repeat) {
		final ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (repeat) {
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(normalColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					indicator.setColorFilter(normalColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	/**
	 * The saved preference wins and defaults to OFF when the key is absent. Enum valueOf either
	 * returns a constant or throws IllegalArgumentException for an unknown stored name, so the
	 * playlist and service fallbacks below are reached only when prefs is null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeat = null;
		final SharedPreferences prefs = getSharedPreferences("com.talvalia.anna.Nancy.Aajram2018.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			repeat = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeat == null) {
			if (playlist != null) {
				repeat = playlist.repeatMode;
			} else
			if (audioService != null) {
				repeat = audioService.getRepeatMode();
			} else {
				repeat = Playlist.RepeatMode.OFF;
			}
		}
		return repeat;
	}
	/**
	 * Same lookup as getRepeatMode, under the shuffle key, with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffle = null;
		final SharedPreferences prefs = getSharedPreferences("com.talvalia.anna.Nancy.Aajram2018.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			shuffle = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffle == null) {
			if (playlist != null) {
				shuffle = playlist.shuffleMode;
			} else
			if (audioService != null) {
				shuffle = audioService.getShuffleMode();
			} else {
				shuffle = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffle;
	}
	/**
	 * Expanding the refresh item's action view shows the progress view. Before the menu exists the
	 * request is only flagged, and onCreateOptionsMenu replays it.
	 */
	private void showRefreshSpinner() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}
	/**
	 * Clears the deferred flag too, so a menu created later does not show a stale spinner.
	 */
	private void hideRefreshSpinner() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}
	@Override
	public void onCreate(final Bundle savedState) {
		super.onCreate(savedState);
		setToolbarTitle(R.string.Audio230009_activity_title);
		// setInflatedId(NO_ID) lets the inflated controls keep the id set in their own layout. If
		// inflation yields nothing, the stub is hidden so it takes no space.
		final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			final View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// The buttons are looked up lazily here and again in updatePlayPauseButtons, so either
		// path can run first.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		final ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}
		// The recycler view must exist in the content layout, since it is used without a null
		// check. The fixed-size hint suits rows that never change the view's own size.
		playlistView = (RecyclerView) findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);
		if (themeColor == -1) {
			themeColor = ThemeColors.getDefault(this);
		}
		boolean restoringTrackInfo;
		// restoringTrackInfo is true when a metadata fetch was in flight or the info dialog was
		// open. It changes the maximum age passed to loadPlaylist below.
		if (savedState != null) {
			showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
			// The key must match the one written in onSaveInstanceState, or the value is lost
			// across recreation.
			lastBadHtml = savedState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedState.getParcelable("GettingTrackInfo");
			restoringTrackInfo = trackInfoItem != null || showingTrackInfo;
			trackInfoTitle = savedState.getString("TrackInfoTitle");
			trackInfoAlbum = savedState.getString("TrackInfoAlbum");
			trackInfoArtist = savedState.getString("TrackInfoArtist");
			trackInfoYear = savedState.getString("TrackInfoYear");
			trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedState.getString("TrackInfoDescription");
			trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
			statusText = savedState.getString("StatusText");
			if (statusText != null) {
				setTitleText(statusText);
			}
			progressWhenReady = savedState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}
		pendingAutoplay = false;
		// When the manager is not already loading, an expandable playlist is requested
		// asynchronously and arrives via broadcast, while a fixed one is built now from four
		// resource arrays and bound straight away. When a load is already running, for example
		// after a rotation, only the flags and spinner are restored and the result arrives through
		// the receiver that onStart registers.
		if (!Audio230009_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio230009_track_types, R.array.Audio230009_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// When no track info is being restored, the maximum age is 24*60*60*1000 =
				// 86,400,000 ms, which is one day; otherwise 0 is passed.
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 24 * 60 * 60 * 1000L : 0L);
			} else {
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// expandPlaylist uses the same id string, so a fixed and an expanded build of this
				// playlist carry the same id.
				expander.playlistId = "Audio230009/playlist_575992_605300_230009";
				final Playlist.PlaylistExpander tracks = expander.fromResources(this, R.array.Audio230009_track_files, R.array.Audio230009_track_titles, R.array.Audio230009_track_descriptions, R.array.Audio230009_track_types);
				tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.ownerClassName = getClass().getName();
				playlist = tracks.build();
				setupPlaylistView();
			}
		} else {
			if (savedState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio230009_track_types, R.array.Audio230009_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio230009_PlaylistManager.isExpanding(this)) {
				showRefreshSpinner();
			}
		}
		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		final WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		final Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 makes applyToolbarTheme take the text colour from the toolbar theme until a palette
		// colour arrives.
		applyToolbarTheme(-1);
	}
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareMenuAction) {
			final MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		final MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null) {
			final SubMenu shuffleModes = shuffleModeItem.getSubMenu();
			if (shuffleModes != null) {
				MenuItem modeItem;
				modeItem = shuffleModes.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		final MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			final SubMenu repeatModes = repeatModeItem.getSubMenu();
			if (repeatModes != null) {
				int repeatModeItemId;
				final Playlist.RepeatMode repeat = getRepeatMode();
				switch (repeat) {
					case OFF:
						repeatModeItemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						repeatModeItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatModeItemId = R.id.repeat_mode_all;
						break;
					default:
						repeatModeItemId = R.id.repeat_mode_off;
						break;
				}
				MenuItem modeItem;
				modeItem = repeatModes.findItem(repeatModeItemId);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	/**
	 * Reuses one Toast, so fast repeated taps replace its text instead of queueing many toasts. A
	 * null or empty message shows nothing.
	 */
	private void showToast(final String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	/**
	 * Updates the local playlist and reshuffles it when shuffle is turned on. The service's
	 * playlist is then updated, and it is reshuffled only when hasSameOrder reports that its order
	 * does not match the local list. If there is no local list it is always reshuffled. The mode
	 * is then saved with a synchronous commit.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode shuffle, final String description) {
		final Playlist playlist = this.playlist;
		if (playlist != null) {
			playlist.shuffleMode = shuffle;
			if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist audioServicePlaylist = null;
		if (audioService != null) {
			audioServicePlaylist = audioService.getPlaylist();
		}
		if (audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = shuffle;
			if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					if (!audioServicePlaylist.hasSameOrder(playlist)) {
						audioServicePlaylist.shuffle();
					}
				} else {
					audioServicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffle);
		final SharedPreferences prefs = getSharedPreferences("com.talvalia.anna.Nancy.Aajram2018.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("PLAYLIST_MODE", shuffle.name());
				prefsEditor.commit();
			}
		}
		if (description != null && description.length() > 0) {
			showToast(description);
		}
	}
	/**
	 * Repeat mode goes to the service through its setter and to the local playlist as a field, and
	 * is then saved so getRepeatMode returns it on the next read.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeat, final String description) {
		if (audioService != null) {
			audioService.setRepeatMode(repeat);
		}
		if (playlist != null) {
			playlist.repeatMode = repeat;
		}
		updateRepeatIndicator(repeat);
		final SharedPreferences prefs = getSharedPreferences("com.talvalia.anna.Nancy.Aajram2018.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", repeat.name());
				prefsEditor.commit();
			}
		}
		if (description != null && description.length() > 0) {
			showToast(description);
		}
	}
	/**
	 * With -1 the title colour comes from the toolbar theme when that attribute resolves;
	 * otherwise it stays normalColor. inactiveColor is derived from the new normal colour only
	 * when the theme resolves, and otherwise equals it. The shuffle and repeat icons get
	 * inactiveColor here; updateShuffleIndicator and updateRepeatIndicator later re-tint them by
	 * mode.
	 */
	private void applyToolbarTheme(final int color) {
		int titleColor = normalColor;
		if (color == -1) {
			int baseThemeResourceId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (baseThemeResourceId != 0) {
				titleColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, baseThemeResourceId));
			}
		} else {
			titleColor = color;
		}
		normalColor = titleColor;
		inactiveColor = normalColor;
		int baseThemeResourceId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (baseThemeResourceId != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, baseThemeResourceId), normalColor);
		}
		final ImageView playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(normalColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(normalColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		final TextView titleTextView = (TextView) findViewById(R.id.track_title);
		if (titleTextView != null) {
			titleTextView.setTextColor(normalColor);
		}
		final TextView timeTextView = (TextView) findViewById(R.id.time_current);
		if (timeTextView != null) {
			timeTextView.setTextColor(normalColor);
		}
		final ImageView prevIcon = (ImageView) findViewById(R.id.prev);
		if (prevIcon != null) {
			prevIcon.setColorFilter(normalColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		final ImageView nextIcon = (ImageView) findViewById(R.id.next);
		if (nextIcon != null) {
			nextIcon.setColorFilter(normalColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		final ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			shuffleIcon.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		final ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			repeatIcon.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		final TextView totalTextView = (TextView) findViewById(R.id.time_total);
		if (totalTextView != null) {
			totalTextView.setTextColor(normalColor);
		}
	}
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
			case R.id.share:
			{
				String text = "";
				if (audioService != null &&
					audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					if (title != null &&
						title.length() > 0 &&
						!title.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null &&
						currentItem.isRemote()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += currentItem.uri;
					}
				} else
				if (playlist != null &&
					playlist.getCurrentIndex() != -1) {
					final String newText = buildNowPlayingText(playlist.getCurrentItem());
					text = newText;
				}
				if (text.length() == 0) {
					text = getString(R.string.listening_to, ThemeColors.getLabel(this, themeColor));
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(sendIntent);
				result = true;
			}
			break;
			// Stop goes through the service's own stop action as a start intent, like the
			// transport buttons.
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				result = true;
				break;
			// The scroll position is saved first, because the expanded playlist replaces the
			// adapter contents and setupPlaylistView restores the saved row.
			case R.id.refresh:
				savePlaylistState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				result = true;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			// The repeat choices act only once a playlist exists; without one the item is passed
			// on to the base class.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			default:
				break;
		}
		return result ||
			super.onOptionsItemSelected(item);
	}
	@Override
	public void onClick(final View v) {
		if (v != null) {
			final int id = v.getId();
			// Play hands the local playlist to the service and sends its current index, or 0 if
			// there is no list. The player type extra is always 0.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					final String action = audioService.getPlayAction();
					final Intent serviceIntent = new Intent(action, null, this, audioService.getClass());
					serviceIntent.putExtra("com.talvalia.anna.Nancy.Aajram2018.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					serviceIntent.putExtra("com.talvalia.anna.Nancy.Aajram2018.extra.PLAYER_TYPE", 0);
					startService(serviceIntent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					final String action = audioService.getPauseAction();
					final Intent serviceIntent = new Intent(action, null, this, audioService.getClass());
					startService(serviceIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					final String action = audioService.getStopAction();
					final Intent serviceIntent = new Intent(action, null, this, audioService.getClass());
					startService(serviceIntent);
				}
			} else if (id == R.id.prev) {
				// When the service is playing this playlist, it moves to the previous track
				// itself. Otherwise only the local selection moves and the rows are redrawn, and
				// nothing starts playing.
				if (isPlayingCurrentPlaylist()) {
					final String action = audioService.getPreviousAction();
					final Intent serviceIntent = new Intent(action, null, this, audioService.getClass());
					startService(serviceIntent);
				} else
				if (playlist != null) {
					playlist.previous();
					final RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					final Toast errorToast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
					errorToast.show();
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					final String action = audioService.getNextAction();
					final Intent serviceIntent = new Intent(action, null, this, audioService.getClass());
					startService(serviceIntent);
				} else
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					final RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					final Toast errorToast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
					errorToast.show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Tapping the indicator toggles between SEQUENTIAL and SHUFFLE and shows a toast
				// naming the new state.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Each tap steps OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to
				// OFF.
				final Playlist.RepeatMode repeat = getRepeatMode();
				switch (repeat) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
	}
	/**
	 * A titled track gets whichever of album, artist and year it has in brackets: title "Song",
	 * album "A" and year "1999" with no artist give "Song (A, 1999)". A remote track then gets its
	 * URI appended. An untitled track falls back to its URI, or to "" when that is empty, with no
	 * bracket part. The result always goes through the listening_to template.
	 */
	private String buildNowPlayingText(final AudioItem track) {
		final int textResId = R.string.listening_to;
		String itemTitle = "";
		if (track != null) {
			itemTitle = track.title;
			if (itemTitle == null ||
				itemTitle.length() <= 0) {
				itemTitle = track.uri;
				if (itemTitle != null &&
					itemTitle.length() > 0) {
					itemTitle = track.uri;
				} else {
					itemTitle = "";
				}
			} else {
				String album = track.album;
				String artist = track.artist;
				String year = track.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasAlbum || hasArtist || hasYear) {
					itemTitle += " (";
					if (hasAlbum) {
						itemTitle += album;
						if (hasArtist) {
							itemTitle += ", " + artist;
						}
						if (hasYear) {
							itemTitle += ", " + year;
						}
					} else
					if (hasArtist) {
						itemTitle += artist;
						if (hasYear) {
							itemTitle += ", " + year;
						}
					} else
					if (hasYear) {
						itemTitle += year;
					}
					itemTitle += ")";
				}
				if (track.isRemote()) {
					if (itemTitle.length() > 0) {
						itemTitle += " ";
					}
					itemTitle += track.uri;
				}
			}
		}
		return getString(textResId, itemTitle);
	}
	/**
	 * Gate for all service-dependent UI: true only when a service is attached and its playlist
	 * isSameAs this activity's.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		boolean result = false;
		final int index = item.getItemId();
		if (index != -1) {
			final int groupId = item.getGroupId();
			switch (groupId) {
				// Track info only opens the progress dialog; onPrepareDialog starts the fetch for
				// trackInfoItem.
				case 6:
				{
					if (playlist != null) {
						final AudioItem playlistItem = playlist.getItem(index);
						if (playlistItem != null) {
							playlistItem.type.isLiveStream();
							trackInfoItem = playlistItem;
							showDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					}
				}
				break;
				case 1:
				{
					// Groups 1 to 3 are ringtone, notification and alarm. From API 23 the app must
					// be allowed to write system settings before the storage-permission step in
					// setRingtoneWithPermission.
					if (showRingtoneAction) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(1, index);
						} else {
							requestWriteSettingsPermission(1, index);
						}
					}
				}
				break;
				case 2:
				{
					if (showNotificationAction) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(2, index);
						} else {
							requestWriteSettingsPermission(2, index);
						}
					}
				}
				break;
				case 3:
				{
					if (showAlarmAction) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(3, index);
						} else {
							requestWriteSettingsPermission(3, index);
						}
					}
				}
				break;
				case 4:
				{
					Intent sendIntent = null;
					// The share text for a row is built the same way as for the current track,
					// with the theme label as a fallback if it comes out empty.
					if (showShareAction) {
						if (playlist != null) {
							final AudioItem playlistItem = playlist.getItem(index);
							if (playlistItem != null) {
								String text = buildNowPlayingText(playlistItem);
								if (text.length() == 0) {
									text = getString(R.string.listening_to, ThemeColors.getLabel(this, themeColor));
								}
								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, text);
							} else {
								Toast errorToast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
								errorToast.show();
							}
						} else {
							Toast errorToast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
							errorToast.show();
						}
					}
					if (sendIntent != null) {
						startActivity(sendIntent);
					}
				}
				break;
				case 11:
				{
					// Groups 11 and 12 queue a download, with autoplay and without it. Live
					// streams and items that are not cacheable are skipped. When the cache service
					// is bound it is called directly; otherwise a DOWNLOAD intent starts it with
					// the same URI and autoplay flag.
					if (playlist != null) {
						final AudioItem playlistItem = playlist.getItem(index);
						if (playlistItem != null &&
							playlistItem.isCacheable() &&
							!playlistItem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.requestDownload(playlistItem.uri, false, true);
							} else {
								Intent cacheServiceIntent = new Intent(AudioCacheService.Action.DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
								cacheServiceIntent.putExtra(AudioCacheService.IntentKey.FROM_URI, playlistItem.uri);
								cacheServiceIntent.putExtra(AudioCacheService.IntentKey.AUTOPLAY, true);
								startService(cacheServiceIntent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
					}
				}
				break;
				case 12:
				{
					if (playlist != null) {
						final AudioItem playlistItem = playlist.getItem(index);
						if (playlistItem != null &&
							playlistItem.isCacheable() &&
							!playlistItem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.requestDownload(playlistItem.uri, false, false);
							} else {
								Intent cacheServiceIntent = new Intent(AudioCacheService.Action.DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
								cacheServiceIntent.putExtra(AudioCacheService.IntentKey.FROM_URI, playlistItem.uri);
								cacheServiceIntent.putExtra(AudioCacheService.IntentKey.AUTOPLAY, false);
								startService(cacheServiceIntent);
							}
						}
					}
				}
				break;
				case 13:
				{
					// Cancelling needs the bound cache service; there is no intent fallback here.
					if (playlist != null) {
						if (cacheService != null) {
							final AudioItem playlistItem = playlist.getItem(index);
							if (playlistItem != null) {
								cacheService.cancelDownload(playlistItem.uri);
							}
						}
					}
				}
				break;
				case 14:
				{
					// Groups 14 and 15 both play the chosen row.
					playTrackAt(index);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
				break;
				case 15:
				{
					playTrackAt(index);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
				break;
				case 16:
				{
					// Pause acts only when the row is the current track of the service's playlist;
					// any other row is ignored.
					boolean isCurrentTrack = false;
					if (audioService != null &&
						playlist != null) {
						final Playlist serviceList = audioService.getPlaylist();
						
						isCurrentTrack = (playlist.isSameAs(serviceList) && playlist.isCurrentIndex(index));
						if (isCurrentTrack) {
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							final String action = audioService.getPauseAction();
							final Intent serviceIntent = new Intent(action, null, this, audioService.getClass());
							startService(serviceIntent);
						}
					}
				}
				break;
				case 17:
				{
					boolean isCurrentTrack = false;
					if (audioService != null &&
						playlist != null) {
						final Playlist serviceList = audioService.getPlaylist();
						
						isCurrentTrack = (playlist.isSameAs(serviceList) && playlist.isCurrentIndex(index));
						if (isCurrentTrack) {
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							final String action = audioService.getStopAction();
							final Intent serviceIntent = new Intent(action, null, this, audioService.getClass());
							startService(serviceIntent);
						}
					}
				}
				break;
				case 18:
				{
					// Restarting the current track seeks the service to 0. For any row, a bound
					// cache service gets its priority reset to 0. The rows are redrawn only if one
					// of these ran.
					boolean needUpdate = false;
					if (audioService != null &&
						playlist != null) {
						final Playlist serviceList = audioService.getPlaylist();
						
						boolean isCurrentTrack = (playlist.isSameAs(serviceList) && playlist.isCurrentIndex(index));
						if (isCurrentTrack) {
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								final String uriString = playlist.getItemUri(index);
								cacheService.setItemPriority(uriString, 0);
							}
							needUpdate = true;
						} else {
							if (cacheService != null) {
								final String uriString = playlist.getItemUri(index);
								cacheService.setItemPriority(uriString, 0);
								needUpdate = true;
							}
						}
						if (needUpdate) {
							final RecyclerView.Adapter adapter = playlistView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
				break;
				case 19:
				{
					// Deletes the row's cached file, directly or through a DELETE intent when the
					// cache service is not bound.
					if (playlist != null) {
						final AudioItem playlistItem = playlist.getItem(index);
						if (playlistItem != null) {
							if (cacheService != null) {
								cacheService.deleteItem(playlistItem.uri);
							} else {
								Intent cacheServiceIntent = new Intent(AudioCacheService.Action.DELETE, null, getApplicationContext(), AudioCacheService.class);
								cacheServiceIntent.putExtra(AudioCacheService.IntentKey.FROM_URI, playlistItem.uri);
								startService(cacheServiceIntent);
							}
						}
					}
				}
				break;
				default:
				return super.onContextItemSelected(item);
			}
			result = true;
		} else {
			return super.onContextItemSelected(item);
		}
		return result;
	}
	@Override
	public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int itemId) {
		if (playlist != null &&
			playlist.isValidIndex(itemId)) {
			AudioItem playlistItem = null;
			if (playlist != null) {
				playlistItem = playlist.getItem(itemId);
			}
			if (playlistItem != null) {
				contextMenu.setHeaderTitle(playlistItem.title);
				contextMenu.add(6, itemId, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (showRingtoneAction &&
				hasTelephony()) {
				contextMenu.add(1, itemId, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (showNotificationAction) {
				contextMenu.add(2, itemId, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmAction) {
				contextMenu.add(3, itemId, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (showShareAction) {
				contextMenu.add(4, itemId, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}
	@Override
	public final void onItemClick(final int index) {
		if (index >= 0) {
			playTrackAt(index);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}
	/**
	 * Sets the local current index and reads the track from the adapter at the same index. It acts
	 * only when both the track and the service exist. Clearing titleView makes the next
	 * updateSeekBar reload the title from the service. When the service is not yet bound, the play
	 * intent is also used to bind it.
	 */
	private void playTrackAt(final int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		final RecyclerView.Adapter adapter = playlistView.getAdapter();
		AudioItem track = null;
		if (adapter != null) {
			track = (AudioItem) (((PlaylistAdapter) (adapter)).getItem(index));
		}
		if (track != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoResume(false);
				final String action = audioService.getPlayAction();
				final Intent serviceIntent = new Intent(action, null, this, audioService.getClass());
				serviceIntent.putExtra("com.talvalia.anna.Nancy.Aajram2018.extra.TRACK_INDEX", index);
				startService(serviceIntent);
				titleView = null;
				if (!serviceBound) {
					serviceBindRequested = true;
					bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}
	/**
	 * Asks the manager service to load the saved playlist file no older than freshnessCutoff
	 * milliseconds; the result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(final long freshnessCutoff) {
		final Intent intent = new Intent("com.talvalia.anna.Nancy.Aajram2018.Audio230009.PlaylistManager.action.LOAD", null, this, Audio230009_PlaylistManager.class);
		intent.putExtra("com.talvalia.anna.Nancy.Aajram2018.PlaylistManager.extra.FILENAME", "Audio230009_playlist.json");
		intent.putExtra("com.talvalia.anna.Nancy.Aajram2018.PlaylistManager.extra.MAX_AGE_MILLISECS", freshnessCutoff);
		startService(intent);
	}
	/**
	 * The playlist reaches the manager through its static slot, not the intent, so the slot is
	 * filled before the save request is sent.
	 */
	private void savePlaylist() {
		final Intent saveIntent = new Intent("com.talvalia.anna.Nancy.Aajram2018.Audio230009.PlaylistManager.action.SAVE", null, this, Audio230009_PlaylistManager.class);
		saveIntent.putExtra("com.talvalia.anna.Nancy.Aajram2018.PlaylistManager.extra.FILENAME", "Audio230009_playlist.json");
		Audio230009_PlaylistManager.setPlaylist(playlist);
		startService(saveIntent);
	}
	/**
	 * Creates the adapter on first use and later only swaps its playlist, keeping the adapter's
	 * listeners. It scrolls back to the row saved by savePlaylistState. A pending autoplay starts
	 * track 0 only if the service is stopped, or paused on a different playlist, so a paused
	 * session of this list is not restarted.
	 */
	private void setupPlaylistView() {
		if (playlistView != null) {
			if (playlistView.getAdapter() == null) {
				playlistView.setAdapter(new PlaylistAdapter(this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_audio230009));
			} else {
				final PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			final SharedPreferences privatePrefs = getPreferences(MODE_PRIVATE);
			if (privatePrefs != null) {
				final int listIndex = privatePrefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}
			if (pendingAutoplay &&
				playlist != null &&
				audioService != null) {
				final boolean areSame = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
					(audioService.isPaused() &&
					!areSame)) {
					playTrackAt(0);
				}
				pendingAutoplay = false;
			}
		}
	}
	/**
	 * Stores the first fully visible row; -1, as with an empty list, is stored as 0. The player
	 * state name and current track are stored too when a playlist exists.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			final SharedPreferences privatePrefs = getPreferences(MODE_PRIVATE);
			if (privatePrefs != null) {
				final SharedPreferences.Editor prefsEditor = privatePrefs.edit();
				if (prefsEditor != null) {
					prefsEditor.putInt("listIndex", listIndex);
					if (playlist != null) {
						prefsEditor.putString("playerState", playlist.playerState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}
	/**
	 * Polls the service once a second and reposts itself only while it is playing. It stops on its
	 * own when playback stops or when onStop nulls seekBar. A position of -1 shows "0:00".
	 */
	private final Runnable progressUpdater = new Runnable() {
		public final void run() {
			int current = 0;
			if (audioService != null) {
				if (seekBar != null) {
					current = audioService.getCurrentPosition();
					if (current != -1) {
						seekBar.setProgress(current);
						setCurrentTimeText(TimeFormatter.format(current));
					} else {
						seekBar.setProgress(current);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};
	/**
	 * Before API 23 writing system settings needs no runtime grant, so the check is true there.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}
	/**
	 * Records the request before asking for storage permission, so the dialog and the permission
	 * callback can finish it. The permission request code is the type (1 to 3), which
	 * onRequestPermissionsResult maps back to a ringtone type. With the permission already
	 * granted, the sound is set at once and the pending pair is cleared.
	 */
	private void setRingtoneWithPermission(final int type, final int itemId) {
		pendingPermissionRequest = type;
		pendingPermissionItem = itemId;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
			PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						public final void onClick(final DialogInterface dialog, final int which) {
							switch (which) {
							case Dialog.BUTTON_POSITIVE:
								// The request code is read from the field when the button is
								// pressed; it equals type unless another request replaced it
								// first.
								ActivityCompat.requestPermissions(Audio230009.this,
									new String[] {
										Manifest.permission.WRITE_EXTERNAL_STORAGE
								}, pendingPermissionRequest);
								break;
							case Dialog.BUTTON_NEGATIVE:
							default:
								pendingPermissionRequest = -1;
								pendingPermissionItem = -1;
								break;
							}
						}
					}, new DialogInterface.OnCancelListener() {
						public final void onCancel(final DialogInterface dialog) {
							pendingPermissionRequest = -1;
							pendingPermissionItem = -1;
						}
					});
			} else {
				ActivityCompat.requestPermissions(this, new String[] {
						Manifest.permission.WRITE_EXTERNAL_STORAGE
					}, type);
			}
		} else {
			switch (type) {
			case 1:
				setRingtoneForItem(itemId, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtoneForItem(itemId, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtoneForItem(itemId, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingPermissionRequest = -1;
			pendingPermissionItem = -1;
		}
	}
	/**
	 * Opens the system screen for this package's write-settings permission with request code 50;
	 * onActivityResult picks up the pending pair afterwards. Declining or cancelling clears the
	 * pair.
	 */
	private void requestWriteSettingsPermission(final int type, final int itemId) {
		pendingPermissionRequest = type;
		pendingPermissionItem = itemId;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
				public final void onClick(final DialogInterface dialog, final int which) {
					switch (which) {
					case Dialog.BUTTON_POSITIVE:
						Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						permissionIntent.setData(Uri.parse("package:com.talvalia.anna.Nancy.Aajram2018"));
						startActivityForResult(permissionIntent, 50);
						break;
					case Dialog.BUTTON_NEGATIVE:
					default:
						pendingPermissionRequest = -1;
						pendingPermissionItem = -1;
						break;
					}
				}
			}, new DialogInterface.OnCancelListener() {
				public final void onCancel(final DialogInterface dialog) {
					pendingPermissionRequest = -1;
					pendingPermissionItem = -1;
				}
			});
	}
	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
		final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		// Both buttons share one listener, which tells them apart by the which argument. Back or
		// an outside tap goes to the cancel listener.
		dialogBuilder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 &&
				grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneForItem(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 &&
				grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneForItem(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 &&
				grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneForItem(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingPermissionRequest = -1;
		pendingPermissionItem = -1;
	}
	/**
	 * Needs mounted external storage and a valid row. Live streams are refused, and TYPE_RINGTONE
	 * also needs telephony. Otherwise the item, the playlist folder and the type go to
	 * SetRingtoneService, which reports back through the broadcasts SetRingtoneReceiver listens
	 * for.
	 */
	private void setRingtoneForItem(final int itemId, final int ringtoneType) {
		final String externalStorageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
			if (playlist != null) {
				AudioItem track = null;
				if (playlist.isValidIndex(itemId)) {
					track = playlist.getItem(itemId);
				}
				if (track != null) {
					if (track.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else
					if (!hasTelephony() &&
						ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						final Intent ringtoneServiceIntent = new Intent(this, SetRingtoneService.class);
						ringtoneServiceIntent.putExtra("com.talvalia.anna.Nancy.Aajram2018.SetRingtoneService.AUDIO_ITEM", track);
						ringtoneServiceIntent.putExtra("com.talvalia.anna.Nancy.Aajram2018.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						ringtoneServiceIntent.putExtra("com.talvalia.anna.Nancy.Aajram2018.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(ringtoneServiceIntent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * A device with no TelephonyManager counts as having telephony; one reporting PHONE_TYPE_NONE
	 * does not.
	 */
	private boolean hasTelephony() {
		boolean hasTelephony = false;
		final TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (tm != null) {
			final int phoneType = tm.getPhoneType();
			hasTelephony = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
		} else {
			hasTelephony = true;
		}
		return hasTelephony;
	}
	/**
	 * Only the three RingtoneManager types used by setRingtoneForItem are accepted; any other
	 * value throws IllegalArgumentException.
	 */
	private String getTypeName(final int type) {
		String typeName = "";
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			typeName = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeName = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			typeName = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeName;
	}
	/**
	 * Builds a fresh seed playlist with the saved modes and hands it over through the manager's
	 * static slot, together with the four resource array ids. The manager is asked to save after
	 * expanding. The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist() {
		final Intent expandIntent = new Intent("com.talvalia.anna.Nancy.Aajram2018.Audio230009.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio230009_PlaylistManager.class);
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistId = "Audio230009/playlist_575992_605300_230009";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio230009_PlaylistManager.setPlaylist(expander.build());
		expandIntent.putExtra("com.talvalia.anna.Nancy.Aajram2018.PlaylistManager.extra.FILES_RES_ID", R.array.Audio230009_track_files);
		expandIntent.putExtra("com.talvalia.anna.Nancy.Aajram2018.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio230009_track_titles);
		expandIntent.putExtra("com.talvalia.anna.Nancy.Aajram2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio230009_track_descriptions);
		expandIntent.putExtra("com.talvalia.anna.Nancy.Aajram2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio230009_track_types);
		expandIntent.putExtra("com.talvalia.anna.Nancy.Aajram2018.PlaylistManager.extra.FILENAME", "Audio230009_playlist.json");
		expandIntent.putExtra("com.talvalia.anna.Nancy.Aajram2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		showRefreshSpinner();
	}
	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public final void onClick(final DialogInterface dialog, final int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					public final void onCancel(final DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
			break;
		case DIALOG_TRACK_INFO_PROGRESS:
			final ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog aborts the fetch, and removeDialog makes the next
			// showDialog build a fresh one. If no task is running, the cancel changes nothing.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public final void onCancel(final DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					}
				});
			dialog = progressDialog;
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
	/**
	 * Receives a fetched metadata result. The task fields are cleared at once, so a later cancel
	 * has nothing to stop. The UI work is posted to handler so it runs on the thread that owns the
	 * views.
	 */
	void showTrackInfo(final AudioItem track, final DownloadResult metadata) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
					public final void run() {
						removeDialog(DIALOG_TRACK_INFO_PROGRESS);
						// With real metadata the title becomes the track title, a blank line, and
						// the song title: "Radio" and "Tune" give "Radio", newline, newline,
						// "Tune". Any nonzero status counts as online, followed by the listener
						// counts and bitrate. The empty result sets only the track title.
						if (metadata != null && metadata != DownloadResult.empty()) {
							final String newline = System.getProperty("line.separator");
							if (metadata.getSongTitle().length() > 0) {
								trackInfoTitle = track.title + newline + newline + metadata.getSongTitle();
							} else {
								trackInfoTitle = track.title;
							}
							final StringBuilder shoutcastBuilder = new StringBuilder();
							final String online = metadata.status != 0 ? getString(R.string.metadata_status_online)
																	: getString(R.string.metadata_status_offline);
							shoutcastBuilder.append(online).append(newline);
							shoutcastBuilder.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)).append(newline);
							shoutcastBuilder.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(newline);
							shoutcastBuilder.append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(newline);
							shoutcastBuilder.append(getString(R.string.metadata_bitrate, metadata.bitrate));
							trackInfoShoutcast = shoutcastBuilder.toString();
						} else {
							trackInfoTitle = track.title;
							trackInfoShoutcast = "";
						}
						// Artist, album and year are cleared because this path never fills them,
						// so their sections stay hidden. The scroll offset is reset for the new
						// content.
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoDescription = track.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(DIALOG_TRACK_INFO);
					}
				});
		}
	}
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo &&
				trackInfoView != null) {
				View heading = null;
				View line = null;
				TextView contentText = null;
				final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null &&
						trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				contentText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null &&
					trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (contentText != null) {
						contentText.setText(trackInfoArtist);
						contentText.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (contentText != null) {
						contentText.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				contentText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null &&
					trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (contentText != null) {
						contentText.setText(trackInfoAlbum);
						contentText.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (contentText != null) {
						contentText.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				contentText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null &&
					trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (contentText != null) {
						contentText.setText(trackInfoYear);
						contentText.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (contentText != null) {
						contentText.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				contentText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null &&
					trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (contentText != null) {
						contentText.setText(trackInfoShoutcast);
						contentText.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (contentText != null) {
						contentText.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				contentText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null &&
					trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (contentText != null) {
						contentText.setText(trackInfoDescription);
						contentText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Scrolling is posted so it runs after layout, when the new
							// description has a height to scroll within.
							scrollView.post(new Runnable() {
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (contentText != null) {
						contentText.setVisibility(View.GONE);
					}
				}
			}
		} else
		if (id == DIALOG_TRACK_INFO_PROGRESS) {
			// Starts the fetch that the progress dialog waits for. A live stream uses Downloader,
			// unless its URI equals lastBadHtml, in which case empty info is shown at once. An
			// asset uses AssetInfoTask, and any other item uses LocalMetadataTask. With no item a
			// failure runnable is posted.
			final AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isNewBadHtml(item.uri)) {
						trackInfoItem = item;
						final Audio230009StreamInfoCallback callback = new Audio230009StreamInfoCallback(this, item);
						final Downloader downloader = new Downloader(callback);
						trackInfoTask = downloader;
						downloader.execute(new String[] { item.uri });
					} else {
						showTrackInfo(item, DownloadResult.empty());
					}
				} else {
					trackInfoItem = item;
					final Audio230009TagInfoCallback callback = new Audio230009TagInfoCallback(this, item);
					if (item.isAsset()) {
						final AssetInfoTask assetTask = new AssetInfoTask(callback);
						trackInfoTask = assetTask;
						try {
							// Asset paths are prefixed with the playlist folder when it has one:
							// folder "audio" and URI "a.mp3" open "audio/a.mp3".
							String actualPath = item.uri;
							final String folderName = playlist.folder;
							if (folderName != null &&
								!"".equals(folderName)) {
								actualPath = folderName + "/" + actualPath;
							}
							assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(actualPath) });
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Audio230009TrackInfoWithoutTags(this, item));
							}
						}
					} else {
						final LocalMetadataTask localTask = new LocalMetadataTask(callback);
						trackInfoTask = localTask;
						localTask.execute(new String[] { item.uri });
					}
				}
			} else if (handler != null) {
				handler.post(new Audio230009TrackInfoFailure(this));
			}
		}
	}
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound) {
			if (!serviceBindRequested) {
				serviceBindRequested = true;
				final Intent serviceIntent = new Intent("com.talvalia.anna.Nancy.Aajram2018.audio.action.START", null, this, AudioService.class);
				serviceIntent.putExtra("com.talvalia.anna.Nancy.Aajram2018.extra.PLAYER_TYPE", 0);
				bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
			}
		}
		if (audioReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.talvalia.anna.Nancy.Aajram2018.broadcast.STATE_CHANGED");
			filter.addAction("com.talvalia.anna.Nancy.Aajram2018.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.talvalia.anna.Nancy.Aajram2018.broadcast.POSITION_CHANGED");
			filter.addAction("com.talvalia.anna.Nancy.Aajram2018.broadcast.TRACK_CHANGED");
			filter.addAction("com.talvalia.anna.Nancy.Aajram2018.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerAppReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.talvalia.anna.Nancy.Aajram2018.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.talvalia.anna.Nancy.Aajram2018.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerAppReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.talvalia.anna.Nancy.Aajram2018.Audio230009.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.talvalia.anna.Nancy.Aajram2018.Audio230009.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.talvalia.anna.Nancy.Aajram2018.Audio230009.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.talvalia.anna.Nancy.Aajram2018.Audio230009.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.talvalia.anna.Nancy.Aajram2018.Audio230009.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerAppReceiver(playlistReceiver, filter);
			}
		}
		updateSeekBar();
	}
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable) {
			if (!Audio230009_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		titleView = null;
		seekBar = null;
		hideRefreshSpinner();
	}
	@Override
	protected void onUserLeaveHint() {
	}
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			final PlaylistStatus status = Audio230009_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	protected void onPause() {
		super.onPause();
		savePlaylistState();
		retainingConfig = false;
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	@Override
	public void onSaveInstanceState(final Bundle saveInstanceState) {
		super.onSaveInstanceState(saveInstanceState);
		if (trackInfoItem != null) {
			saveInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		saveInstanceState.putString("LastBad7Html", lastBadHtml);
		saveInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo &&
			trackInfoView != null) {
			final View scrollViewParent = trackInfoView.findViewById(R.id.scrollview);
			if (scrollViewParent != null) {
				trackInfoScrollY = scrollViewParent.getScrollY();
				saveInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		saveInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		saveInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		saveInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		saveInstanceState.putString("TrackInfoYear", trackInfoYear);
		saveInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		saveInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		saveInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		saveInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		saveInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		saveInstanceState.putString("StatusText", statusText);
	}
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	/**
	 * Looks up the seek bar again on each call, since onStop nulls it. It is enabled only while
	 * the service is playing this playlist. Once prepared, the bar's maximum is the duration, the
	 * times are filled in (with "0:00" for -1), and progressUpdater is scheduled while playing.
	 * The listener seeks only for drags by the user, not for progress set from code.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null &&
				isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					if (titleView == null) {
						setTitleText(audioService.getNowPlayingText());
					}
					int current = audioService.getCurrentPosition();
					if (current != -1) {
						seekBar.setProgress(current);
						setCurrentTimeText(TimeFormatter.format(current));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int total = audioService.getDuration();
					if (total != -1) {
						setTotalTimeText(TimeFormatter.format(total));
					} else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
						@Override
						public final void onProgressChanged(final SeekBar bar, final int position, final boolean fromUser) {
							if (fromUser) {
								if (audioService != null) {
									if (isPlayingCurrentPlaylist()) {
										audioService.seekTo(position);
									}
									setCurrentTimeText(TimeFormatter.format(position));
								}
							}
						}
						@Override
						public final void onStartTrackingTouch(final SeekBar seekBar) {
						}
						@Override
						public final void onStopTrackingTouch(final SeekBar seekBar) {
						}
					});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}
	private void setCurrentTimeText(final String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}
	private void setTotalTimeText(final String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}
	/**
	 * The text is also kept in statusText, so it survives recreation and is compared with the
	 * no-track string elsewhere.
	 */
	private void setTitleText(final String title) {
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}
	/**
	 * Exactly one of play and pause is visible: pause only while the service is playing this
	 * playlist.
	 */
	private void updatePlayPauseButtons(final boolean isPlaying) {
		boolean streamPlaying = isPlaying &&
			isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (streamPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (streamPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	/**
	 * True for a non-null URI that differs from the last remembered one; null always gives false.
	 */
	private boolean isNewBadHtml(final String newHtml) {
		boolean result = false;
		if (newHtml != null) {
			if (!newHtml.equals(lastBadHtml)) {
				result = true;
			}
		}
		return result;
	}
	/**
	 * False when the cache service is not bound or the URI is empty; otherwise it checks that the
	 * cached file exists on disk.
	 */
	private boolean isCachedFileAvailable(final String uriString) {
		return cacheService != null &&
			uriString != null &&
			uriString.length() > 0 &&
			new File(cacheService.getItemPath(uriString)).exists();
	}
	private void startTimeBlink() {
		if (blinkController != null) {
			blinkController.start();
		}
	}
	/**
	 * Stopping also makes the label visible, since the blink may have left it hidden.
	 */
	private void stopTimeBlink() {
		if (blinkController != null &&
			currentTimeView != null) {
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * If the service's list is not equal to ours and is not the same list as the target, the
	 * method returns and the service is left alone. Otherwise the current index is kept when it
	 * points at the item really playing; if not, the playing item is found in the target first as
	 * an item and then by URI. The service's playback state is copied over and the target is
	 * handed to the service.
	 */
	private void syncServicePlaylist(final Playlist targetPlaylist) {
		if (audioService != null &&
			targetPlaylist != null) {
			final Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSameAs(targetPlaylist)) {
						return;
					}
					int currentIndex = servicePlaylist.getCurrentIndex();
					if (currentIndex == -1 ||
						!AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						final AudioItem currentTrackItem = audioService.getCurrentItem();
						if (currentTrackItem != null) {
							currentIndex = targetPlaylist.indexOf(currentTrackItem);
							if (currentIndex == -1) {
								currentIndex = targetPlaylist.indexOfUri(currentTrackItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					if (targetPlaylist.isValidIndex(currentIndex)) {
						targetPlaylist.setCurrentIndex(currentIndex);
					}
				}
				targetPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(targetPlaylist);
			audioService.startPosition = 0;
		}
	}
	/**
	 * Applies the manager's results: adopts a loaded or expanded playlist, falls back to expanding
	 * when nothing could be loaded, and hides the spinner when expanding fails.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.talvalia.anna.Nancy.Aajram2018.Audio230009.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before playlist is replaced, because it compares the service's list
				// with the old local one.
				boolean updateService = false;
				if (audioService != null) {
					final Playlist oldPlaylist = audioService.getPlaylist();
					if (oldPlaylist == null ||
						oldPlaylist.isSameAs(playlist)) {
						updateService = true;
					}
				}
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist targetPlaylist = Audio230009_PlaylistManager.getPlaylist();
				// The new list takes the saved modes, is synced into the service and bound to the
				// view, and is saved again.
				if (targetPlaylist != null) {
					playlist = targetPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					setupPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();
					if (updateService) {
						// the track playing stays current in the new list
						playlist.setCurrentItem(audioService.getCurrentItem());
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateSeekBar();
					if (audioService != null &&
						isPlayingCurrentPlaylist() &&
						audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startTimeBlink();
					}
				}
			} else
			if ("com.talvalia.anna.Nancy.Aajram2018.Audio230009.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else
			if ("com.talvalia.anna.Nancy.Aajram2018.Audio230009.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateService = false;
				if (audioService != null) {
					final Playlist oldPlaylist = audioService.getPlaylist();
					if (oldPlaylist == null ||
						oldPlaylist.isSameAs(playlist)) {
						updateService = true;
					}
				}
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// Same adoption as for a loaded list, without a save, since expandPlaylist already
				// asked the manager to save after expanding.
				final Playlist targetPlaylist = Audio230009_PlaylistManager.getPlaylist();
				if (targetPlaylist != null) {
					playlist = targetPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					setupPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (updateService) {
						// the track playing stays current in the new list
						playlist.setCurrentItem(audioService.getCurrentItem());
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				hideRefreshSpinner();
			} else
			if ("com.talvalia.anna.Nancy.Aajram2018.Audio230009.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else
			if ("com.talvalia.anna.Nancy.Aajram2018.Audio230009.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String errorString = intent.getStringExtra("com.talvalia.anna.Nancy.Aajram2018.PlaylistManager.extra.STATUS");
				if (errorString != null) {
					// valueOf throws for an unknown status name; only ERROR_EXPANDING changes the
					// UI.
					final PlaylistStatus status = PlaylistStatus.valueOf(errorString);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
	}
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.talvalia.anna.Nancy.Aajram2018.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else
			if ("com.talvalia.anna.Nancy.Aajram2018.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}
	/**
	 * Every broadcast is ignored unless the service is playing this activity's playlist, so
	 * another list's playback never changes this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (isPlayingCurrentPlaylist()) {
				if ("com.talvalia.anna.Nancy.Aajram2018.broadcast.STATE_CHANGED".equals(action)) {
					final String stateName = intent.getStringExtra("com.talvalia.anna.Nancy.Aajram2018.extra.STATE");
					// Stopped resets the bar, the time and the buttons, and blanks any real title.
					// Preparing shows the new title at zero. Playing re-reads the bar through
					// updateSeekBar. Paused starts the blink. The rows are redrawn after any state
					// change.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
					switch (state) {
						case Stopped:
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);
							stopTimeBlink();
							if (statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
								setTitleText("");
							}
							break;
						case Preparing:
							if (audioService != null) {
								setTitleText(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							stopTimeBlink();
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							stopTimeBlink();
							break;
						case Paused:
							updatePlayPauseButtons(false);
							startTimeBlink();
							break;
						default:
							break;
					}
					final RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else
				if ("com.talvalia.anna.Nancy.Aajram2018.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						final int position = intent.getIntExtra("com.talvalia.anna.Nancy.Aajram2018.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				} else
				if ("com.talvalia.anna.Nancy.Aajram2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlaying = intent.getStringExtra("com.talvalia.anna.Nancy.Aajram2018.extra.NOW_PLAYING_TEXT");
					// An empty text becomes the no-track string. While stopped, any other text is
					// blanked unless the no-track string is already showing.
					if (nowPlaying == null ||
						nowPlaying.length() == 0) {
						nowPlaying = getString(R.string.no_track);
					} else
					if (audioService != null &&
						audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
						statusText != null &&
						!statusText.equals(getString(R.string.no_track))) {
						nowPlaying = "";
					}
					setTitleText(nowPlaying);
				} else
				if (!"com.talvalia.anna.Nancy.Aajram2018.broadcast.TRACK_CHANGED".equals(action) &&
					"com.talvalia.anna.Nancy.Aajram2018.broadcast.ERROR".equals(action)) {
					String errorMessage = intent.getStringExtra("com.talvalia.anna.Nancy.Aajram2018.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTitleText(errorMessage);
					}
				}
			}
		}
	}
	/**
	 * Reconciles cache records with the playlist off the main thread and returns whether the rows
	 * need redrawing. The activity field must be set before execute. Cancelling stops the loop
	 * between items and makes onPostExecute skip the redraw.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		Audio230009 activity;
		protected final Boolean doInBackground(final Void[] param) {
			boolean reload = false;
			if (activity.playlist != null &&
				activity.cacheService != null) {
				final boolean cachingEnabled = CachePolicy.isCachingEnabled();
				final boolean autoDownloadEnabled = CachePolicy.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When another playlist is playing, an empty item is used; isCurrentItem is
					// only acted on together with isCurrentPlaylist, so no row is treated as
					// current.
					final AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					final int numItems = activity.playlist.size();
					for (int i = 0; i < numItems &&
						!isCancelled(); i++) {
						final AudioItem playlistItem = activity.playlist.getItem(i);
						if (playlistItem != null) {
							final String uriString = playlistItem.uri;
							final boolean isCurrentItem = playlistItem.matches(currentItem);
							if (activity.cacheService.containsItem(uriString)) {
								final CacheItem item = activity.cacheService.getItem(uriString);
								// A record marked downloaded loses that flag when caching is off
								// or its file is gone. For example, with caching enabled and a
								// deleted file the flag is cleared and reload becomes true.
								if (item.downloaded &&
									!(cachingEnabled && activity.isCachedFileAvailable(uriString))) {
									activity.cacheService.setItemDownloaded(uriString, false);
									reload = true;
								}
								final CacheItem.CacheState itemState = item.state;
								// With auto-download on, a QUEUED row is requested if it is
								// cacheable and not live. Otherwise a row still marked PLAYING or
								// STREAMING that is no longer current is reset to STOPPED.
								if (autoDownloadEnabled &&
									itemState == CacheItem.CacheState.QUEUED) {
									if (playlistItem.isCacheable() &&
										!playlistItem.type.isLiveStream()) {
										activity.cacheService.requestDownload(playlistItem.uri, false, false);
									}
								} else
								if ((itemState == CacheItem.CacheState.PLAYING ||
									itemState == CacheItem.CacheState.STREAMING) &&
									(!isCurrentPlaylist ||
									!isCurrentItem)) {
									activity.cacheService.setItemStatus(uriString, CacheItem.CacheState.STOPPED);
									reload = true;
								}
							}
							// The current row gets STREAMING or PLAYING while the service plays,
							// or PAUSED while it is paused.
							if (isCurrentPlaylist &&
								isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setItemStatus(uriString, CacheItem.CacheState.STREAMING);
										reload = true;
									} else {
										activity.cacheService.setItemStatus(uriString, CacheItem.CacheState.PLAYING);
										reload = true;
									}
								} else
								if (activity.audioService.isPaused()) {
									activity.cacheService.setItemStatus(uriString, CacheItem.CacheState.PAUSED);
									reload = true;
								}
							}
						}
					}
				} else {
					// Without a service only the downloaded flags can be checked.
					final int numItems = activity.playlist.size();
					for (int i = 0; i < numItems &&
						!isCancelled(); i++) {
						final AudioItem playlistItem = activity.playlist.getItem(i);
						if (playlistItem != null) {
							final String uriString = playlistItem.uri;
							if (activity.cacheService.containsItem(uriString) &&
								activity.cacheService.getItem(uriString).downloaded &&
								!(cachingEnabled && activity.isCachedFileAvailable(uriString))) {
								activity.cacheService.setItemDownloaded(uriString, false);
								reload = true;
							}
						}
					}
				}
			}
			return reload;
		}
		protected final void onCancelled() {
		}
		protected final void onPostExecute(final Boolean result) {
			// The rows are redrawn only for an uncancelled run that changed a record.
			if (!isCancelled()) {
				if (result &&
					activity.playlistView != null) {
					final RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
}
