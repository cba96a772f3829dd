/*
 * Binds each playlist item to a row with its title or address, its description, a playback icon
 * for the current track and a cache icon. Taps and context-menu requests go to the screen's
 * listeners with the row's position. Each row reads its state from the Playlist (current index and
 * playbackState) and from the cache map loaded through AudioCacheService. The context menu is
 * built in two steps: the screen's listener adds its own items, then addPlaybackItems appends the
 * cache and playback items.
 */
package com.bramerio.terpopuler.offline.terbaru;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a screen's playlist. The adapter position is the playlist's display index, which
 * the screens use as the track index and as the context menu item id.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    public interface PlaylistAdapterClickListener {
        void onItemClick(int position);
    }

    public interface PlaylistAdapterContextListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    static final String CACHE_FILENAME = "audio_cache.dat";

    private final Context context;
    private final PlaylistAdapterClickListener clickListener;
    private final PlaylistAdapterContextListener contextListener;
    private final int rowLayout;
    /**
     * May be null; getItem and getItemCount then act as for an empty list, so onBindViewHolder,
     * which RecyclerView calls only below getItemCount, needs no check.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, PlaylistAdapterClickListener clickListener, PlaylistAdapterContextListener contextListener, Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, since the new playlist may differ in size and order from the old one.
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackViewHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(final TrackViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        if (item == null) {
            return;
        }
        holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        holder.description.setText(item.description);

        boolean current = playlist.isCurrentIndex(position);
        // Keeping only the 0x33 bits of the alpha turns an opaque colorPrimary into about 20%
        // opacity (0x33 = 51 of 255), a faint tint behind the current row.
        holder.itemView.setBackgroundColor(current ? ContextCompat.getColor(context, R.color.colorPrimary) & 0x33FFFFFF : Color.TRANSPARENT);
        AudioService.PlaybackState state = playlist.playbackState;
        // Preparing shows the play icon like Playing, so a buffering track already looks as
        // playing; a current track in any state but these and Paused gets no icon.
        if (current && (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing)) {
            holder.state.setImageResource(android.R.drawable.ic_media_play);
        } else if (current && state == AudioService.PlaybackState.Paused) {
            holder.state.setImageResource(android.R.drawable.ic_media_pause);
        } else {
            holder.state.setImageDrawable(null);
        }

        // A pinned item shows the done icon whatever its download state; the lookup runs on each
        // bind, so the icon changes only when the row is rebound.
        CacheItem cacheItem = getCacheItem(item);
        if (cacheItem.pinned) {
            holder.cache.setImageResource(android.R.drawable.stat_sys_download_done);
        } else if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
            holder.cache.setImageResource(android.R.drawable.stat_sys_download);
        } else {
            holder.cache.setImageDrawable(null);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time rather than kept from the bind, so it stays
                // right after rows above are added or removed; it can be RecyclerView.NO_POSITION
                // (-1) while the row is being removed.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                int index = holder.getAdapterPosition();
                contextListener.onCreateItemContextMenu(menu, index);
                addPlaybackItems(menu, index);
            }
        });
    }

    /**
     * Falls back to CacheItem.empty() when the cache map is not loaded or the item has no address,
     * so callers can read pinned, state and size from the result.
     */
    private static CacheItem getCacheItem(AudioItem item) {
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
        return cache != null && item.uri != null ? cache.getItem(item.uri) : CacheItem.empty();
    }

    /**
     * Adds the cache and playback groups that the screens handle: 11 save and play, 12 download,
     * 13 cancel download, 19 delete download, 14 play, 16 pause, 17 stop and 18 rewind.
     */
    private void addPlaybackItems(ContextMenu menu, int index) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            return;
        }
        CacheItem cacheItem = getCacheItem(item);
        boolean queued = cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING;
        // Save and download are offered only for remote, non-live items that are neither pinned
        // nor already queued or downloading.
        if (item.isRemote() && !item.source.isLive() && !cacheItem.pinned && !queued) {
            menu.add(11, index, 0, R.string.audio_context_menu_save_and_play);
            menu.add(12, index, 0, R.string.audio_context_menu_download);
        }
        // queued also covers a running download, so that can be cancelled too.
        if (queued) {
            menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
        }
        if (cacheItem.pinned) {
            menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
        }

        boolean current = playlist.isCurrentIndex(index);
        AudioService.PlaybackState state = playlist.playbackState;
        // Same rule as the row icon: Preparing counts as active, so pause and stop replace play.
        boolean active = current && (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing);
        if (!active) {
            menu.add(14, index, 0, R.string.audio_context_menu_play);
        } else {
            menu.add(16, index, 0, R.string.audio_context_menu_pause);
            menu.add(17, index, 0, R.string.audio_context_menu_stop);
        }
        // Rewind needs the current track or cached bytes; e.g. a non-current item with size 0 gets
        // none.
        if (current || cacheItem.size > 0) {
            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
        }
    }

    /**
     * Looks up the four row views once per inflated row so later binds reuse them; rowLayout must
     * contain all four ids.
     */
    static final class TrackViewHolder extends RecyclerView.ViewHolder {
        final ImageView state;
        final TextView title;
        final TextView description;
        final ImageView cache;

        TrackViewHolder(View itemView) {
            super(itemView);
            state = (ImageView) itemView.findViewById(R.id.row_state);
            title = (TextView) itemView.findViewById(R.id.row_title);
            description = (TextView) itemView.findViewById(R.id.row_description);
            cache = (ImageView) itemView.findViewById(R.id.row_cache);
        }
    }
}
