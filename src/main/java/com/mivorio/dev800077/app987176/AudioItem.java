/*
 * A data holder passed between components as a Parcelable, so writeToParcel and the Parcel
 * constructor must handle the seven fields in the same order. Source maps the type names of the
 * track arrays to constants and decides which actions a track allows. isSameAs and same decide
 * whether two items are one track by source, URL and title, ignoring description and tags.
 */
package com.mivorio.dev800077.app987176;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. What {@link #url} holds depends on {@link #source}: an asset path under
 * the playlist's folder, a remote URL, a stream URL, or the absolute path of a local file.
 */
public class AudioItem implements Parcelable
{
    /**
     * Where a track comes from: one constant per track type of the {@code *_track_types} arrays.
     */
    public enum Source
    {
        /** A file in the app's assets, under the playlist's folder. */
        ASSET("asset"),
        /** A remote audio file: downloadable and shareable. */
        URL("url"),
        /** A live stream: never downloaded. */
        STREAM("stream"),
        /** A local file found in a folder under the external storage. */
        FOLDER("folder");

        /** The name used in the track types arrays. */
        private final String type;

        Source(String type)
        {
            this.type = type;
        }

        public boolean isStream()
        {
            return this == STREAM;
        }

        /**
         * @return the source for a track type name (case and surrounding blanks ignored), or null
         * for an unknown name.
         */
        public static Source fromType(String type)
        {
            if (type != null)
            {
                // Example: " URL " is trimmed to URL and matches the type url ignoring case,
                // giving Source.URL, while an unknown name such as video gives null.
                String name = type.trim();
                for (Source source : values())
                {
                    if (source.type.equalsIgnoreCase(name))
                    {
                        return source;
                    }
                }
            }
            return null;
        }
    }

    public String title;
    public String description;
    public String url;
    /**
     * artist, album and year are not set by the public constructor and stay null until assigned.
     */
    public String artist;
    public String album;
    public String year;
    public Source source;

    public AudioItem(String title, String description, String url, Source source)
    {
        this.title = title;
        this.description = description;
        this.url = url;
        this.source = source;
    }

    protected AudioItem(Parcel in)
    {
        title = in.readString();
        description = in.readString();
        url = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        String sourceName = in.readString();
        // valueOf throws for a name that is no constant. A null source is written as null and read
        // back as null.
        source = sourceName != null ? Source.valueOf(sourceName) : null;
    }

    /**
     * @return a new item with no title, no URL and no metadata, which is the same as no real track.
     */
    public static AudioItem empty()
    {
        // Its URL source with an empty url makes isDownloadable true but hasShareableUrl false,
        // and isSameAs never matches it.
        return new AudioItem("", "", "", Source.URL);
    }

    public boolean isAsset()
    {
        return source == Source.ASSET;
    }

    /** Only remote files can be downloaded into the cache. */
    public boolean isDownloadable()
    {
        return source == Source.URL;
    }

    /** Only a remote file's URL is added to the share text. */
    public boolean hasShareableUrl()
    {
        return source == Source.URL && url != null && url.length() > 0;
    }

    /**
     * Two items are the same track when they have the same source, URL and title. An item without
     * a URL is the same as no other item.
     */
    public boolean isSameAs(AudioItem other)
    {
        // Example: two URL items with url a.mp3 and null titles are the same, but a different
        // title or source makes them differ. Description and tags are not compared.
        return other != null
                && url != null && url.length() > 0
                && source == other.source
                && url.equals(other.url)
                && (title == null ? other.title == null : title.equals(other.title));
    }

    /** Null-safe {@link #isSameAs}: two nulls are the same, a null and an item are not. */
    public static boolean same(AudioItem a, AudioItem b)
    {
        if (a == null || b == null)
        {
            // True only when both are null.
            return a == b;
        }
        // a == b covers an item compared with itself even without a URL, which isSameAs alone
        // would reject.
        return a == b || a.isSameAs(b);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(url);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        // Written by name to match the valueOf in the Parcel constructor.
        dest.writeString(source != null ? source.name() : null);
    }

    /**
     * Parcelable requires this public static field named CREATOR to rebuild items.
     */
    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
