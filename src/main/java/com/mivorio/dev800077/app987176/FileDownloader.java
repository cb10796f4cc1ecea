/*
 * Downloads one URI to a file for each start intent on the IntentService worker thread, and
 * reports each stage through local broadcasts: DOWNLOADING before the transfer, PROGRESS from the
 * nested listener, then DOWNLOADED, ERROR or CANCELLED. onStartCommand runs on the main thread and
 * acts on cancel intents at once, matching them against the sourceUri and timestamp of the current
 * download, which is why the shared fields are volatile. Each broadcast copies the start intent's
 * extras so receivers can tell requests apart.
 */
package com.mivorio.dev800077.app987176;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService
{
    LocalBroadcastManager broadcastManager;

    /**
     * Raised by a matching cancel or by onDestroy, and read after downloadFile returns to choose
     * the CANCELLED broadcast.
     */
    private volatile boolean cancelled;
    /**
     * Source and timestamp of the intent most recently taken by onHandleIntent; a cancel compares
     * its own extras against these.
     */
    private volatile String sourceUri;
    private volatile long timestamp;

    /**
     * Replaced for each download so that a cancel can set the running listener's own flag.
     */
    volatile DownloadProgressListener progressListener;

    public FileDownloader()
    {
        super("FileDownloader");
    }

    public static final String ACTION_CANCEL = "com.mivorio.dev800077.app987176.FileDownloader.action.CANCEL";

    /**
     * Keys read from the start intent; EXTRA_FROM_URI is also written into every broadcast.
     */
    public static final String EXTRA_FROM_URI = "com.mivorio.dev800077.app987176.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev800077.app987176.extra.TO_PATH";
    public static final String EXTRA_TIMESTAMP = "com.mivorio.dev800077.app987176.extra.TIMESTAMP";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev800077.app987176.extra.ERROR_MESSAGE";
    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev800077.app987176.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev800077.app987176.extra.TOTAL_BYTES";
    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev800077.app987176.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev800077.app987176.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev800077.app987176.extra.OVERWRITE";

    public static final String ACTION_DOWNLOADED = "com.mivorio.dev800077.app987176.FileDownloader.broadcast.DOWNLOADED";
    public static final String ACTION_DOWNLOADING = "com.mivorio.dev800077.app987176.FileDownloader.broadcast.DOWNLOADING";
    public static final String ACTION_ERROR = "com.mivorio.dev800077.app987176.FileDownloader.broadcast.ERROR";
    public static final String ACTION_CANCELLED = "com.mivorio.dev800077.app987176.FileDownloader.broadcast.CANCELLED";
    public static final String ACTION_PROGRESS = "com.mivorio.dev800077.app987176.FileDownloader.broadcast.PROGRESS";

    /**
     * Resolves the target file, downloads into it while holding a Wi-Fi lock, and returns it;
     * returns null on null arguments or on an IOException, after broadcasting ERROR for the
     * latter.
     */
    private File downloadFile(final String fromUri, final String toPath, final String acceptHeader, final Collection<String> unacceptableMimeTypes, final boolean overwrite, final Intent originalIntent)
    {
        if (fromUri == null || toPath == null)
            return null;

        File file = new File(toPath);
        // A directory target gets a file name guessed from the URI; the IllegalArgumentException
        // is thrown outside the try, so it escapes onHandleIntent.
        if (file.isDirectory())
        {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null)
            {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }

            file = new File(file, filename);
        }
        // With overwrite off, an existing file is returned untouched, so the caller broadcasts
        // DOWNLOADED with no DOWNLOADING broadcast and no transfer.
        if (!overwrite && file.exists())
        {
            return file;
        }

        // A full-mode Wi-Fi lock keeps the Wi-Fi radio active during the transfer.
        WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

        try
        {
            if (wifiLock != null)
            {
                wifiLock.setReferenceCounted(false);
                try
                {
                    // A failed acquire is only logged; the download goes on without the lock.
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e)
                {
                    e.printStackTrace();
                }
            }

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_DOWNLOADING);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (originalIntent != null)
                broadcastIntent.putExtras(originalIntent.getExtras());
            broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
            broadcastIntent.putExtra(EXTRA_TO_PATH, file.getAbsolutePath());
            broadcastManager.sendBroadcast(broadcastIntent);

            // The assignment publishes the new listener before the transfer starts, so a cancel
            // arriving mid-download reaches it; the listener gets a copy of the start intent.
            Downloader.download(fromUri, file, acceptHeader, unacceptableMimeTypes, progressListener = new DownloadProgressListener(fromUri, new Intent(originalIntent)));
            return file;
        } catch (IOException e)
        {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), originalIntent);
        }
        finally
        {
            if (wifiLock != null && wifiLock.isHeld())
                wifiLock.release();
        }
        return null;
    }

    /**
     * Sends ERROR with the start intent's extras, the source URI and the message, which may be
     * null when the exception carries none.
     */
    private void broadcastError(final String fromUri, final String message, Intent originalIntent)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            broadcastIntent.putExtras(originalIntent);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Called from onStartCommand on a cancel and again from onHandleIntent after a cancelled
     * download, so one cancel can yield two CANCELLED broadcasts.
     */
    private void broadcastCancelled(final String fromUri, final Intent originalIntent)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            broadcastIntent.putExtras(originalIntent);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Flags both the service and the current listener, so a download still running on the
        // worker thread gets true from its next onProgress call.
        cancelled = true;
        if (progressListener != null)
            progressListener.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A cancel was acted on in onStartCommand.
        if (ACTION_CANCEL.equals(intent.getAction()))
            return;
        sourceUri = intent.getStringExtra(EXTRA_FROM_URI);
        // A missing timestamp reads as 0, which lets any later cancel for the same URI match
        // whatever its own timestamp is.
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        // A missing source or target produces only an ERROR broadcast, whose source may be null.
        if (sourceUri == null || toPath == null)
            broadcastError(sourceUri, getString(R.string.error_invalid_parameters), intent);
        else
        {
            File file = downloadFile(sourceUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // A cancel takes precedence: a file returned after the flag was raised still produces
            // CANCELLED, not DOWNLOADED.
            if (cancelled)
                broadcastCancelled(sourceUri, intent);
            else if (file != null)
            {
                // broadcast for download ended
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_DOWNLOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null)
                    broadcastIntent.putExtras(intent.getExtras());
                broadcastIntent.putExtra(EXTRA_FROM_URI, sourceUri);
                broadcastIntent.putExtra(EXTRA_TO_PATH, file.getAbsolutePath());
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if (action != null)
                switch (action)
                {
                    case ACTION_CANCEL:
                        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                        long cancelTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                        // Timestamps match when either one is 0 or the cancel is not older; with a
                        // running timestamp of 500, a cancel stamped 400 is ignored, while one
                        // stamped 600 or 0 matches.
                        boolean same = (cancelTimestamp == 0 || timestamp == 0) || (cancelTimestamp >= timestamp);
                        // A null URI cancels whatever is running, even if no download has started;
                        // otherwise the URI must be non-empty and equal to sourceUri.
                        if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(sourceUri) && same))
                        {
                            cancelled = true;
                            if (progressListener != null)
                                progressListener.cancelled = true;
                            broadcastCancelled(sourceUri, intent);
                            stopSelf();
                        }
                        break;
                }
        }
        // Every intent, including a cancel, still goes to the superclass; onHandleIntent ignores a
        // cancel.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Progress callback for a single download; it broadcasts PROGRESS with the start intent's
     * extras and answers each call with its own cancel flag.
     */
    final class DownloadProgressListener implements Downloader.ProgressListener
    {
        volatile boolean cancelled;

        private String fromUri;
        /**
         * Stays 0 until setTotalBytes is called, so early buffer sizes and PROGRESS totals use 0.
         */
        private long totalBytes;

        private Intent originalIntent;

        DownloadProgressListener(final String fromUri, final Intent originalIntent)
        {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getBufferSize()
        {
            // 5% of the total, but at least 2097152 bytes: a total of 100,000,000 gives 5,000,000,
            // while 10,000,000 or an unset 0 gives 2,097,152.
            return Math.max((int) (totalBytes * 0.05), 2097152);
        }

        @Override
        public final boolean onProgress(long progressBytes)
        {
            if (!cancelled)
            {
                // broadcast for progress
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_PROGRESS);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null)
                    broadcastIntent.putExtras(originalIntent.getExtras());
                broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
                broadcastIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
                broadcastIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                broadcastManager.sendBroadcast(broadcastIntent);
            }

            // The flag is returned on every call, whether or not a broadcast was sent.
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes)
        {
            this.totalBytes = totalBytes;
        }
    }
}
