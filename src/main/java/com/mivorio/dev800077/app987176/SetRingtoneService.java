/*
 * Runs one request per intent on the IntentService worker thread. It reads the item, folder and
 * sound type from the extras and calls setSound, which deletes any earlier MediaStore row for the
 * target path, writes the track and inserts a new row, then sets that row's URI as the default
 * sound. The scoped branch inserts the row first and writes through it, while the older branch
 * writes the file first and inserts the row afterwards. copy does the byte transfer for every kind
 * of source, and any failure ends in the ERROR broadcast.
 */
package com.mivorio.dev800077.app987176;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: copies it into the
 * external storage folder for that sound type, adds it to MediaStore and sets it as the default
 * of the type. A partial copy is removed. Answers with the local broadcast {@link #RINGTONE_SET} or {@link #ERROR}.
 */
public class SetRingtoneService extends IntentService
{
    /** The AudioItem (Parcelable) to use. */
    public static final String AUDIO_ITEM = "com.mivorio.dev800077.app987176.SetRingtoneService.AUDIO_ITEM";
    /** The playlist's folder in the assets, for asset tracks. */
    public static final String AUDIO_FOLDER = "com.mivorio.dev800077.app987176.SetRingtoneService.AUDIO_FOLDER";
    /** RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
    public static final String RINGTONE_TYPE = "com.mivorio.dev800077.app987176.SetRingtoneService.RINGTONE_TYPE";

    public static final String RINGTONE_SET = "com.mivorio.dev800077.app987176.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "com.mivorio.dev800077.app987176.SetRingtoneService.ERROR";

    private static final int TIMEOUT_MS = 15000;

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Stays false when the intent is null, so even that case answers with ERROR rather than
        // leaving the listener waiting.
        boolean done = false;
        if (intent != null)
        {
            AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
            String folder = intent.getStringExtra(AUDIO_FOLDER);
            // A missing type becomes -1, which directoryFor rejects, so setSound returns false and
            // ERROR is sent.
            int type = intent.getIntExtra(RINGTONE_TYPE, -1);
            try
            {
                done = item != null && setSound(item, folder, type);
            }
            catch (IOException | RuntimeException e)
            {
                // SecurityException (no WRITE_SETTINGS / storage permission) included.
                e.printStackTrace();
                done = false;
            }
        }

        // Exactly one broadcast is sent per intent, whatever path the code took.
        Intent broadcastIntent = new Intent(done ? RINGTONE_SET : ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    private boolean setSound(AudioItem item, String folder, int type) throws IOException
    {
        String directoryName = directoryFor(type);
        String fileName = fileNameOf(item.url);
        // An unknown type or a URL with no file name stops the request before anything is deleted
        // or written.
        if (directoryName == null || fileName == null)
        {
            return false;
        }

        File directory = Environment.getExternalStoragePublicDirectory(directoryName);
        String path = new File(directory, fileName).getAbsolutePath();
        ContentResolver resolver = getContentResolver();
        // From Android 10 on, MediaStore makes the file in the sound type's folder and the track is
        // written through it; before, the file is written there and then added with its path.
        boolean scoped = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
        // Below Android 10, getContentUriForPath picks the internal or external audio table from
        // where the path lies.
        Uri contentUri = scoped ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Audio.Media.getContentUriForPath(path);
        // A file set before is replaced, so MediaStore keeps a single row for it. Its rows are
        // deleted one by one: not every media provider deletes from the whole table by a selection.
        Cursor rows = resolver.query(contentUri, new String[]{BaseColumns._ID},
                MediaStore.MediaColumns.DATA + "=?", new String[]{path}, null);
        // query may return null when the provider cannot answer. Then nothing is deleted and the
        // insert goes ahead.
        if (rows != null)
        {
            try
            {
                while (rows.moveToNext())
                {
                    resolver.delete(ContentUris.withAppendedId(contentUri, rows.getLong(0)), null, null);
                }
            }
            finally
            {
                rows.close();
            }
        }

        ContentValues values = new ContentValues();
        // An empty or missing title falls back to the file name, for example "bell.mp3".
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : fileName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeTypeOf(fileName));
        // Only the flag for the chosen type is true, so the sound shows up only in that type's
        // picker.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri soundUri;
        if (scoped)
        {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryName);
            // The row is inserted before any bytes exist, because on this path the output stream
            // comes from the new row's URI.
            soundUri = resolver.insert(contentUri, values);
            if (soundUri == null)
            {
                return false;
            }
            // If copy throws, finally deletes the new row, so a failed copy leaves no empty entry
            // behind. The exception still reaches onHandleIntent, which sends ERROR.
            boolean copied = false;
            try
            {
                copy(item, folder, resolver.openOutputStream(soundUri));
                copied = true;
            }
            finally
            {
                if (!copied)
                {
                    resolver.delete(soundUri, null, null);
                }
            }
        }
        else
        {
            // The public folder may not exist yet. FileOutputStream cannot create missing parent
            // folders, so it is made first.
            if (!directory.isDirectory() && !directory.mkdirs())
            {
                return false;
            }
            File file = new File(path);
            boolean copied = false;
            try
            {
                copy(item, folder, new FileOutputStream(file));
                copied = true;
            }
            finally
            {
                if (!copied)
                {
                    // Removes the partly written file before the exception moves on, so no
                    // truncated sound stays in the folder.
                    file.delete();
                }
            }
            values.put(MediaStore.MediaColumns.DATA, path);
            // This is read after copy has closed the stream, so SIZE holds the full length of the
            // written file.
            values.put(MediaStore.MediaColumns.SIZE, file.length());
            soundUri = resolver.insert(contentUri, values);
            if (soundUri == null)
            {
                return false;
            }
        }

        // Runs only after a row exists and the copy has succeeded, so the default never points at
        // a missing or partial file.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
        return true;
    }

    /** Copies the track (asset, remote file or local file) into out, and closes out. */
    private void copy(AudioItem item, String folder, OutputStream out) throws IOException
    {
        InputStream in = null;
        HttpURLConnection connection = null;
        try
        {
            // The scheme picks the source. Asset items are checked first, whatever their scheme.
            String scheme = Uri.parse(item.url).getScheme();
            // The asset path joins the folder and the URL. For example, folder "sounds" with url
            // "bell.mp3" opens "sounds/bell.mp3", while an empty or null folder opens "bell.mp3".
            if (item.isAsset())
            {
                in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
            }
            else if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
            {
                connection = (HttpURLConnection) new URL(item.url).openConnection();
                // Both limits are 15 s. The read timeout applies to each read call, not to the
                // whole download.
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                // Any status other than 200, a redirect code included, fails the copy before any
                // bytes are written.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + item.url);
                }
                in = connection.getInputStream();
            }
            else if ("content".equalsIgnoreCase(scheme))
            {
                in = getContentResolver().openInputStream(Uri.parse(item.url));
                // openInputStream can return null for a provider that gives no stream. This turns
                // that case into an IOException so it takes the usual error path.
                if (in == null)
                {
                    throw new IOException("Cannot open " + item.url);
                }
            }
            else
            {
                String path = "file".equalsIgnoreCase(scheme) ? Uri.parse(item.url).getPath() : item.url;
                in = new FileInputStream(path);
            }

            // Copies in 8 KB chunks until read returns -1 at the end of the stream, writing only
            // the count actually read each time.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, count);
            }
        }
        finally
        {
            // out is closed here even on success, so callers must not close it again or write to
            // it afterwards.
            out.close();
            if (in != null)
            {
                in.close();
            }
            if (connection != null)
            {
                connection.disconnect();
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its public folder name. The same name serves as the folder
     * below Android 10 and as RELATIVE_PATH from Android 10 on.
     */
    private static String directoryFor(int type)
    {
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return null;
        }
    }

    /**
     * Returns null only for a null or empty URL. Otherwise it takes the last path segment, for
     * example "sounds/bell.mp3" gives "bell.mp3".
     */
    private static String fileNameOf(String url)
    {
        if (url == null || url.length() == 0)
        {
            return null;
        }
        String name = Uri.parse(url).getLastPathSegment();
        if (name == null || name.length() == 0)
        {
            // Used when the URL has no last segment, for example when it ends in "/".
            // guessFileName then builds a name from the URL.
            name = URLUtil.guessFileName(url, null, null);
        }
        return name;
    }

    /**
     * Looks the MIME type up from the extension after the last dot, lower-cased.
     */
    private static String mimeTypeOf(String fileName)
    {
        int dot = fileName.lastIndexOf('.');
        // For example, "Bell.MP3" gives "mp3" and then "audio/mpeg". For "bell", with no dot, the
        // lookup is skipped.
        String mimeType = dot >= 0
                ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName.substring(dot + 1).toLowerCase(Locale.US))
                : null;
        return mimeType != null ? mimeType : "audio/*";
    }
}
