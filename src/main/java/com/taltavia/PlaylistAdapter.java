/*
 * Feeds a RecyclerView from a Playlist. Rows are inflated from the given layout id, and their tap
 * and context-menu handlers are attached once, when each holder is created. Each handler looks up
 * the row's current adapter position when the event fires and passes it to the matching listener.
 * Binding reads the item at that position and highlights it only if it is the playlist's current
 * index and playback is not Stopped. A null playlist gives zero rows.
 */
package com.taltavia;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a station's list: each shows a track's title and description, and the row of the
 * track that is playing stands out. A tap and a row's context menu go to the screen.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface OnTrackSelectedListener {
        void onTrackSelected(int trackIndex);
    }

    public interface OnTrackContextMenuListener {
        void onTrackContextMenu(ContextMenu menu, int trackIndex);
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
        }
    }

    private final LayoutInflater inflater;
    private final OnTrackSelectedListener selectedListener;
    private final OnTrackContextMenuListener contextMenuListener;
    private final int rowLayout;
    /**
     * May be null. In that case getItemCount returns 0 and getItem returns null, so RecyclerView
     * never asks onBindViewHolder for a position.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnTrackSelectedListener selectedListener,
            OnTrackContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.selectedListener = selectedListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Without this call, visible rows would keep showing items from the old playlist until
        // they were recycled.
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
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final RowHolder holder = new RowHolder(inflater.inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read when the tap happens because holders are reused for
                // different positions. It is -1 (NO_POSITION) while the row is being removed or a
                // data change is waiting for layout, and the check skips that case.
                int position = holder.getAdapterPosition();
                if (position >= 0) {
                    selectedListener.onTrackSelected(position);
                }
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view,
                    ContextMenu.ContextMenuInfo menuInfo) {
                int position = holder.getAdapterPosition();
                if (position >= 0) {
                    contextMenuListener.onTrackContextMenu(menu, position);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        // Both parts must hold. For example, if the current index is 3 and the state is Stopped,
        // row 3 binds with a normal typeface and is not activated.
        boolean playing = playlist.isCurrentIndex(position)
                && playlist.playbackState != AudioService.PlaybackState.Stopped;
        holder.title.setText(item.title);
        holder.title.setTypeface(null, playing ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        // Sets the activated view state, which the row layout's background can use to highlight
        // the playing track.
        holder.itemView.setActivated(playing);
    }
}
