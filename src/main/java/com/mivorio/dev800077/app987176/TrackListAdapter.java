/*
 * Binds a Playlist's AudioItems to rows inflated from a layout the caller chooses. Row count and
 * contents are read from the playlist on every bind, so after the playlist changes or is replaced
 * a redraw must be triggered; setPlaylist does this itself. Each view holder looks up its optional
 * title, description and state views once. It passes taps and context-menu requests, together with
 * the row's adapter position, to the listeners given at construction.
 */
package com.mivorio.dev800077.app987176;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist, one row per track: its title and description, and on the
 * playlist's current track an icon for the playback state. A tap reports the row to the
 * ItemClickListener, a long press opens a context menu filled by the ContextMenuListener.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder>
{
    public interface ItemClickListener
    {
        void onItemClick(int position);
    }

    public interface ContextMenuListener
    {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    /**
     * Row layout resource; its title, description and state views may each be absent, and binding
     * skips any that are missing.
     */
    private final int rowLayout;
    /**
     * Not final, so that setPlaylist can swap it; null shows an empty list.
     */
    private Playlist playlist;

    public TrackListAdapter(Context context, ItemClickListener itemClickListener,
            ContextMenuListener contextMenuListener, Playlist playlist, int rowLayout)
    {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /** Shows another playlist (or none, for null) and redraws the list. */
    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** @return the track at the position, or null when there is none. */
    public AudioItem getItem(int position)
    {
        // A null playlist or an out-of-range position yields null instead of reaching the
        // playlist.
        if (playlist == null || position < 0 || position >= playlist.size())
            return null;
        return playlist.getItem(position);
    }

    @Override
    public int getItemCount()
    {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return new TrackViewHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position)
    {
        // item is null for an out-of-range position, so every use below falls back to empty text
        // or a hidden view.
        AudioItem item = getItem(position);

        if (holder.title != null)
            holder.title.setText(item != null && item.title != null ? item.title : "");
        if (holder.description != null)
        {
            String description = item != null ? item.description : null;
            holder.description.setText(description != null ? description : "");
            // An empty description hides the view instead of leaving a blank line.
            holder.description.setVisibility(description != null && description.length() > 0 ? View.VISIBLE : View.GONE);
        }
        if (holder.state != null)
        {
            // Only the playlist's current index gets a state. Every other row gets null and so
            // takes the hidden branch, which also clears an icon left on a recycled holder.
            AudioService.PlaybackState state = playlist != null && position == playlist.getCurrentIndex()
                    ? playlist.playbackState
                    : null;
            // Preparing shows the same play arrow as Playing.
            if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing)
            {
                holder.state.setImageResource(R.drawable.ic_play_arrow_black_24dp);
                holder.state.setVisibility(View.VISIBLE);
            }
            else if (state == AudioService.PlaybackState.Paused)
            {
                holder.state.setImageResource(R.drawable.ic_pause_black_24dp);
                holder.state.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.state.setVisibility(View.GONE);
            }
        }
    }

    class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener
    {
        final TextView title;
        final TextView description;
        final ImageView state;

        TrackViewHolder(View view)
        {
            super(view);
            // findViewById returns null for ids the row layout lacks, which is why
            // onBindViewHolder checks each view for null.
            title = view.findViewById(R.id.title);
            description = view.findViewById(R.id.description);
            state = view.findViewById(R.id.state);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view)
        {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the adapter is
            // updating; that value is passed on unchanged, and getItem maps it to null.
            if (itemClickListener != null)
                itemClickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
        {
            // Passes the position in the same way as onClick, including NO_POSITION.
            if (contextMenuListener != null)
                contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
