/*
 * Shows the playlist's items as rows of title and description, with the current track in bold on a
 * tinted background. Row clicks and context-menu requests go to the two listeners passed to the
 * constructor, as the row's adapter position. setPlaylist swaps the data and redraws every row,
 * and a null playlist shows no rows.
 */
package com.Ixsaza.newalbum;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** The rows of the track list: title and description, the current track marked. */
public class AudioTrackAdapter extends RecyclerView.Adapter<AudioTrackAdapter.TrackHolder>
{
	public interface OnTrackClickListener
	{
		void onTrackClick(int position);
	}

	public interface OnTrackContextMenuListener
	{
		void onCreateTrackContextMenu(ContextMenu menu, int position);
	}

	private static final int CURRENT_TRACK_COLOR = 0xFFFFE0B2;

	private final LayoutInflater inflater;
	private final OnTrackClickListener clickListener;
	private final OnTrackContextMenuListener contextMenuListener;
	Playlist playlist;

	public AudioTrackAdapter(Context context, OnTrackClickListener clickListener,
		OnTrackContextMenuListener contextMenuListener, Playlist playlist)
	{
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		// The new playlist may differ in size and current track, so every row is rebound.
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount()
	{
		// With zero rows, onBindViewHolder is never called while playlist is null.
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		return new TrackHolder(inflater.inflate(R.layout.audio_track_item, parent, false));
	}

	@Override
	public void onBindViewHolder(TrackHolder holder, int position)
	{
		AudioItem item = playlist.getItem(position);
		boolean current = playlist.isCurrentIndex(position);
		holder.title.setText(item.title);
		// Both branches set the style, so a recycled row that showed the current track does not
		// keep it.
		holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		holder.description.setText(item.description);
		// The color 0 clears the tint a recycled row may still carry.
		holder.itemView.setBackgroundColor(current ? CURRENT_TRACK_COLOR : 0);
	}

	class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
	{
		final TextView title;
		final TextView description;

		TrackHolder(View itemView)
		{
			super(itemView);
			title = itemView.findViewById(R.id.track_item_title);
			description = itemView.findViewById(R.id.track_item_description);
			itemView.setOnClickListener(this);
			itemView.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view)
		{
			// The position is RecyclerView.NO_POSITION (-1) while the row is being removed, and
			// the listener receives that value.
			clickListener.onTrackClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
		{
			contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
		}
	}
}
