/*
 * A plain record of a cached track's file, download state and saved position that can be copied
 * field by field, so each copy changes on its own.
 */
package com.mivorio.dev800077.app987176;

/**
 * One entry of an AudioCacheMap: the cached file of a track's URL, its download state and the
 * playback position kept for it. The map hands out copies, so a reader never sees a half-made
 * change.
 */
public class CacheItem {

    public enum DownloadState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /** Name of the cached file inside the cache folder; "" when none is known. */
    public String fileName = "";
    /** Whether the file was downloaded completely. */
    public boolean downloaded;
    public DownloadState state = DownloadState.NONE;
    /** Last playback position in milliseconds. */
    public int progress;
    /** Path the running download writes to; "" when none. */
    public String tempPath = "";

    public CacheItem() {
    }

    /**
     * Every field is a string, a primitive or an enum, so the copy shares nothing mutable with the
     * original.
     */
    public CacheItem(CacheItem other) {
        fileName = other.fileName;
        downloaded = other.downloaded;
        state = other.state;
        progress = other.progress;
        tempPath = other.tempPath;
    }

    /** A new item that stands for "not in the cache". */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
