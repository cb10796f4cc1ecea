/*
 * Handles one intent at a time on the IntentService worker thread, and reports only through local
 * broadcasts. A caller learns the outcome by registering a receiver for the four actions. The
 * parsed map reaches other components through AudioCacheService's registry, and MERGE_AND_DELETE
 * is echoed back for the receiver to act on.
 */
package com.mivorio.dev800077.app987176;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads a cache file (extra FILENAME, in the app's files dir) into an AudioCacheMap, registers it
 * with AudioCacheService.registerMap under that name and broadcasts LOADED; FILE_NOT_FOUND,
 * CANCELLED or ERROR otherwise. Each answer carries FILENAME and MERGE_AND_DELETE as received.
 */
public class AudioCacheLoader extends IntentService {
    public static final String EXTRA_FILENAME = "com.mivorio.dev800077.app987176.extra.FILENAME";
    public static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev800077.app987176.extra.MERGE_AND_DELETE";

    public static final String ACTION_LOADED = "com.mivorio.dev800077.app987176.AudioCacheLoader.broadcast.LOADED";
    public static final String ACTION_FILE_NOT_FOUND = "com.mivorio.dev800077.app987176.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public static final String ACTION_CANCELLED = "com.mivorio.dev800077.app987176.AudioCacheLoader.broadcast.CANCELLED";
    public static final String ACTION_ERROR = "com.mivorio.dev800077.app987176.AudioCacheLoader.broadcast.ERROR";

    /** Set when the service is destroyed while a load runs. */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        // Set before super.onDestroy, so a read still running on the worker thread sees the flag
        // when it finishes and does not register its map.
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService can pass null when the service is restarted with no intent left to
        // deliver.
        if (intent == null)
            return;
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        boolean merge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
        // A missing or empty name cannot point to a file, so it gets ERROR before the disk is
        // touched.
        if (fileName == null || fileName.length() == 0) {
            answer(ACTION_ERROR, fileName, merge);
            return;
        }
        // getFileStreamPath resolves the name inside the app's private files dir.
        File file = getFileStreamPath(fileName);
        if (!file.exists()) {
            answer(ACTION_FILE_NOT_FOUND, fileName, merge);
            return;
        }
        try {
            // The size limit comes from AudioCacheService. The flag is checked only after the
            // whole read, so a destroy during the read is noticed at the end.
            AudioCacheMap map = AudioCacheMap.read(file, AudioCacheService.getDefaultCacheSize());
            if (cancelled) {
                answer(ACTION_CANCELLED, fileName, merge);
                return;
            }
            // Reached only when the service is not cancelled, so a load cut short by onDestroy
            // never registers a map.
            AudioCacheService.registerMap(fileName, map);
            answer(ACTION_LOADED, fileName, merge);
        } catch (IOException e) {
            e.printStackTrace();
            // Read failures and files that do not parse as a cache file both end here.
            answer(ACTION_ERROR, fileName, merge);
        }
    }

    private void answer(String action, String fileName, boolean merge) {
        Intent broadcastIntent = new Intent(action);
        // CATEGORY_DEFAULT lets receivers whose filters list that category match the broadcast.
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastIntent.putExtra(EXTRA_MERGE_AND_DELETE, merge);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
