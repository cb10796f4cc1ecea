/*
 * Handles only SET_DOWNLOADED intents, on its worker thread. It finds the map for the named cache
 * file, falling back to reading the file or to a new empty map. It then names and marks the key's
 * entry from PATH and writes the map back. A registered map is changed in place, so its status
 * listener hears each change, while a map read here lasts only for this write. Foreground handling
 * and the notification are shared with AudioCacheSaver.
 */
package com.mivorio.dev800077.app987176;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev800077.app987176.CacheItem.DownloadState;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file that may not be the current one (action
 * SET_DOWNLOADED; extras AUDIO_CACHE_FILENAME, KEY, PATH). Updates the map registered under that
 * name, or else the one read from the file, and writes the file. Answers SAVED, CANCELLED or ERROR
 * with the received extras (so KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT travel back). Started with
 * startForegroundService, so it runs in the foreground.
 */
public class AudioCacheUpdater extends IntentService {
    public static final String ACTION_SET_DOWNLOADED = "com.mivorio.dev800077.app987176.AudioCacheUpdater.action.SET_DOWNLOADED";

    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev800077.app987176.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_KEY = "com.mivorio.dev800077.app987176.extra.KEY";
    public static final String EXTRA_PATH = "com.mivorio.dev800077.app987176.extra.PATH";

    public static final String ACTION_SAVED = "com.mivorio.dev800077.app987176.AudioCacheUpdater.broadcast.SAVED";
    public static final String ACTION_CANCELLED = "com.mivorio.dev800077.app987176.AudioCacheUpdater.broadcast.CANCELLED";
    public static final String ACTION_ERROR = "com.mivorio.dev800077.app987176.AudioCacheUpdater.broadcast.ERROR";

    /**
     * A different id from AudioCacheSaver's, so both services can show a notification at the same
     * time.
     */
    private static final int NOTIFICATION_ID = 0x0ca5e002;

    /** Set when the service is destroyed while an update runs. */
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Null intents and other actions are dropped without any broadcast.
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction()))
            return;
        String cacheFileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        // All three extras are required. A missing or empty one is answered with ERROR before
        // anything is read.
        if (cacheFileName == null || cacheFileName.length() == 0 || key == null || key.length() == 0
                || path == null || path.length() == 0) {
            answer(ACTION_ERROR, intent);
            return;
        }
        try {
            File file = getFileStreamPath(cacheFileName);
            AudioCacheMap map = AudioCacheService.getCacheMap(cacheFileName);
            // A cache file that does not exist yet starts as an empty map, and the write below
            // creates it.
            if (map == null)
                map = file.exists() ? AudioCacheMap.read(file, AudioCacheService.getDefaultCacheSize())
                        : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            // Checked after the read, which may be slow. A cancelled update writes nothing.
            if (cancelled) {
                answer(ACTION_CANCELLED, intent);
                return;
            }
            // Only the last segment of PATH is stored, because the map places files by name inside
            // its own cache folder. Coming first, this call also creates the entry when it is new.
            map.setFileName(key, new File(path).getName());
            map.setDownloaded(key, true);
            map.setState(key, DownloadState.DOWNLOADED);
            // Written even when every setter found nothing to change.
            map.write(file);
            answer(ACTION_SAVED, intent);
        } catch (IOException e) {
            e.printStackTrace();
            answer(ACTION_ERROR, intent);
        }
    }

    private void answer(String action, Intent intent) {
        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent.getExtras() != null)
            broadcastIntent.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
