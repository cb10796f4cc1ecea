/*
 * Turns a stream URL into its server's status page address, downloads at most about 64 KiB of that
 * page on the worker thread with a browser User-Agent, and hands the text to LoadResult.parse.
 * Every failure path stores a code in errorCode and returns the shared empty result instead of
 * throwing. onPostExecute then either defers to the inherited TrackInfoTask callback or, given a
 * LoadCallback, reports any error first and the result second, so onLoaded is called even after
 * onError.
 */
package com.mivorio.dev800077.app987176;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's Shoutcast v1 status page ({@code 7.html} at the stream server's root) and
 * parses it into a {@link LoadResult}. Executed with the stream URL.
 *
 * A page that fails gives {@link LoadResult#empty()}, so the item is still shown without metadata;
 * a {@link LoadCallback} also learns the stream URL and why: the HTTP status code, -1 when there is
 * no page at all, -3 when the page is not a status page.
 */
class HtmlFetchTask extends TrackInfoTask<String>
{
    public interface LoadCallback
    {
        void onLoaded(LoadResult result);

        void onError(String html, int errorCode);
    }

    /**
     * Negative codes keep these reasons apart from real HTTP status codes, which are positive.
     */
    static final int ERROR_NO_PAGE = -1;
    static final int ERROR_NOT_STATUS_PAGE = -3;

    private static final int TIMEOUT_MS = 15000;
    private static final int MAX_PAGE_BYTES = 64 * 1024;

    private final LoadCallback loadCallback;

    /** Set by doInBackground: 0 on success, otherwise the error code. */
    private volatile int errorCode;
    /**
     * Kept so that onPostExecute can name the stream in onError. Both fields are written on the
     * worker thread and read on the main thread.
     */
    private volatile String streamUrl;

    HtmlFetchTask(TrackInfoTask.Callback callback)
    {
        super(callback);
        this.loadCallback = null;
    }

    HtmlFetchTask(LoadCallback loadCallback)
    {
        super(null);
        this.loadCallback = loadCallback;
    }

    @Override
    protected LoadResult doInBackground(String... urls)
    {
        // Only the first argument is used. No argument gives a null URL, which statusPageUrl turns
        // into ERROR_NO_PAGE.
        streamUrl = urls != null && urls.length > 0 ? urls[0] : null;
        errorCode = 0;

        String pageUrl = statusPageUrl(streamUrl);
        if (pageUrl == null)
        {
            errorCode = ERROR_NO_PAGE;
            return LoadResult.empty();
        }

        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) new URL(pageUrl).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // A Shoutcast server sends the stream itself, not the page, unless the client is a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");

            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK)
            {
                // getResponseCode gives -1 when the reply is not valid HTTP, so only positive
                // statuses are passed on. For example, a 404 reply becomes errorCode 404.
                errorCode = status > 0 ? status : ERROR_NO_PAGE;
                return LoadResult.empty();
            }

            String html = readPage(connection);
            if (html == null)
            {
                errorCode = ERROR_NO_PAGE;
                return LoadResult.empty();
            }
            LoadResult result = LoadResult.parse(html);
            if (result == null)
            {
                errorCode = ERROR_NOT_STATUS_PAGE;
                return LoadResult.empty();
            }
            return result;
        }
        catch (IOException | ClassCastException e)
        {
            errorCode = ERROR_NO_PAGE;
            return LoadResult.empty();
        }
        finally
        {
            if (connection != null)
            {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(LoadResult result)
    {
        if (loadCallback == null)
        {
            super.onPostExecute(result);
            return;
        }
        if (isCancelled())
        {
            return;
        }
        // onError comes before onLoaded, and onLoaded still receives the empty result right after
        // it.
        if (errorCode != 0)
        {
            loadCallback.onError(streamUrl, errorCode);
        }
        loadCallback.onLoaded(result);
    }

    /** "http://host:port/;stream.mp3" gives "http://host:port/7.html"; null for a non-HTTP URL. */
    static String statusPageUrl(String streamUrl)
    {
        if (streamUrl == null)
        {
            return null;
        }
        Uri uri = Uri.parse(streamUrl);
        String scheme = uri.getScheme();
        if (uri.getEncodedAuthority() == null || scheme == null
                || !("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)))
        {
            return null;
        }
        // The scheme is kept as written and the encoded authority keeps host, port and any user
        // info with its escapes, while path, query and fragment are dropped.
        return scheme + "://" + uri.getEncodedAuthority() + "/7.html";
    }

    /** Reads at most MAX_PAGE_BYTES of the body; null when the task is cancelled meanwhile. */
    private String readPage(HttpURLConnection connection) throws IOException
    {
        String charset = "ISO-8859-1";
        String contentType = connection.getContentType();
        if (contentType != null)
        {
            // The search runs on a lowercase copy so any capitalisation of the parameter matches.
            // For 'text/html; charset=UTF-8' the charset becomes 'UTF-8', with quotes stripped.
            int at = contentType.toLowerCase(java.util.Locale.US).indexOf("charset=");
            if (at >= 0)
            {
                charset = contentType.substring(at + "charset=".length()).replace("\"", "").trim();
            }
        }

        InputStream in = connection.getInputStream();
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            // The size is checked before each read, so reading stops after the read that reaches
            // the limit. Sixteen full 4096-byte reads give exactly 64 KiB, while uneven reads can
            // end up to one buffer past it.
            while (out.size() < MAX_PAGE_BYTES && (count = in.read(buffer)) != -1)
            {
                if (isCancelled())
                {
                    return null;
                }
                out.write(buffer, 0, count);
            }
            try
            {
                return out.toString(charset);
            }
            catch (java.io.UnsupportedEncodingException e)
            {
                // A charset name the platform does not support falls back to ISO-8859-1.
                return out.toString("ISO-8859-1");
            }
        }
        finally
        {
            in.close();
        }
    }
}
