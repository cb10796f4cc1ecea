/*
 * Holds the six counters and the song title of a Shoutcast status page. parse finds the body text
 * case-insensitively, splits it on commas and fills a new instance. Any mismatch gives null, so
 * the caller can tell a wrong page apart from an empty one.
 */
package com.mivorio.dev800077.app987176;

import android.text.Html;

/**
 * Track metadata shown in the info dialog: the fields of a Shoutcast v1 {@code 7.html} status page
 * ({@code CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE}).
 * {@link #empty()} is one shared instance that callers compare by reference to mean "no metadata".
 */
public final class LoadResult
{
    private static final LoadResult EMPTY = new LoadResult(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** Shoutcast STREAMSTATUS: non-zero when a source is connected to the server. */
    final int online;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    /** Bitrate in kbit/s. */
    final int bitrate;
    private final String streamTitle;

    LoadResult(int currentListeners, int online, int peakListeners, int maxListeners, int uniqueListeners,
               int bitrate, String streamTitle)
    {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // A null title is stored as empty, which is what lets getStreamTitle promise a non-null
        // value.
        this.streamTitle = streamTitle != null ? streamTitle : "";
    }

    static LoadResult empty()
    {
        return EMPTY;
    }

    /** The current song title, never null ("" when there is none). */
    String getStreamTitle()
    {
        return streamTitle;
    }

    /**
     * Parses the body of a Shoutcast v1 {@code 7.html} page. Returns null when the text is not a
     * status page (no body, fewer than seven fields, or a non-numeric counter). The song title may
     * itself hold commas.
     */
    static LoadResult parse(String html)
    {
        if (html == null)
        {
            return null;
        }
        String lower = html.toLowerCase(java.util.Locale.US);
        int start = lower.indexOf("<body>");
        if (start < 0)
        {
            return null;
        }
        start += "<body>".length();
        // The search for the closing tag starts after the opening one, so an earlier closing tag
        // is ignored. Without a closing tag the body runs to the end of the text.
        int end = lower.indexOf("</body>", start);
        if (end < 0)
        {
            end = html.length();
        }
        // The limit of seven keeps every comma after the sixth in the title. For example,
        // '5,1,10,100,7,128,Song, Part 2' gives the title 'Song, Part 2'.
        String[] fields = html.substring(start, end).split(",", 7);
        if (fields.length < 7)
        {
            return null;
        }
        int[] numbers = new int[6];
        try
        {
            for (int i = 0; i < numbers.length; i++)
            {
                // Each counter is trimmed first, so spaces or line breaks around the numbers are
                // accepted. A blank or fractional value fails the whole parse.
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        }
        catch (NumberFormatException e)
        {
            return null;
        }
        // The server writes the title HTML-escaped.
        String title = Html.fromHtml(fields[6]).toString().trim();
        return new LoadResult(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5], title);
    }
}
