/*
 * Runs an audio playlist screen. It builds or loads a playlist, binds to AudioService for playback
 * and to AudioCacheService for download state, and keeps the seek bar, time labels, title,
 * play/pause buttons and shuffle/repeat indicators in step with the service. Loading and expanding
 * the playlist happen in Audio119509_PlaylistManager: the playlist travels through that class's
 * static setPlaylist/getPlaylist slot, and results come back as broadcasts that
 * PlaylistManagerReceiver handles, while playback changes reach AudioServiceReceiver the same way.
 * onStart binds the audio service and registers the receivers, and onStop saves an expandable
 * playlist, unbinds and unregisters them, so UI updates from broadcasts happen only while the
 * activity is started. Context menu groups lead to playback, caching, sharing, track info dialogs
 * and ringtone setting, and ringtone setting waits on write-settings and storage permissions.
 */
package com.talvalia.anna.Nancy.Aajram2018;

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
import android.graphics.PorterDuff;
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
import android.text.format.DateUtils;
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

public class Audio119509 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean enabledByDefault = true;
	/**
	 * Static, so every instance shares one checker; isParentReachable asks it whether the
	 * "material" parent can be reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Last non -1 swatch from onToolbarSwatchReady, used as the background of the music controls.
	 */
	private int toolbarSwatch;
	/**
	 * Last text given to setTrackTitle, recorded even when the title view is missing; it is saved
	 * in instance state and compared with the no_track string to decide whether a stop or a new
	 * now-playing text should blank the title.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set when the cache service connects and cleared when it disconnects.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheCheckTask cacheCheckTask;

	/**
	 * Inflated when dialog 2 is created; onPrepareDialog fills its sections and
	 * onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the track info description, reapplied after layout in onPrepareDialog and
	 * saved only while the dialog is showing.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are the text of dialog 2; each is saved and restored across
	 * recreation, and an empty or null value hides its section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; non-null means a fetch is pending, so it is saved as a
	 * parcelable and counts as pending track info in onCreate.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running metadata task, cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	MetadataTask trackInfoTask;
	/**
	 * Compared by isNewBadHtml with a live stream URI; when they are equal the stream is not
	 * queried again and an empty result is shown instead.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the track resources must be expanded by the playlist manager; it turns on loading
	 * in onCreate, saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Set to false in onCreate; while true, refreshAdapter or the service connection starts track
	 * 0 and then clears it.
	 */
	private boolean pendingAutoplay;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Refresh menu item, held only while needRefresh kept it in the menu; null means the spinner
	 * cannot be shown yet.
	 */
	private MenuItem refreshItem;
	/**
	 * Remembers a spinner request made before the menu existed, so onCreateOptionsMenu can start
	 * it; saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh item stays in the options menu; set when the playlist is expandable.
	 */
	private boolean needRefresh;
	/**
	 * True while dialog 2 is meant to be visible; the dialog's OK and cancel handlers clear it.
	 */
	boolean showingTrackInfo;

	private Playlist playlist;
	private AudioCacheStore cacheLoader;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * -1 means no theme yet; onCreate replaces it with ThemeColors' default, which also labels
	 * share text.
	 */
	int themeId = -1;
	/**
	 * The pair holds request code 1, 2 or 3 (ringtone, notification, alarm) and the playlist index
	 * while a permission dialog, settings screen or system prompt is open; -1 in both means
	 * nothing is pending.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionIndex = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Both colours are overwritten by applyThemeColors: normalColor tints active controls and
	 * text, inactiveColor tints shuffle and repeat when they are off.
	 */
	private int normalColor = -536870913;
	private int inactiveColor = -536870913;

	/**
	 * serviceBound is set once the connection arrives, serviceRequested as soon as a bind is
	 * issued; checked together they keep onStart and playTrack from binding twice, and onStop
	 * clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceRequested = false;

	/**
	 * Feature switches checked both when the context menu is built and when an item is chosen.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareVisible = true;
	/**
	 * Phase of the paused-time blink: a tick shows the time when true and hides it when false,
	 * then flips it.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created with no looper argument, so posted runnables run on the thread that built the
	 * activity.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int rotation = -1;

	private ServiceConnection audioServiceConnection = new AudioServiceConnection();
	private ServiceConnection cacheServiceConnection = new AudioCacheServiceConnection();

	// Toggles the visibility of the current time while playback is paused.
	private BlinkController blinkScheduler = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				// Starting from false, successive ticks hide, show, hide the time, so a paused
				// position flashes once per two ticks.
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Progress loop: each run copies the service position into the seek bar and time label, and
	 * reposts itself one second later only while the service reports playing, so a pause or stop
	 * ends the loop; updateSeekBar starts it.
	 */
	private final Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					final int position = audioService.getCurrentPosition();
					// -1 means the service has no position; the bar gets -1 as is while the label
					// shows 0:00.
					if (position != -1) {
						seekBar.setProgress(position);

						final String formattedPosition = TimeFormatter.format(position);
						setCurrentTime(formattedPosition);
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						// Posted through the seek bar, so the loop depends on the bar that
						// updateSeekBar found.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Reads REPEAT_MODE, defaulting to OFF. Enum.valueOf either returns a constant or throws on an
	 * unknown stored name, so the fallback to the playlist, the service and then OFF is reached
	 * only when the preferences object is null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		// The same file name is used by every mode getter and setter here, so shuffle and repeat
		// share one store.
		final SharedPreferences preferences = getSharedPreferences("com.talvalia.anna.Nancy.Aajram2018.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			final String mode = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(mode);
		}

		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else {
				if (audioService != null) {
					repeatMode = audioService.getRepeatMode();
				} else {
					repeatMode = Playlist.RepeatMode.OFF;
				}
			}
		}

		return repeatMode;
	}

	/**
	 * Applies a repeat mode everywhere it lives: the service, the local playlist, the indicator
	 * icon and the preferences file, then shows the optional toast; a null or empty toastText
	 * shows nothing.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		final SharedPreferences preferences = getSharedPreferences("com.talvalia.anna.Nancy.Aajram2018.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				// commit writes on the calling thread before returning, so the choice is on disk
				// when this method ends.
				editor.commit();
			}
		}

		if ((toastText != null) && (toastText.length() > 0)) {
			showToast(toastText);
		}
	}

	/**
	 * Same scheme as getRepeatMode with key PLAYLIST_MODE and default SEQUENTIAL; the fallbacks
	 * run only when the preferences object is null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		final SharedPreferences preferences = getSharedPreferences("com.talvalia.anna.Nancy.Aajram2018.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			final String mode = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(mode);
		}

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					shuffleMode = audioService.getShuffleMode();
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}

		return shuffleMode;
	}

	/**
	 * Applies a shuffle mode to the local playlist and to the service's playlist, reshuffling when
	 * SHUFFLE is chosen, then updates the indicator, persists the mode and shows the optional
	 * toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// With no local playlist the service list is shuffled; otherwise it is shuffled
				// only when hasSameOrder reports it is not already in the local order, so a list
				// already in the local order is not reshuffled.
				final boolean doShuffle = (playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true;
				if (doShuffle) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		final SharedPreferences preferences = getSharedPreferences("com.talvalia.anna.Nancy.Aajram2018.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if ((toastText != null) && (toastText.length() > 0)) {
			showToast(toastText);
		}
	}

	/**
	 * Sets the repeat icon and tint: OFF and unknown modes get the plain icon in the inactive
	 * colour, ONE_TRACK the repeat-one icon, ALL_TRACKS the plain icon, both in the normal colour.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		final ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					int repeatOnColor = ThemeUtils.resolveColor(Audio119509.this, R.attr.colorPrimary);
					repeatIndicator.setColorFilter(repeatOnColor);
					repeatIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * SHUFFLE only changes the tint and keeps the current drawable; SEQUENTIAL and unknown modes
	 * reset the icon and use the inactive colour.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		final ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Looks the view up on first use and caches it; a missing view makes the call a no-op.
	 */
	private void setCurrentTime(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	private void setTotalTime(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	/**
	 * Records statusText before touching the view, so saved state and the stop handling see the
	 * last title even when the view is absent.
	 */
	private void setTrackTitle(String trackTitle) {
		statusText = trackTitle;

		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}

		if (titleView != null) {
			titleView.setText(trackTitle);
		}
	}

	/**
	 * Picks the control colours: -1 means take the text colour of the themed toolbar context, any
	 * other value is used directly. inactiveColor starts equal to normalColor and is derived from
	 * it when the toolbar theme resolves.
	 */
	private void applyThemeColors(int newToolbarSwatch) {
		if (newToolbarSwatch == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			// When the toolbar theme attribute resolves to 0, normalColor keeps its previous
			// value.
			if (toolbarTheme != 0) {
				Context toolbarContext = ThemeUtils.createThemedContext(this, toolbarTheme);
				normalColor = ThemeUtils.getTextColor(toolbarContext);
			}
		} else {
			normalColor = newToolbarSwatch;
		}

		inactiveColor = normalColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			Context toolbarContext = ThemeUtils.createThemedContext(this, toolbarTheme);
			inactiveColor = ThemeUtils.getInactiveColor(toolbarContext, normalColor);
		}

		ImageView buttonView = (ImageView)findViewById(R.id.play);
		if (buttonView != null) {
			buttonView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}

		buttonView = (ImageView)findViewById(R.id.pause);
		if (buttonView != null) {
			buttonView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(normalColor);
		}

		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(normalColor);
		}

		buttonView = (ImageView)findViewById(R.id.prev);
		if (buttonView != null) {
			buttonView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}

		buttonView = (ImageView)findViewById(R.id.next);
		if (buttonView != null) {
			buttonView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}

		// Shuffle and repeat start with the inactive tint here; update*Indicator later applies the
		// tint for the actual mode.
		buttonView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (buttonView != null) {
			buttonView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		buttonView = (ImageView)findViewById(R.id.indicator_repeat);
		if (buttonView != null) {
			buttonView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(normalColor);
		}
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Rebuilds the seek bar state: the bar is looked up again on each call and is enabled only
	 * when the bound service plays this playlist. A prepared service sets max, position and both
	 * time labels, starts the progress loop if playing, installs the drag listener and syncs
	 * play/pause.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && isPlayingPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());

					// The title is fetched only when titleView is null, which happens after
					// playTrack or onStop cleared it; setTrackTitle then looks the view up again.
					if (titleView == null) {
						final String trackTitle = audioService.getNowPlayingText();
						setTrackTitle(trackTitle);
					}

					// -1 from the service means no position, shown as 0 and 0:00.
					final int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);

						final String formattedPosition = TimeFormatter.format(currentPosition);
						setCurrentTime(formattedPosition);
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					// -1 duration shows 0:00 as the total.
					final int totalDuration = audioService.getDuration();
					if (totalDuration != -1) {
						final String formattedDuration = TimeFormatter.format(totalDuration);
						setTotalTime(formattedDuration);
					} else {
						setTotalTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// A user drag seeks only when the service plays this playlist, but the label
				// follows the thumb either way; progress set by code is ignored because fromUser
				// is false.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && (audioService != null)) {
							if (isPlayingPlaylist()) {
								audioService.seekTo(progress);
							}

							final String formattedPosition = TimeFormatter.format(progress);
							setCurrentTime(formattedPosition);
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						// do nothing
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// do nothing
					}
				});

				final boolean playing = audioService.isPlaying();
				updatePlayPauseButtons(playing);
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * True only when both the service and the local playlist exist and isSameAs says the service
	 * is playing this list; most broadcast handling waits on this.
	 */
	private boolean isPlayingPlaylist() {
		if ((audioService == null) || (playlist == null)) {
			return false;
		}

		final Playlist servicePlaylist = audioService.getPlaylist();
		return playlist.isSameAs(servicePlaylist);
	}

	/**
	 * Shows exactly one of play and pause: pause only while playing and the service's list is this
	 * activity's list, play in every other case.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		final boolean playingCurrentPlaylist = isPlaying && isPlayingPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (playingCurrentPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (playingCurrentPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The playlist goes into the manager's static slot before the SAVE intent starts the service,
	 * so the manager finds it when the intent arrives; the outcome comes back as PLAYLIST_SAVED or
	 * ERROR.
	 */
	private void savePlaylist() {
		final Intent saveIntent = new Intent("com.talvalia.anna.Nancy.Aajram2018.Audio119509.PlaylistManager.action.SAVE", null, Audio119509.this, Audio119509_PlaylistManager.class);
		saveIntent.putExtra("com.talvalia.anna.Nancy.Aajram2018.PlaylistManager.extra.FILENAME", "Audio119509_playlist.json");

		Audio119509_PlaylistManager.setPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Asks the manager to load the saved JSON file with the given maximum age; it answers with
	 * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {
		final Intent loadIntent = new Intent("com.talvalia.anna.Nancy.Aajram2018.Audio119509.PlaylistManager.action.LOAD", null, Audio119509.this, Audio119509_PlaylistManager.class);
		loadIntent.putExtra("com.talvalia.anna.Nancy.Aajram2018.PlaylistManager.extra.FILENAME", "Audio119509_playlist.json");
		loadIntent.putExtra("com.talvalia.anna.Nancy.Aajram2018.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);

		startService(loadIntent);
	}

	/**
	 * Builds a playlist carrying only id, modes and owner class, places it in the manager's slot,
	 * and passes the resource array ids so the manager fills it and saves it after expanding. The
	 * spinner stays on until PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
	 */
	private void expandPlaylist() {
		final Intent expandIntent = new Intent("com.talvalia.anna.Nancy.Aajram2018.Audio119509.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio119509_PlaylistManager.class);

		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistId = "Audio119509/playlist_575992_605300_119509";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();

		final Playlist newPlaylist = expander.build();
		Audio119509_PlaylistManager.setPlaylist(newPlaylist);

		expandIntent.putExtra("com.talvalia.anna.Nancy.Aajram2018.PlaylistManager.extra.FILES_RES_ID", R.array.Audio119509_track_files);
		expandIntent.putExtra("com.talvalia.anna.Nancy.Aajram2018.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio119509_track_titles);
		expandIntent.putExtra("com.talvalia.anna.Nancy.Aajram2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio119509_track_descriptions);
		expandIntent.putExtra("com.talvalia.anna.Nancy.Aajram2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio119509_track_types);
		expandIntent.putExtra("com.talvalia.anna.Nancy.Aajram2018.PlaylistManager.extra.FILENAME", "Audio119509_playlist.json");
		expandIntent.putExtra("com.talvalia.anna.Nancy.Aajram2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandIntent);

		showRefreshSpinner();
	}

	/**
	 * Creates the adapter on first call, with this activity as context, click listener and context
	 * menu listener; later calls only swap in the current playlist. It then restores the saved
	 * scroll row and handles a pending autoplay.
	 */
	private void refreshAdapter() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(Audio119509.this, Audio119509.this, Audio119509.this, playlist, R.layout.audio_list_row_audio119509));
			} else {
				final PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (playlistAdapter != null) {
					playlistAdapter.setPlaylist(playlist);
				}
			}

			// getPreferences is the activity's own file, apart from the shared mode file;
			// listIndex comes from savePosition and defaults to row 0.
			final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				final int listIndex = preferences.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			if (pendingAutoplay && (playlist != null) && (audioService != null)) {
				final Playlist servicePlaylist = audioService.getPlaylist();
				final boolean areSame = playlist.isSameAs(servicePlaylist);

				// Autoplay starts track 0 when the service is stopped, or paused on a different
				// list; a service playing, or paused on this list, is left alone, and the flag is
				// cleared either way.
				if (audioService.isStopped() || (audioService.isPaused() && !areSame)) {
					playTrack(0);
				}

				pendingAutoplay = false;
			}
		}
	}

	/**
	 * Stores the first fully visible row, with -1 (no row fully visible) saved as 0, plus the
	 * playlist's player state and current index when a playlist exists.
	 */
	private void savePosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}

			final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				final SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Before Android M no runtime write-settings grant exists, so the answer is true.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * Counts as telephony unless a TelephonyManager reports PHONE_TYPE_NONE; with no manager it
	 * answers true. It hides the ringtone option and blocks ringtone setting on devices without
	 * phone service.
	 */
	private boolean hasTelephony() {
		boolean hasTelephony = true;
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			hasTelephony = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return hasTelephony;
	}

	// Shows the progress on the refresh menu item, or remembers to do so
	// once the menu has been created.
	private void showRefreshSpinner() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Clears the pending flag even without a menu item, so a later onCreateOptionsMenu does not
	 * restart the spinner.
	 */
	private void hideRefreshSpinner() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Reuses one Toast, so quick repeated toggles replace its text instead of queueing new toasts.
	 */
	private void showToast(String toastText) {
		if ((toastText != null) && (toastText.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(Audio119509.this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share clickListener, which tells them apart by the which argument;
		// dismissing the dialog goes to cancelListener.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Stores the request and index first, because the dialog, prompt and result callback all read
	 * them later. Without storage permission it shows a rationale dialog or asks directly, and the
	 * answer arrives in onRequestPermissionsResult under the same code. With permission it sets
	 * the sound at once, e.g. request 2 with index 4 calls setAsSound(4, TYPE_NOTIFICATION), then
	 * clears the pending pair.
	 */
	private void checkStoragePermission(int request, int index) {
		pendingPermissionRequest = request;
		pendingPermissionIndex = index;

		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionRequest = -1;
								pendingPermissionIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								// The pending request code doubles as the permission request code,
								// so onRequestPermissionsResult can map 1, 2 or 3 back to a sound
								// type.
								ActivityCompat.requestPermissions(Audio119509.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionRequest);
								break;
							default:
								pendingPermissionRequest = -1;
								pendingPermissionIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingPermissionIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, request);
			}
		} else {
			switch (request) {
				case 1:
					setAsSound(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(index, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingPermissionRequest = -1;
			pendingPermissionIndex = -1;
		}
	}

	/**
	 * Explains why write-settings access is needed; OK opens the system screen for this package
	 * with request code 50, and onActivityResult checks again before moving on to the storage
	 * check with the stored pair.
	 */
	private void requestWriteSettingsPermission(int request, int index) {
		pendingPermissionRequest = request;
		pendingPermissionIndex = index;

		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						pendingPermissionRequest = -1;
						pendingPermissionIndex = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.talvalia.anna.Nancy.Aajram2018"));
						startActivityForResult(intent, 50);
						break;
					default:
						pendingPermissionRequest = -1;
						pendingPermissionIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingPermissionIndex = -1;
			}
		});
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream, and that a ringtone has telephony; the first failed check shows
	 * its own toast. On success SetRingtoneService gets the item, the playlist folder and the
	 * type.
	 */
	private void setAsSound(final int index, final int ringtoneType) {
		final String sdState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(sdState)) {
			if (playlist != null) {
				// An invalid index yields null and the could-not-get-item toast.
				final AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (audioItem != null) {
					if (!audioItem.type.isLiveStream()) {
						if ((hasTelephony()) || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
							final Intent intent = new Intent(Audio119509.this, SetRingtoneService.class);
							intent.putExtra("com.talvalia.anna.Nancy.Aajram2018.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.talvalia.anna.Nancy.Aajram2018.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.talvalia.anna.Nancy.Aajram2018.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						} else {
							Toast.makeText(Audio119509.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(Audio119509.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(Audio119509.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Audio119509.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Audio119509.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * A null URI is never new; otherwise it is new unless it equals lastBadHtml.
	 */
	private boolean isNewBadHtml(String html) {
		return ((html != null) && (!html.equals(lastBadHtml)));
	}

	private boolean isCachedFileExists(String uri) {
		// Needs a bound cache service and a non-empty URI; the path comes from the cache service
		// and is checked on disk.
		return (cacheService != null) && (uri != null) && (uri.length() > 0) && new File(cacheService.getItemPath(uri)).exists();
	}

	/**
	 * Clears the task and item first, so state saved from here on no longer records a pending
	 * fetch. The rest is posted to the handler thread: the progress dialog 3 is removed, the info
	 * fields are filled and dialog 2 is shown.
	 */
	void showTrackInfo(final AudioItem audio, final DownloadResult result) {
		trackInfoTask = null;
		trackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					// No result or the empty result gives the plain title and no stream section;
					// otherwise a non-empty song title is added after two line separators, e.g.
					// title A and song B give A, two newlines, B.
					if ((result == null) || (result == DownloadResult.empty())) {
						trackInfoTitle = audio.title;
						trackInfoShoutcast = "";
					} else {
						String nl = System.getProperty("line.separator");
						String textTitle = result.getSongTitle();
						if (textTitle.length() > 0) {
							trackInfoTitle = audio.title + nl + nl + textTitle;
						} else {
							trackInfoTitle = audio.title;
						}

						StringBuilder metadata = new StringBuilder();
						// A non-zero status reads as online; each following line is one formatted
						// stream statistic joined by the platform line separator.
						metadata.append(result.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
						String line = getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
						metadata.append(nl).append(line);
						line = getString(R.string.metadata_peak_listeners, result.peakListeners);
						metadata.append(nl).append(line);
						line = getString(R.string.metadata_max_listeners, result.maxListeners);
						metadata.append(nl).append(line);
						line = getString(R.string.metadata_bitrate, result.bitrate);
						metadata.append(nl).append(line);
						trackInfoShoutcast = metadata.toString();
					}

					// This path leaves artist, album and year blank, so onPrepareDialog hides
					// those sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audio.description;
					// Reset so the new info opens scrolled to the top.
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);

				}
			});
		}
	}

	// Hands the activity's playlist to the audio service, keeping the
	// current track if the service was already playing the same list.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// When the service's list differs from the activity playlist and is not the same list as
		// the new one, nothing is changed. For the same list, the service's own index is reused
		// when it still points at the playing item, otherwise the item is looked up in the new
		// list by item and then by URI. E.g. service index 3 on the playing item sets 3; index -1
		// with the item at 5 in the new list sets 5. The playback state is then copied and the
		// list handed over.
		if ((audioService != null) && (newPlaylist != null)) {
			final Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}

					int index = servicePlaylist.getCurrentIndex();
					if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						final AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}

					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	private static String getEventName() {
		// Lower-cases the literal, giving "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps the three RingtoneManager types to display names; any other type throws
	 * IllegalArgumentException, and every call here passes one of the three.
	 */
	private String getSoundTypeName(int ringtoneType) {
		String result;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				result = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				result = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				result = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return result;
	}

	/**
	 * Every action is ignored unless the service is playing this activity's playlist. Preparing
	 * and Playing show pause and stop the blink, Stopped resets the bar and time and shows play,
	 * Paused starts the blink; after any state change the list is redrawn so rows show the new
	 * state.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

            if (isPlayingPlaylist()) {
                if ("com.talvalia.anna.Nancy.Aajram2018.broadcast.STATE_CHANGED".equals(action)) {
                    final String stateString = intent.getStringExtra("com.talvalia.anna.Nancy.Aajram2018.extra.STATE");
                    // valueOf throws on a missing or unknown state name.
                    final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                    switch (state) {
                        case Preparing:
                            if (audioService != null) {
                                final String trackName = audioService.getNowPlayingText();
                                setTrackTitle(trackName);
                            }

                            // Preparing already counts as playing for the buttons.
                            updatePlayPauseButtons(true);

                            if ((blinkScheduler != null) && (currentTimeView != null)) {
                                blinkScheduler.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");
                            break;
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);

                            if ((blinkScheduler != null) && (currentTimeView != null)) {
                                blinkScheduler.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // The no_track message is kept; any other title is blanked when
                            // playback stops.
                            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);

                            if ((blinkScheduler != null) && (currentTimeView != null)) {
                                blinkScheduler.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);

                            if (blinkScheduler != null) {
                                blinkScheduler.start();
                            }
                            break;
                        default:
                            break;
                    }

                    // Relies on recyclerView, which onCreate sets.
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.talvalia.anna.Nancy.Aajram2018.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        final int position = intent.getIntExtra("com.talvalia.anna.Nancy.Aajram2018.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);

                        final String formattedPosition = TimeFormatter.format(position);
                        setCurrentTime(formattedPosition);
                    }
                } else if ("com.talvalia.anna.Nancy.Aajram2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty text turns into the no_track message; while the service is stopped,
                    // a non-empty text is blanked unless the title currently shows no_track.
                    String nowPlayingText = intent.getStringExtra("com.talvalia.anna.Nancy.Aajram2018.extra.NOW_PLAYING_TEXT");
                    if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }

                    setTrackTitle(nowPlayingText);
                } else if ("com.talvalia.anna.Nancy.Aajram2018.broadcast.TRACK_CHANGED".equals(action)) {
                    // do nothing
                } else if ("com.talvalia.anna.Nancy.Aajram2018.broadcast.ERROR".equals(action)) {
                    // A non-null error message replaces the track title; a null one changes
                    // nothing.
                    final String errorMessage = intent.getStringExtra("com.talvalia.anna.Nancy.Aajram2018.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
		}
	}

	/**
	 * Handles playlist manager results: a loaded or expanded playlist replaces the local one, gets
	 * the stored modes, is reconciled with the service and redrawn; a missing playlist starts
	 * expansion; an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			if ("com.talvalia.anna.Nancy.Aajram2018.Audio119509.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced, so it compares the service's list with the
				// list shown before loading; it is also true when the service has no list.
				final boolean updateService = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
				final Playlist.RepeatMode loopMode = getRepeatMode();
				final Playlist.ShuffleMode playMode = getShuffleMode();

				// Reads the playlist the manager left in its static slot; null skips every update.
				final Playlist loadedPlaylist = Audio119509_PlaylistManager.getPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = loopMode;
					playlist.shuffleMode = playMode;

					syncServicePlaylist(playlist);

					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The loaded list is written back at once through savePlaylist.
					savePlaylist();

					if (updateService) {
						// the track playing stays current in the new list
						playlist.setCurrentItem(audioService.getCurrentItem());
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					// Run after the service may have switched lists, so the bar reflects the new
					// list.
					updateSeekBar();

					if ((audioService != null) && isPlayingPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
						if (blinkScheduler != null) {
							blinkScheduler.start();
						}
					}
				}
			} else if ("com.talvalia.anna.Nancy.Aajram2018.Audio119509.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Falls back to building the playlist from resources.
				expandPlaylist();
			} else if ("com.talvalia.anna.Nancy.Aajram2018.Audio119509.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as PLAYLIST_LOADED except that no save is started here and no seek
				// bar or blink update follows.
				final boolean updateService = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
				final Playlist.RepeatMode loopMode = getRepeatMode();
				final Playlist.ShuffleMode playMode = getShuffleMode();

				final Playlist loadedPlaylist = Audio119509_PlaylistManager.getPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = loopMode;
					playlist.shuffleMode = playMode;

					syncServicePlaylist(playlist);

					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (updateService) {
						// the track playing stays current in the new list
						playlist.setCurrentItem(audioService.getCurrentItem());
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// The spinner stops whether or not a playlist came back.
				hideRefreshSpinner();
			} else if ("com.talvalia.anna.Nancy.Aajram2018.Audio119509.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// do nothing
			} else if ("com.talvalia.anna.Nancy.Aajram2018.Audio119509.PlaylistManager.broadcast.ERROR".equals(action)) {
				String errorStatus = intent.getStringExtra("com.talvalia.anna.Nancy.Aajram2018.PlaylistManager.extra.STATUS");
				if (errorStatus != null) {
					// valueOf throws on an unknown status; only ERROR_EXPANDING has an effect.
					final PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}

	/**
	 * Background pass that reconciles cache records with the playlist and playback state; the
	 * audio field must be set before execute. It returns true when any record changed, and
	 * onPostExecute then redraws the list if the task was not cancelled.
	 */
	final class CacheCheckTask extends AsyncTask {
		Audio119509 audio;

		@Override
		protected final Object doInBackground(final Object[] params) {
			boolean reload = false;

			if ((audio.playlist != null) && (audio.cacheService != null)) {
				// Both policies are read once per pass.
				final boolean cachingEnabled = CachePolicy.isCachingEnabled();
				final boolean autoDownloadEnabled = CachePolicy.isAutoDownloadEnabled();

				if (audio.audioService != null) {
					final Playlist servicePlaylist = audio.audioService.getPlaylist();
					// playing means the service is on this playlist; only then can an item be the
					// current track.
					final boolean playing = audio.playlist.isSameAs(servicePlaylist);
					final AudioItem currentTrack = playing ? audio.audioService.getCurrentItem() : AudioItem.empty();
					final int size = audio.playlist.size();
					// Cancellation is checked before each item, so a cancelled pass stops early
					// and returns what it found so far.
					for (int i = 0; i < size; i++) {
						if (isCancelled()) {
							break;
						}

						final AudioItem audioItem = audio.playlist.getItem(i);
						if (audioItem != null) {
							final String uri = audioItem.uri;
							final boolean isCurrentTrack = audioItem.matches(currentTrack);
							if (audio.cacheService.containsItem(uri)) {
								final CacheItem cacheItem = audio.cacheService.getItem(uri);
								if (cacheItem.downloaded) {
									if (!(cachingEnabled && audio.isCachedFileExists(uri))) {
										// The file has been deleted or has disappeared,
										// mark it as no longer downloaded.
										audio.cacheService.setItemDownloaded(uri, false);
										reload = true;
									}
								}

								final CacheItem.CacheState state = cacheItem.state;
								// A queued, cacheable, non-live item is downloaded when
								// auto-download is on, with the same arguments as the
								// download-only menu action.
								if ((autoDownloadEnabled) && (state == CacheItem.CacheState.QUEUED)) {
									if (audioItem.isCacheable()) {
										if (!audioItem.type.isLiveStream()) {
											audio.cacheService.requestDownload(audioItem.uri, false, false);
										}
									}
								} else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
									// PLAYING or STREAMING records for anything other than the
									// current track of this playing list are reset to STOPPED.
									if (!playing || !isCurrentTrack) {
										audio.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
										reload = true;
									}
								}
							}

							// The current track's record follows the service: streaming, playing
							// or paused; a stopped service leaves it unchanged.
							if (playing && isCurrentTrack) {
								if (audio.audioService.isPlaying()) {
									if (audio.audioService.isStreaming()) {
										audio.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
										reload = true;
									} else {
										audio.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
										reload = true;
									}
								} else if (audio.audioService.isPaused()) {
									audio.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									reload = true;
								}
							}
						}
					}
				} else {
					// Without an audio service only the downloaded-file check runs.
					final int size = audio.playlist.size();
					for (int i = 0; i < size; i++) {
						if (isCancelled()) {
							break;
						}

						final AudioItem audioItem = audio.playlist.getItem(i);
						if (audioItem != null) {
							final String uri = audioItem.uri;
							if (audio.cacheService.containsItem(uri)) {
								final CacheItem cacheItem = audio.cacheService.getItem(uri);
								if (cacheItem.downloaded) {
									if (!(cachingEnabled && audio.isCachedFileExists(uri))) {
										// The file has been deleted or has disappeared,
										// mark it as no longer downloaded.
										audio.cacheService.setItemDownloaded(uri, false);
										reload = true;
									}
								}
							}
						}
					}
				}
			}

			return reload;
		}

		@Override
		protected final void onPostExecute(final Object result) {
			// The Boolean from doInBackground is unboxed in the check below.
			final Boolean reload = (Boolean) result;
			if (!isCancelled()) {
				if (reload) {
					if (audio.recyclerView != null) {
						final RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	private class AudioCacheServiceConnection implements ServiceConnection {
		@Override
		public final void onServiceConnected(final ComponentName component, final IBinder service) {
			// The binder must be a ServiceBinder; the service comes from its reference, and the
			// cache is switched to this screen's own file.
			ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>)service;
			cacheService = binder.serviceReference.get();
			cacheBound = true;
			cacheService.switchCache("Audio119509_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(final ComponentName component) {
			cacheBound = false;
			// Clears cacheLoader on disconnect.
			cacheLoader = null;
		}
	}

	private class AudioServiceConnection implements ServiceConnection {
		@Override
		public final void onServiceConnected(final ComponentName component, final IBinder service) {
			// Runs each time the audio service binds: refreshes the seek bar, starts the blink if
			// paused, and reconciles playlists before updating the indicators.
			ServiceBinder<AudioService> binder = (ServiceBinder<AudioService>)service;
			audioService = binder.serviceReference.get();
			serviceBound = true;

			updateSeekBar();
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkScheduler != null) {
					blinkScheduler.start();
				}
			}

            if ((playlist != null) && (audioService != null)) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                // A service list with items that is the same list replaces the local one; an empty
                // or missing service list receives the local playlist instead.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    final boolean sameList = playlist.isSameAs(servicePlaylist);
                    if (sameList) {
                        // The playlist is the same. Use the shuffled order from the service.
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        // Auto-resume is turned off whenever this screen hands over or adopts a
                        // list.
                        audioService.setAutoResume(false);

                        // Points the adapter at the service's object so the rows follow its order.
                        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist yet. Send the current playlist to the service.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // Starts track 0 when autoplay is still pending after connecting, then clears it.
                if (pendingAutoplay) {
                    playTrack(0);
                    pendingAutoplay = false;
                }
            }

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(final ComponentName component) {
			serviceBound = false;
		}
	}

	/**
	 * Listens for the ringtone service's success and error broadcasts and takes no action on
	 * either.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.talvalia.anna.Nancy.Aajram2018.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// do nothing
			} else if ("com.talvalia.anna.Nancy.Aajram2018.SetRingtoneService.ERROR".equals(action)) {
				// do nothing
			}
		}
	}

	/**
	 * Selects the row in the local playlist, then, when the adapter has an item at that index and
	 * the service exists, hands the list over and starts playback with TRACK_INDEX. Without the
	 * adapter item or the service only the index changes.
	 */
	private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

		final PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
		// Adapter positions are taken to be playlist indexes.
		final AudioItem audioItem = playlistAdapter != null ? playlistAdapter.getItem(index) : null;

		if ((audioItem != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);

			final Intent audioIntent = new Intent(audioService.getPlayAction(), null, Audio119509.this, audioService.getClass());
			audioIntent.putExtra("com.talvalia.anna.Nancy.Aajram2018.extra.TRACK_INDEX", index);
			startService(audioIntent);

			// The service playlist has changed. We'll need to reset the
			// title view
			titleView = null;

			// An unbound service is bound with the play intent, and the connection callback
			// refreshes the bar; a bound one is refreshed right away.
			if (!serviceBound) {
				serviceRequested = true;
				bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	@Override
	public void onItemClick(final int index) {
		// Negative indexes from the adapter are ignored.
		if (index >= 0) {
			playTrack(index);

			final String category = getEventName();
			final String name = getActivityTitleForAnalytics();
		}
	}

	/**
	 * Each entry's group id names the action and its item id is the row index, which
	 * onContextItemSelected reads back. Track info is offered only for an existing item; ringtone
	 * also needs telephony.
	 */
	@Override
	public void onCreateItemContextMenu(final ContextMenu menu, final int index) {
		if ((playlist != null) && playlist.isValidIndex(index)) {
			final AudioItem audioItem = playlist.getItem(index);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, index, ContextMenu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, index, ContextMenu.NONE, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled) {
				menu.add(2, index, ContextMenu.NONE, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				menu.add(3, index, ContextMenu.NONE, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(4, index, ContextMenu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio119509_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the write-settings screen started by requestWriteSettingsPermission; the storage
		// check goes on only if access was granted and both pending values are set, otherwise the
		// pair is cleared.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if ((pendingPermissionRequest != -1) && (pendingPermissionIndex != -1)) {
					checkStoragePermission(pendingPermissionRequest, pendingPermissionIndex);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingPermissionIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands the current list to the service and starts it at the current index, or 0 without
	 * a playlist. Prev and next go to the service when it plays this list, otherwise they move the
	 * local index and redraw. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then
	 * back to OFF.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			final int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.talvalia.anna.Nancy.Aajram2018.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.talvalia.anna.Nancy.Aajram2018.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				// E.g. tapping while ONE_TRACK sets ALL_TRACKS with the repeating-all toast.
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * The item id is the playlist index, so -1 goes to the base class. Groups 1 to 3 set sounds
	 * after permission checks, 4 shares, 6 shows track info, 11 to 13 and 19 manage the cache, 14
	 * and 15 play, and 16 to 18 pause, stop or rewind.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		final int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
			case 1:
				// set as ringtone
				if (ringtoneEnabled) {
					// Write-settings access comes before storage permission. E.g. ringtone on row
					// 2 without write access opens the dialog and the settings screen, then
					// onActivityResult with code 50 calls checkStoragePermission(1, 2).
					if (canWriteSettings()) {
						checkStoragePermission(1, index);
					} else {
						requestWriteSettingsPermission(1, index);
					}
				}
				break;
			case 2:
				// set as notification sound
				if (notificationEnabled) {
					if (canWriteSettings()) {
						checkStoragePermission(2, index);
					} else {
						requestWriteSettingsPermission(2, index);
					}
				}
				break;
			case 3:
				// set as alarm sound
				if (alarmEnabled) {
					if (canWriteSettings()) {
						checkStoragePermission(3, index);
					} else {
						requestWriteSettingsPermission(3, index);
					}
				}
				break;
			case 4:
				if (shareEnabled) {
					// share with app
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String listeningTo = getListeningToText(audioItem);
							if (listeningTo.length() == 0) {
								listeningTo = getString(R.string.listening_to, ThemeColors.getLabel(Audio119509.this, themeId));
							}
							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, listeningTo);
						} else {
							Toast.makeText(Audio119509.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(Audio119509.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case 6:
				// show track info
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						boolean streamUrl = audioItem.type.isLiveStream();
						trackInfoItem = audioItem;
						// Showing dialog 3 runs onPrepareDialog, which starts the fetch for
						// trackInfoItem.
						showDialog(3);
					}
				}
				break;
			case 11:
				// download and play
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(index);
					// Only cacheable, non-live items are downloaded; the bound cache service is
					// called directly, otherwise the service is started with the URI and the
					// autoplay flag.
					if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.requestDownload(audioItem.uri, false, true);
						} else {
							final Intent intent = new Intent(AudioCacheService.Action.DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra(AudioCacheService.IntentKey.FROM_URI, audioItem.uri);
							intent.putExtra(AudioCacheService.IntentKey.AUTOPLAY, true);
							startService(intent);
						}

						final String category = getEventName();
						final String name = getActivityTitleForAnalytics();
					}
				}
				break;
			case 12:
				// download only
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(index);
					if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.requestDownload(audioItem.uri, false, false);
						} else {
							final Intent intent = new Intent(AudioCacheService.Action.DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra(AudioCacheService.IntentKey.FROM_URI, audioItem.uri);
							intent.putExtra(AudioCacheService.IntentKey.AUTOPLAY, false);
							startService(intent);
						}
					}
				}
				break;
			case 13:
				// cancel the download
				if ((playlist != null) && (cacheService != null)) {
					final AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 14:
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 15:
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 16:
				// pause the current track
				if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17:
				// stop the current track
				if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case 18:
				// rewind the track to the beginning
				if ((audioService != null) && (playlist != null)) {
					boolean changed;
					// Rewinding the current track seeks to 0 and resets its cache priority; any
					// other row only has its priority reset, and only when the cache service is
					// bound. The list is redrawn if either happened.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setItemPriority(playlist.getItemUri(index), 0);
						}
						changed = true;
					} else if (cacheService != null) {
						cacheService.setItemPriority(playlist.getItemUri(index), 0);
						changed = true;
					} else {
						changed = false;
					}

					if (changed) {
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				// delete the cache
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteItem(audioItem.uri);
						} else {
							final Intent intent = new Intent(AudioCacheService.Action.DELETE, null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra(AudioCacheService.IntentKey.FROM_URI, audioItem.uri);
							startService(intent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}

		// Every listed group reports handled, even when its feature flag is off.
		return true;
	}

	/**
	 * Inflates the controls, wires the buttons and the list, restores saved state, then picks the
	 * playlist source. If the manager is not already loading, an expandable playlist is loaded and
	 * a plain one is built from resources right away; if it is loading, only the flags and spinner
	 * are restored. The volume stream, banner, rotation and colours follow.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio119509_activity_title);

		final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			// A null inflate result hides the stub.
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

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

		final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// Assumes the layout holds the recycler; later code uses it without null checks.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeId == -1) {
			themeId = ThemeColors.getDefault(this);
		}

		boolean trackInfoPending;
		if (savedInstanceState != null) {
			// The chained assignment sets both the field and the local.
			final boolean showing = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// Track info counts as pending when a fetch was running or the dialog was open.
			trackInfoPending = (trackInfoItem != null) || showing;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}

		pendingAutoplay = false;

		if (!Audio119509_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio119509_track_types, R.array.Audio119509_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// Normally a saved playlist up to one day old is accepted; 0 is passed while track
				// info is pending or showing.
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.playlistId = "Audio119509/playlist_575992_605300_119509";
				final Playlist.PlaylistExpander loadedBuilder = builder.fromResources(this, R.array.Audio119509_track_files,
						R.array.Audio119509_track_titles, R.array.Audio119509_track_descriptions,
						R.array.Audio119509_track_types);
				loadedBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				loadedBuilder.shuffleMode = getShuffleMode();
				loadedBuilder.repeatMode = getRepeatMode();
				loadedBuilder.ownerClassName = getClass().getName();
				playlist = loadedBuilder.build();
				refreshAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				// On a fresh start during loading, the flags are recomputed; after recreation they
				// come from the bundle.
				needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio119509_track_types, R.array.Audio119509_track_files);
			}
			if (Audio119509_PlaylistManager.isExpanding(this)) {
				showRefreshSpinner();
			}
		}

		// The hardware volume keys control the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		final Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			rotation = defaultDisplay.getRotation();
		}

		// -1 derives the colours from the toolbar theme; onToolbarSwatchReady applies them again
		// with the real text colour.
		applyThemeColors(-1);
	}

	/**
	 * Dialog 2 is the track info view, where OK and cancel both clear showingTrackInfo. Dialog 3
	 * is an indeterminate progress dialog whose cancel stops the fetch and removes the dialog, so
	 * the next showDialog(3) builds it again and onPrepareDialog starts a new fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			case 3:
				final ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Share is forced onto the action bar when visible and removed otherwise. The refresh item is
	 * kept only when needRefresh is set, and a spinner requested earlier starts now that the item
	 * exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareVisible) {
			final MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshSpinner();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Uses the base class's three-argument overload with this menu inflater.
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * Cancels any fetch and drops the service reference so later callbacks see no service.
	 */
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
	 * Share builds its text from the prepared service's now-playing text plus the URI of a remote
	 * item, or from the local current item; with no text it falls back to the theme label. The
	 * shuffle cases return false, so the base class also handles them, and the repeat cases count
	 * only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			case R.id.share:
				String text = "";
				if ((audioService != null) && audioService.isPrepared()) {
					final String nowPlaying = audioService.getNowPlayingText();
					if ((nowPlaying != null) && (nowPlaying.length() > 0) && !nowPlaying.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, nowPlaying);
					}
					final AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null) && currentItem.isRemote()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += currentItem.uri;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					text = getListeningToText(playlist.getCurrentItem());
				}
				// E.g. a stopped player with no current track shares listening_to with the theme
				// label.
				final String shareText = text.length() == 0 ? getString(R.string.listening_to, ThemeColors.getLabel(this, themeId)) : text;
				final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			case R.id.refresh:
				savePosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the list position on every pause.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePosition();
		retainingInstance = false;
	}

	/**
	 * For dialog 2, each section (heading, divider line, text) is shown together when its value is
	 * non-empty and hidden together otherwise. For dialog 3 the fetch starts: a live stream is
	 * queried unless its URI equals lastBadHtml, an asset is read through its file descriptor, and
	 * any other item is read as a local file.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && (trackInfoView != null)) {
				final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}

				final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = trackInfoView.findViewById(R.id.artist_line);
				final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = trackInfoView.findViewById(R.id.album_line);
				final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = trackInfoView.findViewById(R.id.year_line);
				final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the dialog's layout gives the text
							// its height.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			final AudioItem item = this.trackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A URI equal to lastBadHtml skips the query and shows the empty result.
					if (isNewBadHtml(item.uri)) {
						this.trackInfoItem = item;
						final Downloader streamTask = new Downloader(new Audio119509StreamInfoCallback(this, item));
						trackInfoTask = streamTask;
						streamTask.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, DownloadResult.empty());
					}
				} else {
					this.trackInfoItem = item;
					final Audio119509TagInfoCallback listener = new Audio119509TagInfoCallback(this, item);
					if (item.isAsset()) {
						final AssetInfoTask assetTask = new AssetInfoTask(listener);
						trackInfoTask = assetTask;
						try {
							final String fileName = item.uri;
							final String folder = playlist.folder;
							// E.g. folder music and file a.mp3 give music/a.mp3; a null or empty
							// folder leaves just a.mp3.
							final String path = (folder != null) && !"".equals(folder) ? folder + "/" + fileName : fileName;
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						} catch (IOException e) {
							// If the asset cannot be opened, the pending fetch is cleared and info
							// without tags is posted instead.
							e.printStackTrace();
							trackInfoTask = null;
							this.trackInfoItem = null;
							if (handler != null) {
								handler.post(new Audio119509TrackInfoWithoutTags(this, item));
							}
						}
					} else {
						final LocalMetadataTask fileTask = new LocalMetadataTask(listener);
						trackInfoTask = fileTask;
						fileTask.execute(new String[]{item.uri});
					}
				}
			} else if (handler != null) {
				// With no item to fetch for, a failure runnable is posted.
				handler.post(new Audio119509TrackInfoFailure(this));
			}
		}
	}

	/**
	 * Checks the submenu entry that matches each stored mode; an unknown repeat mode checks OFF.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			final SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				final MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			final SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				int itemId;
				switch (repeatMode) {
					case OFF:
						itemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						itemId = R.id.repeat_mode_off;
						break;
				}
				final MenuItem checkedItem = subMenu.findItem(itemId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 map to ringtone, notification and alarm using the stored index; a denial or
	 * empty result only clears the pending pair, which happens for every code, unknown ones
	 * included.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionRequest = -1;
		pendingPermissionIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists react to a restart: EXPANDED runs expansion again, SAVED
		// reloads with a one-day maximum age.
		if (playlistExpandable) {
			AdManager.refresh();
			final PlaylistStatus status = Audio119509_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks the instance as kept across a configuration change until the next onPause.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Keys match the ones onCreate reads back, LastBad7Html included, so a rename must change both
	 * places. The scroll offset is saved only while the track info dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio service unless bound or already requested, registers each receiver only if
	 * it is not registered yet, and refreshes the seek bar.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playbackMode = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceRequested) {
			serviceRequested = true;
			final Intent intent = new Intent("com.talvalia.anna.Nancy.Aajram2018.audio.action.START", null, this, AudioService.class);
			// Player type 0, the same value the play button sends.
			intent.putExtra("com.talvalia.anna.Nancy.Aajram2018.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.talvalia.anna.Nancy.Aajram2018.broadcast.STATE_CHANGED");
			filter.addAction("com.talvalia.anna.Nancy.Aajram2018.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.talvalia.anna.Nancy.Aajram2018.broadcast.POSITION_CHANGED");
			filter.addAction("com.talvalia.anna.Nancy.Aajram2018.broadcast.TRACK_CHANGED");
			filter.addAction("com.talvalia.anna.Nancy.Aajram2018.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerAppReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.talvalia.anna.Nancy.Aajram2018.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.talvalia.anna.Nancy.Aajram2018.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerAppReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.talvalia.anna.Nancy.Aajram2018.Audio119509.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.talvalia.anna.Nancy.Aajram2018.Audio119509.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.talvalia.anna.Nancy.Aajram2018.Audio119509.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.talvalia.anna.Nancy.Aajram2018.Audio119509.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.talvalia.anna.Nancy.Aajram2018.Audio119509.PlaylistManager.broadcast.ERROR");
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

		// Saving is skipped while the manager is already saving.
		if (playlistExpandable && !Audio119509_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheCheckTask != null) {
			cacheCheckTask.cancel(true);
			cacheCheckTask = null;
		}

		// Clearing both flags lets the next onStart bind again.
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceRequested = false;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cached views are dropped so they are looked up again after a restart.
		titleView = null;
		seekBar = null;
		hideRefreshSpinner();
	}

	/**
	 * A -1 swatch leaves the controls' background as is; the text colour always goes to
	 * applyThemeColors, where -1 again means derive from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		if (swatchColor != -1) {
			toolbarSwatch = swatchColor;
			final LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarSwatch);
			}
		}
		applyThemeColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Builds the text: the title, then in brackets whichever of artist, album and year are
	 * non-empty, joined by commas, then the URI for remote items. Without a title it uses the URI
	 * or an empty string, and the result is wrapped in listening_to. E.g. title Song with only
	 * album Best gives Song (Best).
	 */
	private String getListeningToText(AudioItem audio) {
		String text;
		if (audio != null) {
			final String name = audio.title;
			if ((name != null) && (name.length() > 0)) {
				text = name;

				final String first = audio.artist;
				final String second = audio.album;
				final String third = audio.year;
				final boolean showFirst = ((first != null) && (first.length() > 0));
				final boolean showSecond = ((second != null) && (second.length() > 0));
				final boolean showThird = ((third != null) && (third.length() > 0));
				if (showFirst || showSecond || showThird) {
					text += " (";
					if (showFirst) {
						text += first;
						if (showSecond) {
							text += ", " + second;
						}
						if (showThird) {
							text += ", " + third;
						}
					} else if (showSecond) {
						text += second;
						if (showThird) {
							text += ", " + third;
						}
					} else if (showThird) {
						text += third;
					}
					text += ")";
				}

				if (audio.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += audio.uri;
				}
			} else {
				final String itemFile = audio.uri;
				if ((itemFile != null) && (itemFile.length() > 0)) {
					text = audio.uri;
				} else {
					text = "";
				}
			}
		} else {
			text = "";
		}

		return getString(R.string.listening_to, text);
	}
}
