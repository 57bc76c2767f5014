/*
 * Binds each playlist track to a row from the given layout, showing its title in bold when it is
 * the playlist's current track. Taps and long-presses go to the two listeners with the row's track
 * index. setPlaylist shows a new playlist by rebinding every row; the bold mark is read from the
 * playlist at bind time, so a change of current track shows only once rows are rebound.
 */
package com.talvalia.anna.Nancy.Aajram2018;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each, the current one in bold.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder>
{
	/** Told when a track is tapped. */
	public interface ItemClickListener
	{
		void onItemClick(int index);
	}
	
	/** Fills the context menu of a long-pressed track. */
	public interface ContextMenuListener
	{
		void onCreateItemContextMenu(ContextMenu menu, int index);
	}
	
	static class TrackHolder extends RecyclerView.ViewHolder
	{
		final TextView titleView;
		/**
		 * Set on every bind, so a recycled row always reports the track it shows now.
		 */
		int index;
		
		TrackHolder(View itemView)
		{
			super(itemView);
			titleView = (TextView)itemView.findViewById(R.id.row_title);
		}
	}
	
	private final Context context;
	private final ItemClickListener clickListener;
	private final ContextMenuListener menuListener;
	private final int rowLayout;
	private Playlist playlist;
	
	public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener, Playlist playlist, int rowLayout)
	{
		this.context = context;
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}
	
	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		notifyDataSetChanged();
	}
	
	public AudioItem getItem(int index)
	{
		// Null for a null playlist or an index out of range, instead of an exception.
		return (playlist != null) && playlist.isValidIndex(index) ? playlist.getItem(index) : null;
	}
	
	@Override
	public int getItemCount()
	{
		return playlist != null ? playlist.size() : 0;
	}
	
	@Override
	public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		final TrackHolder holder = new TrackHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Listeners are made once per holder and read holder.index at tap time, not the
				// position they were created for.
				clickListener.onItemClick(holder.index);
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
		{
			@Override
			public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
			{
				menuListener.onCreateItemContextMenu(menu, holder.index);
			}
		});
		return holder;
	}
	
	@Override
	public void onBindViewHolder(TrackHolder holder, int position)
	{
		holder.index = position;
		// Needs a non-null playlist, which holds since getItemCount is 0 without one.
		holder.titleView.setText(playlist.getItem(position).title);
		holder.titleView.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
	}
}
