/*
 * Shows one fixed playlist of audio tracks with transport controls, and drives playback through a
 * bound AudioService, whose broadcasts keep the seek bar, the buttons and the status line in step.
 * The playlist comes from string-array resources. It is built directly, or, when the list can be
 * expanded, loaded, expanded and saved through the Audio119534_PlaylistManager service, whose
 * results arrive at PlaylistManagerReceiver. The playlist and audioService fields are the state
 * shared by most methods, and the code repeatedly reconciles this activity's playlist with the
 * service's. Per-track context menus set tones through a chain of permission steps, share text,
 * fetch track info into a dialog with background tasks, or manage the audio cache. onStart binds
 * the service and registers the receivers, and onStop reverses both, so the service-driven UI is
 * live only between those two calls.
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

/**
 * This shows a list of audio streams or files.
 */

public class Audio119534 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Dialog ids passed to showDialog and removeDialog; onCreateDialog builds each dialog once and
     * onPrepareDialog refills it every time it is shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * The three storage request codes do three jobs: permission request codes, the values kept in
     * pendingType while a request is pending, and the switch keys in checkStoragePermission and
     * onRequestPermissionsResult. Each maps to one RingtoneManager type: 1 is ringtone, 2 is
     * notification and 3 is alarm. The context menu groups 1 to 3 line up with them.
     */
    private static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult. It must stay
     * distinct from the storage codes because both arrive at the activity as plain ints.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;
    /**
     * Private preferences file that holds the repeat and shuffle modes as enum name strings.
     * getRepeatMode and getShuffleMode read them back with valueOf, so a renamed enum constant
     * would make a stored value throw.
     */
    private static final String PREFS_NAME = "com.talvalia.anna.Nancy.Aajram2018.AudioActivity";
    private static final String PREFS_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREFS_SHUFFLE_MODE = "PLAYLIST_MODE";

    private static boolean enabledByDefault = true;

    /**
     * Evaluates to "audio_event": "Audio" lowercased plus the suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * The trackInfo fields hold the text shown in the track info dialog. onSaveInstanceState saves
     * them and onCreate restores them, so an open dialog is rebuilt with the same content and
     * scroll offset after recreation.
     */
    int trackInfoScrollY;
    int themeColor = -1;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Volatile so that a write made on another thread is seen by isNewBadHtml. A live-stream URI
     * equal to this value skips the stream download and shows the info without stream details.
     */
    volatile String lastBadHtml;
    boolean showingTrackInfo;
    /**
     * needRefresh decides whether onCreateOptionsMenu keeps the refresh action. playlistExpandable
     * selects the load, expand and save path through the playlist manager.
     */
    private boolean needRefresh;
    private boolean playlistExpandable;
    /**
     * True only when onCreate ran without saved state, so track 0 autoplays once on a fresh
     * launch. It is cleared by whichever of refreshList or onServiceConnected acts on it first.
     */
    private boolean pendingAutoplay;
    /**
     * Non-null while a track-info fetch is requested or running. onSaveInstanceState persists it,
     * which makes a recreated activity reload the playlist with max age 0.
     */
    AudioItem trackInfoItem;
    private int toolbarColor;
    private Toast toast = null;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Starting tints only. applyToolbarTheme, called at the end of onCreate and again when the
     * toolbar swatch is ready, overwrites both colors.
     */
    private int normalColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * The running metadata download or read. It is cancelled when the progress dialog is cancelled
     * or the activity is destroyed, and nulled by showTrackInfo once results are delivered.
     */
    MetadataTask trackInfoTask;
    /**
     * Created with the activity, so runnables posted to it run on the thread that constructed the
     * activity; track-info results are routed through it before any dialog work.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;

    private Playlist playlist;
    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    /**
     * Set true when a configuration change retains the instance, and reset to false in onPause.
     */
    private boolean retainingInstance;
    /**
     * Binding callback for AudioService. It stores the service, refreshes the UI from it, and
     * reconciles which playlist object the activity and the service share.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder exposes the service through serviceReference; everything below depends on
            // audioService being assigned first.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            // Must run after audioService is set, because updateSeekBar only enables the bar when
            // the service holds this activity's playlist.
            updateSeekBar();
            // A service that is already paused when the activity binds makes the elapsed time
            // blink at once, matching what the Paused broadcast does later.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused && blinkTask != null) {
                blinkTask.start();
            }

            // Three cases. If the service holds a non-empty list that isSameAs ours, the activity
            // adopts the service's instance so both share one current index and player state, and
            // the adapter is pointed at it. If the service holds no list or an empty one, ours is
            // handed over. If it holds a different non-empty list, both are left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // Deferred autoplay for a first launch whose playlist was ready before the service
                // bound; refreshList only autoplays when audioService is already non-null.
                if (pendingAutoplay) {
                    playTrack(0);
                    pendingAutoplay = false;
                }
            }
            // Indicators are redrawn here because the stored modes may differ from what the layout
            // showed before binding.
            setShuffleIndicator(getShuffleMode());
            setRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is reset; audioService keeps its last reference until onDestroy clears
            // it.
            serviceBound = false;
        }
    };

    /**
     * Binding callback for AudioCacheService. On connect it points the cache service at this
     * activity's own cache file name, so items from other lists are kept apart.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            audioCacheService.switchCache("Audio119534_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // Clearing cacheBinding here drops the store reference together with the binding.
            cacheBinding = null;
        }
    };

    private MenuItem refreshItem;
    /**
     * Remembers that the refresh spinner was asked for before the options menu existed.
     * onCreateOptionsMenu applies it, and it is saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Feature switches for the context menu entries and the share action; each is read when the
     * menu is built and again when an item is selected.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private String statusText;
    /**
     * Default only; onStart replaces it with the value from PodcastPreferences each time the
     * activity starts.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioCacheStore cacheBinding;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private CacheSyncTask cacheSyncTask;
    /**
     * A tone request in flight. -1 in both means none, and every exit of the permission chain
     * (denial, cancel, completion) resets both. They survive the rationale dialog, the system
     * permission prompt and the settings screen round trip.
     */
    private int pendingType = -1;
    private int pendingPosition = -1;
    private View trackInfoView;

    private boolean blinkVisible = false;
    /**
     * Each run flips the visibility of the elapsed-time view. When BlinkController repeats it, the
     * time blinks; the receiver starts it on pause and stops it on Preparing, Playing and Stopped,
     * forcing the view visible again.
     */
    private BlinkController blinkTask = new BlinkController(new Runnable() {
        @Override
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
     * Static, so one checker instance is shared by every instance of this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Builds the share text for one track. Title "Song", artist "A", no album and year "2001"
     * gives "Song (A, 2001)". A remote item then gets " " and its URI appended. Without a title,
     * only the URI is used and the metadata is ignored. A null item or an empty URI leaves details
     * as "". The result is always passed through the listening_to format string.
     */
    private String getListeningText(AudioItem audioItem) {
        String details = "";

        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                details = title;

                String artist = audioItem.artist;
                boolean hasArtist = artist != null && artist.length() > 0;
                String album = audioItem.album;
                boolean hasAlbum = album != null && album.length() > 0;
                String year = audioItem.year;
                boolean hasYear = year != null && year.length() > 0;

                // The parenthesis is added only when at least one of artist, album or year is
                // present, and the fields are joined with ", " in that fixed order.
                if (hasArtist || hasAlbum || hasYear) {
                    details += " (";
                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum) {
                            details += ", " + album;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasAlbum) {
                        details += album;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasYear) {
                        details += year;
                    }
                    details += ")";
                }

                // The URI is appended only in the titled branch; the untitled branch already uses
                // the URI as the whole text.
                if (audioItem.isRemote()) {
                    if (details.length() > 0) {
                        details += " ";
                    }
                    details += audioItem.uri;
                }
            } else {
                String trackUri = audioItem.uri;
                if (trackUri != null && trackUri.length() > 0) {
                    details = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, details);
    }

    /**
     * Entry to the storage part of the tone chain; the type and position are stored first so later
     * callbacks can resume. With the permission held, it sets the tone at once and clears the
     * pending state. When the system wants a rationale, it shows one and requests on OK. Otherwise
     * it requests directly. Both requests use the type as the request code, so
     * onRequestPermissionsResult finishes the job.
     */
    private void checkStoragePermission(int type, int position) {
        pendingType = type;
        pendingPosition = position;

        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingType equals the type passed in here, and it is
                                        // reused because the listener runs after the method has
                                        // returned.
                                        ActivityCompat.requestPermissions(
                                                Audio119534.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingType = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingPosition = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Already granted: each code is mapped to its RingtoneManager type. An unknown code
            // does nothing but still clears the pending state.
            switch (type) {
                case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_RINGTONE:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_ALARM_SOUND:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingType = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist if it is no older than
     * maxAge milliseconds. onCreate passes 0 while track info is being restored, so a fresh load
     * is forced, and one day otherwise. The outcome arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED at PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.talvalia.anna.Nancy.Aajram2018.Audio119534.PlaylistManager.action.LOAD",
                null, this, Audio119534_PlaylistManager.class);
        intent.putExtra("com.talvalia.anna.Nancy.Aajram2018.PlaylistManager.extra.FILENAME",
                "Audio119534_playlist.json");
        intent.putExtra("com.talvalia.anna.Nancy.Aajram2018.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Final step of a track-info fetch. The task and item are cleared first, so
     * onSaveInstanceState stops persisting a pending fetch. All dialog work is posted to the
     * handler, and the progress dialog is removed before the info dialog is shown.
     */
    void showTrackInfo(final AudioItem audioItem,
                               final DownloadResult shoutcastTrackInfo) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // Null, or the same object as DownloadResult.empty(), means no stream data.
                    // The dialog then shows only the item title and the stream section is emptied
                    // so it hides.
                    if (shoutcastTrackInfo == null ||
                            shoutcastTrackInfo == DownloadResult.empty()) {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        // A non-empty stream song title is placed under the item title after a
                        // blank line, for example "Radio X", an empty line, then "Now Song".
                        if (shoutcastTrackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + lineSeparator
                                    + lineSeparator
                                    + shoutcastTrackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // A non-zero status is shown as online and zero as offline. The section
                        // lists status, current and unique listeners, peak, maximum and bitrate,
                        // one per line.
                        String shoutcastStatus = shoutcastTrackInfo.status != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline);
                        trackInfoShoutcast =
                                shoutcastStatus + lineSeparator
                                        + getString(R.string.metadata_current_listeners,
                                        shoutcastTrackInfo.currentListeners,
                                        shoutcastTrackInfo.uniqueListeners) + lineSeparator
                                        + getString(R.string.metadata_peak_listeners,
                                        shoutcastTrackInfo.peakListeners) + lineSeparator
                                        + getString(R.string.metadata_max_listeners,
                                        shoutcastTrackInfo.maxListeners) + lineSeparator
                                        + getString(R.string.metadata_bitrate,
                                        shoutcastTrackInfo.bitrate);
                    }
                    // This path never fills artist, album or year, so onPrepareDialog hides those
                    // three sections; the description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    // A new dialog always opens scrolled to the top; only a recreated dialog
                    // restores a saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * Returns false for a null URI, and for the URI recorded in lastBadHtml. Both lead
     * onPrepareDialog to show the info without downloading stream data.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * True only when the cache service is bound, the URI is non-empty, and a file exists at the
     * path the service maps that URI to.
     */
    private boolean hasCachedFile(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getItemPath(uri)).exists();
    }

    /**
     * Label used in the tone error toasts. Any value other than the three RingtoneManager types
     * throws IllegalArgumentException, and setRingtone only passes those three.
     */
    private String getTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * First step of the chain on devices where this app cannot yet write system settings. On OK it
     * opens the system write-settings screen for this package with request code 50.
     * onActivityResult then checks again and continues with checkStoragePermission using the
     * stored type and position.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        pendingType = type;
        pendingPosition = position;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.talvalia.anna.Nancy.Aajram2018"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingType = -1;
                            pendingPosition = -1;
                        }
                }
        );
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument. Back or
     * a touch outside goes to the cancel listener, which also clears the pending request.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Before Android M the write-settings permission is granted at install time, so true is
     * returned without a check.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * One Toast is created lazily and reused, so a new message replaces the text of the visible
     * one instead of queueing another. Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * The stored preference wins. Because OFF's name is the default, mode is non-null whenever the
     * preferences object exists, and the fallback to playlist, then service, then OFF applies only
     * when it does not. An unknown stored string makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString(PREFS_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same lookup as getRepeatMode for shuffle, with SEQUENTIAL as the stored default and the
     * final fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(PREFS_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Applies a repeat mode everywhere it lives: the service, the local playlist, the indicator,
     * and the preferences, which commit writes synchronously. A null or empty message suppresses
     * the toast, as the options-menu paths use.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        setRepeatIndicator(mode);
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(PREFS_REPEAT_MODE, mode.name());
                edit.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF and any unknown mode show the plain repeat icon in the inactive tint. ONE_TRACK swaps to
     * the repeat-one icon. ALL_TRACKS shows the plain icon in normalColor, so OFF and ALL_TRACKS
     * differ only by tint.
     */
    private void setRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (mode) {
                case OFF:
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this,
                            R.attr.colorPrimary));
                    repeatView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The local list is shuffled when SHUFFLE is chosen. The service's list gets the same mode,
     * but is shuffled only when there is no local list or its order differs from the local one.
     * When both fields point at one object, the shuffle above already changed it, and hasSameOrder
     * keeps it from being shuffled a second time.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        setShuffleIndicator(mode);
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(PREFS_SHUFFLE_MODE, mode.name());
                edit.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE only changes the tint and keeps whatever drawable is set; SEQUENTIAL and unknown
     * modes reset the shuffle icon and use the inactive tint.
     */
    private void setShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            switch (mode) {
                case SHUFFLE: {
                    shuffleView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SEQUENTIAL:
                default: {
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Looks the view up lazily and caches it; onStop does not clear this cache, unlike titleView
     * and seekBar.
     */
    private void setTotalTime(String timeStr) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeStr);
        }
    }

    private void setCurrentTime(String timeStr) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeStr);
        }
    }

    /**
     * True when the service's playlist isSameAs this activity's list, whether or not audio is
     * actually playing; most controls use it to decide between driving the service and moving the
     * local index.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the caller reports playing
     * and the service holds this list, so playback of another list still shows play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = false;
        if (isPlaying && isCurrentPlaylistPlaying()) {
            playing = true;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Looks the seek bar up again on every call. When the service holds this list, the bar is
     * enabled; if the track is prepared, max becomes the duration and progress the position, with
     * -1 shown as 0 and "0:00". While playing, progressUpdater is scheduled a second later. For
     * any other list the bar is disabled and left as it is.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) {
                        // titleView is null only after playTrack or onStop reset it, so the status
                        // line is refreshed from the service right after a track change or a
                        // restart.
                        setStatusText(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        String posStr = TimeFormatter.format(pos);
                        setCurrentTime(posStr);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        String durStr = TimeFormatter.format(duration);
                        setTotalTime(durStr);
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    // Unprepared: progress goes back to 0 but max is left unchanged and no updater
                    // is scheduled; the Playing broadcast calls this method again.
                    seekBar.setProgress(0);
                }

                // A new listener is installed on every call. It replaces the previous one, so the
                // handlers do not pile up.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                // Only user drags act. The seek is sent to the service only when
                                // it holds this list, while the elapsed label follows the drag
                                // either way.
                                if (fromUser && audioService != null) {
                                    if (isCurrentPlaylistPlaying()) {
                                        audioService.seekTo(progress);
                                    }
                                    String timeStr = TimeFormatter.format(progress);
                                    setCurrentTime(timeStr);
                                }
                            }

                            @Override
                            public final void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public final void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        }
                );

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Re-posts itself every 1000 ms while the service reports playing, so pausing or stopping ends
     * the loop by itself. A position of -1 shows as "0:00". Both fields are null-checked because
     * onStop and onDestroy clear them.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int pos = audioService.getCurrentPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    String posStr = TimeFormatter.format(pos);
                    setCurrentTime(posStr);
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };


    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the service's broadcasts only while the service holds this activity's playlist;
     * broadcasts about any other list are dropped. State changes update the buttons, blink and
     * seek bar, then redraw the list, since rows show the playing state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (isCurrentPlaylistPlaying()) {
                if ("com.talvalia.anna.Nancy.Aajram2018.broadcast.STATE_CHANGED".equals(action)) {
                    String stateStr = intent.getStringExtra("com.talvalia.anna.Nancy.Aajram2018.extra.STATE");
                    AudioService.PlaybackState state =
                            AudioService.PlaybackState.valueOf(stateStr);
                    switch (state) {
                        // A new track is loading: the status shows the service's text, pause is
                        // shown early, blinking stops, and position resets to 0.
                        case Preparing:
                            if (audioService != null) {
                                setStatusText(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTask != null && currentTimeView != null) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkTask != null && currentTimeView != null) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTask != null) {
                                blinkTask.start();
                            }
                            break;
                        // The seek bar may have been cleared by onStop, so it is looked up again
                        // before being reset. The status is blanked unless it already shows the
                        // no-track message.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTask != null && currentTimeView != null) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setStatusText("");
                            }
                            break;
                        default:
                            break;
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("com.talvalia.anna.Nancy.Aajram2018.broadcast.POSITION_CHANGED".equals(action)) {
                    // The SEEK_POSITION extra is in milliseconds and defaults to 0 when it is
                    // missing.
                    if (seekBar != null) {
                        int timeMsecs = intent.getIntExtra("com.talvalia.anna.Nancy.Aajram2018.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(timeMsecs);
                        String timeStr = TimeFormatter.format(timeMsecs);
                        setCurrentTime(timeStr);
                    }
                } else if ("com.talvalia.anna.Nancy.Aajram2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty text becomes the no-track message. A real text is blanked when the
                    // service has stopped and the status is not already the no-track message, so
                    // stale titles do not come back after a stop.
                    String nowPlaying = intent.getStringExtra("com.talvalia.anna.Nancy.Aajram2018.extra.NOW_PLAYING_TEXT");
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.no_track);
                    } else {
                        if (audioService != null) {
                            AudioService.PlaybackState state = audioService.getPlaybackState();
                            if (state == AudioService.PlaybackState.Stopped) {
                                if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                    nowPlaying = "";
                                }
                            }
                        }
                    }
                    setStatusText(nowPlaying);
                } else if ("com.talvalia.anna.Nancy.Aajram2018.broadcast.TRACK_CHANGED".equals(action)) {
                    // Track changes need no handling here.
                } else if ("com.talvalia.anna.Nancy.Aajram2018.broadcast.ERROR".equals(action)) {
                    // A present error message replaces the status line; a missing message leaves
                    // it as it is.
                    String message =
                            intent.getStringExtra("com.talvalia.anna.Nancy.Aajram2018.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setStatusText(message);
                    }
                }
            }
        }
    }

    /**
     * The index is set on the local list first, then the row item is read through the adapter.
     * With no item, or no service, nothing is started. Otherwise the service gets this list and a
     * play intent for the index. If the connection is not bound, binding is requested as well.
     * titleView is cleared so the next seek bar update refreshes the status text.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.talvalia.anna.Nancy.Aajram2018.extra.TRACK_INDEX", index);
            startService(intent);

            titleView = null;
            if (!serviceBound) {
                serviceStarted = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Registered in onStart for the two SetRingtoneService results; neither leads to any UI change
     * here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.talvalia.anna.Nancy.Aajram2018.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do.
            } else if ("com.talvalia.anna.Nancy.Aajram2018.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do.
            }
        }
    }

    /**
     * Hands the given playlist to the audio service, carrying over the current track and
     * player state when the service already holds the same playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service list equals this activity's previous list, the current index is
                // left as it is. A list that is not isSameAs the new one makes the method return
                // without touching the service.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service list's current index is trusted only if it still points at the
                    // track the service is playing. Otherwise that track is searched in the new
                    // list, first by item and then by URI. For example, a track at service index 3
                    // that moved to position 5 ends up as current index 5. No current track, or no
                    // match, leaves -1, which sets nothing.
                    int newIndex = servicePlaylist.getCurrentIndex();
                    if (newIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem track = audioService.getCurrentItem();
                        if (track != null) {
                            newIndex = newPlaylist.indexOf(track);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUri(track.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // The player state is copied whenever the service had a list, including the
                // skipped branch above, so row indicators keep matching the service.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            // The new list is always handed over here when the service and the list exist, with
            // the start position reset to 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Applies playlist manager results: a loaded or expanded list replaces the activity's list,
     * keeps the stored repeat and shuffle modes, is synced to the service and redrawn. A list that
     * could not be loaded falls back to expanding from resources, and expand errors stop the
     * refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.talvalia.anna.Nancy.Aajram2018.Audio119534.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced, so it compares the service's
                // list with the old one.
                boolean updateService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                // The modes are read before the swap, so the stored preferences override whatever
                // modes the loaded list carries.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist savedPlaylist = Audio119534_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    setShuffleIndicator(getShuffleMode());
                    setRepeatIndicator(getRepeatMode());
                    // The loaded list is saved straight back, now carrying the current modes and
                    // any index carried over from the service.
                    savePlaylist();
                    if (updateService) {
                        // the track playing stays current in the new list
                        playlist.setCurrentItem(audioService.getCurrentItem());
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // Called after the swap so isCurrentPlaylistPlaying tests the new object. A
                    // service already paused on this list starts the time blinking again, as
                    // onServiceConnected does.
                    updateSeekBar();

                    if (audioService != null && isCurrentPlaylistPlaying() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                    }
                }
            } else if ("com.talvalia.anna.Nancy.Aajram2018.Audio119534.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be used, so the list is rebuilt from the resource arrays; a
                // later PLAYLIST_EXPANDED broadcast delivers it.
                expandPlaylist();
            } else if ("com.talvalia.anna.Nancy.Aajram2018.Audio119534.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist savedPlaylist = Audio119534_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    setShuffleIndicator(getShuffleMode());
                    setRepeatIndicator(getRepeatMode());
                    if (updateService) {
                        // the track playing stays current in the new list
                        playlist.setCurrentItem(audioService.getCurrentItem());
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The expand intent asked the manager to save after expanding, so unlike the
                // loaded case no savePlaylist call is made; the spinner stops whether or not a
                // list came back.
                hideRefreshAction();
            } else if ("com.talvalia.anna.Nancy.Aajram2018.Audio119534.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            } else if ("com.talvalia.anna.Nancy.Aajram2018.Audio119534.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorStr = intent.getStringExtra("com.talvalia.anna.Nancy.Aajram2018.PlaylistManager.extra.STATUS");
                if (errorStr != null) {
                    // valueOf throws for a status string that is not a PlaylistStatus name; only
                    // ERROR_EXPANDING has an effect.
                    PlaylistStatus error = PlaylistStatus.valueOf(errorStr);
                    switch (error) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }


    /**
     * Builds an empty playlist shell with the fixed id, the stored modes and this class as owner.
     * It publishes the shell through the manager's static current playlist and passes the resource
     * ids of the four track arrays. The expanded list comes back as PLAYLIST_EXPANDED, and the
     * refresh spinner runs until then.
     */
    private void expandPlaylist() {
        Context context = getApplicationContext();
        Intent intent = new Intent(
                "com.talvalia.anna.Nancy.Aajram2018.Audio119534.PlaylistManager.action.EXPAND",
                null, context, Audio119534_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.playlistId = "Audio119534/playlist_575992_605300_119534";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        builder.shuffleMode = shuffleMode;
        Playlist.RepeatMode repeatMode = getRepeatMode();
        builder.repeatMode = repeatMode;
        String activityName = this.getClass().getName();
        builder.ownerClassName = activityName;

        // The local variable shadows the playlist field, so the activity keeps showing its old
        // list until the broadcast replaces it.
        Playlist playlist = builder.build();
        Audio119534_PlaylistManager.setCurrentPlaylist(playlist);

        int filesResId = R.array.Audio119534_track_files;
        intent.putExtra("com.talvalia.anna.Nancy.Aajram2018.PlaylistManager.extra.FILES_RES_ID", filesResId);

        int titlesResId = R.array.Audio119534_track_titles;
        intent.putExtra("com.talvalia.anna.Nancy.Aajram2018.PlaylistManager.extra.TITLES_RES_ID", titlesResId);

        int descriptionsResId = R.array.Audio119534_track_descriptions;
        intent.putExtra("com.talvalia.anna.Nancy.Aajram2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsResId);

        int typesResId = R.array.Audio119534_track_types;
        intent.putExtra("com.talvalia.anna.Nancy.Aajram2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", typesResId);

        intent.putExtra("com.talvalia.anna.Nancy.Aajram2018.PlaylistManager.extra.FILENAME",
                "Audio119534_playlist.json");
        intent.putExtra("com.talvalia.anna.Nancy.Aajram2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshAction();
    }

    /**
     * The list is handed over through the manager's static current playlist, which must be set
     * before the service is started, because the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.talvalia.anna.Nancy.Aajram2018.Audio119534.PlaylistManager.action.SAVE",
                null, this, Audio119534_PlaylistManager.class);
        intent.putExtra("com.talvalia.anna.Nancy.Aajram2018.PlaylistManager.extra.FILENAME",
                "Audio119534_playlist.json");
        Audio119534_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter on first use with this activity as its click, item and context-menu
     * listener; later calls only swap its playlist. It then scrolls to the row index stored by
     * saveListPosition, and runs any pending autoplay.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                        playlist, R.layout.audio_list_row_audio119534));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // Autoplay fires only when the service is bound and either stopped or paused on
            // another list, so playback of this list is never restarted. The flag clears only
            // inside this block, so a service that is not bound yet leaves it for
            // onServiceConnected.
            if (pendingAutoplay && playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean currentListIsPlaying = playlist.isSameAs(servicePlaylist);

                if (audioService.isStopped() || (audioService.isPaused() && !currentListIsPlaying)) {
                    playTrack(0);
                }
                pendingAutoplay = false;
            }
        }
    }


    @Override
    public final void onItemClick(int position) {
        // Negative positions, which RecyclerView uses for rows no longer in the adapter, are
        // ignored.
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The menu group id encodes the action and the item id encodes the row position;
     * onContextItemSelected decodes both. Tone, share and info entries are added only for a valid
     * index, and the ringtone entry needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneMenu && hasTelephony()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationMenu) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareMenu) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Transport buttons drive the service when they can. Play gives the service this list and the
     * current index, or 0 without a list. Previous and next go to the service only when it holds
     * this list; otherwise they just move the local index and redraw so the highlighted row moves.
     * Shuffle toggles and repeat cycles OFF, ONE_TRACK, ALL_TRACKS.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.talvalia.anna.Nancy.Aajram2018.extra.TRACK_INDEX", index);
                    // The player type sent here is always 0, whatever onStart read into
                    // playerType.
                    intent.putExtra("com.talvalia.anna.Nancy.Aajram2018.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Example of the cycle: stored ONE_TRACK becomes ALL_TRACKS with the repeating-all
                // toast.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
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

    /**
     * Completes the storage step using the stored position. An empty grantResults, as when the
     * prompt is interrupted, counts as a denial. Pending state is cleared for every request code,
     * including ones passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_ALARM_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingPosition = -1;
    }

    /**
     * Return from the write-settings screen. If writing is now allowed and a request is pending,
     * the chain continues to the storage permission; otherwise the request is dropped. The result
     * code is ignored and canWriteSettings is checked directly.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingPosition != -1) {
                    checkStoragePermission(pendingType, pendingPosition);
                }
            } else {
                pendingType = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * The checks run in a fixed order, each failure showing its own toast: mounted external
     * storage, a playlist, a valid index, not a live stream, and telephony when a ringtone is
     * asked for. Only then does SetRingtoneService get the item, the playlist folder and the type;
     * its result broadcast reaches SetRingtoneReceiver.
     */
    private void setRingtone(int position, int type) {
        String extStorageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(extStorageState)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getTypeName(type)), Toast.LENGTH_LONG).show();
        } else if (playlist != null) {
            AudioItem item = null;

            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }

            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getTypeName(type)), Toast.LENGTH_LONG).show();
                } else {
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.talvalia.anna.Nancy.Aajram2018.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.talvalia.anna.Nancy.Aajram2018.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.talvalia.anna.Nancy.Aajram2018.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony; only a phone type of NONE returns
     * false.
     */
    private boolean hasTelephony() {
        TelephonyManager telMgr =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The text is stored even when the view is missing, because statusText is saved across
     * recreation and also decides how Stopped and now-playing broadcasts blank the line.
     */
    private void setStatusText(String statusMsg) {
        statusText = statusMsg;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(statusMsg);
        }
    }


    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio119534_activity_title);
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
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this,
                "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Order matters: the control stub is inflated before any button lookups, the recycler exists
     * before refreshList, and saved state is restored before the playlist source is chosen,
     * because the track-info flags choose the load's max age.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio119534_activity_title);

        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own id, so lookups of the music controls id still
            // find it later.
            musicControlsStub.setInflatedId(View.NO_ID);

            View view = musicControlsStub.inflate();
            if (view == null) {
                musicControlsStub.setVisibility(View.GONE);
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = ThemeColors.getDefault(this);
        }

        boolean startProgress = false;
        if (savedInstanceState != null) {
            // These keys must match the ones written in onSaveInstanceState.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A persisted item means a fetch was running when the activity went away, so the
            // playlist is reloaded with max age 0 below.
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                startProgress = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Autoplay is armed only on a fresh start; recreation keeps whatever the service is doing.
        pendingAutoplay = (savedInstanceState == null);

        // With no load in progress, an expandable list is loaded from storage through the manager,
        // and any other list is built directly from the four resource arrays and shown. With a
        // load already running, the result will arrive at the receiver registered in onStart; the
        // expandable flag is only worked out again on a fresh start, and the spinner is shown if
        // expansion is in progress.
        if (!Audio119534_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio119534_track_types,
                    R.array.Audio119534_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                loadPlaylist(showingTrackInfo || startProgress ? 0 : DateUtils.DAY_IN_MILLIS);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.playlistId = "Audio119534/playlist_575992_605300_119534";
                builder = builder.fromResources(this, R.array.Audio119534_track_files,
                        R.array.Audio119534_track_titles,
                        R.array.Audio119534_track_descriptions,
                        R.array.Audio119534_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                builder.shuffleMode = shuffleMode;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                builder.repeatMode = repeatMode;
                String activityName = this.getClass().getName();
                builder.ownerClassName = activityName;
                playlist = builder.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio119534_track_types,
                        R.array.Audio119534_track_files);
                needRefresh = playlistExpandable;
            }

            if (Audio119534_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this activity is in front, even when nothing
        // is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 selects the theme-derived colors until onToolbarSwatchReady supplies the swatch
        // color.
        applyToolbarTheme(-1);
    }

    /**
     * The track-info view is kept in trackInfoView so that onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset. OK and cancel both clear showingTrackInfo.
     * Cancelling the progress dialog cancels any running fetch and drops the dialog so it is
     * rebuilt next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progDlg = new ProgressDialog(this);
                progDlg.setMessage(getString(R.string.getting_track_info));
                progDlg.setIndeterminate(true);
                progDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progDlg;
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Cancels a running fetch and drops the service reference; unbinding has already happened in
     * onStop.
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
     * The item id carries the row position and the group id the action. Id -1 goes straight to
     * super. Tone groups first make sure settings can be written and then ask for storage. Share,
     * info, play, pause, stop, restart and the cache groups each act on the item at that position,
     * and groups this switch does not know go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1: {
                // Set as ringtone.
                if (showRingtoneMenu) {
                    if (canWriteSettings()) {
                        checkStoragePermission(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_RINGTONE, itemId);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_RINGTONE, itemId);
                    }
                }
                break;
            }

            case 2: {
                // Set as notification sound.
                if (showNotificationMenu) {
                    if (canWriteSettings()) {
                        checkStoragePermission(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND, itemId);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND, itemId);
                    }
                }
                break;
            }

            case 3: {
                // Set as alarm sound.
                if (showAlarmMenu) {
                    if (canWriteSettings()) {
                        checkStoragePermission(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_ALARM_SOUND, itemId);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_ALARM_SOUND, itemId);
                    }
                }
                break;
            }

            case 4: {
                // Share.
                if (showShareMenu) {
                    // The share intent is started only when the item exists; failures show a toast
                    // instead.
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String detailsStr = getListeningText(audioItem);
                            if (detailsStr.length() == 0) {
                                detailsStr = getString(R.string.listening_to,
                                        ThemeColors.getLabel(this, themeColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, detailsStr);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }

            case 6: {
                // Track info.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        boolean isLiveStream = audioItem.type.isLiveStream();
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }

            case 11: {
                // Download to cache and play.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.requestDownload(audioItem.uri, false, true);
                        } else {
                            Context context = getApplicationContext();
                            Intent intent = new Intent(
                                    AudioCacheService.Action.DOWNLOAD,
                                    null, context, AudioCacheService.class);
                            intent.putExtra(AudioCacheService.IntentKey.FROM_URI,
                                    audioItem.uri);
                            intent.putExtra(AudioCacheService.IntentKey.AUTOPLAY, true);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            }

            case 12: {
                // Download to cache.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.requestDownload(audioItem.uri, false, false);
                        } else {
                            Context context = getApplicationContext();
                            Intent intent = new Intent(
                                    AudioCacheService.Action.DOWNLOAD,
                                    null, context, AudioCacheService.class);
                            intent.putExtra(AudioCacheService.IntentKey.FROM_URI,
                                    audioItem.uri);
                            intent.putExtra(AudioCacheService.IntentKey.AUTOPLAY, false);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            case 13: {
                // Stop download.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }

            // Both group ids play the row's track, as a list tap does.
            case 14:
            case 15: {
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case 16: {
                // Pause.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                }
                break;
            }

            case 17: {
                // Stop.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                break;
            }

            // For the service's current track this seeks to 0 and resets its cache priority. For
            // any other row only the priority is reset, and only with a bound cache service. The
            // list is redrawn only when something changed.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean changed;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemPriority(playlist.getItemUri(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemPriority(playlist.getItemUri(itemId), 0);
                        changed = true;
                    } else {
                        changed = false;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case 19: {
                // Delete from cache.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.uri);
                        } else {
                            Context context = getApplicationContext();
                            Intent intent = new Intent(
                                    AudioCacheService.Action.DELETE,
                                    null, context, AudioCacheService.class);
                            intent.putExtra(AudioCacheService.IntentKey.FROM_URI,
                                    audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * The share action is pinned to the toolbar or removed. The refresh item is kept only when
     * needRefresh is set, and its reference is kept so showRefreshAction can expand it. A spinner
     * requested earlier is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Share prefers the service: when it is prepared, the now-playing text, unless it is the
     * no-track message, plus the URI of a remote current item. Without a prepared service it uses
     * the current list item. Empty text falls back to a label from ThemeColors. Refresh saves the
     * scroll position and then expands the list again.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.share:
                String nowPlaying = "";
                if (audioService != null && audioService.isPrepared()) {
                    String titleStr = audioService.getNowPlayingText();
                    if (titleStr != null && titleStr.length() > 0 && !titleStr.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, titleStr);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = getListeningText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, ThemeColors.getLabel(this, themeColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                handled = true;
                break;

            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // These two cases leave handled false, so super.onOptionsItemSelected also receives
            // the item.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                // The repeat options change the mode only when a playlist exists, and only then
                // count as handled.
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

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position, player state and current track each time the activity leaves the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Track info: each section and its heading and rule are shown only when its text is non-empty.
     * The saved scroll offset is applied in a posted runnable so it runs after layout. Progress
     * dialog: a live stream downloads stream info unless its URI is the recorded bad one, an asset
     * reads tags through an asset descriptor, and anything else reads local metadata.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        // An empty title shows the no-title text instead of a blank line.
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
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

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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

                View descriptionHeading =
                        trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText =
                        (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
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
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // A null item posts the failure runnable, which is the path taken when the dialog is
            // re-prepared after showTrackInfo has cleared trackInfoItem.
            final AudioItem audioItem = trackInfoItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (isNewBadHtml(audioItem.uri)) {
                        trackInfoItem = audioItem;
                        Audio119534StreamInfoCallback shoutcastTrackInfoCallback =
                                new Audio119534StreamInfoCallback(this, audioItem);
                        Downloader task = new Downloader(shoutcastTrackInfoCallback);
                        trackInfoTask = task;
                        task.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, DownloadResult.empty());
                    }
                } else {
                    trackInfoItem = audioItem;
                    Audio119534TagInfoCallback trackInfoCallback =
                            new Audio119534TagInfoCallback(this, audioItem);
                    if (audioItem.isAsset()) {
                        final AssetInfoTask task =
                                new AssetInfoTask(trackInfoCallback);
                        trackInfoTask = task;
                        try {
                            // The asset path is taken relative to the playlist folder when one is
                            // set; for example folder "audio" and URI "a.mp3" open "audio/a.mp3".
                            String path = audioItem.uri;
                            String audioFolder = playlist.folder;
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                path = audioFolder + "/" + path;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio119534TrackInfoWithoutTags(this, audioItem));
                            }
                        }
                    } else {
                        LocalMetadataTask task =
                                new LocalMetadataTask(trackInfoCallback);
                        trackInfoTask = task;
                        task.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Audio119534TrackInfoFailure(this));
                }
            }
        }
    }

    /**
     * Checks the submenu entry that matches each stored mode so the menu always shows the
     * persisted choice.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int shuffleMenuId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                MenuItem shuffleSelection = subMenu.findItem(shuffleMenuId);
                if (shuffleSelection != null) {
                    shuffleSelection.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Defaults to the off entry, so a mode outside the switch still checks something.
                int repeatMenuId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        repeatMenuId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatMenuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatMenuId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatSelection = subMenu.findItem(repeatMenuId);
                if (repeatSelection != null) {
                    repeatSelection.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Stores the first fully visible row, or 0 when none is, in the activity's own preferences
     * under "listIndex", which refreshList reads. It also records the list's player state name and
     * current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", index);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Runs only for expandable lists. A list last expanded is expanded again, and a list last
     * saved is reloaded if it is under a day old; any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status =
                    Audio119534_PlaylistManager.getStatus(this);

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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read from the live view only while the dialog is showing; otherwise the
     * offset is not written and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to AudioService with the START action unless a bind is already in place or requested;
     * serviceStarted prevents a second bind before the connection arrives. Each receiver is
     * registered only if absent, matching the unregistering in onStop. The final seek bar update
     * usually finds audioService still null and disables the bar until onServiceConnected runs.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            Intent intent = new Intent("com.talvalia.anna.Nancy.Aajram2018.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.talvalia.anna.Nancy.Aajram2018.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.talvalia.anna.Nancy.Aajram2018.broadcast.STATE_CHANGED");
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
            IntentFilter filter = new IntentFilter("com.talvalia.anna.Nancy.Aajram2018.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.talvalia.anna.Nancy.Aajram2018.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerAppReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.talvalia.anna.Nancy.Aajram2018.Audio119534.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.talvalia.anna.Nancy.Aajram2018.Audio119534.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.talvalia.anna.Nancy.Aajram2018.Audio119534.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.talvalia.anna.Nancy.Aajram2018.Audio119534.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.talvalia.anna.Nancy.Aajram2018.Audio119534.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerAppReceiver(playlistManagerReceiver, filter);
            }
        }
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved on every stop, unless the manager is already saving.
        if (playlistExpandable && !Audio119534_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding resets both flags so the next onStart binds again; a bind that was requested
        // but has not connected is not undone here.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The cached views are dropped so later updates look them up again, and the spinner is
        // collapsed because the menu state is not kept across stops.
        titleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * If the refresh item does not exist yet, the request is remembered in progressWhenReady and
     * applied by onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * -1 means no swatch color: the controls background is left as it is, and applyToolbarTheme
     * falls back to the theme's text color.
     */
    @Override
    protected void onToolbarSwatchReady(int appBarColor, int controlColor) {
        if (appBarColor != -1) {
            toolbarColor = appBarColor;
            LinearLayout controlsLayout =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(controlColor);
    }

    /**
     * normalColor comes from the swatch or from the toolbar theme's text color, and inactiveColor
     * is derived from it when the theme resolves. All controls are tinted. The shuffle and repeat
     * icons start inactive, and their indicator methods later pick the tint for the actual mode.
     */
    private void applyToolbarTheme(int controlColor) {
        if (controlColor == -1) {
            int toolbarTheme =
                    ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                normalColor = ThemeUtils.getTextColor(
                        ThemeUtils.createThemedContext(this, toolbarTheme));
            }
        } else {
            normalColor = controlColor;
        }
        inactiveColor = normalColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this,
                    toolbarTheme), normalColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(normalColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(normalColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(normalColor);
        }
    }


    /**
     * Brings the cache state of the playlist's tracks in line with the files on disk and the
     * player's state. Returns whether the list needs to be redrawn.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute; the background pass reads the activity's playlist and
         * services directly.
         */
        Audio119534 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean reload;

            // With no playlist or no cache service nothing is checked and the result is false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cachingEnabled = CachePolicy.isCachingEnabled();
                boolean autoDownloadEnabled = CachePolicy.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isPlaylistPlaying =
                            activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // For another list, each item is compared with AudioItem.empty(), so the
                    // per-item state for the current track is skipped unless an item matches that
                    // empty item.
                    AudioItem serviceAudioItem = isPlaylistPlaying ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();

                    int nTracks = activity.playlist.size();
                    reload = false;
                    // Walks every track but stops early once cancelled; reload records whether any
                    // cache entry changed.
                    for (int i = 0; i < nTracks && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String audioUri = audioItem.uri;
                            boolean isCurrentTrack = audioItem.matches(serviceAudioItem);

                            if (activity.audioCacheService.containsItem(audioUri)) {
                                CacheItem cacheItem =
                                        activity.audioCacheService.getItem(audioUri);

                                // Unset the downloaded flag unless the cached file is kept and still exists.
                                if (cacheItem.downloaded && !(cachingEnabled && activity.hasCachedFile(audioUri))) {
                                    activity.audioCacheService.setItemDownloaded(audioUri, false);
                                    reload = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;
                                // Auto-download fetches queued items that are cacheable and not
                                // live streams, without marking the list for a redraw.
                                if (autoDownloadEnabled && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.requestDownload(
                                                audioItem.uri, false, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING ||
                                        status == CacheItem.CacheState.STREAMING) &&
                                        (!isPlaylistPlaying || !isCurrentTrack)) {
                                    activity.audioCacheService.setItemStatus(
                                            audioUri, CacheItem.CacheState.STOPPED);
                                    reload = true;
                                }
                            }

                            // Update cache list for playing track status.
                            if (isPlaylistPlaying && isCurrentTrack) {
                                // The current track is marked STREAMING or PLAYING depending on
                                // how the service plays it, or PAUSED. A stopped service leaves
                                // the entry as it is.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(
                                                audioUri,
                                                CacheItem.CacheState.STREAMING);
                                        reload = true;
                                    } else {
                                        activity.audioCacheService.setItemStatus(
                                                audioUri,
                                                CacheItem.CacheState.PLAYING);
                                        reload = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(
                                            audioUri,
                                            CacheItem.CacheState.PAUSED);
                                    reload = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only the downloaded flags are checked, since
                    // there is no playing state to compare against.
                    int nTracks = activity.playlist.size();
                    reload = false;
                    for (int i = 0; i < nTracks && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String audioUri = audioItem.uri;

                            // Unset the downloaded flag unless the cached file is kept and still exists.
                            if (activity.audioCacheService.containsItem(audioUri)
                                    && activity.audioCacheService.getItem(audioUri).downloaded
                                    && !(cachingEnabled && activity.hasCachedFile(audioUri))) {
                                activity.audioCacheService.setItemDownloaded(audioUri, false);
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
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only when the pass changed something and the task was not
            // cancelled in the meantime.
            Boolean reload = (Boolean) result;
            if (!isCancelled() && reload && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
