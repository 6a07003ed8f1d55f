/*
 * Adapts a Playlist to a RecyclerView. getItemCount and getItem read the playlist, and a null
 * playlist counts as empty; setPlaylist swaps it and rebinds every row. Each holder gets its tap
 * and context-menu listeners once, when it is created. Those listeners look up the row's position
 * only when they fire, and hand it to the two callbacks the owning screen passed in.
 */
package com.ralsavia;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track, inflated from the row layout given. The row shows the track title in the
 * TextView android.R.id.text1; the current track's row is activated and its title bold. A tap
 * selects the track, a long press opens the track's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    /**
     * Called on a tap with the row's adapter position at the moment of the tap.
     */
    public interface ItemClickListener {
        void onTrackSelected(int position);
    }

    /**
     * Called while the row's context menu is built, so the screen can add items for the track at
     * that position.
     */
    public interface ItemLongClickListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    /**
     * Finds the title view once per holder, so binding does not search the row again each time it
     * is recycled.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;

        ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(android.R.id.text1);
        }
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ItemLongClickListener longClickListener;
    private final int rowLayoutRes;
    /**
     * Not final because setPlaylist replaces it; null gives zero rows, and getItem then returns
     * null for any position.
     */
    private Playlist playlist;

    PlaylistAdapter(Context context, ItemClickListener clickListener, ItemLongClickListener longClickListener, Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    /**
     * notifyDataSetChanged is used because the new playlist may differ in both size and content,
     * so every visible row must be rebound.
     */
    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row is inflated without attaching it to the parent, because RecyclerView adds the
        // row itself.
        final ViewHolder holder = new ViewHolder(inflater.inflate(rowLayoutRes, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read when the tap happens, not captured at bind time, because
                // the same holder is later reused for other rows.
                clickListener.onTrackSelected(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                // The position is read when the menu opens, for the same reason as the tap
                // listener.
                longClickListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // One isCurrentIndex result drives both the activated state and the bold title, so they
        // always agree. Both are set on every bind because a recycled holder still carries the
        // previous row's state.
        boolean current = playlist.isCurrentIndex(position);
        holder.itemView.setActivated(current);
        holder.title.setText(playlist.getItem(position).title);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
    }
}
