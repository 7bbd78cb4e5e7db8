/*
 * Binds a Playlist's items to RecyclerView rows inflated from the layout the caller passes, each
 * row showing a title, a description that is hidden when empty, and a one-line status. statusOf
 * builds the status: for the playlist's current index the player state wins, otherwise the record
 * that the bound CacheApi keeps for the item's uri gives downloading, queued, failed or
 * downloaded. The playlist and cacheApi fields are read on every bind, so a change to either shows
 * only when the rows are bound again. Taps and long presses go to the two listeners with the row's
 * adapter position.
 */
package com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: each shows its title, description, and whether it is playing or paused
 * and how far its download is. A tap plays the row; a long press opens its context menu.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.RowHolder> {

    public interface OnTrackClickListener {
        void onTrackClicked(int position);
    }

    public interface OnTrackMenuListener {
        void populateTrackMenu(ContextMenu menu, int rowIndex);
    }

    private final Context context;
    private final OnTrackClickListener clickListener;
    private final OnTrackMenuListener menuListener;
    private final int rowLayout;
    private Playlist playlist;
    /** The cache the rows' download states come from; null while no cache service is bound. */
    CacheApi cacheApi;

    public TrackListAdapter(Context context, OnTrackClickListener clickListener, OnTrackMenuListener menuListener, Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The new playlist may have a different size and different items, so every row is bound
        // again.
        this.notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        // With no playlist there are no rows and no item, which matches getItemCount returning 0.
        return this.playlist != null ? this.playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return this.playlist != null ? this.playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(this.context).inflate(this.rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = this.getItem(position);
        // A row with no item is left as it was when bound before.
        if (item == null) {
            return;
        }
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // GONE rather than INVISIBLE, so a row without a description takes no space for it.
        holder.description.setVisibility(item.description != null && item.description.length() > 0 ? View.VISIBLE : View.GONE);
        String status = this.statusOf(position, item);
        holder.status.setText(status);
        holder.status.setVisibility(status.length() > 0 ? View.VISIBLE : View.GONE);
    }

    private String statusOf(int position, AudioItem item) {
        // Only the current row shows a player state, and only while it is Playing, Preparing or
        // Paused; for example, a current row that is Stopped falls through to its download status.
        if (this.playlist.isCurrentIndex(position)) {
            if (this.playlist.playerState == AudioService.PlayerState.Playing || this.playlist.playerState == AudioService.PlayerState.Preparing) {
                return this.context.getString(R.string.status_playing);
            }
            if (this.playlist.playerState == AudioService.PlayerState.Paused) {
                return this.context.getString(R.string.status_paused);
            }
        }
        // An empty status hides the status view, so a row shows nothing while no cache is bound or
        // while the cache has no record of the uri.
        if (this.cacheApi == null || !this.cacheApi.isTracked(item.uri)) {
            return "";
        }
        // isTracked is checked first, so getItem is only asked about a uri the cache has a record
        // of.
        CacheItem cacheItem = this.cacheApi.getItem(item.uri);
        if (cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
            return this.context.getString(R.string.status_downloading);
        } else if (cacheItem.state == CacheItem.CacheState.QUEUED) {
            return this.context.getString(R.string.status_queued);
        } else if (cacheItem.state == CacheItem.CacheState.ERROR) {
            return this.context.getString(R.string.status_download_failed);
        }
        // Any other state shows "downloaded" only when the file is cached, and otherwise shows
        // nothing.
        return cacheItem.cached ? this.context.getString(R.string.status_downloaded) : "";
    }

    final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView status;

        RowHolder(View row) {
            super(row);
            this.title = (TextView) row.findViewById(R.id.row_title);
            this.description = (TextView) row.findViewById(R.id.row_description);
            this.status = (TextView) row.findViewById(R.id.row_status);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition is the position when the tap happens, which can differ from the
            // one the row was bound with after the list has changed.
            clickListener.onTrackClicked(this.getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // The listener fills the menu for the row at its position when the long press happens.
            menuListener.populateTrackMenu(menu, this.getAdapterPosition());
        }
    }
}
