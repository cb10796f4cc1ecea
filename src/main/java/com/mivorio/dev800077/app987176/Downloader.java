/*
 * Does the whole transfer in one static call: connect, check the status and content type, report
 * the total length, stream the body into the temp file while reporting progress, then rename the
 * temp file over the target. The listener steers it throughout: its buffer size sets how often
 * onProgress runs, and a true result ends the download without an exception, leaving the target
 * untouched. Any failure throws IOException, and an HTTP connection is disconnected in every case.
 */
package com.mivorio.dev800077.app987176;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL into a file over HTTP. The data goes to the file's temp sibling (TEMP_SUFFIX)
 * first and replaces the file only when complete, so a failed or cancelled download leaves no
 * partial file under the final name.
 */
public final class Downloader
{
    public static final String TEMP_SUFFIX = ".part";

    public interface ProgressListener
    {
        /** Bytes to read between two onProgress calls. */
        int getBufferSize();

        /** Told the bytes read so far; returning true cancels the download. */
        boolean onProgress(long progressBytes);

        /** Told the content length before reading starts; 0 when unknown. */
        void setTotalBytes(long totalBytes);
    }

    private Downloader()
    {
    }

    /**
     * @param accept                value of the Accept header, or null for none
     * @param unacceptableMimeTypes content types (without parameters) that are refused with an
     *                              IOException, or null
     * @throws IOException on a network or file error, a status other than 2xx or an unacceptable
     *                     content type
     */
    public static void download(String uri, File file, String accept, Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException
    {
        URLConnection connection = new URL(uri).openConnection();
        // Timeouts in ms, 15 s to connect and 30 s between reads; going over either throws
        // SocketTimeoutException, an IOException.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        if (accept != null && accept.length() > 0)
            connection.setRequestProperty("Accept", accept);
        try
        {
            connection.connect();
            // Non-HTTP URLs such as file: skip the status check.
            if (connection instanceof HttpURLConnection)
            {
                HttpURLConnection http = (HttpURLConnection) connection;
                int code = http.getResponseCode();
                if (code < 200 || code >= 300)
                    throw new IOException("HTTP " + code + " " + http.getResponseMessage() + ": " + uri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null)
            {
                // Example: "Audio/MPEG; charset=x" becomes "audio/mpeg"; the list entries are also
                // trimmed and lowercased before comparing.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                for (String unacceptable : unacceptableMimeTypes)
                {
                    if (unacceptable != null && mimeType.equals(unacceptable.trim().toLowerCase(Locale.US)))
                        throw new IOException("Unacceptable content type " + mimeType + ": " + uri);
                }
            }
            // getContentLength gives -1 when the length is unknown, and the listener then gets 0.
            long totalBytes = connection.getContentLength();
            if (listener != null)
                listener.setTotalBytes(Math.max(totalBytes, 0));

            File parent = file.getAbsoluteFile().getParentFile();
            // A missing parent folder is created; failing to make it throws before any byte is
            // read.
            if (parent != null && !parent.isDirectory() && !parent.mkdirs())
                throw new IOException("Unable to create " + parent);
            // Example: target song.mp3 is written as song.mp3.part.
            File temp = new File(file.getPath() + TEMP_SUFFIX);
            boolean complete = false;
            InputStream in = connection.getInputStream();
            try
            {
                OutputStream out = new FileOutputStream(temp);
                try
                {
                    byte[] buffer = new byte[8192];
                    long progressBytes = 0;
                    long reported = 0;
                    // Reports come once at least step new bytes have arrived; with step 65536 and
                    // full 8192-byte reads that is every eighth read.
                    int step = listener != null ? Math.max(listener.getBufferSize(), 1) : Integer.MAX_VALUE;
                    int n;
                    while ((n = in.read(buffer)) != -1)
                    {
                        out.write(buffer, 0, n);
                        progressBytes += n;
                        if (progressBytes - reported >= step)
                        {
                            reported = progressBytes;
                            // A true result returns at once; complete stays false, so the finally
                            // blocks close both streams and delete the temp file.
                            if (listener.onProgress(progressBytes))
                                return;
                        }
                    }
                    // A last report with the full count, which can still cancel before the rename.
                    if (listener != null && listener.onProgress(progressBytes))
                        return;
                } finally
                {
                    out.close();
                }
                // Set only after the output stream closed without error.
                complete = true;
            } finally
            {
                in.close();
                if (!complete)
                    temp.delete();
            }
            // An existing target is deleted first; if that delete or the rename fails, the temp
            // file is removed and the call throws.
            if (file.exists() && !file.delete() || !temp.renameTo(file))
            {
                temp.delete();
                throw new IOException("Unable to write " + file);
            }
        } finally
        {
            if (connection instanceof HttpURLConnection)
                ((HttpURLConnection) connection).disconnect();
        }
    }
}
