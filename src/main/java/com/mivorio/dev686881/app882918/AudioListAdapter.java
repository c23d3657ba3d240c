/*
 * Every count, bind and lookup reads the adapter's playlist at that moment, so a null list shows
 * no rows and setPlaylist redraws all of them. The current row's colour comes from the playlist's
 * playerState and current index, which AudioService writes; the adapter only reads them. Each row
 * reports its own adapter position to the listeners, so a row never holds its track.
 */
package com.mivorio.dev686881.app882918;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist screen's list, one per track of its playlist, from the screen's row
 * layout. A tap hands the track's index to the click listener; a long press opens the track menu,
 * which the menu listener fills. The bar of the playlist's current track tells whether it plays,
 * is paused or neither.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.Row> {

    public interface OnTrackClickListener {
        void onTrackClick(int trackIndex);
    }

    public interface OnTrackMenuListener {
        void onCreateTrackMenu(ContextMenu menu, int trackIndex);
    }

    private final Context context;
    private final OnTrackClickListener clickListener;
    private final OnTrackMenuListener menuListener;
    private final int rowLayoutRes;
    /**
     * Not final: setPlaylist replaces it, and it may be null, which gives an empty list.
     */
    private Playlist playlist;

    public AudioListAdapter(Context context, OnTrackClickListener clickListener, OnTrackMenuListener menuListener,
            Playlist playlist, int rowLayoutRes) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, since both the row count and the current index can change with the
        // new list.
        notifyDataSetChanged();
    }

    /** The track at index, null when there is none. */
    public AudioItem getItem(int index) {
        return playlist != null ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount() {
        // A null playlist gives zero rows, so RecyclerView does not ask onBindViewHolder, which
        // reads playlist without a null check, to bind any.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public Row onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; parent is passed so the
        // layout's params are applied.
        return new Row(LayoutInflater.from(context).inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(Row row, int index) {
        AudioItem item = playlist.getItem(index);
        row.title.setText(item.title);
        row.description.setText(item.description);
        // Recycled rows are reset to transparent here, so a bar from an earlier binding does not
        // stay on a track that is no longer current.
        int color = Color.TRANSPARENT;
        if (index == playlist.getCurrentIndex()) {
            // Playing and Paused get their own colours; Preparing and Stopped both fall through to
            // row_current.
            int colorRes = playlist.playerState == AudioService.PlaybackState.Playing ? R.color.row_playing
                    : playlist.playerState == AudioService.PlaybackState.Paused ? R.color.row_paused : R.color.row_current;
            color = ContextCompat.getColor(context, colorRes);
        }
        row.state.setBackgroundColor(color);
    }

    class Row extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final View state;
        final TextView title;
        final TextView description;

        Row(View view) {
            super(view);
            state = view.findViewById(R.id.row_state);
            title = view.findViewById(R.id.row_title);
            description = view.findViewById(R.id.row_description);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the adapter is
            // updating; the listener gets that value as it is.
            clickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // The same position rule as onClick applies, so the menu listener may receive -1.
            menuListener.onCreateTrackMenu(menu, getAdapterPosition());
        }
    }
}
