package com.talvalia.anna.Nancy.Aajram2018;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * A track of a playlist.
 */
public class AudioItem implements Parcelable
{
	/**
	 * What a track entry is. The screens' R.array.*_track_types name one of these per entry, spelled
	 * as the constant: ASSET (a file in the app's assets, under the playlist's folder), REMOTE (a file
	 * at a URL), STREAM (a live stream at a URL) or PLAYLIST (the URL of an XSPF playlist whose tracks
	 * take the entry's place when the playlist is expanded; no item has this type).
	 */
	public enum Type
	{
		ASSET, REMOTE, STREAM, PLAYLIST;
		
		public boolean isLiveStream()
		{
			return (this == STREAM);
		}
	}
	
	private static final AudioItem EMPTY = new AudioItem(null, null, null, null, null, null, Type.ASSET);
	
	public String title;
	public String description;
	public String uri;
	public String artist;
	public String album;
	public String year;
	public Type type;
	
	public AudioItem(String title, String description, String uri, String artist, String album, String year, Type type)
	{
		this.title = title;
		this.description = description;
		this.uri = uri;
		this.artist = artist;
		this.album = album;
		this.year = year;
		this.type = type;
	}
	
	/** The item that stands for no track. */
	public static AudioItem empty()
	{
		return (EMPTY);
	}
	
	/** Whether both are null or are the same track. */
	public static boolean areSame(AudioItem a, AudioItem b)
	{
		return (a == b || (a != null && a.matches(b)));
	}
	
	/** Whether the other item is the same track: the same type and uri. */
	public boolean matches(AudioItem other)
	{
		return (other != null && type == other.type && TextUtils.equals(uri, other.uri));
	}
	
	/** Whether the track is a file in the app's assets. */
	public boolean isAsset()
	{
		return (type == Type.ASSET);
	}
	
	/** Whether the track is a remote file, which can be downloaded into the cache. */
	public boolean isCacheable()
	{
		return (type == Type.REMOTE);
	}
	
	/** Whether the track is at a URL (a remote file or a live stream), which a share text can show. */
	public boolean isRemote()
	{
		return (type != Type.ASSET);
	}
	
	//-- Parcelable ---------------------------------------------------------------------------------------
	
	@Override
	public int describeContents()
	{
		return (0);
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(title);
		out.writeString(description);
		out.writeString(uri);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(type.name());
	}
	
	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			return (new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(), in.readString(), in.readString(), Type.valueOf(in.readString())));
		}
		
		@Override
		public AudioItem[] newArray(int size)
		{
			return (new AudioItem[size]);
		}
	};
}
