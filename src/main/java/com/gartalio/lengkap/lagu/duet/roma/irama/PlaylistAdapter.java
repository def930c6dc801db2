/*
 * Feeds a RecyclerView with the rows of a Playlist. The adapter reads the item count and items
 * from the playlist it holds. Each bind fills a recycled row with the track's title, an optional
 * description, the activated state and a play or pause marker taken from the playlist's
 * playbackState. Each holder is built once from the layout id given to the constructor and
 * forwards taps and long presses, with the row's adapter position, to the two listener interfaces.
 * Replacing the playlist through setPlaylist redraws every row, and a null playlist shows an empty
 * list.
 */
package com.gartalio.lengkap.lagu.duet.roma.irama;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist's tracks in display order. A tap selects a track, a long press opens its context
 * menu, and the current row is activated and shows the play or pause marker.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    /**
     * Receives the tapped row's adapter position; when no listener is given (null), the tap is
     * dropped.
     */
    public interface TrackClickListener {
        void onTrackSelected(int position);
    }

    /**
     * Lets the caller fill the long-pressed row's context menu; when no listener is given (null),
     * the menu stays empty.
     */
    public interface TrackMenuListener {
        void onCreateTrackMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final TrackMenuListener menuListener;
    private final int rowLayoutResId;
    /**
     * Not final because setPlaylist swaps it; null means zero rows and a null item for every
     * position.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, TrackClickListener clickListener, TrackMenuListener menuListener,
                           Playlist playlist, int rowLayoutResId) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole list is invalidated because the new playlist may differ in size and order, and
        // no finer change is reported.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false: the row takes its layout params from the parent, and RecyclerView
        // adds the row itself.
        return new TrackViewHolder(inflater.inflate(rowLayoutResId, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = getItem(position);
        String title = null;
        String description = null;
        if (item != null) {
            // An empty or missing title falls back to the track's uri, so a row with an item never
            // shows a blank title.
            title = item.title != null && item.title.length() > 0 ? item.title : item.uri;
            description = item.description;
        }
        holder.title.setText(title);
        holder.description.setText(description);
        // Every view is set on each bind, including the null-item case, because holders are reused
        // and would otherwise keep an earlier track's text or visibility.
        holder.description.setVisibility(description != null && description.length() > 0 ? View.VISIBLE : View.GONE);

        boolean current = playlist != null && playlist.isCurrentIndex(position);
        holder.itemView.setActivated(current);
        // Rows other than the current one are treated as Stopped, so only the current row can show
        // a marker; for example, a current track that is Preparing already shows the play arrow.
        AudioService.PlaybackState state = current ? playlist.playbackState : AudioService.PlaybackState.Stopped;
        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
            holder.state.setImageResource(R.drawable.ic_play_arrow_black_24dp);
            holder.state.setVisibility(View.VISIBLE);
        } else if (state == AudioService.PlaybackState.Paused) {
            holder.state.setImageResource(R.drawable.ic_pause_black_24dp);
            holder.state.setVisibility(View.VISIBLE);
        } else {
            holder.state.setVisibility(View.GONE);
        }
    }

    /** One row; its listeners report the row's position at the time of the tap. */
    class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final ImageView state;

        TrackViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.playlist_item_title);
            description = itemView.findViewById(R.id.playlist_item_description);
            state = itemView.findViewById(R.id.playlist_item_state);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            if (clickListener != null) {
                // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while a data change is
                // not yet laid out; the value is passed on as it is.
                clickListener.onTrackSelected(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            if (menuListener != null) {
                menuListener.onCreateTrackMenu(menu, getAdapterPosition());
            }
        }
    }
}
