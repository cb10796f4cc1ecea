/*
 * Three static checks read the external storage state afresh on every call, so a result can change
 * between calls as storage is mounted or removed. canAutoDownload simply delegates to isOnline.
 */
package com.mivorio.dev800077.app987176;

import android.os.Environment;

/**
 * Answers whether the cached audio files can be used: its callers guard reading cached files,
 * starting downloads into the cache and deleting cached files, and all of these depend on the
 * external storage state (network errors are reported by the downloader itself).
 */
public final class NetworkChecker
{
    /**
     * Private so that only the static methods are used.
     */
    private NetworkChecker()
    {
    }

    /** Whether files can be written to and deleted from the external storage (it is mounted). */
    public static boolean isOnline()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Whether the external storage can be read (mounted, possibly read-only). */
    public static boolean isConnected()
    {
        // The state is read once, so both comparisons see the same value.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /** Whether queued downloads may start: the storage they are written to is writable. */
    public static boolean canAutoDownload()
    {
        return isOnline();
    }
}
