/*
 * Binds a Playlist to RecyclerView rows inflated from the layout given to the constructor. The
 * playlist can be replaced at any time, and a null playlist shows no rows. Each RowHolder sends
 * taps and long presses to the two listeners, along with the row's position at that moment. The
 * static helper builds a track's context-menu entries from the state of AudioService and
 * AudioCacheService, so a ContextMenuListener can call it while filling the menu.
 */
package com.dev.app.hamada.hilal;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: title and description, with the current track marked. A tap goes to
 * the ItemClickListener; a long press opens the row's context menu, which the
 * ContextMenuListener fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
    private static final String TAG = "PlaylistAdapter";

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /**
     * Adds a track's player entries (groups 14 to 18), which follow its place in the service, and
     * its cache entries (11, 12, 13, 19), which follow its cache state. current: the track is the
     * service's current one.
     */
    public static void addPlayerAndCacheEntries(ContextMenu menu, int position, boolean current,
            AudioService player, AudioCacheService cache, AudioItem item) {
        // Exactly one of pause, resume or play is added. Play is the fallback when the track is
        // not current, or when the player is neither playing nor paused.
        if (current && player.isPlaying()) {
            menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
        } else if (current && player.isPaused()) {
            menu.add(15, position, Menu.NONE, R.string.audio_context_menu_resume);
        } else {
            menu.add(14, position, Menu.NONE, R.string.audio_context_menu_play);
        }
        // Stop and reset position are offered only for the current track, and only while the
        // player is not stopped.
        if (current && !player.isStopped()) {
            menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
            menu.add(18, position, Menu.NONE, R.string.audio_context_menu_reset_position);
        }
        // Cache entries need a cacheable item and a cache service; otherwise the menu holds only
        // player entries.
        if (item != null && item.isCacheable() && cache != null) {
            CacheItem.CacheState state = cache.getCacheItem(item.uri).state;
            // The cached check comes first. A cached track gets only delete, a queued or
            // downloading one gets only cancel, and any other state gets both download entries.
            if (cache.isCached(item.uri)) {
                // The group id names the action and the item id carries the row position, so one
                // menu handler can recover both from the chosen MenuItem.
                menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_download);
            } else if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
            } else {
                menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
            }
        }
    }

    class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final View current;

        RowHolder(View view) {
            super(view);
            title = view.findViewById(R.id.row_title);
            description = view.findViewById(R.id.row_description);
            current = view.findViewById(R.id.row_current);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read when the click happens, so it reflects later inserts
                    // and removals. It is RecyclerView.NO_POSITION (-1) while the row is being
                    // removed or the data is changing.
                    itemClickListener.onItemClick(getAdapterPosition());
                }
            });
            view.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                @Override
                public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                    contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
                }
            });
        }
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayoutRes;
    /**
     * Not final, because setPlaylist swaps it. getItem and getItemCount treat null as an empty
     * list.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener, ContextMenuListener contextMenuListener,
                           Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is redrawn because no per-item changes are known.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        return new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // The description is GONE when null or empty, so the row does not keep a blank line for
        // it.
        holder.description.setVisibility(item.description != null && item.description.length() > 0 ? View.VISIBLE : View.GONE);
        boolean current = playlist.isCurrentIndex(position);
        // INVISIBLE keeps the marker's space, so titles stay aligned whether or not a row is
        // current.
        holder.current.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
        // The selected state lets a selector background in the row layout highlight the current
        // track.
        holder.itemView.setSelected(current);
    }
}
