/*
 * Holds a copied list of AudioItem tracks with a current index and, while shuffling, a permutation
 * that next and previous walk instead of the natural order. PlaylistExpander collects tracks from
 * parallel string arrays, expands folder entries into the audio files found under external
 * storage, and build turns them into a Playlist. PlaylistLoader writes a Playlist as JSON through
 * a temporary file in the files directory and reads it back with open, then read. The shared
 * Random is created lazily under a class lock, and both helpers keep volatile flags so another
 * thread can cancel long work.
 */
package com.mivorio.dev800077.app987176;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * An ordered list of tracks with a current track and the repeat and shuffle modes the player
 * follows. Playlists are built by {@link PlaylistExpander} and saved and read by
 * {@link PlaylistLoader}; the metadata fields are kept through all three.
 */
public class Playlist
{
    public enum RepeatMode
    {
        /**
         * next and previous wrap around at the ends only for ALL_TRACKS.
         */
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum ShuffleMode
    {
        SEQUENTIAL, SHUFFLE
    }

    public enum PlaylistType
    {
        /** Built from the resource arrays. */
        AUTOMATIC
    }

    /** Why the player moves on: a manual skip moves on even while one track is repeated. */
    public enum AdvanceReason
    {
        MANUAL
    }

    /** Used when a folder playlist names no extensions of its own. */
    private static final String[] AUDIO_EXTENSIONS = {
        "mp3", "m4a", "aac", "ogg", "oga", "opus", "flac", "wav", "mid", "midi", "amr", "3gp", "mka"
    };

    /** Shared by every playlist's shuffle; created by ensureInitialized. */
    private static Random random;

    public String key;
    /** The owner's id: playlists with the same id are the same playlist, whatever their tracks. */
    public String id;
    public String title;
    public PlaylistType type = PlaylistType.AUTOMATIC;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /** The assets folder that holds the asset tracks (none: the assets root). */
    public String folder;
    public String artist;
    public String album;
    public String genre;
    public String artwork;
    public String author;
    public String category;
    public String summary;
    public String[] allowedExtensions;
    public String baseUrl;
    public String baseDescriptionUrl;
    /** The player's state for this playlist; not saved. */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    private int currentIndex;
    /** The play order while shuffling: a permutation of the item indexes. */
    private int[] order;

    Playlist(List<AudioItem> items)
    {
        // The list is copied, so later changes to the caller's list, such as an expander adding
        // more tracks, do not reach this playlist. The first track is current, or -1 when there
        // are none.
        this.items = new ArrayList<>(items);
        currentIndex = this.items.isEmpty() ? -1 : 0;
    }

    /** Makes sure the shared state that playlists use (the shuffle's random source) exists. */
    public static synchronized void ensureInitialized()
    {
        // synchronized on the class, so two threads calling this at once still create a single
        // Random.
        if (random == null)
        {
            random = new Random();
        }
    }

    /**
     * @return whether the types array holds a {@code folder} track with a non-empty file entry,
     * which the manager must expand into the folder's files.
     */
    public static boolean isExpandable(Context context, int typesId, int filesId)
    {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesId);
        String[] files = resources.getStringArray(filesId);
        // The two arrays are walked in step only up to the shorter length. A folder entry of only
        // spaces does not count.
        for (int i = 0; i < types.length && i < files.length; i++)
        {
            if (AudioItem.Source.fromType(types[i]) == AudioItem.Source.FOLDER
                    && files[i] != null && files[i].trim().length() > 0)
            {
                return true;
            }
        }
        return false;
    }

    public int size()
    {
        return items.size();
    }

    public boolean isValidIndex(int index)
    {
        return index >= 0 && index < items.size();
    }

    /** @return the item at index, or null when the index is out of range. */
    public AudioItem getItem(int index)
    {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** @return the URL of the item at index, or null when the index is out of range. */
    public String getUrl(int index)
    {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    public AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    /** @return the current track's index, -1 for an empty playlist. */
    public int getCurrentIndex()
    {
        return currentIndex;
    }

    /** An index out of range is ignored. While shuffling, a newly picked track starts a new play order. */
    public void setCurrentIndex(int index)
    {
        // Picking the current track again changes nothing and keeps the existing shuffle order.
        if (isValidIndex(index) && index != currentIndex)
        {
            currentIndex = index;
            if (shuffleMode == ShuffleMode.SHUFFLE)
            {
                // The new order starts with the picked track, so next continues from it through a
                // fresh permutation.
                shuffle();
            }
        }
    }

    public boolean isCurrentIndex(int index)
    {
        // The index >= 0 test keeps -1 from matching the current index of an empty playlist.
        return index >= 0 && index == currentIndex;
    }

    /** @return the first index of an item that is the same track, or -1. */
    public int indexOf(AudioItem item)
    {
        // A null item ends the loop at once and gives -1.
        for (int i = 0; item != null && i < items.size(); i++)
        {
            if (item.isSameAs(items.get(i)))
            {
                return i;
            }
        }
        return -1;
    }

    /** @return the first index of an item with this URL, or -1. */
    public int indexOfUrl(String url)
    {
        for (int i = 0; url != null && i < items.size(); i++)
        {
            if (url.equals(items.get(i).url))
            {
                return i;
            }
        }
        return -1;
    }

    /** Playlists of the same owner (same id) are the same playlist, even when their tracks differ. */
    public boolean isSamePlaylist(Playlist other)
    {
        // With a null id, only the very same object counts as the same playlist.
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    /** @return whether other holds the same tracks in the same order. */
    public boolean hasSameTracks(Playlist other)
    {
        if (other == null || other.items.size() != items.size())
        {
            return false;
        }
        // AudioItem.same decides each pair by position, so the same tracks in another order do not
        // match.
        for (int i = 0; i < items.size(); i++)
        {
            if (!AudioItem.same(items.get(i), other.items.get(i)))
            {
                return false;
            }
        }
        return true;
    }

    /** @return whether other is this same playlist with the same tracks and current track. */
    public boolean isIdentical(Object other)
    {
        if (other == this)
        {
            return true;
        }
        if (!(other instanceof Playlist))
        {
            return false;
        }
        Playlist playlist = (Playlist) other;
        // Keys are compared null-safely: two null keys match, but a null and a non-null key do
        // not.
        return isSamePlaylist(playlist)
                && (key == null ? playlist.key == null : key.equals(playlist.key))
                && hasSameTracks(playlist)
                && currentIndex == playlist.currentIndex;
    }

    /** Makes a new random play order that starts at the current track. */
    public void shuffle()
    {
        ensureInitialized();
        // Every index except the current one is collected and shuffled, and then the current index
        // is put first. For four tracks with track 2 current, the order could be [2, 0, 3, 1].
        List<Integer> rest = new ArrayList<>();
        for (int i = 0; i < items.size(); i++)
        {
            if (i != currentIndex)
            {
                rest.add(i);
            }
        }
        Collections.shuffle(rest, random);
        int[] newOrder = new int[items.size()];
        int position = 0;
        // The current index is invalid only for an empty playlist, where both the rest and the new
        // order are empty.
        if (isValidIndex(currentIndex))
        {
            newOrder[position++] = currentIndex;
        }
        for (Integer index : rest)
        {
            newOrder[position++] = index;
        }
        order = newOrder;
    }

    /**
     * Moves to the next track of the play order (the shuffled one while shuffling). After the last
     * track it starts again only when all tracks repeat.
     *
     * @return whether the current track changed
     */
    public boolean next(AdvanceReason reason)
    {
        // When not shuffling, the order is built afresh on each call. While shuffling it is the
        // stored order, reshuffled if the track count no longer matches it.
        int[] sequence = playOrder();
        if (sequence.length == 0)
        {
            return false;
        }
        // The position is one past the current track in the order. With three tracks in natural
        // order and track 2 current, position 3 runs off the end; it becomes 0 only under
        // ALL_TRACKS, and otherwise the track stays and false is returned.
        int position = positionOf(sequence, currentIndex) + 1;
        if (position >= sequence.length)
        {
            if (repeatMode != RepeatMode.ALL_TRACKS)
            {
                return false;
            }
            position = 0;
        }
        currentIndex = sequence[position];
        return true;
    }

    /**
     * Moves to the previous track of the play order. Before the first track it goes to the last
     * one only when all tracks repeat.
     *
     * @return whether the current track changed
     */
    public boolean previous()
    {
        int[] sequence = playOrder();
        if (sequence.length == 0)
        {
            return false;
        }
        int position = positionOf(sequence, currentIndex);
        // A current track missing from the order moves to the order's first entry instead of
        // failing.
        if (position == -1)
        {
            position = 0;
        }
        else if (position == 0)
        {
            if (repeatMode != RepeatMode.ALL_TRACKS)
            {
                return false;
            }
            // Wrapping from the first position goes to the last entry. With the order [2, 0, 3, 1]
            // and track 2 current, previous picks track 1.
            position = sequence.length - 1;
        }
        else
        {
            position--;
        }
        currentIndex = sequence[position];
        return true;
    }

    private int[] playOrder()
    {
        if (shuffleMode == ShuffleMode.SHUFFLE)
        {
            // A null order, or one made before the track count changed, is replaced before use so
            // that positions stay in range.
            if (order == null || order.length != items.size())
            {
                shuffle();
            }
            return order;
        }
        int[] sequence = new int[items.size()];
        for (int i = 0; i < sequence.length; i++)
        {
            sequence[i] = i;
        }
        return sequence;
    }

    private static int positionOf(int[] sequence, int index)
    {
        for (int i = 0; i < sequence.length; i++)
        {
            if (sequence[i] == index)
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Writes every field except playbackState, plus the save time. JSONObject.put with a null
     * value removes the key, so unset fields are simply absent and read back as null.
     */
    private JSONObject toJson(long timestamp) throws JSONException
    {
        JSONObject json = new JSONObject();
        json.put("timestamp", timestamp);
        json.put("key", key);
        json.put("id", id);
        json.put("title", title);
        json.put("type", type != null ? type.name() : null);
        json.put("repeatMode", repeatMode != null ? repeatMode.name() : null);
        json.put("shuffleMode", shuffleMode != null ? shuffleMode.name() : null);
        json.put("folder", folder);
        json.put("artist", artist);
        json.put("album", album);
        json.put("genre", genre);
        json.put("artwork", artwork);
        json.put("author", author);
        json.put("category", category);
        json.put("summary", summary);
        if (allowedExtensions != null)
        {
            // The extensions are written only when set, so a missing array reads back as null.
            json.put("allowedExtensions", new JSONArray(Arrays.asList(allowedExtensions)));
        }
        json.put("baseUrl", baseUrl);
        json.put("baseDescriptionUrl", baseDescriptionUrl);
        json.put("currentIndex", currentIndex);
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items)
        {
            JSONObject track = new JSONObject();
            track.put("title", item.title);
            track.put("description", item.description);
            track.put("url", item.url);
            track.put("artist", item.artist);
            track.put("album", item.album);
            track.put("year", item.year);
            // Each track stores its source by enum name, and fromJson drops tracks whose name it
            // does not recognise.
            track.put("source", item.source != null ? item.source.name() : null);
            tracks.put(track);
        }
        json.put("tracks", tracks);
        return json;
    }

    private static Playlist fromJson(JSONObject json)
    {
        List<AudioItem> items = new ArrayList<>();
        JSONArray tracks = json.optJSONArray("tracks");
        for (int i = 0; tracks != null && i < tracks.length(); i++)
        {
            JSONObject track = tracks.optJSONObject(i);
            AudioItem.Source source = track != null
                    ? enumValue(AudioItem.Source.class, getString(track, "source"), null) : null;
            if (source == null)
            {
                continue;
            }
            AudioItem item = new AudioItem(getString(track, "title"), getString(track, "description"),
                    getString(track, "url"), source);
            item.artist = getString(track, "artist");
            item.album = getString(track, "album");
            item.year = getString(track, "year");
            items.add(item);
        }

        Playlist playlist = new Playlist(items);
        playlist.key = getString(json, "key");
        playlist.id = getString(json, "id");
        playlist.title = getString(json, "title");
        // Unknown or missing mode names fall back to the same defaults a new playlist has.
        playlist.type = enumValue(PlaylistType.class, getString(json, "type"), PlaylistType.AUTOMATIC);
        playlist.repeatMode = enumValue(RepeatMode.class, getString(json, "repeatMode"), RepeatMode.OFF);
        playlist.shuffleMode = enumValue(ShuffleMode.class, getString(json, "shuffleMode"), ShuffleMode.SEQUENTIAL);
        playlist.folder = getString(json, "folder");
        playlist.artist = getString(json, "artist");
        playlist.album = getString(json, "album");
        playlist.genre = getString(json, "genre");
        playlist.artwork = getString(json, "artwork");
        playlist.author = getString(json, "author");
        playlist.category = getString(json, "category");
        playlist.summary = getString(json, "summary");
        JSONArray extensions = json.optJSONArray("allowedExtensions");
        if (extensions != null)
        {
            playlist.allowedExtensions = new String[extensions.length()];
            for (int i = 0; i < extensions.length(); i++)
            {
                playlist.allowedExtensions[i] = extensions.optString(i, null);
            }
        }
        playlist.baseUrl = getString(json, "baseUrl");
        playlist.baseDescriptionUrl = getString(json, "baseDescriptionUrl");
        // Goes through setCurrentIndex, so a saved index out of range keeps the first track. The
        // shuffle order is not saved; it is rebuilt, here or on the first move, starting at the
        // restored track.
        playlist.setCurrentIndex(json.optInt("currentIndex", playlist.currentIndex));
        return playlist;
    }

    /** @return the string value, or null when the name is missing or JSON null. */
    private static String getString(JSONObject json, String name)
    {
        // isNull is true both for a missing key and for JSON null. Any other value, even a number,
        // comes back as its text.
        return json.isNull(name) ? null : json.optString(name, null);
    }

    private static <E extends Enum<E>> E enumValue(Class<E> type, String name, E fallback)
    {
        if (name != null)
        {
            // The match is exact and case-sensitive: 'SHUFFLE' gives SHUFFLE, while 'shuffle'
            // gives the fallback.
            for (E value : type.getEnumConstants())
            {
                if (value.name().equals(name))
                {
                    return value;
                }
            }
        }
        return fallback;
    }

    /**
     * Saves a playlist to, or reads one from, a JSON file in the app's files directory. A load is
     * {@link #open} (which sets {@link #timestamp}, the time the file was saved) then {@link #read}.
     * The state may be set to CANCELLED from another thread.
     */
    public static class PlaylistLoader
    {
        public enum State
        {
            PENDING, RUNNING, DONE, FAILED, CANCELLED
        }

        /**
         * volatile so that a CANCELLED written by another thread is seen by a running open or
         * save.
         */
        public volatile State state = State.PENDING;
        /** When the file was saved, in milliseconds since the epoch. */
        public long timestamp;

        private final Playlist playlist;
        /**
         * Set only by a successful open; read turns it into a new Playlist on each call.
         */
        private JSONObject json;

        /** A loader that reads a playlist. */
        public PlaylistLoader()
        {
            this.playlist = null;
        }

        /** A loader that saves this playlist. */
        public PlaylistLoader(Playlist playlist)
        {
            this.playlist = playlist;
        }

        /**
         * Reads and parses the file. A file that cannot be read or is not a saved playlist leaves the
         * loader failed.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when the file cannot be read or is not a saved playlist
         */
        public void open(Context context, String filename) throws IOException
        {
            // A cancelled loader returns without reading or throwing, which leaves json null so
            // read gives null.
            if (isCancelled())
            {
                return;
            }
            moveTo(State.RUNNING);
            // The name is resolved in the app's private files directory, the same place save
            // writes to.
            File file = new File(context.getFilesDir(), filename);
            String text;
            try
            {
                text = readText(file);
            }
            catch (IOException e)
            {
                moveTo(State.FAILED);
                throw e;
            }
            // A cancel that arrives during the read is honoured here, after the file is read but
            // before it is parsed.
            if (isCancelled())
            {
                return;
            }
            try
            {
                JSONObject parsed = new JSONObject(text);
                // A file without a timestamp field uses the file's modification time.
                timestamp = parsed.optLong("timestamp", file.lastModified());
                json = parsed;
                moveTo(State.DONE);
            }
            catch (JSONException e)
            {
                moveTo(State.FAILED);
                // A parse error is rethrown as an IOException, so callers handle one exception
                // type.
                throw new IOException(e);
            }
        }

        /** @return the playlist that open read, or null when it was cancelled or failed. */
        public Playlist read(Context context)
        {
            // A loader cancelled after open succeeded also gives null, even though json is set.
            if (json == null || isCancelled() || isFailed())
            {
                return null;
            }
            return fromJson(json);
        }

        /** Writes the playlist to the file, replacing it only once the whole text is written. */
        public void save(Context context, String filename) throws IOException
        {
            // A loader made for reading cannot save; it throws without changing its state.
            if (playlist == null)
            {
                throw new IOException("No playlist to save");
            }
            // Unlike open, save does not check for a cancel. A cancel arriving meanwhile is kept
            // by moveTo, so the file can be written while the state stays CANCELLED.
            moveTo(State.RUNNING);
            long now = System.currentTimeMillis();
            File file = new File(context.getFilesDir(), filename);
            // The temporary file sits next to the target, so the rename stays within one
            // directory. A failed write leaves the earlier saved file as it was.
            File temp = new File(file.getPath() + ".tmp");
            try
            {
                String text = playlist.toJson(now).toString();
                Writer writer = new OutputStreamWriter(new FileOutputStream(temp), "UTF-8");
                try
                {
                    writer.write(text);
                }
                finally
                {
                    writer.close();
                }
                // renameTo reports failure by returning false rather than by throwing, so the
                // failure is turned into an IOException here.
                if (!temp.renameTo(file))
                {
                    throw new IOException("Could not replace " + file);
                }
                timestamp = now;
                moveTo(State.DONE);
            }
            catch (JSONException e)
            {
                moveTo(State.FAILED);
                throw new IOException(e);
            }
            catch (IOException e)
            {
                // The partial temporary file is removed before the failure is reported.
                temp.delete();
                moveTo(State.FAILED);
                throw e;
            }
        }

        public boolean isCancelled()
        {
            return state == State.CANCELLED;
        }

        public boolean isFailed()
        {
            return state == State.FAILED;
        }

        public boolean isPending()
        {
            return state == State.PENDING;
        }

        public boolean isRunning()
        {
            return state == State.RUNNING;
        }

        /** A cancel is never overwritten. */
        private synchronized void moveTo(State newState)
        {
            if (state != State.CANCELLED)
            {
                state = newState;
            }
        }

        private static String readText(File file) throws IOException
        {
            StringBuilder text = new StringBuilder();
            // The whole file is read as UTF-8, matching how save writes it.
            Reader reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
            try
            {
                char[] buffer = new char[4096];
                int count;
                while ((count = reader.read(buffer)) != -1)
                {
                    text.append(buffer, 0, count);
                }
            }
            finally
            {
                reader.close();
            }
            return text.toString();
        }
    }

    /**
     * Builds a playlist from track arrays (files, titles, descriptions and track types, index by
     * index). A {@code folder} track becomes one local-file track per audio file in that folder
     * under the external storage, so addTracks may run long: it can be cancelled from another
     * thread.
     */
    public static class PlaylistExpander
    {
        public String key;
        public String id;
        public String title;
        public PlaylistType type = PlaylistType.AUTOMATIC;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public String folder;
        public String artist;
        public String album;
        public String genre;
        public String artwork;
        public String author;
        public String category;
        public String summary;
        /** The file extensions a folder track takes (none: the common audio extensions). */
        public String[] allowedExtensions;
        public String baseUrl;
        public String baseDescriptionUrl;

        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * The three flags are volatile so that a cancel from another thread is seen by the loops
         * and isRunning reads current values.
         */
        private volatile boolean started;
        private volatile boolean finished;
        private volatile boolean cancelled;

        /** The playlist is titled after the activity (or the app). */
        public PlaylistExpander(Context context)
        {
            CharSequence label = context instanceof Activity
                    ? ((Activity) context).getTitle()
                    : context.getApplicationInfo().loadLabel(context.getPackageManager());
            this.title = label != null ? label.toString() : null;
        }

        public PlaylistExpander(String id, String title)
        {
            this.id = id;
            this.title = title;
        }

        /** Adds the tracks of the four string arrays. */
        public PlaylistExpander fromResources(Context context, int filesId, int titlesId, int descriptionsId, int typesId)
        {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesId), resources.getStringArray(titlesId),
                    resources.getStringArray(descriptionsId), resources.getStringArray(typesId));
        }

        /**
         * Adds one track per file entry; an entry with an unknown type is left out. A missing
         * title is the file entry, a missing description is empty.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            started = true;
            // The loop checks cancelled before every entry. Tracks added before a cancel stay in
            // the list for build.
            for (int i = 0; files != null && i < files.length && !cancelled; i++)
            {
                String file = files[i];
                // A missing types entry gives fromType a null type. When fromType gives no source
                // the entry is skipped, and so is a null file.
                AudioItem.Source source = AudioItem.Source.fromType(entry(types, i));
                if (file == null || source == null)
                {
                    continue;
                }
                // The title falls back to the untrimmed file entry, while the URL uses the trimmed
                // one.
                String trackTitle = entry(titles, i) != null ? entry(titles, i) : file;
                String description = entry(descriptions, i) != null ? entry(descriptions, i) : "";
                if (source == AudioItem.Source.FOLDER)
                {
                    // Folder tracks ignore the title entry: each file is titled by its own name,
                    // and all of them share this description.
                    addFolder(file.trim(), description);
                }
                else
                {
                    tracks.add(new AudioItem(trackTitle, description, file.trim(), source));
                }
            }
            // finished is set even when the loop stopped early because of a cancel.
            finished = true;
            return this;
        }

        /** @return a new playlist with the tracks added so far and the fields set here. */
        public Playlist build()
        {
            // The Playlist constructor copies the tracks, so tracks added after build do not
            // change that playlist. The extensions array itself is shared.
            Playlist playlist = new Playlist(tracks);
            playlist.key = key;
            playlist.id = id;
            playlist.title = title;
            playlist.type = type;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            playlist.folder = folder;
            playlist.artist = artist;
            playlist.album = album;
            playlist.genre = genre;
            playlist.artwork = artwork;
            playlist.author = author;
            playlist.category = category;
            playlist.summary = summary;
            playlist.allowedExtensions = allowedExtensions;
            playlist.baseUrl = baseUrl;
            playlist.baseDescriptionUrl = baseDescriptionUrl;
            return playlist;
        }

        public void cancel()
        {
            cancelled = true;
        }

        public boolean isCancelled()
        {
            return cancelled;
        }

        /** Not started yet. */
        public boolean isPending()
        {
            return !started && !cancelled;
        }

        public boolean isRunning()
        {
            return started && !finished && !cancelled;
        }

        /** Adds the folder's audio files, sorted by name, titled by their names without extension. */
        private void addFolder(String path, String description)
        {
            // The path is taken relative to the external storage root.
            File directory = new File(Environment.getExternalStorageDirectory(), path);
            File[] files = directory.listFiles();
            // listFiles gives null when the path is not a directory or cannot be listed, and then
            // nothing is added.
            if (files == null)
            {
                return;
            }
            // Files compare by path, and all of them share this directory, so tracks come in name
            // order. The comparison is case-sensitive, which puts 'B.mp3' before 'a.mp3'.
            Arrays.sort(files);
            for (File file : files)
            {
                if (cancelled)
                {
                    return;
                }
                String name = file.getName();
                int dot = name.lastIndexOf('.');
                // dot <= 0 skips names with no dot and names that start with one, such as
                // '.nomedia'. Subfolders and disallowed extensions are skipped too.
                if (dot <= 0 || !file.isFile() || !isAllowed(name.substring(dot + 1)))
                {
                    continue;
                }
                tracks.add(new AudioItem(name.substring(0, dot), description, file.getAbsolutePath(),
                        AudioItem.Source.FOLDER));
            }
        }

        private boolean isAllowed(String extension)
        {
            // A null or empty list falls back to the built-in audio extensions.
            String[] extensions = allowedExtensions != null && allowedExtensions.length > 0
                    ? allowedExtensions : AUDIO_EXTENSIONS;
            for (String allowed : extensions)
            {
                if (allowed != null)
                {
                    // Entries are trimmed, lowercased and stripped of one leading dot, so ' .MP3'
                    // matches a file ending in '.mp3'.
                    String plain = allowed.trim().toLowerCase(Locale.US);
                    if (plain.startsWith("."))
                    {
                        plain = plain.substring(1);
                    }
                    if (plain.equals(extension.toLowerCase(Locale.US)))
                    {
                        return true;
                    }
                }
            }
            return false;
        }

        private static String entry(String[] array, int index)
        {
            // Shorter or missing arrays give null for the absent entries instead of throwing.
            return array != null && index < array.length ? array[index] : null;
        }
    }
}
