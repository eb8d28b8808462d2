package com.velsaza.newalbum;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist, one row each with title and description. The current track has a
 * bold title and a tint of the theme's colorPrimary. A tap reports the row to the click listener; a
 * long press opens the row's context menu, which the menu listener fills, and whose items then reach
 * the activity's onContextItemSelected.
 */
class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder> {

	interface TrackClickListener {
		void onTrackClicked(int position);
	}

	interface TrackContextMenuListener {
		void populateContextMenu(ContextMenu menu, int position);
	}

	/**
	 * The shown playlist; null shows no rows.
	 */
	Playlist playlist;

	private final LayoutInflater inflater;
	private final TrackClickListener clickListener;
	private final TrackContextMenuListener contextMenuListener;
	/**
	 * colorPrimary at about a fifth of its alpha.
	 */
	private final int currentTint;

	TrackListAdapter(Context context, TrackClickListener clickListener,
			TrackContextMenuListener contextMenuListener, Playlist playlist) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		int primary = ThemeUtils.resolveColor(context, R.attr.colorPrimary);
		this.currentTint = (primary & 0x00FFFFFF) | (Math.round(Color.alpha(primary) * 0.2f) << 24);
	}

	/**
	 * Shows another playlist (or the same one changed) and redraws every row.
	 */
	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return null == playlist ? 0 : playlist.size();
	}

	@Override
	public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new TrackViewHolder(inflater.inflate(R.layout.audio_list_item, parent, false));
	}

	@Override
	public void onBindViewHolder(TrackViewHolder holder, int position) {
		AudioItem item = null == playlist ? null : playlist.getItem(position);
		holder.title.setText(null == item ? "" : item.title);
		holder.description.setText(null == item ? "" : item.description);
		boolean current = null != playlist && playlist.isCurrent(position);
		holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		if (current) {
			holder.itemView.setBackgroundColor(currentTint);
		} else {
			holder.itemView.setBackground(holder.defaultBackground);
		}
	}

	final class TrackViewHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;
		final Drawable defaultBackground;

		TrackViewHolder(View itemView) {
			super(itemView);
			title = itemView.findViewById(R.id.track_item_title);
			description = itemView.findViewById(R.id.track_item_description);
			defaultBackground = itemView.getBackground();
			itemView.setOnClickListener(this);
			// This also makes the row long-clickable: a long press shows its context menu.
			itemView.setOnCreateContextMenuListener(this);
		}

		/**
		 * A row that is no longer in the list (mid-update) reports nothing.
		 */
		@Override
		public void onClick(View view) {
			int position = getAdapterPosition();
			if (RecyclerView.NO_POSITION != position && null != clickListener) {
				clickListener.onTrackClicked(position);
			}
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			int position = getAdapterPosition();
			if (RecyclerView.NO_POSITION != position && null != contextMenuListener) {
				contextMenuListener.populateContextMenu(menu, position);
			}
		}
	}
}
