/*
 * Shared base for AsyncTasks that load a track's LoadResult in the background, with static helpers
 * that read tags from a MediaMetadataRetriever and release it. Subclasses supply doInBackground.
 * onPostExecute then hands the result, on the main thread, to the Callback given at construction.
 */
package com.mivorio.dev800077.app987176;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the background tasks that fetch the info shown for one track. The result reaches the
 * callback on the main thread, unless the task was cancelled.
 */
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, LoadResult>
{
    public interface Callback
    {
        void onTrackInfoLoaded(LoadResult result);
    }

    private final Callback callback;

    TrackInfoTask(Callback callback)
    {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(LoadResult result)
    {
        // A null callback or a cancelled task drops the result without any notice.
        if (callback != null && !isCancelled())
        {
            callback.onTrackInfoLoaded(result);
        }
    }

    /**
     * Reads the embedded tags of the retriever's data source: "artist - title" as the song title
     * and the bitrate in kbit/s. The source counts as online, since it could be opened. Returns
     * {@link LoadResult#empty()} when the item carries none of these tags.
     */
    static LoadResult readTags(MediaMetadataRetriever retriever)
    {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String bitrateText = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);

        // Missing tags become empty strings, so the emptiness test and the join below need no null
        // checks.
        title = title != null ? title.trim() : "";
        artist = artist != null ? artist.trim() : "";
        int bitrate = 0;
        if (bitrateText != null)
        {
            try
            {
                // The retriever reports bits per second, and integer division truncates to kbit/s:
                // 128000 becomes 128, and any value under 1000 becomes 0.
                bitrate = Integer.parseInt(bitrateText.trim()) / 1000;
            }
            catch (NumberFormatException e)
            {
                // A bitrate that is not a number counts the same as a missing one.
                bitrate = 0;
            }
        }
        // A bitrate under 1000 counts as absent here too, because it truncated to 0.
        if (title.length() == 0 && artist.length() == 0 && bitrate == 0)
        {
            return LoadResult.empty();
        }
        // The dash appears only when both parts are present; otherwise the non-empty part stands
        // alone. For example, artist "X" with no title gives "X", and neither gives "".
        String songTitle = artist.length() > 0 && title.length() > 0 ? artist + " - " + title : artist + title;
        return new LoadResult(0, 1, 0, 0, 0, bitrate, songTitle);
    }

    /** Releases the retriever, ignoring a failure to do so. */
    static void release(MediaMetadataRetriever retriever)
    {
        try
        {
            retriever.release();
        }
        catch (Exception e)
        {
            // Nothing more to free.
        }
    }
}
