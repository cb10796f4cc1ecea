/*
 * Runs on TrackInfoTask's background thread. It hands the descriptor's byte range to a
 * MediaMetadataRetriever, lets the inherited readTags build the result, and on every path past the
 * null check releases the retriever and closes the descriptor.
 */
package com.mivorio.dev800077.app987176;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the embedded tags of an asset track, executed with its AssetFileDescriptor (which it
 * closes). An unreadable file gives {@link LoadResult#empty()}.
 */
class AssetFetchTask extends TrackInfoTask<AssetFileDescriptor>
{
    AssetFetchTask(TrackInfoTask.Callback callback)
    {
        super(callback);
    }

    @Override
    protected LoadResult doInBackground(AssetFileDescriptor... descriptors)
    {
        // Only the first descriptor is used. A missing one gives an empty result before any
        // retriever exists.
        if (descriptors == null || descriptors.length == 0 || descriptors[0] == null)
        {
            return LoadResult.empty();
        }
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // Offset and length are needed because an asset descriptor can point into a larger
            // packed file, so the track is only a slice of it.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            return readTags(retriever);
        }
        catch (RuntimeException e)
        {
            // setDataSource signals unreadable data with runtime exceptions, and each of them
            // becomes an empty result instead of ending the task.
            return LoadResult.empty();
        }
        finally
        {
            // This runs after the return value of readTags is computed, so the tags are read
            // before the retriever goes away.
            release(retriever);
            try
            {
                descriptor.close();
            }
            catch (IOException e)
            {
                // Already closed.
            }
        }
    }
}
