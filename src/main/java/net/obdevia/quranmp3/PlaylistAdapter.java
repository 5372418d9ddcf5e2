/*
 * Binds each position of a swappable Playlist to a row: getItemCount and getItem read the current
 * playlist, onBindViewHolder fills the title and an optional status label, and each RowHolder
 * forwards taps and context-menu requests by adapter position. The playlist and the cache source
 * are the shared state. Replacing either through its setter redraws every row, since the adapter
 * tracks no finer changes.
 */
package net.obdevia.quranmp3;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a screen's playlist: the track's title (bold for the playlist's current track) and,
 * with a cache source, its download status. A tap goes to the click listener, a long press opens
 * the context menu the screen fills. The audio and podcast screens share it.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

	public interface OnItemClickListener {
		void onItemClick(int position);
	}

	/**
	 * Called each time a row's context menu is built; the receiver adds the items for that
	 * position.
	 */
	public interface OnItemContextMenuListener {
		void populateContextMenu(ContextMenu menu, int position);
	}

	/** Implemented by the list screens; they follow the player through its broadcasts. */
	public interface OnTrackChangedListener {
	}

	public interface OnPlaybackStateListener {
	}

	private final Context context;
	private final OnItemClickListener clickListener;
	private final OnItemContextMenuListener contextMenuListener;
	/**
	 * Inflated for every row; it must contain views with ids row_title and row_status, which
	 * RowHolder looks up.
	 */
	private final int rowLayoutRes;
	private Playlist playlist;
	/**
	 * Null means no status labels: onBindViewHolder then hides the status view of every row.
	 */
	private AudioCacheService cacheSource;

	/**
	 * Leaves cacheSource null, so rows made this way show titles only.
	 */
	public PlaylistAdapter(Context context, OnItemClickListener clickListener,
			OnItemContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutRes) {
		this.context = context;
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayoutRes = rowLayoutRes;
	}

	/** Rows that also show the cache status of each track (none while cacheSource is null). */
	public PlaylistAdapter(Context context, OnItemClickListener clickListener,
			OnItemContextMenuListener contextMenuListener, Playlist playlist,
			AudioCacheService cacheSource) {
		// The chained constructor must run first, so the cache source is set only after it.
		this(context, clickListener, contextMenuListener, playlist,
				R.layout.audio_list_row_audio523647);
		this.cacheSource = cacheSource;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// A full rebind, since both the row count and every row's content may differ.
		notifyDataSetChanged();
	}

	public void setCacheSource(AudioCacheService cacheSource) {
		this.cacheSource = cacheSource;
		notifyDataSetChanged();
	}

	/** The AudioItem at the position, or null. */
	public Object getItem(int position) {
		// Positions the playlist rejects through isValidIndex give null instead of a lookup.
		return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		// A missing playlist shows as an empty list, so onBindViewHolder is never reached with a
		// null playlist.
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// attachToRoot is false because RecyclerView adds the row itself; parent only supplies
		// layout params.
		return new RowHolder(LayoutInflater.from(context).inflate(rowLayoutRes, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = (AudioItem) getItem(position);
		holder.title.setText(item != null ? item.title : "");
		// Only the row at the current index is bold; with current index 2, rows 0, 1 and 3 stay
		// normal. The face is set on every bind, so a recycled row never keeps an old bold.
		holder.title.setTypeface(null, playlist.getCurrentIndex() == position
				? Typeface.BOLD : Typeface.NORMAL);
		String status = "";
		if (cacheSource != null && item != null) {
			status = cacheSource.getStatus(item.uri).getLabel(context);
		}
		holder.status.setText(status);
		// GONE rather than INVISIBLE, so a row without a status takes no space for it.
		holder.status.setVisibility(status.length() > 0 ? View.VISIBLE : View.GONE);
	}

	class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
			View.OnCreateContextMenuListener {
		final TextView title;
		final TextView status;

		RowHolder(View row) {
			super(row);
			title = row.findViewById(R.id.row_title);
			status = row.findViewById(R.id.row_status);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// getAdapterPosition gives the row's position at tap time, not the one it was bound
			// with.
			clickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view,
				ContextMenu.ContextMenuInfo menuInfo) {
			contextMenuListener.populateContextMenu(menu, getAdapterPosition());
		}
	}
}
