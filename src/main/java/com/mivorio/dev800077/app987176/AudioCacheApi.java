/*
 * Callers pass a track URL as the key. The query methods read the records of the cache file chosen
 * by setCurrentFile, while download, deleteAudio, cancelDownload and the setters change those
 * records. setCurrentFile and mergeAndDelete work on cache file names instead.
 */
package com.mivorio.dev800077.app987176;

import android.app.PendingIntent;

import com.mivorio.dev800077.app987176.CacheItem.DownloadState;

/**
 * What the download cache offers its clients; AudioCacheService implements it. Keys are the
 * tracks' URLs.
 */
public interface AudioCacheApi {

    /** Makes fileName (a file in the app's files dir) the cache file in use, loading it if needed. */
    void setCurrentFile(String fileName);

    /** Merges the entries of an older cache file into the current one and deletes that file. */
    void mergeAndDelete(String fileName);

    CacheItem getCacheItem(String key);

    boolean isTracked(String uri);

    boolean isDownloaded(String uri);

    /**
     * getFilePath gives the place of a track's finished file, and getTempPath gives the place
     * where its unfinished download is written.
     */
    String getFilePath(String uri);

    String getTempPath(String uri);

    String getCacheDirPath();

    boolean downloadAudio(String uri);

    boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean deleteAudio(String uri);

    void cancelDownload(String uri);

    void setDownloaded(String key, boolean downloaded);

    void setState(String key, DownloadState state);

    /**
     * Sets both values in one call, so the implementation can report them as one change.
     */
    void setProgressAndState(String key, int progress, DownloadState state);

    /** Sets the playback position (ms) kept for the key. */
    void setProgress(String key, int progress);
}
