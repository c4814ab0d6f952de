/*
 * Shows a Playlist in a RecyclerView, one row per item, inflating audio_playlist_item and binding
 * each row's title and current-track marker by position; each holder forwards taps and
 * context-menu creation, with its adapter position, to the two listeners given at construction.
 */
package com.talvibex.alahly.sa3odi;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The playlist's rows: each shows its title and, for the current track, a marker; a tap and a
 * row's context menu go to the listeners.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

	public interface TrackClickListener {
		void onTrackClick(int position);
	}

	public interface TrackMenuListener {
		void onCreateTrackContextMenu(ContextMenu menu, int position);
	}

	/**
	 * May be null, which gives an empty list; replace it through setPlaylist so the rows redraw.
	 */
	Playlist playlist;
	private final Context context;
	private final TrackClickListener clickListener;
	private final TrackMenuListener menuListener;

	PlaylistAdapter(Context context, TrackClickListener clickListener, TrackMenuListener menuListener, Playlist playlist) {
		this.context = context;
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
	}

	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Redraws every row, since nothing tells which items changed.
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new TrackHolder(LayoutInflater.from(context).inflate(R.layout.audio_playlist_item, parent, false));
	}

	@Override
	public void onBindViewHolder(TrackHolder holder, int position) {
		// getItem gives null for a position outside the list, which shows as an empty title.
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item != null ? item.title : "");
		// The marker reflects currentIndex only when a row binds, so changing the index leaves
		// rows as drawn until the adapter is notified; INVISIBLE keeps the marker's space.
		holder.marker.setVisibility(playlist.isCurrentIndex(position) ? View.VISIBLE : View.INVISIBLE);
	}

	final class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final View marker;

		TrackHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.track_name);
			marker = row.findViewById(R.id.current_marker);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View v) {
			// May be NO_POSITION (-1) while a change awaits layout.
			clickListener.onTrackClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			menuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
		}
	}
}
