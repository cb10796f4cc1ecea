/*
 * Runs on a TrackInfoTask background thread. It opens a MediaMetadataRetriever on the source the
 * URL's scheme points to, passes the retriever to readTags for the result, and releases it
 * whatever happens.
 */
package com.mivorio.dev800077.app987176;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.util.HashMap;

/**
 * Reads the embedded tags of a track that is not an asset, executed with its URL: a remote file
 * (http/https) or a local file (a path or a file:// URI). An unreadable source gives
 * {@link LoadResult#empty()}.
 */
class StreamFetchTask extends TrackInfoTask<String>
{
    StreamFetchTask(TrackInfoTask.Callback callback)
    {
        super(callback);
    }

    @Override
    protected LoadResult doInBackground(String... urls)
    {
        // Only the first argument is used. A missing, null or empty URL returns the empty result
        // before any retriever work starts.
        String url = urls != null && urls.length > 0 ? urls[0] : null;
        if (url == null || url.length() == 0)
        {
            return LoadResult.empty();
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            String scheme = Uri.parse(url).getScheme();
            if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
            {
                // Remote URLs go through the overload that takes request headers, here an empty
                // map, so the retriever fetches them over the network.
                retriever.setDataSource(url, new HashMap<String, String>());
            }
            else if ("file".equalsIgnoreCase(scheme))
            {
                retriever.setDataSource(Uri.parse(url).getPath());
            }
            else
            {
                // Anything else, including a URL with no scheme, is passed on as a plain path.
                retriever.setDataSource(url);
            }
            return readTags(retriever);
        }
        catch (RuntimeException e)
        {
            return LoadResult.empty();
        }
        finally
        {
            // Runs after both return paths, so the native retriever is freed even when reading
            // fails.
            release(retriever);
        }
    }
}
