/*
 * Callback that an AudioCacheMap calls with an entry's key and new download state.
 */
package com.mivorio.dev800077.app987176;

/**
 * Told when an entry of an AudioCacheMap changes; file is the entry's key (the track's URL) and
 * state its download state after the change.
 */
public interface StatusListener {
    void onStatusChanged(String file, CacheItem.DownloadState state);
}
