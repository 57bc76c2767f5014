/*
 * Shows an audio playlist in a RecyclerView with play, pause, previous, next, shuffle and repeat
 * controls, and drives playback through a bound AudioService. The playlist is either built at once
 * from resource arrays or loaded and expanded by the Audio119527_PlaylistManager service. That
 * service reports back through broadcasts to PlaylistManagerReceiver, while AudioServiceReceiver
 * turns the player's state, position, title and error broadcasts into control updates. onStart
 * binds the player and registers the receivers, and onStop saves, unbinds and unregisters them.
 * The activity's playlist field is repeatedly reconciled with the service's copy so the playing
 * track stays current, and shuffle and repeat modes are kept in shared preferences and re-read on
 * each query. Long-pressing a row opens a context menu whose actions set ringtones through a
 * permission chain, share, show track info or manage cached downloads.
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

/**
 * Implements the click listener for every transport button and both PlaylistAdapter callbacks, so
 * the adapter built in refreshList gets this activity as its item-click and context-menu listener.
 */
public class Audio119527 extends AndromoActivity
		implements View.OnClickListener,
		com.talvalia.anna.Nancy.Aajram2018.PlaylistAdapter.ItemClickListener,
		com.talvalia.anna.Nancy.Aajram2018.PlaylistAdapter.ContextMenuListener {

	// Inner classes

	public class AudioServiceReceiver extends BroadcastReceiver {

		/**
		 * Mirrors the player's broadcasts onto the controls: state changes swap the play/pause
		 * buttons, reset or refresh the seek bar and start or stop the blinking time, while
		 * position, title and error broadcasts update single views.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			AudioService.PlaybackState playbackState;

			// Every action, including ERROR, is dropped unless the service currently holds this
			// activity's list, so playback of a different list never moves this screen's seek bar
			// or title.
			if (! isServicePlayingPlaylist())
				return;

			if ("com.talvalia.anna.Nancy.Aajram2018.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.talvalia.anna.Nancy.Aajram2018.extra.STATE");

				// The extra must hold the exact name of a PlaybackState constant; Enum.valueOf
				// throws for any other string, including null.
				playbackState = AudioService.PlaybackState.valueOf(stateString);
				
				switch (playbackState) {
				
				// A new track is about to start, so the service's now-playing text becomes the
				// title, the pause button shows, and the elapsed time is reset to zero before any
				// position broadcast arrives.
				case Preparing:
					if (audioService != null)
						setTrackTitle(audioService.getNowPlayingText());

					updatePlayPauseButtons(true);
					// The blink runnable may have left the time INVISIBLE on its last toggle, so
					// stopping the timer alone is not enough; the view is forced visible again.
					if (blinkTimer != null && currentTimeView != null) {
						blinkTimer.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}

					if (seekBar != null)
						seekBar.setProgress(0);

					setCurrentTimeText("0:00");
					break;
				
				case Stopped:
					// onStop nulls seekBar, so it is looked up again here in case a stop broadcast
					// arrives before refreshSeekBar has re-found it.
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					
					if (seekBar != null)
						seekBar.setProgress(0);

					setCurrentTimeText("0:00");
					
					updatePlayPauseButtons(false);
					if (blinkTimer != null && currentTimeView != null) {
						blinkTimer.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}

					// The title is blanked only when statusText is set and is not the "no track"
					// string; a null title or one already showing "no track" is left as it is.
					if (!(statusText == null
							|| statusText.equals(getString(R.string.no_track)))) {
						setTrackTitle("");
					}
					break;
				
				case Playing:
					// refreshSeekBar reads the new duration and, while the service is playing,
					// posts progressUpdater again so the bar starts moving.
					refreshSeekBar();
					updatePlayPauseButtons(true);
					if (blinkTimer != null && currentTimeView != null) {
						blinkTimer.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					break;

				case Paused:
					// While paused the elapsed time blinks; blinkTimer runs until a Preparing,
					// Stopped or Playing broadcast stops it.
					updatePlayPauseButtons(false);
					if (blinkTimer != null)
						blinkTimer.start();
					break;

				default:
					break;
				}

				// Any state change redraws the whole list so each row re-binds against the new
				// playback state. playlistView is set in onCreate and is used here without a null
				// check.
				RecyclerView recyclerView = playlistView;
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.talvalia.anna.Nancy.Aajram2018.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position is in the same units as the seek bar's max, which
					// refreshSeekBar takes from getDuration, so it is applied directly and also
					// formatted for the elapsed-time label.
					int position = intent.getIntExtra("com.talvalia.anna.Nancy.Aajram2018.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(com.talvalia.anna.Nancy.Aajram2018.TimeFormatter.format(position));
				}
			} else if ("com.talvalia.anna.Nancy.Aajram2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.talvalia.anna.Nancy.Aajram2018.extra.NOW_PLAYING_TEXT");
				// A null or empty text becomes the "no track" string. A non-empty text is blanked
				// only while the service is Stopped and a real title is already showing, so a
				// stopped player does not put a stale track name back. For example, Stopped with
				// statusText "Song A" gives "", while Playing shows the text as sent.
				if (nowPlayingText != null && nowPlayingText.length() != 0) {
					if (audioService != null
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& !(statusText == null
									|| statusText.equals(getString(R.string.no_track)))) {
						nowPlayingText = "";
					}
				} else {
					nowPlayingText = getString(R.string.no_track);
				}

				setTrackTitle(nowPlayingText);
			} else if ("com.talvalia.anna.Nancy.Aajram2018.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do.
			} else if ("com.talvalia.anna.Nancy.Aajram2018.broadcast.ERROR".equals(action)) {
				String error_message =
						intent.getStringExtra("com.talvalia.anna.Nancy.Aajram2018.extra.ERROR_MESSAGE");

				// An error message replaces the track title, and a broadcast without one changes
				// nothing.
				if (error_message != null)
					setTrackTitle(error_message);
			}
		}
	}

	
	/**
	 * Handles the playlist manager's replies: a loaded or expanded list replaces the activity's
	 * list and is pushed to the player; "not loaded" falls back to expanding from resources; an
	 * expand error stops the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.talvalia.anna.Nancy.Aajram2018.Audio119527.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// The modes are read from preferences before the list is replaced, so the user's
				// stored shuffle and repeat choice wins over whatever modes the loaded list
				// carries.
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();
				Playlist loadedPlaylist =
						Audio119527_PlaylistManager
								.getCurrentPlaylist();
				// Computed before `playlist` is reassigned, so it compares the service's list with
				// the old activity list. For example, if the service was playing the previous copy
				// of this same list, updateService is true and the service is moved onto the fresh
				// copy.
				boolean updateService = (audioService != null)
						&& (audioService.getPlaylist() == null
									|| audioService.getPlaylist().isSameAs(playlist));
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;

					// syncServicePlaylist may already map the service's current track into the new
					// list; the updateService block below then sets it again from the service's
					// current item.
					syncServicePlaylist(playlist);

					refreshList();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// The merged list, carrying the current modes, is written back through the
					// manager service so the next load sees it.
					savePlaylist();

					if (updateService) {
						// the track playing stays current in the new list
						playlist.setCurrentItem(audioService.getCurrentItem());
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					refreshSeekBar();
					
					// After a reload the blinking time is restarted if the service is holding this
					// list in a paused state, matching what the Paused broadcast would have done.
					if (audioService != null
							&& isServicePlayingPlaylist()
							&& audioService.getPlaybackState()
									== AudioService.PlaybackState.Paused) {
						if (blinkTimer != null)
							blinkTimer.start();
					}
				}
			} else if ("com.talvalia.anna.Nancy.Aajram2018.Audio119527.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// No saved list was usable, so a fresh expansion from the resource arrays is
				// requested; its result returns as PLAYLIST_EXPANDED.
				expandPlaylist();
			} else if ("com.talvalia.anna.Nancy.Aajram2018.Audio119527.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Follows the same path as PLAYLIST_LOADED, minus the explicit save, because
				// expandPlaylist asks the manager to save after expanding.
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();
				Playlist loadedPlaylist =
						Audio119527_PlaylistManager
								.getCurrentPlaylist();
				boolean updateService = (audioService != null)
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs(playlist));
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;

					syncServicePlaylist(playlist);

					refreshList();
					
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (updateService) {
						// the track playing stays current in the new list
						playlist.setCurrentItem(audioService.getCurrentItem());
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// The spinner stops even when the manager returned no list, so a failed expansion
				// never leaves it spinning.
				stopRefreshSpinner();
			} else if ("com.talvalia.anna.Nancy.Aajram2018.Audio119527.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
				// pass
			} else if ("com.talvalia.anna.Nancy.Aajram2018.Audio119527.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString =
						intent.getStringExtra(
								"com.talvalia.anna.Nancy.Aajram2018.PlaylistManager.extra.STATUS");

				if (statusString != null) {
					// The status must be an exact PlaylistStatus name; among these statuses only
					// ERROR_EXPANDING has an effect here, stopping the spinner that expandPlaylist
					// started.
					PlaylistStatus status =
							PlaylistStatus
									.valueOf(statusString);
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshSpinner();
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
		public void onReceive(Context context, Intent intent) {
		}
	}


	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (! "com.talvalia.anna.Nancy.Aajram2018.SetRingtoneService.RINGTONE_SET".equals(action)) {
				if ("com.talvalia.anna.Nancy.Aajram2018.SetRingtoneService.ERROR".equals(action)) {
					// pass
				}
			}
		}
	}

	
	// Preferences
	
	final static String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
	/**
	 * Keys in the shared "AudioActivity" preferences file, each holding an enum constant name;
	 * getShuffleMode and getRepeatMode parse them back with valueOf.
	 */
	final static String REPEAT_MODE_KEY = "REPEAT_MODE";
	
	
	// Inner classes
	
	final class CacheSyncTask extends AsyncTask {
		/**
		 * The activity whose playlist and services are reconciled; doInBackground dereferences it
		 * without a null check, so it must be assigned before execute.
		 */
		Audio119527 activity;
		
		/**
		 * Runs off the UI thread and reconciles each playlist entry's cache record with reality:
		 * clears downloaded flags whose file is gone or caching is off, resumes queued downloads,
		 * resets stale play states, and marks the service's current track. Returns a Boolean that
		 * is true if any record changed.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			int position;
			int count;
			boolean reload;

			// Without a playlist or a bound cache service there is nothing to reconcile, and the
			// result is false.
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean cachingEnabled = CachePolicy.isCachingEnabled();
				boolean autoDownloadEnabled = CachePolicy.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					// When the service holds another list, current is AudioItem.empty(). The
					// checks below use playingCurrentTrack only together with servicePlaying, so
					// the placeholder's match result never matters.
					boolean servicePlaying =
							activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem current = servicePlaying
							? activity.audioService.getCurrentItem()
							: AudioItem.empty();
					
					count = activity.playlist.size();
					reload = false;
					// isCancelled is tested on each pass, so the cancel(true) in onStop ends the
					// loop early; the partial result is then ignored by onPostExecute.
					for (position = 0; (position < count) && (!isCancelled()); position++) {
						AudioItem item;
						CacheItem cacheItem;
						CacheItem.CacheState status;
						String uri;
						boolean playingCurrentTrack;

						item = activity.playlist.getItem(position);
						if (item != null) {
							uri = item.uri;
							
							playingCurrentTrack = (item.matches(current));

							if (activity.audioCacheService.containsItem(uri)) {
								cacheItem = activity.audioCacheService.getItem(uri);

								// Downloaded flag is cleared unless eviction is enabled and the file still exists.
								if (cacheItem.downloaded) {
									if (! cachingEnabled
											|| ! activity.isCachedFileAvailable(uri)) {
										activity.audioCacheService.setItemDownloaded(uri, false);
										reload = true;
									}
								}
								
								status = cacheItem.state;

								// With auto-download on, an entry left QUEUED is requested again,
								// skipping live streams and items that are not cacheable.
								if (autoDownloadEnabled
										&& (status == CacheItem.CacheState.QUEUED)) {
									// Queue is still enabled, so resume download. 
									if (item.isCacheable() && ! item.type.isLiveStream()) {
										activity.audioCacheService.requestDownload(item.uri, false, false);
									}
								} else if ((status == CacheItem.CacheState.PLAYING)
										|| (status == CacheItem.CacheState.STREAMING)) {
									if (! servicePlaying || ! playingCurrentTrack) {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
										reload = true;
									}
								}
							}
							
							// The current track's record is then written from the live service
							// state: STREAMING or PLAYING while playing, PAUSED while paused; a
							// stopped service leaves it untouched.
							if (servicePlaying && playingCurrentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
										reload = true;
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
										reload = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									reload = true;
								}
							}
						}
					}
				} else {
					// With no bound player only the downloaded flags can be checked; no play
					// states are touched.
					reload = false;
					for (position = 0, count = activity.playlist.size();
							(position < count && !isCancelled());
							position++) {
						AudioItem item = activity.playlist.getItem(position);
						String uri;

						if (item != null) {
							uri = item.uri;
							if (activity.audioCacheService.containsItem(uri)
									&& activity.audioCacheService.getItem(uri).downloaded
									&& (! cachingEnabled
											|| ! activity.isCachedFileAvailable(uri))) {
								activity.audioCacheService.setItemDownloaded(uri, false);
								reload = true;
							}
						}
					}
				}
			} else {
				reload = false;
			}

			return reload;
		}

		@Override
		protected final void onPostExecute(Object result) {
			// doInBackground always returns a boxed boolean, so the cast and unboxing below cannot
			// see null.
			Boolean reload = (Boolean) result;

			// Runs on the UI thread; the list redraws only for an uncancelled run that changed a
			// record.
			if (! isCancelled() && reload && activity.playlistView != null) {
				RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected final void onCancelled() {
			// pass
		}
	}
	
	
	// Constants

	final private static int PRIMARY_COLOR_AUTOMATIC = 0xdfffffff;

	// Identify dialogs being shown
	private final static int TRACK_INFO_DIALOG = 2;
	/**
	 * Dialog ids for showDialog. The progress dialog starts the metadata fetch in onPrepareDialog,
	 * and the fetch result opens TRACK_INFO_DIALOG through showTrackInfo.
	 */
	private final static int GETTING_TRACK_INFO_DIALOG = 3;

	
	// Member data
	
	private static boolean sharedFlag = true;
	/**
	 * Static, so one checker is shared by every instance of this activity for isParentReachable.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private Toast toast = null;
	MetadataTask trackInfoTask;
	private AudioService audioService;
	private Playlist playlist;
	/**
	 * Both colours hold PRIMARY_COLOR_AUTOMATIC only until applyColorTheme runs at the end of
	 * onCreate.
	 */
	private int normalColor = PRIMARY_COLOR_AUTOMATIC;
	private int inactiveColor = PRIMARY_COLOR_AUTOMATIC;
	/**
	 * The last text handed to setTrackTitle; it is saved in onSaveInstanceState and compared
	 * against the "no track" string by the receiver.
	 */
	private String statusText;
	int themeResource = -1;
	/**
	 * Together with pendingItemIndex this holds the context-menu group (1 ringtone, 2
	 * notification, 3 alarm) and the row across the permission dialogs; -1 in both means nothing
	 * is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem trackInfoItem;
	/**
	 * True while the track info dialog is open; it is saved and restored so the dialog content
	 * survives recreation, and cleared by OK or cancel.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	int trackInfoScrollY;
	private boolean playlistExpandable; // True if this playlist can be expanded.
	/**
	 * Reset to false in onCreate; when set, refreshList or onServiceConnected plays track 0 and
	 * clears it.
	 */
	private boolean pendingAutoplay;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean configurationRetained;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Replaced in onStart from PodcastPreferences each time the activity becomes visible.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private TextView trackTitleView;
	private MenuItem refreshMenuItem; // Contains the last-used refresh menu item.
	private boolean startProgressWhenReady; // Start the progress spinner when the refresh item is set.
	private boolean needRefreshAction; // True if this showing an action for refreshing the playlist.
	/**
	 * Volatile for cross-thread visibility; isNewBadHtml compares a live stream's uri against it,
	 * and it is saved under the key "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * serviceBound is set by playerConnection; serviceBindRequested stops onStart from binding
	 * again while a bind is still in flight. onStop resets both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private AudioCacheStore cacheMonitor;
	private CacheSyncTask cacheSyncTask;
	/**
	 * Which visibility the blink runnable applies on its next tick; it flips on each tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * These four flags gate both the context-menu entries built in onCreateItemContextMenu and the
	 * actions taken in onContextItemSelected.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;
	/**
	 * A Handler created with the activity, on the thread that constructs it, so runnables from
	 * background metadata callbacks run on that thread.
	 */
	private final Handler mainHandler = new Handler();
	/**
	 * Taken from the default display in onCreate.
	 */
	private int lastDisplayRotation = -1;

	// View references
	protected RecyclerView playlistView;
	/**
	 * Kept so savePlaylistState can read the first fully visible row and refreshList can scroll
	 * back to it.
	 */
	protected LinearLayoutManager layoutManager;
	/**
	 * Nulled in onStop and found again by refreshSeekBar or the Stopped broadcast.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	// Last toolbar swatch to which controls were adjusted.
	private int toolbarSwatchColor;
	

	/**
	 * Always yields "audio_event".
	 */
	private static String getAnalyticsEvent() {
		return "Audio".toLowerCase() + "_event";
	}
	
	
	/**
	 * Maps a RingtoneManager type to its label for user messages. setAsSound passes only the three
	 * handled types; any other value throws.
	 */
	private String getSoundTypeName(int type) {
		switch (type) {
		  case RingtoneManager.TYPE_RINGTONE: return getString(R.string.ringtone);
		  case RingtoneManager.TYPE_NOTIFICATION: return getString(R.string.notification_sound);
		  case RingtoneManager.TYPE_ALARM: return getString(R.string.alarm_sound);
		  default: throw new IllegalArgumentException("Invalid type: " + type);
		}
	}
	
	
	/**
	 * A swatchColor of -1 takes the text colour from the toolbar theme, and any other value is
	 * used as is. The inactive colour is then derived from the normal one, so shuffle and repeat
	 * read as dimmed against the other controls.
	 */
	private void applyColorTheme(int swatchColor) {
		ImageView imageView;
		TextView textView;
		
		// -1 means the color is taken from the toolbar theme.
		if (swatchColor == -1) {
			// If the toolbar theme attribute does not resolve (resource 0), normalColor keeps its
			// previous value, which is PRIMARY_COLOR_AUTOMATIC on the first call.
			int resource = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (resource != 0)
				this.normalColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, resource));
		} else {
			this.normalColor = swatchColor;
		}

		// Make the secondary color automatically contrast with
		// the primary color.
		this.inactiveColor = this.normalColor;
		int resource = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (resource != 0)
			this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, resource), this.normalColor);

		// Transport buttons and time labels get the normal colour, while shuffle and repeat start
		// inactive; updateShuffleIcon and updateRepeatIcon recolour those two later by mode.
		imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(normalColor);
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(normalColor);
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null)
			imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null)
			imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null)
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null)
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(normalColor);
	}

	
	/**
	 * Checks, in this order, mounted external storage, a playlist, a valid index, a track that is
	 * not a live stream, and a phone radio when a ringtone is asked for. Only then is
	 * SetRingtoneService started with the item, the playlist folder and the type. Each failed
	 * check shows a long toast instead.
	 */
	private void setAsSound(int itemIndex, int ringtoneType) {
		String storageState;

		storageState = Environment.getExternalStorageState();
		
		if (Environment.MEDIA_MOUNTED.equals(storageState)) {
			if (playlist != null) {
				AudioItem item =
						(playlist.isValidIndex(itemIndex))
								? playlist.getItem(itemIndex)
								: null;

				if (item != null) {
					if (item.type.isLiveStream()) {
						String message = getString(R.string.unable_to_set_live_stream,
								getSoundTypeName(ringtoneType));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					} else if (!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.talvalia.anna.Nancy.Aajram2018.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.talvalia.anna.Nancy.Aajram2018.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.talvalia.anna.Nancy.Aajram2018.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String message = getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(ringtoneType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	
	/**
	 * The activity's list is reshuffled when SHUFFLE is chosen. The service's list is reshuffled
	 * only when its order differs from the activity's or there is no activity list, so when both
	 * fields refer to one list it is not shuffled twice.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffle, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffle;
			if (shuffle == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		
		Playlist servicePlaylist =
				(audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffle;
			if ((shuffle == Playlist.ShuffleMode.SHUFFLE)
					&& (playlist == null || (! servicePlaylist.hasSameOrder(playlist))))
			{
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIcon(shuffle);

		// Save last shuffle mode to preferences.
		SharedPreferences preferences =
				getSharedPreferences("com.talvalia.anna.Nancy.Aajram2018.AudioActivity",
						MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				// Saved as the enum name and read back by getShuffleMode; commit writes
				// synchronously, so the next getShuffleMode call already sees it.
				editor.putString(PLAYLIST_MODE_KEY, shuffle.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}


	/**
	 * SEQUENTIAL and any other mode reset the drawable and dim it; SHUFFLE keeps the current
	 * drawable and only tints it with the normal colour.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffle) {
		ImageButton button =
				(ImageButton) findViewById(R.id.indicator_shuffle);

		if (button != null) {
			switch (shuffle) {
			case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				button.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	
	/**
	 * The service gets the mode through its setter, the activity list through its field, and the
	 * icon and preference follow, so every later getRepeatMode returns the new value.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeat, String toastMessage) {
		if (audioService != null)
			audioService.setRepeatMode(repeat);
		if (playlist != null)
			playlist.repeatMode = repeat;
		updateRepeatIcon(repeat);

		SharedPreferences preferences =
				getSharedPreferences("com.talvalia.anna.Nancy.Aajram2018.AudioActivity",
						MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE_KEY, repeat.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}


	/**
	 * OFF dims the plain repeat icon and ONE_TRACK shows the repeat-one icon in the normal colour.
	 * For ALL_TRACKS the two-argument setColorFilter call that follows replaces the first, so the
	 * final tint is normalColor.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeat) {
		ImageView imageView =
				(ImageView) findViewById(R.id.indicator_repeat);

		if (imageView != null) {
			switch (repeat) {
			case OFF:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				imageView
						.setImageDrawable(
								getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	
	/**
	 * The view is found once and cached; onStop does not clear this field.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);

		if (currentTimeView != null)
			currentTimeView.setText(text);
	}


	private void setTotalTimeText(String text) {
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);

		if (totalTimeView != null)
			totalTimeView.setText(text);
	}


	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared checker, passing the fixed string "material".
		return parentChecker.isReachable(this, "material"); 
	}

	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio119527_activity_title);
	}
	
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}


	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	

	/**
	 * A swatch of -1 leaves the control bar background unchanged; text_color goes on to
	 * applyColorTheme, where -1 again means "use the toolbar theme".
	 */
	@Override
	protected void onToolbarSwatchReady(int swatch_color, int text_color) {
		// Initialize all controls affected by selected swatch.
		if (swatch_color != -1) {
			this.toolbarSwatchColor = swatch_color;

			LinearLayout controlsLayout =
					((LinearLayout) findViewById(R.id.music_controls));
			if (controlsLayout != null)
				controlsLayout.setBackgroundColor(toolbarSwatchColor);
		}

		applyColorTheme(text_color);
	}


	/**
	 * Inflates the controls, wires the buttons and the list, restores saved state, then gets a
	 * playlist in one of three ways: wait for a load already running in the manager, ask the
	 * manager to load an expandable list, or build a fixed list from resources at once.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio119527_activity_title);
		
		boolean savedTrackInfo = false;

		// Inflate the audio controls.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// With NO_ID the inflated root keeps the id from the music_controls layout rather than
		// being given one by the stub; a null inflation result hides the stub.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		
		// hold a reference to the play button
		if (this.playButton == null)
			this.playButton = (ImageButton) findViewById(R.id.play);
		// Play, pause, prev, next, shuffle and repeat all share this activity's onClick, which
		// branches on the view id.
		if (this.playButton != null)
			this.playButton.setOnClickListener(this);

		// hold a reference to the pause button
		if (this.pauseButton == null)
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		if (this.pauseButton != null)
			this.pauseButton.setOnClickListener(this);

		// listen to the prev button
		ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
		if (imageButton != null)
			imageButton.setOnClickListener(this);

		// listen to the next button
		imageButton = (ImageButton) findViewById(R.id.next);
		if (imageButton != null)
			imageButton.setOnClickListener(this);

		// listen to the shuffle button
		imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null)
			imageButton.setOnClickListener(this);

		// listen to the repeat button
		imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (imageButton != null)
			imageButton.setOnClickListener(this);

		// The layout must contain R.id.recycler; playlistView is dereferenced directly here and in
		// several later methods.
		playlistView = (RecyclerView) findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		if (themeResource == -1)
			themeResource = ThemeColors.getDefault(this);

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The key must match onSaveInstanceState exactly, odd spelling included.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// True when a track info fetch was in progress or the dialog was open; either case
			// lowers the playlist load's max age to 0 below.
			savedTrackInfo = (trackInfoItem != null) || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			startProgressWhenReady =
					savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction =
					savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		pendingAutoplay = false;
		// A load or expansion already running in the manager, for example across a rotation, is
		// not started again; its broadcast will deliver the list. The refresh flags are recomputed
		// only on a fresh start, since saved state already restored them.
		if (Audio119527_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				needRefreshAction =
						Playlist.isExpandable(this,
								R.array.Audio119527_track_types,
								R.array.Audio119527_track_files);
				playlistExpandable = needRefreshAction;
			}

			if (Audio119527_PlaylistManager.isExpanding(this)) {
				// Show the Refresh action with a spinning progress icon.
				startRefreshSpinner();
			}
		} else {
			// Load the current playlist from JSON file or
			// create new one from the resources.
			playlistExpandable =
					Playlist.isExpandable(this, R.array.Audio119527_track_types,
							R.array.Audio119527_track_files);

			// An expandable list is loaded from the saved JSON file with a max age of 0 when track
			// info state was restored, else DateUtils.DAY_IN_MILLIS (86,400,000 ms).
			if (playlistExpandable) {
				needRefreshAction = true;
				startPlaylistLoad(((showingTrackInfo || savedTrackInfo)
									? 0L
									: DateUtils.DAY_IN_MILLIS));
			} else {
				// A fixed list is built at once from the four resource arrays, using the same
				// playlist id and owner class name as expandPlaylist, and is shown without any
				// manager round trip.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.playlistId = "Audio119527" + "/" + "playlist_575992_605300_119527";
				expander = expander.fromResources(this,
						R.array.Audio119527_track_files,
						R.array.Audio119527_track_titles,
						R.array.Audio119527_track_descriptions,
						R.array.Audio119527_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();

				refreshList();
			}
		}

		// Allow volume keys to increase/decrease music volume.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, ((LinearLayout) findViewById(R.id.contentAdLayout)));

		Display display =
				((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
            this.lastDisplayRotation = display.getRotation();
		
		// Gives the controls theme colours before the toolbar swatch is known;
		// onToolbarSwatchReady reapplies them later.
		applyColorTheme(-1);
	}

	
	/**
	 * The share item is pinned as an action only when shareMenuVisible is set. The refresh item is
	 * kept only for expandable lists, and a spinner that was requested before the menu existed is
	 * started here.
	 */
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		MenuItem menuItem;

		if (this.shareMenuVisible)
		{
			menuItem = menu.findItem(R.id.share);
			if (menuItem != null)
			{
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				menuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (this.needRefreshAction)
		{
			// Get the refresh menu item and apply a spinner.
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.startProgressWhenReady)
				startRefreshSpinner();
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	
	/**
	 * Builds the two managed dialogs. The track info view is inflated once and kept in
	 * trackInfoView, so onPrepareDialog can fill it and onSaveInstanceState can read its scroll
	 * offset.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		switch(id) {
		case TRACK_INFO_DIALOG:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

			dialog =
					(new android.support.v7.app.AlertDialog.Builder(this))
							.setCancelable(true)
							.setView(trackInfoView)
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// OK and cancel both clear showingTrackInfo so the dialog is
									// not reopened after recreation.
									showingTrackInfo = false;
								}
							})
							.setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									showingTrackInfo = false;
								}
							})
							.create();
			break;
		case GETTING_TRACK_INFO_DIALOG:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			
			// Cancelling the progress dialog cancels the running fetch with interruption and
			// removes the dialog, so the next showDialog rebuilds it and starts a new fetch. It
			// does nothing when no task is recorded.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(GETTING_TRACK_INFO_DIALOG);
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
	 * Runs on every showDialog call, not only the first, which is why the metadata fetch for
	 * GETTING_TRACK_INFO_DIALOG starts here rather than in onCreateDialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case TRACK_INFO_DIALOG:
			// Each field shows its heading, divider and text only when non-empty and hides all
			// three otherwise; a missing title falls back to the "no title" string.
			if (this.showingTrackInfo && this.trackInfoView != null) {
				TextView titleView;
				View artistHeadingView;
				View artistLineView;
				TextView artistView;
				View albumHeadingView;
				View albumLineView;
				TextView albumView;
				View yearHeadingView;
				View yearLineView;
				TextView yearView;
				View shoutcastHeadingView;
				View shoutcastLineView;
				TextView shoutcastView;
				View descriptionHeadingView;
				View descriptionLineView;
				TextView descriptionView;

				titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0)
						titleView.setText(this.trackInfoTitle);
					else
						titleView.setText(getString(R.string.track_has_no_title));
				}

				artistHeadingView = this.trackInfoView.findViewById(R.id.artist_heading);
				artistLineView = this.trackInfoView.findViewById(R.id.artist_line);
				artistView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (artistHeadingView != null)
						artistHeadingView.setVisibility(View.VISIBLE);
					if (artistLineView != null)
						artistLineView.setVisibility(View.VISIBLE);
					if (artistView != null) {
						artistView.setText(this.trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingView != null)
						artistHeadingView.setVisibility(View.GONE);
					if (artistLineView != null)
						artistLineView.setVisibility(View.GONE);
					if (artistView != null)
						artistView.setVisibility(View.GONE);
				}

				albumHeadingView = this.trackInfoView.findViewById(R.id.album_heading);
				albumLineView = this.trackInfoView.findViewById(R.id.album_line);
				albumView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (albumHeadingView != null)
						albumHeadingView.setVisibility(View.VISIBLE);
					if (albumLineView != null)
						albumLineView.setVisibility(View.VISIBLE);
					if (albumView != null) {
						albumView.setText(this.trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeadingView != null)
						albumHeadingView.setVisibility(View.GONE);
					if (albumLineView != null)
						albumLineView.setVisibility(View.GONE);
					if (albumView != null)
						albumView.setVisibility(View.GONE);
				}

				yearHeadingView = this.trackInfoView.findViewById(R.id.year_heading);
				yearLineView = this.trackInfoView.findViewById(R.id.year_line);
				yearView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (yearHeadingView != null)
						yearHeadingView.setVisibility(View.VISIBLE);
					if (yearLineView != null)
						yearLineView.setVisibility(View.VISIBLE);
					if (yearView != null) {
						yearView.setText(this.trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeadingView != null)
						yearHeadingView.setVisibility(View.GONE);
					if (yearLineView != null)
						yearLineView.setVisibility(View.GONE);
					if (yearView != null)
						yearView.setVisibility(View.GONE);
				}

				shoutcastHeadingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				shoutcastLineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
				shoutcastView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (shoutcastHeadingView != null)
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					if (shoutcastLineView != null)
						shoutcastLineView.setVisibility(View.VISIBLE);
					if (shoutcastView != null) {
						shoutcastView.setText(this.trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeadingView != null)
						shoutcastHeadingView.setVisibility(View.GONE);
					if (shoutcastLineView != null)
						shoutcastLineView.setVisibility(View.GONE);
					if (shoutcastView != null)
						shoutcastView.setVisibility(View.GONE);
				}

				descriptionHeadingView =
						this.trackInfoView.findViewById(R.id.description_heading);
				descriptionLineView = this.trackInfoView.findViewById(R.id.description_line);
				descriptionView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null
						&& this.trackInfoDescription.length() > 0) {
					if (descriptionHeadingView != null)
						descriptionHeadingView.setVisibility(View.VISIBLE);
					if (descriptionLineView != null)
						descriptionLineView.setVisibility(View.VISIBLE);
					if (descriptionView != null) {
						descriptionView.setText(this.trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after the dialog has been laid out;
						// scrolling before layout would be clamped to zero and lose the restored
						// offset.
						final ScrollView scrollView =
								(ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeadingView != null)
						descriptionHeadingView.setVisibility(View.GONE);
					if (descriptionLineView != null)
						descriptionLineView.setVisibility(View.GONE);
					if (descriptionView != null)
						descriptionView.setVisibility(View.GONE);
				}
			}
			break;
		case GETTING_TRACK_INFO_DIALOG:
			AudioItem item = this.trackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
                    // A live stream's statistics are downloaded unless its uri equals lastBadHtml;
                    // in that case the dialog opens at once with DownloadResult.empty(), which
                    // showTrackInfo treats like no metadata.
                    if (isNewBadHtml(item.uri)) {
                        this.trackInfoItem = item;

                        Audio119527StreamInfoCallback liveCallback = new Audio119527StreamInfoCallback(this, item);
                        Downloader shoutcastMetadataTask = new Downloader(liveCallback);
                        trackInfoTask = shoutcastMetadataTask;
                        shoutcastMetadataTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, DownloadResult.empty());
                    }
				} else {
					// Non-live
					this.trackInfoItem = item;

					Audio119527TagInfoCallback callback = new Audio119527TagInfoCallback(this, item);

					// Asset tracks are opened relative to the playlist folder; for example folder
					// "audio" and uri "a.mp3" open "audio/a.mp3". An empty or null folder uses the
					// uri alone.
					if (item.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
						trackInfoTask = assetInfoTask;
						try {
							String fileName = item.uri;
							String audioFolder = playlist.folder;
							if (audioFolder != null && !"".equals(audioFolder))
								fileName = audioFolder + "/" + fileName;

							assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;

							if (mainHandler != null) {
								mainHandler.post(new Audio119527TrackInfoWithoutTags(this, item));
							}
						}
					} else {
						LocalMetadataTask localMetadataTask = new LocalMetadataTask(callback);
						trackInfoTask = localMetadataTask;
						localMetadataTask.execute(new String[]{item.uri});
					}
				}
			} else {
				// With no item to inspect, a failure runnable is posted instead of starting any
				// task.
				if (mainHandler != null) {
					mainHandler.post(new Audio119527TrackInfoFailure(this));
				}
			}
			break;
		}
	}

	
	/**
	 * Each time the menu opens, the radio entries matching the stored shuffle and repeat modes are
	 * checked; an unknown repeat mode checks "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem;
		SubMenu subMenu;
		
		menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(
								(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
										? R.id.shuffle_mode_off
										: R.id.shuffle_mode_on);
				if (checkedItem != null)
					checkedItem.setChecked(true);
			}
		}
		
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				int itemId;
				Playlist.RepeatMode repeat = this.getRepeatMode();
				switch (repeat) {
				case OFF: itemId = R.id.repeat_mode_off; break;
				case ONE_TRACK: itemId = R.id.repeat_mode_single; break;
				case ALL_TRACKS: itemId = R.id.repeat_mode_all; break;
				default: itemId = R.id.repeat_mode_off; break;
				}
				menuItem = subMenu.findItem(itemId);
				if (menuItem != null)
					menuItem.setChecked(true);
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		// Handle item selection
		switch (item.getItemId()) {
			// Shows only a toast; no track is located or scrolled to.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null,
							this, audioService.getClass()));
				handled = true;
				break;
			// Builds the share text. With a prepared service it is "listening to" plus the
			// now-playing title and, for a remote item, its uri. Otherwise it uses the formatted
			// current playlist item. If still empty, it names the app label from ThemeColors.
			case R.id.share:
				String trackDetails = "";

				if (audioService != null && audioService.isPrepared()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0
							&& ! trackTitle.equals(getString(R.string.no_track))) {
						trackDetails = getString(R.string.listening_to, trackTitle);
					}
					AudioItem audioItem = audioService.getCurrentItem();

					if (audioItem != null && audioItem.isRemote()) {
						if (trackDetails.length() > 0)
							trackDetails += " ";
						trackDetails += audioItem.uri;
					}
				} else {
					if (playlist != null && playlist.getCurrentIndex() != -1)
						trackDetails = formatListeningText(playlist.getCurrentItem());
				}

				if (trackDetails.length() == 0) {
					trackDetails = getString(R.string.listening_to,
							ThemeColors.getLabel(this, this.themeResource));
				}
				
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, trackDetails);
				startActivity(intent);
				handled = true;
				break;
			case R.id.refresh:
				// The scroll position and track state are saved before expanding so refreshList
				// can restore the scroll when the new list arrives.
				savePlaylistState();
				expandPlaylist();
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			// The shuffle cases leave handled false, so the item is also passed to the superclass.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			// The repeat choices take effect only when a playlist exists; otherwise handled stays
			// false and the superclass gets the item.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			default: break;
		}
		
		return handled
				|| super.onOptionsItemSelected(item);
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode)
		{
		// Request code 50 comes from requestWriteSettingsPermission. The settings screen's result
		// code is not used; canWriteSettings is checked again, and if granted the saved action
		// resumes with the storage permission step.
		case 50:
			if (canWriteSettings()) {
				// If the user gave permission to modify system settings,
				// re-try the function we were doing.
				if (pendingRequestCode != -1 && pendingItemIndex != -1)
					requestStoragePermission(pendingRequestCode, pendingItemIndex);
			} else {
				// User still hasn't given permission.
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}

			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
	

	/**
	 * The menu item id is the playlist row and the group id picks the action. Groups 1 to 4 and 6
	 * come from onCreateItemContextMenu; 11 to 19 control downloads and playback. An id of -1 or
	 * an unknown group goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int itemIndex = item.getItemId();
		boolean handled;
		
		if (itemIndex != -1) {
			switch (item.getGroupId())
			{
			// Sound-setting groups need write-settings permission first, then storage. For
			// example, group 2 on a device that cannot write settings shows a dialog, opens system
			// settings, returns through onActivityResult code 50, calls
			// requestStoragePermission(2, row) and ends in setAsSound with TYPE_NOTIFICATION.
			case 1:
				if (this.ringtoneEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(1, itemIndex);
					} else {
						requestWriteSettingsPermission(1, itemIndex);
					}
				}
				break;
			case 2:
				if (this.notificationEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(2, itemIndex);
					} else {
						requestWriteSettingsPermission(2, itemIndex);
					}
				}
				break;
			case 3:
				if (this.alarmEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(3, itemIndex);
					} else {
						requestWriteSettingsPermission(3, itemIndex);
					}
				}
				break;
			case 4:
				if (this.shareEnabled) {
					Intent intent = null;

					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(itemIndex);
						if (selectedItem != null) {
							String displayText = formatListeningText(selectedItem);

							if (displayText.length() == 0) {
								displayText =
										getString(R.string.listening_to,
												ThemeColors.getLabel(this,
														this.themeResource));
							}
							
							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, displayText);
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG)
									.show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					
					if (intent != null)
					{
						startActivity(intent);
					}
				}
				break;
			// Records the row's item and opens the progress dialog, whose onPrepareDialog starts
			// the matching metadata fetch.
			case 6:
				// Track info
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(itemIndex);
					if (selectedItem != null)
					{
						selectedItem.type.isLiveStream();
						this.trackInfoItem = selectedItem;
						showDialog(GETTING_TRACK_INFO_DIALOG);
					}
				}
				break;
			// Downloads the row with autoplay (third argument true); group 12 below is the same
			// without autoplay. When the cache service is not bound, the same request goes to it
			// as a start intent.
			case 11:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(itemIndex);
					if (selectedItem != null) {
						if (selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.requestDownload(selectedItem.uri, false, true);
							} else {
								Intent intent = new Intent(AudioCacheService.Action.DOWNLOAD, null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra(AudioCacheService.IntentKey.FROM_URI, selectedItem.uri);
								intent.putExtra(AudioCacheService.IntentKey.AUTOPLAY, true);
								startService(intent);
							} 
							getAnalyticsEvent();
							getActivityTitleForAnalytics();
						}
					}
				}
				break;
			case 12:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(itemIndex);
					if (selectedItem != null) {
						if (selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.requestDownload(selectedItem.uri, false, false);
							} else {
								Intent intent = new Intent(AudioCacheService.Action.DOWNLOAD, null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra(AudioCacheService.IntentKey.FROM_URI, selectedItem.uri);
								intent.putExtra(AudioCacheService.IntentKey.AUTOPLAY, false);
								startService(intent);
							}
						}
					}
				}
				break;
			// Cancelling needs a bound cache service; without one this group does nothing.
			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem selectedItem = playlist.getItem(itemIndex);
					if (selectedItem != null) {
						audioCacheService.cancelDownload(selectedItem.uri);
					}
				}
				break;
			case 14:
				// Groups 14 and 15 both play the row through playTrack.
				this.playTrack(itemIndex);
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				break;
			case 15:
				this.playTrack(itemIndex);
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				break;
			// Pause (16) and stop (17) act only when the row is the current track of the list the
			// service holds; for any other row they do nothing.
			case 16:
				if (audioService != null && playlist != null)
				{
					if (playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(itemIndex))
					{
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						startService(new Intent(audioService.getPauseAction(), null,
								this, audioService.getClass()));
					}
				}
				break;
			case 17:
				if (audioService != null && playlist != null)
				{
					if (playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(itemIndex))
					{
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						startService(new Intent(audioService.getStopAction(), null,
								this, audioService.getClass()));
					}
				}
				break;

			// Play from start
			case 18:
				// On the service's current track this seeks to 0 and sets its cache priority to 0.
				// On any other row it only sets the priority, and only when the cache service is
				// bound. The list redraws only if something changed.
				if (audioService != null && playlist != null)
				{
					boolean viewNeedsRefreshing = false;

					if (playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(itemIndex))
					{
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						
						if (audioCacheService != null) {
							audioCacheService.setItemPriority(playlist.getItemUri(itemIndex), 0);
						}
						viewNeedsRefreshing = true;
					} else {
						if (audioCacheService != null) {
							audioCacheService.setItemPriority(playlist.getItemUri(itemIndex), 0);
							
							viewNeedsRefreshing = true;
						}
					}
					
					if (viewNeedsRefreshing) {
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			case 19:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(itemIndex);
					if (selectedItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteItem(selectedItem.uri);
						} else {
							Intent intent = new Intent(AudioCacheService.Action.DELETE, null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra(AudioCacheService.IntentKey.FROM_URI, selectedItem.uri);
							startService(intent);
						}
					}
				}
				break;
			default:
				// Returns directly, so an unknown group skips the handled=true below.
				return super.onContextItemSelected(item);
			}
			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}
		
		return handled;
	}

	
	/**
	 * Dispatches by view id. Play, pause and stop go to the service as start intents, prev and
	 * next go to the service only while it holds this list, and the two indicators change modes.
	 */
	@Override
	public void onClick(View v) {
		if (v == null)
			return;
		
		int viewId = v.getId();

		if (viewId == R.id.play) {
			// The activity's list is handed to the service on every press, and the play intent
			// names the list's current index, or 0 when there is no list.
			if (audioService != null)
			{
				// Here we play the current song, whatever that is.
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent intent =
						new Intent(audioService.getPlayAction(), null,
								this, audioService.getClass());
				intent.putExtra("com.talvalia.anna.Nancy.Aajram2018.extra.TRACK_INDEX",
						(playlist != null) ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.talvalia.anna.Nancy.Aajram2018.extra.PLAYER_TYPE", 0);
				startService(intent);

				getAnalyticsEvent();
				getActivityTitleForAnalytics();
			}
		} else if (viewId == R.id.pause) {
			if (audioService != null)
				startService(
						new Intent(audioService.getPauseAction(), null,
								this, audioService.getClass()));
		} else if (viewId == R.id.stop) {
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null,
						this, audioService.getClass()));
		} else if (viewId == R.id.prev) {
			// When the service does not hold this list, previous and next only move the local
			// list's current index and redraw; nothing starts playing.
			if (isServicePlayingPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null,
						this, audioService.getClass()));
			} else {
				if (playlist != null) {
					// Make the previous track the current track.
					playlist.previous();

					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (viewId == R.id.next) {
			if (isServicePlayingPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null,
						this, audioService.getClass()));
			} else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (viewId == R.id.indicator_shuffle) {
			// Toggle shuffle mode
			Playlist.ShuffleMode shuffle = this.getShuffleMode();
			// A two-way toggle; any mode other than SEQUENTIAL turns shuffle off.
			if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		} else if (viewId == R.id.indicator_repeat) {
			// Cycle through repeat mode
			Playlist.RepeatMode repeat = this.getRepeatMode();
			// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for each
			// step.
			switch (repeat) {
			case OFF:
				this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				this.setRepeatMode(Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}

	
	@Override
	public void onBackPressed() {
        super.onBackPressed();
	}

	
	@Override
	protected void onResume() {
		super.onResume();

	}
	
	
	@Override
	protected void onUserLeaveHint () {
	}
	
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.configurationRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();

		// The scroll position and current track are saved on every pause, so refreshList can
		// restore the scroll even if the process is later killed.
		savePlaylistState();

		configurationRetained = false;
	}

	
	/**
	 * Every key written here is read back in onCreate under the same name; track info strings are
	 * saved whether or not the dialog is open.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		View scrollView;
		
		if (this.trackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The dialog's scroll offset is captured only while it is showing; otherwise no offset is
		// written and onCreate reads the default of 0.
		if (this.showingTrackInfo && this.trackInfoView != null)
		{
			scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	
	@Override
	public final void onItemClick(int viewId) {
		// Negative row ids are ignored; any other id plays that row.
		if (viewId >= 0) {
			this.playTrack(viewId);

			getAnalyticsEvent();
			getActivityTitleForAnalytics();
		}
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Any metadata fetch still running is cancelled with interruption, and the item and
		// service references are dropped; unbinding already happened in onStop.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		this.trackInfoItem = null;

		audioService = null;
	}
	

	@Override
	protected void onStart() {
		super.onStart();

		// The player type is re-read every time the activity becomes visible.
		playerType = PodcastPreferences.getPlayerType(this);

		// Binds only when neither bound nor already requested. BIND_AUTO_CREATE creates the
		// service if needed, and the result arrives asynchronously in playerConnection.
		if (! serviceBound && ! serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.talvalia.anna.Nancy.Aajram2018.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("com.talvalia.anna.Nancy.Aajram2018.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection,
					Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when its field is null; onStop unregisters
		// it and nulls the field, so each start/stop cycle registers each receiver exactly once.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.talvalia.anna.Nancy.Aajram2018.broadcast.STATE_CHANGED");
			filter.addAction("com.talvalia.anna.Nancy.Aajram2018.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.talvalia.anna.Nancy.Aajram2018.broadcast.POSITION_CHANGED");
			filter.addAction("com.talvalia.anna.Nancy.Aajram2018.broadcast.TRACK_CHANGED");
			filter.addAction("com.talvalia.anna.Nancy.Aajram2018.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				registerAppReceiver(audioServiceReceiver, filter);
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.talvalia.anna.Nancy.Aajram2018.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.talvalia.anna.Nancy.Aajram2018.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				registerAppReceiver(setRingtoneReceiver, filter);
		}

		if (this.playlistManagerReceiver == null)
		{
			IntentFilter filter =
					new IntentFilter("com.talvalia.anna.Nancy.Aajram2018.Audio119527.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.talvalia.anna.Nancy.Aajram2018.Audio119527.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.talvalia.anna.Nancy.Aajram2018.Audio119527.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.talvalia.anna.Nancy.Aajram2018.Audio119527.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.talvalia.anna.Nancy.Aajram2018.Audio119527.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null)
				registerAppReceiver(this.playlistManagerReceiver, filter);
		}

		// The service is usually not connected yet here, so this mostly disables the bar;
		// onServiceConnected calls refreshSeekBar again once the player is available.
		refreshSeekBar();
	}

	
	@Override
	protected void onRestart() {
		super.onRestart();
		
		// Only expandable lists are refreshed on return. EXPANDED triggers a new expansion, SAVED
		// reloads the file with a one-day max age, and any other status does nothing.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status =
					Audio119527_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
			}
		}
	}
	
	
	@Override
	protected void onStop() {
		super.onStop();

		// The list is saved only when the manager is not already saving or expanding it.
		if (playlistExpandable
				&& ! Audio119527_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}
		
		// Unbinding resets both bind flags, so the next onStart binds again.
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		if (this.audioServiceReceiver != null)
		{
			unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (this.setRingtoneReceiver != null)
		{
			unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}
		
		if (this.playlistManagerReceiver != null)
		{
			unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}

		// Clearing the cached views makes later calls look them up again; the field cleared here
		// also lets refreshSeekBar reset the title from the service.
		this.trackTitleView = null;
		this.seekBar = null;

		this.stopRefreshSpinner();
	}

	
	// True if the cached copy of the given URI exists on disk.
	private boolean isCachedFileAvailable(String uri) {
		// A null or empty uri, or no bound cache service, counts as not available without touching
		// the file system.
		return audioCacheService != null
				&& uri != null
				&& uri.length() > 0
				&& new File(audioCacheService.getItemPath(uri)).exists();
	}


	// Hands the playlist to the service, keeping the service's current track selected.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// When the service's list is not equal to the activity's current list but is the same
		// playlist as newPlaylist, the service's current track is carried into newPlaylist,
		// matched first by item and then by uri. For example, if the service is on item X at index
		// 4 and X sits at index 2 in the new list, newPlaylist's current index becomes 2. A
		// service list that is a different playlist leaves the method at once.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				if (! servicePlaylist.isEqualTo(this.playlist)) {
					if (! servicePlaylist.isSameAs(newPlaylist))
						return;

					int index = servicePlaylist.getCurrentIndex();
					if (index == -1
							|| ! AudioItem.areSame(servicePlaylist.getItem(index),
									audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1)
								index = newPlaylist.indexOfUri(current.uri);
						} else {
							index = -1;
						}
					}

					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// The service's playback state is copied onto the new list whenever the service
				// had a list, before the new list replaces it.
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}


	/**
	 * The stored preference is used first, with SEQUENTIAL as the default when none is stored; a
	 * stored name that is not a constant makes valueOf throw.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences preferences =
				getSharedPreferences("com.talvalia.anna.Nancy.Aajram2018.AudioActivity",
						MODE_PRIVATE);
		if (preferences != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(
							preferences.getString(PLAYLIST_MODE_KEY,
									Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (this.playlist != null)
				shuffleMode = this.playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		
		return shuffleMode;
	}


	// Get repeat mode in the following order of preference:
	// 1. Stored preference, if one exists.
	// 2. Repeat mode of playlist or, if no playlist, service, if they exist.
	// 3. Repeat-off.
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences preferences =
				getSharedPreferences("com.talvalia.anna.Nancy.Aajram2018.AudioActivity",
						MODE_PRIVATE);
		if (preferences != null) {
			repeatMode = Playlist.RepeatMode.valueOf(
							preferences.getString(REPEAT_MODE_KEY,
									Playlist.RepeatMode.OFF.name()));
		}
		
		if (repeatMode == null) {
			if (this.playlist != null)
				repeatMode = this.playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		
		return repeatMode;
	}

	
	private void savePlaylist() {
		// The list travels through the static Audio119527_PlaylistManager.setCurrentPlaylist
		// rather than the intent; the intent carries only the file name.
		Intent intent = new Intent("com.talvalia.anna.Nancy.Aajram2018.Audio119527.PlaylistManager.action.SAVE", null,
				this, Audio119527_PlaylistManager.class);
		intent.putExtra("com.talvalia.anna.Nancy.Aajram2018.PlaylistManager.extra.FILENAME", "Audio119527_playlist.json");
		Audio119527_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(intent);
	}

	
	private boolean isServicePlayingPlaylist() {
		// True when the service holds this activity's list, whether playing, paused or stopped.
		return (audioService != null
				&& playlist != null
				&& playlist.isSameAs(audioService.getPlaylist()));
	}
	
	
	private boolean isNewBadHtml(String uri) {
		// A null uri always counts as not new.
		return (uri != null && ! uri.equals(lastBadHtml));
	}
	

	private void setTrackTitle(String text) {
		// statusText is updated even when the title view is missing, so the text is still saved
		// and restored.
		this.statusText = text;

		if (this.trackTitleView == null)
			this.trackTitleView = (TextView) findViewById(R.id.track_title);

		if (this.trackTitleView != null)
			this.trackTitleView.setText(text);
	}

	
	private void savePlaylistState() {
		// NO_POSITION, for an empty or not yet laid-out list, is stored as row 0. These values go
		// in the activity's own preferences, separate from the shared file that holds the modes.
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION)
				listIndex = 0;

			// Stored with activity, not service.
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);

					if (this.playlist != null) {
						editor.putString("playerState", this.playlist.playerState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	
	/**
	 * Marks the row as current, then, only if the adapter has an item there and the service is
	 * bound, hands the list to the service and sends a play intent for that index. If not bound,
	 * the same intent is also used to bind.
	 */
	private void playTrack(int id)
	{
		if (playlist != null)
			playlist.setCurrentIndex(id);

		com.talvalia.anna.Nancy.Aajram2018.PlaylistAdapter adapter =
				(com.talvalia.anna.Nancy.Aajram2018.PlaylistAdapter) this.playlistView.getAdapter();
		AudioItem item = (adapter != null) ? (adapter.getItem(id)) : null;

		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			intent.putExtra("com.talvalia.anna.Nancy.Aajram2018.extra.TRACK_INDEX", id);
			startService(intent);
			// Clearing the cached title view makes refreshSeekBar find it again and reset the
			// title from the service's now-playing text.
			this.trackTitleView = null;

		    if (! serviceBound) {
				serviceBindRequested = true;
		        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		    } else {
				refreshSeekBar();
		    }
		}
	}


	/**
	 * Creates the adapter on first use or swaps the list into the existing one, scrolls back to
	 * the saved row, and runs a pending autoplay: track 0 plays when the service is stopped, or
	 * paused on a different list.
	 */
	private void refreshList() {
		int position;
		
		if (this.playlistView != null) {
			// Set the adapter.
			if (this.playlistView.getAdapter() == null) {
				this.playlistView.setAdapter(
						new com.talvalia.anna.Nancy.Aajram2018.PlaylistAdapter(this,
								this,
								this,
								this.playlist,
								R.layout.audio_list_row_audio119527));
			} else {
				com.talvalia.anna.Nancy.Aajram2018.PlaylistAdapter adapter =
						(com.talvalia.anna.Nancy.Aajram2018.PlaylistAdapter)
								this.playlistView.getAdapter();
				if (adapter != null)
					adapter.setPlaylist(this.playlist);
			}

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				position = preferences.getInt("listIndex", 0);
				if (this.layoutManager != null)
					this.layoutManager.scrollToPosition(position);
			}

			if (this.pendingAutoplay && this.playlist != null && this.audioService != null) {
				boolean areSame =
						this.playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && ! areSame)) {
					this.playTrack(0);
				}
				this.pendingAutoplay = false;
			}
		}
	}

	
	/**
	 * Registers an empty list, built with the same id and modes as the fixed list in onCreate, as
	 * the manager's current playlist. The intent carries the resource ids of the four track
	 * arrays, the file name and SAVE_AFTER_EXPANDING, so the result is saved and reported as
	 * PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.talvalia.anna.Nancy.Aajram2018.Audio119527.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio119527_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistId = "Audio119527" + "/" + "playlist_575992_605300_119527";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio119527_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.talvalia.anna.Nancy.Aajram2018.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio119527_track_files);
		intent.putExtra("com.talvalia.anna.Nancy.Aajram2018.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio119527_track_titles);
		intent.putExtra("com.talvalia.anna.Nancy.Aajram2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio119527_track_descriptions);
		intent.putExtra("com.talvalia.anna.Nancy.Aajram2018.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio119527_track_types);
		intent.putExtra("com.talvalia.anna.Nancy.Aajram2018.PlaylistManager.extra.FILENAME", "Audio119527_playlist.json");
		intent.putExtra("com.talvalia.anna.Nancy.Aajram2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		
		startRefreshSpinner();
	}


	private void startRefreshSpinner() {
		// Without a refresh item yet, the request is kept in startProgressWhenReady, and
		// onCreateOptionsMenu starts the spinner once the item exists.
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
			this.startProgressWhenReady = false;
		} else {
			// Start it later, once the menu item exists.
			this.startProgressWhenReady = true;
		}
	}


	private void stopRefreshSpinner() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}

		// Also clears any deferred start, so a menu created after a stop does not begin spinning.
		this.startProgressWhenReady = false;
	}

	
	private void startPlaylistLoad(long maxAgeMilliseconds) {
		Intent intent = new Intent("com.talvalia.anna.Nancy.Aajram2018.Audio119527.PlaylistManager.action.LOAD", null,
				this, Audio119527_PlaylistManager.class);

		// The max age is passed to the manager with the file name; onCreate uses 0 or one day and
		// onRestart one day.
		intent.putExtra("com.talvalia.anna.Nancy.Aajram2018.PlaylistManager.extra.FILENAME", "Audio119527_playlist.json");
		intent.putExtra("com.talvalia.anna.Nancy.Aajram2018.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

	
	private boolean canWriteSettings() {
		boolean canWriteSettings;

		// Settings.System.canWrite exists from API 23; before that this check passes.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWriteSettings = Settings.System.canWrite(this);
		} else {
			// Pre-M, manifest permissions were sufficient.
			canWriteSettings = true;
		}

		return canWriteSettings;
	}


	/**
	 * Builds "title (artist, album, year)", skipping empty parts and their commas, and appends the
	 * uri for remote items. For example, title "Song", artist "A", no album and year "Y" give
	 * "Song (A, Y)". With no title the uri alone is used, and with neither an empty string; the
	 * result is always wrapped in the listening_to string.
	 */
	private String formatListeningText(AudioItem item)
	{
		boolean inParens;
		String displayText;
		String artist, album, year;

		if (item != null && item.title != null && item.title.length() > 0)
		{
			displayText = item.title;
			
			artist = item.artist;
			album = item.album;
			year = item.year;
			inParens = false;
			
			if (artist != null && artist.length() > 0)
				inParens = true;
			if (album != null && album.length() > 0)
				inParens = true;
			if (year != null && year.length() > 0)
				inParens = true;
			
			if (inParens)
			{
				displayText += " (";
				boolean needComma = false;
				
				if (artist != null && artist.length() > 0)
				{
					displayText += artist;
					needComma = true;
				}

				if (album != null && album.length() > 0)
				{
					if (needComma)
						displayText += ", ";
					displayText += album;
					needComma = true;
				}

				if (year != null && year.length() > 0)
				{
					if (needComma)
						displayText += ", ";
					displayText += year;
				}

				displayText += ")";
			}

			if (item.isRemote())
			{
				if (displayText.length() > 0)
					displayText += " ";
				displayText += item.uri;
			}
		} else if (item != null && item.uri != null && item.uri.length() > 0) {
			displayText = item.uri;
		} else {
			displayText = "";
		}

		return getString(R.string.listening_to, displayText);
	}


	private void requestStoragePermission(int requestCode, int itemIndex) {
		// We have to save these for onRequestPermissionsResult.
		pendingRequestCode = requestCode;
		// The request code and row are stored because neither the permission callback nor the
		// rationale dialog's listener receives the row.
		pendingItemIndex = itemIndex;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(
				      this,
				      Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// When a rationale is due, the confirm dialog asks first and only its OK button
			// requests the permission again; cancel or dismiss clears the pending action.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// If they answered positive, request again. Otherwise, do nothing.
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio119527.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingItemIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingItemIndex = -1;
							}
						}
				);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		} else {
			// Permission already available, so execute the request right away!
			switch (requestCode) {
				case 1:
					setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}

			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}


	private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
		// We have to save these for onActivityResult.
		this.pendingRequestCode = requestCode;
		// The values are stored for onActivityResult, which resumes the action with the storage
		// permission step once writing settings is allowed.
		this.pendingItemIndex = itemIndex;

		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent =
										new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// Opens the system screen for this package's write-settings
								// permission; its result comes back to onActivityResult with code
								// 50.
								intent.setData(Uri.parse("package:com.talvalia.anna.Nancy.Aajram2018"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				}
		);
	}


	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[],
										   int[] grantResults) {
		// The grant callback carries no row, so pendingItemIndex supplies it. Both pending values
		// are cleared after every code, granted or not, including codes passed to the superclass.
		switch (requestCode) {
			case 1: {
				// If request is canceled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2:
			{
				// If request is canceled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			}
			case 3:
			{
				// If request is canceled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}

				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		this.pendingRequestCode = -1;
		this.pendingItemIndex = -1;
	}


	private boolean hasPhoneRadio()
	{
		TelephonyManager manager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
		// A missing TelephonyManager counts as having a radio, so only a device reporting
		// PHONE_TYPE_NONE is treated as having none.
		return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	
	/**
	 * Both buttons share one click listener, which tells them apart by the `which` argument;
	 * dismissing by other means calls the cancel listener.
	 */
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener okClickListener,
								   DialogInterface.OnCancelListener cancelListener) {
		(new android.support.v7.app.AlertDialog.Builder(this))
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, okClickListener)
				.setNegativeButton(android.R.string.cancel, okClickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}


	private void updatePlayPauseButtons(boolean playing) {
		// Exactly one of play and pause is visible; pause appears only while playing and while the
		// service holds this list.
		boolean showPauseButton = playing && isServicePlayingPlaylist();

		if (this.playButton == null)
			this.playButton = (ImageButton) findViewById(R.id.play);
		if (this.playButton != null) {
			if (showPauseButton)
				this.playButton.setVisibility(View.GONE);
			else
				this.playButton.setVisibility(View.VISIBLE);
		}

		if (this.pauseButton == null)
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		if (this.pauseButton != null) {
			if (showPauseButton)
				this.pauseButton.setVisibility(View.VISIBLE);
			else
				this.pauseButton.setVisibility(View.GONE);
		}
	}


	/**
	 * May be called from a background task's callback. The task fields are cleared at once, and
	 * the dialog work is posted to mainHandler's thread. The empty result is matched by identity
	 * against DownloadResult.empty().
	 */
	void showTrackInfo(AudioItem item, DownloadResult metadata) {
		trackInfoTask = null;
		this.trackInfoItem = null;

		if (mainHandler != null) {
			final DownloadResult finalMetadata = metadata;
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(GETTING_TRACK_INFO_DIALOG);

					if (finalMetadata != null && finalMetadata != DownloadResult.empty()) {
						String newline = System.getProperty("line.separator");
						// A non-empty song title from the stream is placed under the item's own
						// title, separated by a blank line.
						if (finalMetadata.getSongTitle().length() > 0) {
							trackInfoTitle =
									item.title
											+ newline + newline
											+ finalMetadata.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}

						// A non-zero status reads as online; the lines that follow list current
						// and unique listeners, peak, maximum and bitrate from the download
						// result.
						trackInfoShoutcast =
								((finalMetadata.status != 0)
										? getString(R.string.metadata_status_online)
										: getString(R.string.metadata_status_offline))
										+ newline
										+ getString(R.string.metadata_current_listeners,
										new Object[]{
												Integer.valueOf(
														finalMetadata.currentListeners),
												Integer.valueOf(
														finalMetadata.uniqueListeners)
										})
										+ newline
										+ getString(R.string.metadata_peak_listeners,
										new Object[]{
												Integer.valueOf(
														finalMetadata.peakListeners)
										})
										+ newline
										+ getString(R.string.metadata_max_listeners,
										new Object[]{
												Integer.valueOf(
														finalMetadata.maxListeners)
										})
										+ newline
										+ getString(R.string.metadata_bitrate,
										new Object[]{
												Integer.valueOf(
														finalMetadata.bitrate)
										});
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are cleared on this path, so their sections stay
					// hidden; the description comes from the playlist item.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription =
							item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
				}
			});
		}
	}


	/**
	 * One Toast is kept and its text replaced, so quick repeated taps update a single message
	 * instead of queueing several.
	 */
	private void showToast(String text) {
		Context context;
		
		if (text != null)
		{
			if (text.length() > 0)
			{
				context = this;
				
				if (this.toast == null)
					this.toast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
				if (this.toast != null)
				{
					this.toast.setText(text);
					this.toast.show();
				}
			}
		}
	}


	/**
	 * The bar is re-found on each call and enabled only while the service holds this list. When
	 * the service is prepared, the max is the duration, a position of -1 shows as 0:00, and
	 * progressUpdater is scheduled one second later if playing. Only user drags seek, and only
	 * while the service still holds this list.
	 */
	private void refreshSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (audioService != null && isServicePlayingPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());

					if (trackTitleView == null)
						setTrackTitle(audioService.getNowPlayingText());

					int seekPosition = audioService.getCurrentPosition();
					// -1 from getCurrentPosition means no position; the bar and label are reset to
					// zero instead.
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(com.talvalia.anna.Nancy.Aajram2018.TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int totalTime = audioService.getDuration();
					// A duration of -1 shows as 0:00.
					if (totalTime != -1)
						setTotalTimeText(com.talvalia.anna.Nancy.Aajram2018.TimeFormatter.format(totalTime));
					else
						setTotalTimeText("0:00");

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
												  int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isServicePlayingPlaylist())
								audioService.seekTo(progress);
							setCurrentTimeText(com.talvalia.anna.Nancy.Aajram2018.TimeFormatter.format(progress));
						}
					}
				});

				// The buttons are set from the service's own isPlaying rather than from a
				// broadcast, so they are right even after a rebind.
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}


		/**
		 * Each entry's item id is the row and its group id is the action, which is how
		 * onContextItemSelected decodes them. An invalid row gets an empty menu, and a row without
		 * an item gets only the sound and share entries under a generic title.
		 */
		@Override
		public final void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
			AudioItem item;

			if (playlist != null && playlist.isValidIndex(itemIndex)) {
				item = playlist.getItem(itemIndex);

				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu
							.add(6, itemIndex, ContextMenu.NONE,
									R.string.audio_context_menu_track_info);
				} else {
					menu
							.setHeaderTitle(R.string.audio_context_menu_title);
				}

				// The ringtone entry is hidden on devices without a phone radio, matching the
				// check in setAsSound.
				if (this.ringtoneEnabled && hasPhoneRadio())
					menu
							.add(1, itemIndex, ContextMenu.NONE,
									R.string.audio_context_menu_ringtone);
				if (this.notificationEnabled)
					menu
							.add(2, itemIndex, ContextMenu.NONE,
									R.string.audio_context_menu_notification_sound);
				if (this.alarmEnabled)
					menu
							.add(3, itemIndex, ContextMenu.NONE,
									R.string.audio_context_menu_alarm_sound);

				if (this.shareEnabled)
					menu.add(4, itemIndex, ContextMenu.NONE, R.string.audio_context_menu_share);
			}
		}

	
	private Runnable progressUpdater = new Runnable() {

		@Override
		public final void run() {
			// Reposts itself every 1000 ms only while the service reports playing, so the chain
			// stops on pause or stop, or once onStop nulls seekBar.
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();

					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(com.talvalia.anna.Nancy.Aajram2018.TimeFormatter.format(position));
					} else {
						// A position of -1 is passed to the bar as is; ProgressBar clamps it into
						// range, so the bar shows 0.
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	private ServiceConnection playerConnection = new ServiceConnection() {

		// Takes the service from the binder, refreshes the controls, and reconciles lists. If the
		// service holds the same playlist, the activity adopts the service's copy so the song
		// continues. If it holds none or an empty one, it gets the activity's list. A pending
		// autoplay then starts track 0.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;
			boolean sameList;

			refreshSeekBar();

			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null)
					blinkTimer.start();
			}

			if (playlist != null && audioService != null) {
				Playlist oldPlaylist = audioService.getPlaylist();

				// A non-empty service list for a different playlist is left alone: the service
				// keeps playing its own list and the activity keeps its own.
				if (oldPlaylist != null && oldPlaylist.size() != 0) {
					sameList = playlist.isSameAs(oldPlaylist);
					if (sameList) {
						// Here we use the service's playlist so the song continues.
						playlist = oldPlaylist;
						audioService.startPosition = 0;
						audioService.setAutoResume(false);

						com.talvalia.anna.Nancy.Aajram2018.PlaylistAdapter adapter =
								(com.talvalia.anna.Nancy.Aajram2018.PlaylistAdapter)
										playlistView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(oldPlaylist);
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}

				if (pendingAutoplay) {
					playTrack(0);
					pendingAutoplay = false;
				}
			}

			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};


	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// Switches the cache service to this activity's own cache file on connect.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.switchCache("Audio119527_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheMonitor = null;
		}
	};
	

	/**
	 * Each tick toggles the elapsed-time view between visible and invisible. The timer is started
	 * on pause, and every stop point also forces the view visible.
	 */
	private BlinkController blinkTimer = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);

				// Invert the blink visibility, since we just used it here.
				blinkVisible = ! blinkVisible;
			}
		}
	});
}
