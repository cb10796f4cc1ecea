/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one queued intent
 * at a time. Each job records its progress as a PlaylistStatus, both in the status field and in a
 * private SharedPreferences file under the key "STATUS", so the static is... queries can read it
 * from any ContextWrapper without a service instance. Results go out as local broadcasts, and
 * loaded or expanded playlists are stored in the static currentPlaylist, which a later EXPAND or
 * SAVE job reads. A CANCEL intent is acted on in onStartCommand on the main thread: it flags and
 * cancels the loader or expander that the worker thread is running.
 */
package com.mivorio.dev800077.app987176;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1597289062_32b1cb842f_PlaylistManager extends IntentService {
    
    // Actions
    public static final String ACTION_LOAD =
            "com.mivorio.dev800077.app987176.Audioplayer_1597289062_32b1cb842f.PlaylistManager.action.LOAD";
    public static final String ACTION_CANCEL =
            "com.mivorio.dev800077.app987176.Audioplayer_1597289062_32b1cb842f.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND =
            "com.mivorio.dev800077.app987176.Audioplayer_1597289062_32b1cb842f.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE =
            "com.mivorio.dev800077.app987176.Audioplayer_1597289062_32b1cb842f.PlaylistManager.action.SAVE";
    // Broadcasts
    public static final String BROADCAST = "com.mivorio.dev800077.app987176.Audioplayer_1597289062_32b1cb842f.PlaylistManager.broadcast";
    
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST + ".PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST + ".PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST + ".PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST + ".PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = BROADCAST + ".ERROR";
    // Intent Extras
    public static final String EXTRA_FILENAME = "com.mivorio.dev800077.app987176.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev800077.app987176.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000, which still fits in int arithmetic before widening to
     * long; it applies only when a LOAD intent carries no max-age extra.
     */
    public static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // 1 day
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev800077.app987176.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev800077.app987176.PlaylistManager.extra.STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev800077.app987176.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev800077.app987176.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev800077.app987176.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev800077.app987176.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev800077.app987176.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Used both as the SharedPreferences file name for the persisted status and, with a trailing
     * dot, as the value of getPrefix().
     */
    private static final String sStatusFilename = "com.mivorio.dev800077.app987176.Audioplayer_1597289062_32b1cb842f.PlaylistManager";

    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * a new service instance starts with false.
     */
    volatile private boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives this service instance and is shared with any code calling
     * getCurrentPlaylist or setCurrentPlaylist in the process.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy change its state from the main thread while
     * the worker thread is using it.
     */
    volatile private Playlist.PlaylistLoader loader;
    volatile private Playlist.PlaylistExpander expander;
    volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1597289062_32b1cb842f_PlaylistManager() {
        super(Audioplayer_1597289062_32b1cb842f_PlaylistManager.class.getSimpleName());
    }

    /**
     * The max age of 0 turns off the staleness check in loadPlaylist, so a playlist from this
     * intent loads however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1597289062_32b1cb842f_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    // This gets run from a thread initiated by this service
    private Playlist loadPlaylist(String infile, long maxAgeMillis) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }
        try {
            // The time is taken before open(), so the age is measured from when the load began.
            long currentTime = System.currentTimeMillis();
            loader.open(this, infile);
            // Stop if cancelled or failed
            if (loader.isCancelled() || loader.isFailed()) {
                return null;
            }
            // Check if playlist is stale
            long age = currentTime - loader.timestamp;
            // Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before
            // currentTime, age exceeds the limit and the file is STALE; a timestamp later than
            // currentTime gives a negative age and is also STALE.
            if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                // Playlist has expired
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            // FRESH is set only after read() returns, so a read that throws leaves the status as
            // ERROR_LOADING instead.
            playlist = loader.read(this);
            setStatus(PlaylistStatus.FRESH);

            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException ex) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the persisted status, so it reflects the last setStatus from any service instance and
     * returns UNKNOWN if none was ever saved.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(sStatusFilename, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                // The stored string is always written by saveStatus as an enum name, so valueOf
                // can map it back.
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public static String getPrefix() {
        return sStatusFilename + ".";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1597289062_32b1cb842f_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Shared by ACTION_SAVE and by EXPAND with saving turned on; a null playlist or empty filename
     * fails at once with ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
    }

    /**
     * Each change updates the field used by broadcasts and also the preferences read by the static
     * status checks.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(sStatusFilename, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so by the time setStatus returns, a getStatus
                // call from another component sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * The status extra is read from the field, so every caller sets the error status first and
     * then broadcasts.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * This check and the two below use the persisted status, not the field, so they work from
     * activities that hold no reference to the service.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager, so it has to exist before onHandleIntent runs.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel a running loader unless saving, and any running expansion
        if (this.status != PlaylistStatus.SAVING
                && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning()  || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first, so isLoadingOrExpanding is true for the whole job,
                // including the early-exit paths.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // loadPlaylist sets the outcome status itself; the checks below only choose which
                // broadcast to send.
                final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Stop if we were cancelled
                if (cancelled
                || (loader != null && loader.isCancelled())
                || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    notifyLoaded(filename, playlist);
                    return;
                }

                // The status extra tells receivers why nothing loaded, for example STALE,
                // NOT_FOUND or ERROR_LOADING.
                Intent result = new Intent();
                result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                result.addCategory(Intent.CATEGORY_DEFAULT);
                result.putExtra(EXTRA_STATUS, status.name());
                result.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(result);
                return;
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion copies the current playlist into a new one that holds the tracks from
                // four parallel string-array resources.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist original = getCurrentPlaylist();
                if (original == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String originalId = original.id;
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off; a missing filename (null) passes this test,
                // and savePlaylist then reports ERROR_SAVING.
                final boolean save = !"".equals(filename)
                                     && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                final Playlist playlist;
                // A CANCEL that arrived before this job started stops it before any resources are
                // read.
                if (this.cancelled) {
                    playlist = null;
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, original.id);
                    return;
                } else {
                    Resources resources;
                    if (original != null && (resources = this.getResources()) != null) {
                        // The expander takes id and title from the original, and artist, artwork,
                        // album and genre are copied below, so the expanded playlist keeps the
                        // original's metadata.
                        expander = new Playlist.PlaylistExpander(original.id, original.title);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.artist = original.artist;
                            expander.artwork = original.artwork;
                            expander.album = original.album;
                            expander.genre = original.genre;
                            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                }

                // Stop if the expansion was cancelled
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalId);
                    return;
                }

                // EXPANDED is set before AudioService and the broadcast see the playlist, and a
                // requested save then moves the status on to SAVING and SAVED.
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist. notifyExpanded then makes it
                    // currentPlaylist too.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        notifyExpanded(playlist);
                    }
                    if (save) {
                        savePlaylist(playlist, filename);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, originalId);
                }
                return;
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds, so a LOAD or EXPAND has to finish first; a
                // null playlist ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = Audioplayer_1597289062_32b1cb842f_PlaylistManager.getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
                return;
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // CANCEL is handled here because this runs on the main thread right away, while
            // onHandleIntent would see the intent only after the running job ends.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    this.expander.cancel();
                }
                stopSelf();
            }
        }
        // The superclass still queues every intent, CANCEL included; in onHandleIntent the CANCEL
        // branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    private void notifyLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The static playlist is set before the broadcast goes out, so a receiver that calls
            // getCurrentPlaylist gets the new one.
            Audioplayer_1597289062_32b1cb842f_PlaylistManager.setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void notifyExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            Audioplayer_1597289062_32b1cb842f_PlaylistManager.setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }
}
