package com.talvalia.anna.Nancy.Aajram2018;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * The player service. The screens bind to it with the START action, hand it their playlist and start it
 * with its play, pause, stop, next and previous actions. It plays the playlist's tracks with a MediaPlayer
 * (an asset under the playlist's folder, or a remote file or live stream by URL), moves on when a track
 * ends as the playlist's repeat and shuffle modes say, and broadcasts what it does to the screens.
 */
public class AudioService extends android.app.Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	/**
	 * Each change is copied into playlist.playerState and broadcast by name in STATE_CHANGED.
	 */
	public enum PlaybackState
	{
		Preparing, Playing, Paused, Stopped
	}
	
	private static final String PREFIX = "com.talvalia.anna.Nancy.Aajram2018.";
	private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
	private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
	
	/** Where (in ms) the next track that is prepared starts: a seek asked for while no track is prepared waits here. */
	public int startPosition;
	
	private final ServiceBinder<AudioService> binder = new ServiceBinder<AudioService>(this);
	private Playlist playlist;
	private AudioItem currentItem;
	private MediaPlayer player;
	private boolean prepared;
	private PlaybackState state = PlaybackState.Stopped;
	
	/** Whether the track being prepared starts playing once it is prepared; a pause while preparing clears it. */
	private boolean autoResume;
	private int playerType;
	
	@Override
	public IBinder onBind(Intent intent)
	{
		return (binder);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		final String action = (intent != null) ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action))
		{
			// Without the extra the last player type is kept; a missing track index means 0.
			playerType = intent.getIntExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
			play(intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", 0));
		}
		else if (ACTION_PAUSE.equals(action))
		{
			pause();
		}
		else if (ACTION_STOP.equals(action))
		{
			stop();
		}
		else if (ACTION_NEXT.equals(action))
		{
			// Does nothing when there is no playlist or it cannot move on.
			if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL))
			{
				play(playlist.getCurrentIndex());
			}
		}
		else if (ACTION_PREVIOUS.equals(action))
		{
			if (playlist != null && playlist.previous())
			{
				play(playlist.getCurrentIndex());
			}
		}
		// After being killed the service is not restarted with a null intent, though a null intent
		// is still handled above.
		return (START_NOT_STICKY);
	}
	
	@Override
	public void onDestroy()
	{
		release();
		super.onDestroy();
	}
	
	public String getPlayAction()
	{
		return (ACTION_PLAY);
	}
	
	public String getPauseAction()
	{
		return (ACTION_PAUSE);
	}
	
	public String getStopAction()
	{
		return (ACTION_STOP);
	}
	
	public String getNextAction()
	{
		return (ACTION_NEXT);
	}
	
	public String getPreviousAction()
	{
		return (ACTION_PREVIOUS);
	}
	
	public Playlist getPlaylist()
	{
		return (playlist);
	}
	
	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
	}
	
	public AudioItem getCurrentItem()
	{
		return (currentItem);
	}
	
	public PlaybackState getPlaybackState()
	{
		return (state);
	}
	
	public boolean isPlaying()
	{
		return (state == PlaybackState.Playing);
	}
	
	public boolean isPaused()
	{
		return (state == PlaybackState.Paused);
	}
	
	public boolean isStopped()
	{
		return (state == PlaybackState.Stopped);
	}
	
	public boolean isPrepared()
	{
		return (prepared);
	}
	
	/** Whether the current track is played by URL (a remote file or a live stream) rather than from the assets. */
	public boolean isStreaming()
	{
		return (currentItem != null && !currentItem.isAsset());
	}
	
	/** The position in the prepared track in ms, or -1. */
	public int getCurrentPosition()
	{
		// The player is only read while prepared, because release() drops the player and the flag
		// together.
		return (prepared ? player.getCurrentPosition() : -1);
	}
	
	/** The length of the prepared track in ms, or -1. */
	public int getDuration()
	{
		return (prepared ? player.getDuration() : -1);
	}
	
	public String getNowPlayingText()
	{
		return (currentItem != null ? currentItem.title : "");
	}
	
	public void seekTo(int position)
	{
		// Before preparation the position is only stored for onPrepared, and no POSITION_CHANGED
		// is sent.
		if (prepared)
		{
			player.seekTo(position);
			send(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", position));
		}
		else
		{
			startPosition = position;
		}
	}
	
	public Playlist.RepeatMode getRepeatMode()
	{
		return (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
	}
	
	public void setRepeatMode(Playlist.RepeatMode repeatMode)
	{
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
	}
	
	public Playlist.ShuffleMode getShuffleMode()
	{
		return (playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL);
	}
	
	public void setAutoResume(boolean autoResume)
	{
		this.autoResume = autoResume;
	}
	
	/** Resumes the track at the index if it is the paused one, else prepares it to play. */
	private void play(int index)
	{
		if (playlist == null || !playlist.isValidIndex(index))
		{
			return;
		}
		// Set before preparing, so the track starts once prepared unless a pause arrives first.
		autoResume = true;
		playlist.setCurrentIndex(index);
		// The same paused item resumes from where it stopped instead of being prepared again.
		if (state == PlaybackState.Paused && AudioItem.areSame(currentItem, playlist.getItem(index)))
		{
			player.start();
			setState(PlaybackState.Playing);
		}
		else
		{
			prepare(playlist.getItem(index));
		}
	}
	
	private void prepare(AudioItem item)
	{
		// Only one MediaPlayer is held at a time; currentItem survives release and is replaced
		// here.
		release();
		currentItem = item;
		send(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
		send(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try
		{
			if (item.isAsset())
			{
				final AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + item.uri);
				player.setDataSource(afd);
				// The descriptor may be closed as soon as setDataSource returns.
				afd.close();
			}
			else
			{
				player.setDataSource(item.uri);
			}
			player.prepareAsync();
			// onPrepared arrives later through the looper, so Preparing is always broadcast before
			// Playing or Paused.
			setState(PlaybackState.Preparing);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			fail();
		}
	}
	
	private void pause()
	{
		if (state == PlaybackState.Playing)
		{
			// In Paused or Stopped state a pause does nothing.
			player.pause();
			setState(PlaybackState.Paused);
		}
		else if (state == PlaybackState.Preparing)
		{
			// The track still finishes preparing but then ends up Paused.
			autoResume = false;
		}
	}
	
	private void stop()
	{
		release();
		setState(PlaybackState.Stopped);
	}
	
	/** Stops, then tells the screens that the current track can't be played. */
	private void fail()
	{
		// Stopped is broadcast before ERROR; the message still names the track because currentItem
		// is kept.
		stop();
		send(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.unable_to_play_track, getNowPlayingText())));
	}
	
	private void release()
	{
		if (player != null)
		{
			player.release();
			player = null;
		}
		// Cleared even when there was no player.
		prepared = false;
	}
	
	private void setState(PlaybackState state)
	{
		this.state = state;
		if (playlist != null)
		{
			playlist.playerState = state;
		}
		final Intent intent = new Intent(PREFIX + "broadcast.STATE_CHANGED");
		intent.putExtra(PREFIX + "extra.STATE", state.name());
		intent.putExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
		intent.putExtra(PREFIX + "extra.CURRENT_ITEM", currentItem);
		send(intent);
	}
	
	private void send(Intent intent)
	{
		// Every broadcast carries the default category.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(intent);
	}
	
	@Override
	public void onPrepared(MediaPlayer mp)
	{
		prepared = true;
		// Only a positive position seeks, and it is used once: 0 means the start.
		if (startPosition > 0)
		{
			mp.seekTo(startPosition);
			startPosition = 0;
		}
		if (autoResume)
		{
			mp.start();
			setState(PlaybackState.Playing);
		}
		else
		{
			setState(PlaybackState.Paused);
		}
	}
	
	@Override
	public void onCompletion(MediaPlayer mp)
	{
		// The playlist's repeat and shuffle modes decide whether there is a next track; if not,
		// playback stops.
		if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED))
		{
			// Forced on so the next track plays even if the previous one was paused while
			// preparing.
			autoResume = true;
			prepare(playlist.getCurrentItem());
		}
		else
		{
			stop();
		}
	}
	
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		fail();
		// Returning true marks the error handled, so onCompletion is not called after it.
		return (true);
	}
}
