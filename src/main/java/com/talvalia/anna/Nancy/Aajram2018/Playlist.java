package com.talvalia.anna.Nancy.Aajram2018;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A screen's playlist: its tracks in list order, the order they play in and the current one.
 * A screen's tracks come from four string arrays (files, titles, descriptions, track types);
 * the track types are those of {@link AudioItem.Type}.
 */
public class Playlist
{
	public enum RepeatMode
	{
		OFF, ONE_TRACK, ALL_TRACKS
	}
	
	public enum ShuffleMode
	{
		SEQUENTIAL, SHUFFLE
	}
	
	public enum ExpandMode
	{
		AUTOMATIC
	}
	
	/** Why the playlist moves on: the listener asked, or the current track came to its end. */
	public enum AdvanceReason
	{
		MANUAL, COMPLETED
	}
	
	/** The screen's playlist id, "ScreenName/playlist_...". */
	public String id;
	public String title;
	
	/** The assets sub-folder of the screen's files: the part of the id before its '/'. */
	public String folder;
	public String ownerClassName;
	public ExpandMode expandMode;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
	
	private final List<AudioItem> items;
	
	/** The indexes of the items in the order they play in when shuffled. */
	private final List<Integer> order = new ArrayList<Integer>();
	/** Whether that order has been drawn: the screens set a loaded playlist's shuffle mode, and it draws the order when it first moves on. */
	private boolean shuffled;
	/** The first track is current until another is picked; -1 when there is none. */
	private int currentIndex;
	
	private Playlist(String id, List<AudioItem> items)
	{
		this.id = id;
		// Only an id with a '/' after its first character has a folder: "Home/playlist_1" gives
		// "Home", and "/x" or "x" give "".
		this.folder = (id != null && id.indexOf('/') > 0) ? id.substring(0, id.indexOf('/')) : "";
		this.items = items;
		this.currentIndex = items.isEmpty() ? -1 : 0;
		for (int i = 0; i < items.size(); i++)
		{
			// Until the first shuffle, the play order is the list order 0, 1, 2, ...
			order.add(i);
		}
	}
	
	/** Whether an entry of the screen's arrays names a playlist to expand. */
	public static boolean isExpandable(Context context, int typesRes, int filesRes)
	{
		final Resources resources = context.getResources();
		final String[] types = resources.getStringArray(typesRes);
		final String[] files = resources.getStringArray(filesRes);
		for (int i = 0; i < types.length; i++)
		{
			// valueOf throws IllegalArgumentException on a type name that isn't a Type; files must
			// be at least as long as types.
			if (AudioItem.Type.valueOf(types[i]) == AudioItem.Type.PLAYLIST && !TextUtils.isEmpty(files[i]))
			{
				return (true);
			}
		}
		return (false);
	}
	
	public int size()
	{
		return (items.size());
	}
	
	public AudioItem getItem(int index)
	{
		return (items.get(index));
	}
	
	public String getItemUri(int index)
	{
		return (items.get(index).uri);
	}
	
	public AudioItem getCurrentItem()
	{
		return (isValidIndex(currentIndex) ? items.get(currentIndex) : null);
	}
	
	public int getCurrentIndex()
	{
		return (currentIndex);
	}
	
	/**
	 * Not range-checked; getCurrentItem returns null for an index outside the list.
	 */
	public void setCurrentIndex(int index)
	{
		currentIndex = index;
	}
	
	/** Makes the first item that is the same track current; a track the list doesn't hold changes nothing. */
	public void setCurrentItem(AudioItem item)
	{
		final int index = indexOf(item);
		if (index != -1)
		{
			currentIndex = index;
		}
	}
	
	public boolean isCurrentIndex(int index)
	{
		return (index == currentIndex);
	}
	
	public boolean isValidIndex(int index)
	{
		return (index >= 0 && index < items.size());
	}
	
	/** The index of the first item that is the same track, or -1. */
	public int indexOf(AudioItem item)
	{
		for (int i = 0; i < items.size(); i++)
		{
			if (items.get(i).matches(item))
			{
				return (i);
			}
		}
		return (-1);
	}
	
	/** The index of the first item with this uri, or -1. */
	public int indexOfUri(String uri)
	{
		for (int i = 0; i < items.size(); i++)
		{
			if (TextUtils.equals(items.get(i).uri, uri))
			{
				return (i);
			}
		}
		return (-1);
	}
	
	/** Whether the other playlist has the same id and the same tracks in list order. */
	public boolean isSameAs(Playlist other)
	{
		if (other == null || !TextUtils.equals(id, other.id) || other.items.size() != items.size())
		{
			return (false);
		}
		for (int i = 0; i < items.size(); i++)
		{
			if (!items.get(i).matches(other.items.get(i)))
			{
				return (false);
			}
		}
		return (true);
	}
	
	/** Whether the other playlist is the same and plays its tracks in the same shuffled order. */
	public boolean hasSameOrder(Playlist other)
	{
		return (isSameAs(other) && order.equals(other.order));
	}
	
	/** Whether the other is a playlist in the same order at the same track. */
	public boolean isEqualTo(Object other)
	{
		// Besides the tracks and their order, the current index must match too.
		return (other == this || (other instanceof Playlist && hasSameOrder((Playlist) other) && ((Playlist) other).currentIndex == currentIndex));
	}
	
	/** Draws a new shuffled order that starts with the current track, which stays current. */
	public void shuffle()
	{
		// The current track is moved to the front, so next() plays every other track before coming
		// back to it. Order [2,0,1] with current 1 becomes [1,2,0].
		Collections.shuffle(order);
		if (isValidIndex(currentIndex))
		{
			// Integer.valueOf makes this remove the value, not the element at that position.
			order.remove(Integer.valueOf(currentIndex));
			order.add(0, currentIndex);
		}
		shuffled = true;
	}
	
	/**
	 * Makes the next track current, in list order or shuffled order as the shuffle mode says.
	 * A track that came to its end in ONE_TRACK mode stays current; past the last track the
	 * playlist starts again unless the repeat mode is OFF. Returns false when it stays put at the end.
	 */
	public boolean next(AdvanceReason reason)
	{
		// ONE_TRACK only holds a track that ended; a MANUAL move still goes on to the next one.
		if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
		{
			return (true);
		}
		// In SHUFFLE this is a position in order, not a list index; a current index of -1 gives
		// position 0.
		int position = position() + 1;
		if (position >= items.size())
		{
			// The empty check keeps at(0) from running on an empty list when repeat is on.
			if (repeatMode == RepeatMode.OFF || items.isEmpty())
			{
				return (false);
			}
			position = 0;
		}
		currentIndex = at(position);
		return (true);
	}
	
	/** Makes the track before the current one current; before the first, the last unless the repeat mode is OFF. */
	public boolean previous()
	{
		int position = position() - 1;
		if (position < 0)
		{
			if (repeatMode == RepeatMode.OFF || items.isEmpty())
			{
				return (false);
			}
			position = items.size() - 1;
		}
		currentIndex = at(position);
		return (true);
	}
	
	private int position()
	{
		// A playlist switched to SHUFFLE after it was built draws its order here, on the first
		// move.
		if (shuffleMode == ShuffleMode.SHUFFLE && !shuffled)
		{
			shuffle();
		}
		return (shuffleMode == ShuffleMode.SHUFFLE ? order.indexOf(currentIndex) : currentIndex);
	}
	
	private int at(int position)
	{
		return (shuffleMode == ShuffleMode.SHUFFLE ? order.get(position) : position);
	}
	
	//-- PlaylistExpander ---------------------------------------------------------------------------------
	
	/**
	 * Builds a playlist: a screen's from its string arrays, or a manager's by expanding the entries
	 * that name XSPF playlists into their tracks.
	 */
	public static class PlaylistExpander
	{
		/** The XSPF elements of a track that are kept, at their index in the parser's track array. */
		private static final List<String> TRACK_FIELDS = Arrays.asList("location", "title", "creator", "album", "annotation");
		
		public String playlistId;
		public String title;
		public String ownerClassName;
		public ExpandMode expandMode;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		
		private final List<AudioItem> items = new ArrayList<AudioItem>();
		/**
		 * These flags are volatile so another thread polling isPending, isRunning or cancel sees
		 * them. A cancel stops between entries and XML events and keeps the tracks read so far.
		 */
		private volatile boolean pending = true;
		private volatile boolean running;
		private volatile boolean cancelled;
		private boolean failed;
		
		public PlaylistExpander(Context context)
		{
		}
		
		public PlaylistExpander(String id, String title)
		{
			this.playlistId = id;
			this.title = title;
		}
		
		/** Adds the tracks of the screen's four string arrays. */
		public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes)
		{
			final Resources r = context.getResources();
			return (expand(r.getStringArray(filesRes), r.getStringArray(titlesRes), r.getStringArray(descriptionsRes), r.getStringArray(typesRes)));
		}
		
		/** Adds a track per entry, and for a PLAYLIST entry the tracks of the XSPF playlist at its URL. */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
		{
			pending = false;
			running = true;
			try
			{
				// The four arrays are parallel: titles, descriptions and trackTypes must be at
				// least as long as files.
				for (int i = 0; i < files.length && !cancelled; i++)
				{
					final AudioItem.Type type = AudioItem.Type.valueOf(trackTypes[i]);
					if (type == AudioItem.Type.PLAYLIST)
					{
						addPlaylist(files[i]);
					}
					else
					{
						items.add(new AudioItem(titles[i], descriptions[i], files[i], null, null, null, type));
					}
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
				failed = true;
			}
			finally
			{
				running = false;
			}
			return (this);
		}
		
		private void addPlaylist(String url) throws IOException
		{
			final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			try
			{
				final XmlPullParser parser = Xml.newPullParser();
				parser.setInput(connection.getInputStream(), null);
				String[] track = null;
				for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next())
				{
					// getName is null for text events, which the "track".equals tests allow.
					final String name = parser.getName();
					// Depth 3 is playlist > trackList > track, and depth 4 is an element inside a
					// track.
					if (event == XmlPullParser.START_TAG && parser.getDepth() == 3 && "track".equals(name))
					{
						track = new String[5];
					}
					else if (event == XmlPullParser.START_TAG && parser.getDepth() == 4 && track != null)
					{
						// A field's index is its slot: 0 location becomes the uri, 1 title, 2
						// creator the artist, 3 album, 4 annotation the description.
						final int field = TRACK_FIELDS.indexOf(name);
						if (field != -1)
						{
							// nextText leaves the parser on the field's END_TAG, so the loop's
							// next() moves past it. An element a track lacks stays null.
							track[field] = parser.nextText();
						}
					}
					else if (event == XmlPullParser.END_TAG && parser.getDepth() == 3 && "track".equals(name))
					{
						items.add(new AudioItem(track[1], track[4], track[0], track[2], track[3], null, AudioItem.Type.REMOTE));
						track = null;
					}
				}
			}
			catch (XmlPullParserException e)
			{
				// Parse errors become IOException, so expand marks the expander failed.
				throw new IOException("not a playlist: " + url, e);
			}
			finally
			{
				connection.disconnect();
			}
		}
		
		/** The playlist, or null when an entry could not be expanded. */
		public Playlist build()
		{
			if (failed)
			{
				return (null);
			}
			// A copy, so a later expand call doesn't change a playlist already built.
			final Playlist playlist = new Playlist(playlistId, new ArrayList<AudioItem>(items));
			playlist.title = title;
			playlist.ownerClassName = ownerClassName;
			playlist.expandMode = expandMode;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			if (shuffleMode == ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
			return (playlist);
		}
		
		public void cancel()
		{
			cancelled = true;
		}
		
		public boolean isCancelled()
		{
			return (cancelled);
		}
		
		/** Whether the expanding is still to start. */
		public boolean isPending()
		{
			return (pending);
		}
		
		/** Whether it is expanding. */
		public boolean isRunning()
		{
			return (running);
		}
	}
	
	//-- PlaylistLoader -----------------------------------------------------------------------------------
	
	/**
	 * Saves a playlist to a file in the app's private storage and reads it back, as JSON.
	 */
	public static class PlaylistLoader
	{
		public enum FileStoreState
		{
			IDLE, READING, WRITING, DONE, FAILED, CANCELLED
		}
		
		/** Set to CANCELLED to have the loader give up. */
		public volatile FileStoreState state = FileStoreState.IDLE;
		
		/** When the file was saved, in milliseconds since the epoch. */
		public long timestamp;
		
		private final Playlist playlist;
		private JSONObject stored;
		
		public PlaylistLoader()
		{
			this(null);
		}
		
		public PlaylistLoader(Playlist playlist)
		{
			this.playlist = playlist;
		}
		
		public boolean isReading()
		{
			return (state == FileStoreState.READING);
		}
		
		public boolean isWriting()
		{
			return (state == FileStoreState.WRITING);
		}
		
		public boolean isCancelled()
		{
			return (state == FileStoreState.CANCELLED);
		}
		
		public boolean hasFailed()
		{
			return (state == FileStoreState.FAILED);
		}
		
		/** Reads the file and its save time; FileNotFoundException when there is none. */
		public void load(Context context, String file) throws IOException
		{
			state = FileStoreState.READING;
			try
			{
				final InputStream in = context.openFileInput(file);
				final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				try
				{
					final byte[] buffer = new byte[8192];
					// Cancelling is checked after each 8 KB block; a cancelled read returns
					// without an exception and leaves state CANCELLED.
					for (int n = in.read(buffer); n != -1 && state != FileStoreState.CANCELLED; n = in.read(buffer))
					{
						bytes.write(buffer, 0, n);
					}
				}
				finally
				{
					in.close();
				}
				if (state != FileStoreState.CANCELLED)
				{
					stored = new JSONObject(bytes.toString("UTF-8"));
					// A file without "timestamp" is unreadable and fails the load.
					timestamp = stored.getLong("timestamp");
					state = FileStoreState.DONE;
				}
			}
			catch (IOException e)
			{
				state = FileStoreState.FAILED;
				throw e;
			}
			catch (JSONException e)
			{
				state = FileStoreState.FAILED;
				throw new IOException("unreadable playlist file: " + file, e);
			}
		}
		
		/** The playlist that load read. */
		public Playlist createPlaylist(Context context) throws IOException
		{
			try
			{
				// Call only after load reached DONE: before the first load, stored is null.
				final JSONArray array = stored.getJSONArray("items");
				final List<AudioItem> items = new ArrayList<AudioItem>();
				for (int i = 0; i < array.length(); i++)
				{
					final JSONObject item = array.getJSONObject(i);
					// org.json's put drops a key whose value is null, so every field save may
					// leave out is read with optString and a null default.
					items.add(new AudioItem(item.optString("title", null), item.optString("description", null), item.optString("uri", null),
							item.optString("artist", null), item.optString("album", null), item.optString("year", null), AudioItem.Type.valueOf(item.getString("type"))));
				}
				final Playlist result = new Playlist(stored.optString("id", null), items);
				result.title = stored.optString("title", null);
				result.ownerClassName = stored.optString("ownerClassName", null);
				result.expandMode = stored.has("expandMode") ? ExpandMode.valueOf(stored.getString("expandMode")) : null;
				result.repeatMode = RepeatMode.valueOf(stored.getString("repeatMode"));
				result.shuffleMode = ShuffleMode.valueOf(stored.getString("shuffleMode"));
				// currentIndex and order are taken as saved and not checked against the items.
				result.currentIndex = stored.getInt("currentIndex");
				final JSONArray order = stored.getJSONArray("order");
				result.order.clear();
				for (int i = 0; i < order.length(); i++)
				{
					result.order.add(order.getInt(i));
				}
				// Marked shuffled so the saved order is kept, not redrawn on the next move.
				result.shuffled = (result.shuffleMode == ShuffleMode.SHUFFLE);
				return (result);
			}
			catch (JSONException e)
			{
				throw new IOException("unreadable playlist", e);
			}
		}
		
		/** Writes the playlist and the time now to the file. */
		public void save(Context context, String file) throws IOException
		{
			state = FileStoreState.WRITING;
			try
			{
				final JSONArray items = new JSONArray();
				// Needs the playlist given to the constructor; the no-argument loader can only
				// load.
				for (AudioItem item : playlist.items)
				{
					items.put(new JSONObject().put("title", item.title).put("description", item.description).put("uri", item.uri)
							.put("artist", item.artist).put("album", item.album).put("year", item.year).put("type", item.type.name()));
				}
				timestamp = System.currentTimeMillis();
				final JSONObject json = new JSONObject().put("timestamp", timestamp).put("id", playlist.id).put("title", playlist.title)
						.put("ownerClassName", playlist.ownerClassName).put("expandMode", playlist.expandMode == null ? null : playlist.expandMode.name())
						.put("repeatMode", playlist.repeatMode.name()).put("shuffleMode", playlist.shuffleMode.name())
						.put("currentIndex", playlist.currentIndex).put("order", new JSONArray(playlist.order)).put("items", items);
				// MODE_PRIVATE replaces any file already there.
				final OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE);
				try
				{
					out.write(json.toString().getBytes("UTF-8"));
				}
				finally
				{
					out.close();
				}
				state = FileStoreState.DONE;
			}
			catch (IOException e)
			{
				state = FileStoreState.FAILED;
				throw e;
			}
			catch (JSONException e)
			{
				state = FileStoreState.FAILED;
				throw new IOException("playlist not written: " + file, e);
			}
		}
	}
}
