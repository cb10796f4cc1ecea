/*
 * Keeps one cache file's records in an access-ordered LinkedHashMap, so lookups and puts move a
 * key to the youngest end, and eviction drops the least recently used entry. Setters go through
 * obtain, which creates a record on first use, change a field under the lock, and then call
 * statusListener with the lock released. write and read convert between the map and a JSON array
 * file, working from snapshot's list taken under the lock. Evicting an entry that has a downloaded
 * file starts a FileDeleteTask, whose result reaches mapListener later.
 */
package com.mivorio.dev800077.app987176;

import android.net.Uri;
import android.os.Environment;

import com.mivorio.dev800077.app987176.CacheItem.DownloadState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache records of one cache file: track URL -> CacheItem, kept in least-recently-used order.
 * When more than size entries are held, the eldest is dropped and its downloaded file deleted
 * (reported through mapListener). Every change is reported through statusListener. The methods are
 * synchronized because the cache services read and write a map on their worker threads.
 */
public class AudioCacheMap {

    /**
     * Called from FileDeleteTask's callback, after the evicted entry has already left the map.
     */
    public interface MapListener {
        /** A dropped entry's file was deleted (success) or could not be deleted. */
        void onFileDeleted(String key, String path, boolean success);
    }

    /** A map that stays empty: writes to it are ignored. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Volatile so a listener set on one thread is seen by the worker threads that change the map.
     */
    public volatile MapListener mapListener;
    public volatile StatusListener statusListener;

    /**
     * The largest number of entries kept. With 0, as in EMPTY, any entry that is put is evicted at
     * once.
     */
    private final int size;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int size, MapListener mapListener) {
        this.size = size;
        this.mapListener = mapListener;
        // 16 and 0.75 are the usual defaults. true selects access order, so get refreshes an
        // entry's age as well as put does, while containsKey and iteration do not.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Called by put after each insert, and compares against the outer size field.
                // Example: with size 2 holding A and B, putting C makes 3 > 2, so A is removed and
                // its file deleted.
                if (size() <= AudioCacheMap.this.size)
                    return false;
                // The deletion runs in the background, and the entry is dropped right away
                // whatever its outcome.
                deleteFileOf(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    /** Folder of the downloaded files, on the external storage. */
    public String getCacheDir() {
        // Built on each call from the public Music directory. The folder is not created here.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "AudioCache").getAbsolutePath();
    }

    public synchronized boolean isTracked(String key) {
        return key != null && items.containsKey(key);
    }

    /** A copy of the entry, or CacheItem.empty() for a key that is not tracked. */
    public synchronized CacheItem getItem(String key) {
        // A tracked key counts as accessed here, so reading its item makes it the youngest entry.
        CacheItem item = key == null ? null : items.get(key);
        return item == null ? CacheItem.empty() : new CacheItem(item);
    }

    public synchronized boolean isDownloaded(String key) {
        CacheItem item = key == null ? null : items.get(key);
        return item != null && item.downloaded;
    }

    public synchronized DownloadState getState(String key) {
        CacheItem item = key == null ? null : items.get(key);
        return item == null ? DownloadState.NONE : item.state;
    }

    /**
     * The path of the key's file in the cache folder. A key that is not tracked is placed by its
     * name, so a CacheItem's fileName (as the screens pass it) gives the path of that file.
     */
    public synchronized String getFilePath(String key) {
        // An empty key gives "" rather than the path of the cache folder itself.
        if (key == null || key.length() == 0)
            return "";
        CacheItem item = items.get(key);
        String name = item != null && item.fileName.length() > 0 ? item.fileName : nameOf(key);
        return new File(getCacheDir(), name).getAbsolutePath();
    }

    public synchronized String getTempPath(String key) {
        CacheItem item = key == null ? null : items.get(key);
        // Empty for untracked keys, and also once setDownloaded(key, true) has cleared the path.
        return item == null ? "" : item.tempPath;
    }

    /** Where the download of key writes until it is complete (see Downloader). */
    public String createTempPath(String key) {
        // Only computes the path and does not store it; setTempPath records it. getFilePath takes
        // the lock.
        return getFilePath(key) + Downloader.TEMP_SUFFIX;
    }

    public void setTempPath(String key, String tempPath) {
        CacheItem item;
        synchronized (this) {
            item = obtain(key);
            if (item == null || tempPath.equals(item.tempPath))
                return;
            item.tempPath = tempPath;
        }
        // The listener is called with the lock released, so it can call back into this map.
        notifyChanged(key, item.state);
    }

    /** Marking a file downloaded also ends its temp path. */
    public void setDownloaded(String key, boolean downloaded) {
        CacheItem item;
        synchronized (this) {
            item = obtain(key);
            // Returns early only when nothing would change. Example: an entry with downloaded=true
            // and tempPath x.part, called with true, goes on so the leftover temp path is cleared.
            if (item == null || (item.downloaded == downloaded && !(downloaded && item.tempPath.length() > 0)))
                return;
            item.downloaded = downloaded;
            if (downloaded)
                item.tempPath = "";
        }
        notifyChanged(key, item.state);
    }

    public void setState(String key, DownloadState state) {
        CacheItem item;
        synchronized (this) {
            item = obtain(key);
            if (item == null || item.state == state)
                return;
            item.state = state;
        }
        notifyChanged(key, state);
    }

    /** Sets the playback position (ms). */
    public void setProgress(String key, int progress) {
        CacheItem item;
        synchronized (this) {
            item = obtain(key);
            if (item == null || item.progress == progress)
                return;
            item.progress = progress;
        }
        notifyChanged(key, item.state);
    }

    public void setProgressAndState(String key, int progress, DownloadState state) {
        CacheItem item;
        synchronized (this) {
            item = obtain(key);
            // Returns only when both values already match. The new state goes out in a single
            // notification.
            if (item == null || (item.progress == progress && item.state == state))
                return;
            item.progress = progress;
            item.state = state;
        }
        notifyChanged(key, state);
    }

    /**
     * Takes in the entries of other, which are the newer ones: they replace this map's entries,
     * except that a downloaded file known here is kept when the newer entry has none. Listeners are
     * not told; the caller stamps the change.
     */
    public void mergeFrom(AudioCacheMap other) {
        // EMPTY takes no entries, and merging a map into itself is skipped.
        if (other == null || other == this || this == EMPTY)
            return;
        // other's snapshot is taken under other's lock and finished before this map's lock is
        // taken, so the two locks are never held together.
        List<Map.Entry<String, CacheItem>> entries = other.snapshot();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                CacheItem newer = entry.getValue();
                CacheItem older = items.get(entry.getKey());
                // Example: older has song.mp3 downloaded, and newer has downloaded=false with no
                // temp path, so newer keeps song.mp3 marked downloaded. A newer entry with a temp
                // path keeps its own values.
                if (older != null && older.downloaded && !newer.downloaded && newer.tempPath.length() == 0) {
                    newer.downloaded = true;
                    newer.fileName = older.fileName;
                }
                // Entries arrive eldest first, so other's recency order carries over, and a put
                // may evict when the total passes size.
                items.put(entry.getKey(), newer);
            }
        }
    }

    /** Sets the name of the key's file in the cache folder. */
    public void setFileName(String key, String fileName) {
        CacheItem item;
        synchronized (this) {
            item = obtain(key);
            // A null name is ignored and leaves no trace beyond the entry obtain may have created.
            if (item == null || fileName == null || fileName.equals(item.fileName))
                return;
            item.fileName = fileName;
        }
        notifyChanged(key, item.state);
    }

    /**
     * Writes the entries, eldest first, as a JSON array into file. The data goes to a temp file
     * that then replaces file, so a reader never sees half a cache file.
     */
    public void write(File file) throws IOException {
        JSONArray array = new JSONArray();
        try {
            // The snapshot is eldest first, so read's puts in file order rebuild the same access
            // order.
            for (Map.Entry<String, CacheItem> entry : snapshot()) {
                CacheItem item = entry.getValue();
                JSONObject object = new JSONObject();
                object.put("key", entry.getKey());
                object.put("fileName", item.fileName);
                object.put("downloaded", item.downloaded);
                object.put("state", item.state.name());
                object.put("progress", item.progress);
                object.put("tempPath", item.tempPath);
                array.put(object);
            }
        } catch (JSONException e) {
            // Turned into an IOException so callers handle a single exception type.
            throw new IOException(e.getMessage());
        }
        // The temp file sits in the target's own folder, so the rename stays within one file
        // system.
        File temp = File.createTempFile(file.getName(), ".tmp", file.getAbsoluteFile().getParentFile());
        try {
            OutputStream out = new FileOutputStream(temp);
            try {
                out.write(array.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
            // A failed rename leaves the old file in place and is reported as an IOException.
            if (!temp.renameTo(file))
                throw new IOException("Unable to write " + file);
        } finally {
            // Removes the temp file after a failed write or rename. After a successful rename it
            // no longer exists.
            if (temp.exists())
                temp.delete();
        }
    }

    /** Reads a file that write wrote into a new map of the given size; no listener is told. */
    public static AudioCacheMap read(File file, int size) throws IOException {
        // The whole file is loaded into memory before parsing.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1)
                bytes.write(buffer, 0, n);
        } finally {
            in.close();
        }
        // Built without a MapListener. A file holding more than size entries keeps only the last
        // size of them, and the downloaded files of the dropped ones are deleted without anyone
        // being told.
        AudioCacheMap map = new AudioCacheMap(size, null);
        try {
            JSONArray array = new JSONArray(bytes.toString("UTF-8"));
            // Puts go straight into items rather than through obtain, so the saved fileName is
            // kept as written and no status is reported.
            synchronized (map) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    String key = object.getString("key");
                    // getString throws on a missing key, which fails the whole read, while an
                    // empty key only skips that entry.
                    if (key.length() == 0)
                        continue;
                    CacheItem item = new CacheItem();
                    item.fileName = object.optString("fileName", "");
                    item.downloaded = object.optBoolean("downloaded", false);
                    try {
                        // An unknown state name falls back to NONE instead of failing the read.
                        item.state = DownloadState.valueOf(object.optString("state", DownloadState.NONE.name()));
                    } catch (IllegalArgumentException e) {
                        item.state = DownloadState.NONE;
                    }
                    item.progress = object.optInt("progress", 0);
                    item.tempPath = object.optString("tempPath", "");
                    map.items.put(key, item);
                }
            }
        } catch (JSONException e) {
            throw new IOException("Not a cache file: " + file + " (" + e.getMessage() + ")");
        }
        return map;
    }

    private synchronized List<Map.Entry<String, CacheItem>> snapshot() {
        List<Map.Entry<String, CacheItem>> list = new ArrayList<Map.Entry<String, CacheItem>>(items.size());
        // Iterating entrySet does not change the access order.
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
            list.add(new AbstractMap.SimpleEntry<String, CacheItem>(entry.getKey(), new CacheItem(entry.getValue())));
        return list;
    }

    /** The entry of key, created with its own file name when new; null for EMPTY or no key. */
    private CacheItem obtain(String key) {
        // Callers hold the lock. A null return makes every setter a no-op for EMPTY or for a
        // missing key.
        if (this == EMPTY || key == null || key.length() == 0)
            return null;
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            // The name is chosen only when the entry is created. Later changes come through
            // setFileName or mergeFrom.
            item.fileName = uniqueNameOf(key);
            items.put(key, item);
        }
        return item;
    }

    /** The key's file name, prefixed with the key's hash when another entry has that name. */
    private String uniqueNameOf(String key) {
        String name = nameOf(key);
        for (CacheItem item : items.values()) {
            if (name.equals(item.fileName))
                return Integer.toHexString(key.hashCode()) + "_" + name;
        }
        return name;
    }

    /** A bare file name stays as it is; a URL gives its last path segment. */
    private static String nameOf(String key) {
        String name = key.indexOf('/') < 0 ? key : Uri.parse(key).getLastPathSegment();
        if (name == null || name.length() == 0)
            name = Integer.toHexString(key.hashCode());
        // Characters that many file systems reject become '_', so a:b?.mp3 becomes a_b_.mp3.
        return name.replaceAll("[\\\\/:*?\"<>|]", "_");
    }

    private void deleteFileOf(final String key, CacheItem item) {
        // Only downloaded entries with a name have a file to delete.
        if (!item.downloaded || item.fileName.length() == 0)
            return;
        final String path = new File(getCacheDir(), item.fileName).getAbsolutePath();
        // The listener field is read when the task reports, so a listener set after the eviction
        // still hears of it.
        new FileDeleteTask(new FileDeleteTask.DeleteListener() {
            @Override
            public void onDeleted(boolean success) {
                MapListener listener = mapListener;
                if (listener != null)
                    listener.onFileDeleted(key, path, success);
            }
        }).execute(path);
    }

    private void notifyChanged(String key, DownloadState state) {
        // Read once into a local, so a change to the field between the check and the call cannot
        // produce a null call.
        StatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(key, state);
    }
}
