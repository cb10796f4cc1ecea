/*
 * Runs one save per intent on the IntentService worker thread. The map comes from
 * AudioCacheService's registry rather than from the intent, so whatever the registered map holds
 * when the intent is handled is what gets written. onStartCommand moves the service to the
 * foreground as each intent arrives, and onDestroy removes the notification. buildNotification is
 * also used by AudioCacheUpdater.
 */
package com.mivorio.dev800077.app987176;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService.registerMap under the name in extra FILENAME
 * into that file of the app's files dir, and broadcasts SAVED, CANCELLED or ERROR with FILENAME.
 * Started with startForegroundService, so it runs in the foreground.
 */
public class AudioCacheSaver extends IntentService {
    public static final String EXTRA_FILENAME = "com.mivorio.dev800077.app987176.extra.FILENAME";

    public static final String ACTION_SAVED = "com.mivorio.dev800077.app987176.AudioCacheSaver.broadcast.SAVED";
    public static final String ACTION_CANCELLED = "com.mivorio.dev800077.app987176.AudioCacheSaver.broadcast.CANCELLED";
    public static final String ACTION_ERROR = "com.mivorio.dev800077.app987176.AudioCacheSaver.broadcast.ERROR";

    /**
     * A different id from AudioCacheUpdater's, so the two services post separate notifications.
     */
    private static final int NOTIFICATION_ID = 0x0ca5e001;

    /** Set when the service is destroyed while a save runs. */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The quiet notification of a cache service running in the foreground, on the channel that
     * AudioCacheService creates.
     */
    static Notification buildNotification(Context context) {
        // The id "audio_cache" has to match the channel AudioCacheService creates. From Android 8,
        // startForeground rejects a notification whose channel does not exist.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called for every start before the intent is queued. A service started with
        // startForegroundService must call startForeground soon, or the system stops the app.
        startForeground(NOTIFICATION_ID, buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        // true also removes the notification.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        // A name with no registered map gets ERROR. This service never reads the file itself.
        if (map == null) {
            answer(ACTION_ERROR, fileName);
            return;
        }
        // Checked once, before writing. A write already under way is not interrupted.
        if (cancelled) {
            answer(ACTION_CANCELLED, fileName);
            return;
        }
        try {
            // The file lives in the app's private files dir, and write swaps it in through a temp
            // file.
            map.write(getFileStreamPath(fileName));
            answer(ACTION_SAVED, fileName);
        } catch (IOException e) {
            e.printStackTrace();
            answer(ACTION_ERROR, fileName);
        }
    }

    private void answer(String action, String fileName) {
        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
