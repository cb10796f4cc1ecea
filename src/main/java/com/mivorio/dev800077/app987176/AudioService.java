/*
 * Runs one MediaPlayer at a time and keeps the playback state in fields that every path updates
 * together. Control intents reach onStartCommand and go to handlePlay, pause, stop or skip;
 * handlePlay either plays an index of the held playlist or parks the request in the pending fields
 * until deliverPlaylist posts a loaded playlist back to the main thread. prepareTrack builds a
 * fresh player for each track, and that player's listeners drive onTrackPrepared, onTrackCompleted
 * and failTrack, each of which ignores callbacks from a player that has since been replaced. Every
 * state change goes through setState, which also copies the state onto the current playlist.
 * releasePlayer clears currentItem, prepared and streaming together with the player, so those
 * fields only ever describe the player that exists.
 */
package com.mivorio.dev800077.app987176;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays the tracks of the current playlist with a MediaPlayer.
 *
 * Clients bind to it (the binder is a ServiceBinder) to read its state, and start it with the
 * actions below to control playback, so that playback goes on after they unbind. Every change is
 * reported through local broadcasts. Repeat and shuffle follow the playlist's modes.
 *
 * A PLAY intent that names a playlist the service does not hold (PLAYLIST_ID) makes the service
 * send the intent's PLAYLIST_LOAD_INTENT; the playlist manager then hands the loaded playlist to
 * {@link #onPlaylistLoaded} and the requested track starts.
 */
public class AudioService extends Service
{
    /**
     * Preparing covers both an async prepare and the wait for a playlist to load; setState also
     * writes the value to Playlist.playbackState.
     */
    public enum PlaybackState
    {
        Preparing, Playing, Paused, Stopped
    }

    private static final String PREFIX = "com.mivorio.dev800077.app987176.";

    public static final String ACTION_START = PREFIX + "audio.action.START";
    public static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    public static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    public static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    public static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    public static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";

    /**
     * Index of the track to play; without it handlePlay uses the held playlist's current index, or
     * 0 when there is no playlist.
     */
    public static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    /**
     * Read from every action intent and kept in playerType, then echoed in each STATE_CHANGED
     * broadcast.
     */
    public static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    /**
     * Prefix of the playlist manager's own broadcasts; requestPlaylist listens for its
     * PLAYLIST_NOT_LOADED and ERROR actions.
     */
    public static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    /**
     * A PendingIntent that requestPlaylist sends to have the named playlist loaded.
     */
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    /**
     * Carries PlaybackState.name(), a string, not the enum itself.
     */
    public static final String EXTRA_STATE = PREFIX + "extra.STATE";
    public static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    /**
     * All broadcasts are local and carry CATEGORY_DEFAULT (see newBroadcast), so a receiver's
     * filter must include that category to match.
     */
    public static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /** The running service, for the static playlist callbacks of the playlist managers. */
    private static WeakReference<AudioService> instance;
    /**
     * Moves the playlist callbacks, which arrive on a manager's worker thread, onto the main
     * thread where the service's lifecycle and intents are handled.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Where (in ms) the next prepared track starts; used once, then reset to 0. The screens set
     * it to 0 before each play request.
     */
    public int startPosition;

    private LocalBroadcastManager broadcastManager;
    private AudioManager audioManager;
    private MediaPlayer mediaPlayer;
    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;
    /** The track that the player holds (prepared or being prepared); null when stopped. */
    private AudioItem currentItem;
    private String nowPlayingText = "";
    /**
     * True from onPrepared until releasePlayer; duration, position and seeks are only read or done
     * while it is set.
     */
    private boolean prepared;
    /**
     * Set in setDataSource only for http or https URIs; an asset or a cached local copy leaves it
     * false.
     */
    private boolean streaming;
    /** Set by a pause request while the track is still being prepared. */
    private boolean pauseWhenPrepared;
    /** Resume when the audio focus comes back after a short loss. */
    private boolean autoResume;
    /**
     * requestFocus skips the request while this is true, so focus is asked for once until
     * abandonFocus or a permanent loss clears it.
     */
    private boolean hasAudioFocus;
    /**
     * Last player type sent with an action; intents without the extra keep it.
     */
    private int playerType;

    // A play request that waits for its playlist to be loaded
    private String pendingPlaylistId;
    /**
     * -1 whenever no request is waiting.
     */
    private int pendingTrackIndex = -1;
    /**
     * Registered only when the play intent named a manager prefix; cancelPendingPlay unregisters
     * it.
     */
    private BroadcastReceiver pendingLoadReceiver;

    // The cache service tells where a downloaded track is stored
    private AudioCacheService cacheService;
    /**
     * Result of bindService; onDestroy unbinds only when this is true.
     */
    private boolean cacheBound;

    private final ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The cache service's binder is a ServiceBinder as well; the service it refers to is
            // taken as the AudioCacheService.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // With a null cacheService, setDataSource skips the cache lookup and opens the track's
            // URL.
            cacheService = null;
        }
    };

    private final AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener()
    {
        @Override
        public void onAudioFocusChange(int focusChange)
        {
            switch (focusChange)
            {
                // A transient loss that paused playback set autoResume, so playback resumes here;
                // any other gain only records that focus is held.
                case AudioManager.AUDIOFOCUS_GAIN:
                    hasAudioFocus = true;
                    if (autoResume && state == PlaybackState.Paused)
                        resume();
                    autoResume = false;
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // No ducking is done: a lower-volume loss pauses like any transient loss, and
                // hasAudioFocus stays true, so resume() won't ask for focus again.
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    if (state == PlaybackState.Playing)
                    {
                        pause();
                        // Set only when something was actually playing, so a track that was
                        // already paused stays paused when focus returns.
                        autoResume = true;
                    }
                    break;
                // A permanent loss: focus must be asked for again, which the next resume() does
                // through requestFocus.
                case AudioManager.AUDIOFOCUS_LOSS:
                    hasAudioFocus = false;
                    autoResume = false;
                    if (state == PlaybackState.Playing)
                        pause();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Called by a playlist manager (on its worker thread) when it has read a playlist. A play
     * request waiting for this playlist starts now.
     */
    public static void onPlaylistLoaded(final Playlist playlist)
    {
        deliverPlaylist(playlist);
    }

    /**
     * Called by a playlist manager (on its worker thread) with the playlist as it was before the
     * expansion. A play request waiting for this playlist starts on it; the screens then hand the
     * expanded playlist to the service, which keeps the playing track.
     */
    public static void onPlaylistExpanded(final Playlist playlist)
    {
        deliverPlaylist(playlist);
    }

    /**
     * A null playlist is dropped; one that arrives after the service is gone, or with no matching
     * request, has no effect.
     */
    private static void deliverPlaylist(final Playlist playlist)
    {
        if (playlist == null)
            return;
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // instance is a weak reference, so the service may already be collected or
                // destroyed when this runs.
                AudioService service = instance != null ? instance.get() : null;
                if (service != null)
                    service.onPendingPlaylist(playlist);
            }
        });
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Set first so the static playlist callbacks can reach this service.
        instance = new WeakReference<AudioService>(this);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Flags 0: the cache service is not created for this, only used while it runs.
        cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, 0);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind returns a new ServiceBinder around this service; clients call the public
        // getters through it.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A restart without intent, or an intent without action, goes straight to the stop check
        // below.
        String action = intent != null ? intent.getAction() : null;

        if (action != null)
        {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            if (ACTION_PLAY.equals(action))
                handlePlay(intent);
            else if (ACTION_PAUSE.equals(action))
            {
                // A user pause cancels a focus-based resume, so regaining focus won't restart
                // playback.
                autoResume = false;
                pause();
            }
            else if (ACTION_STOP.equals(action))
                stop();
            else if (ACTION_NEXT.equals(action))
                skip(true);
            else if (ACTION_PREVIOUS.equals(action))
                skip(false);
        }
        // START (or a restart without intent) only makes the service run; a stopped one ends its
        // started state, bound clients keep it alive.
        if (state == PlaybackState.Stopped && pendingPlaylistId == null)
            stopSelf(startId);
        // The system does not restart the service with its old intent after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        // Cancelled first so the load receiver is unregistered and a late playlist finds no
        // request.
        cancelPendingPlay();
        releasePlayer();
        abandonFocus();
        // The playlist object can still be held by screens, so it is marked Stopped for them.
        if (playlist != null)
            playlist.playbackState = PlaybackState.Stopped;
        state = PlaybackState.Stopped;
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        cacheService = null;
        // Cleared only if it still points here, so a newer service created meanwhile keeps its own
        // reference.
        if (instance != null && instance.get() == this)
            instance = null;
        super.onDestroy();
    }

    // Actions, for clients that build the control intents

    public String getPlayAction()
    {
        return ACTION_PLAY;
    }

    public String getPauseAction()
    {
        return ACTION_PAUSE;
    }

    public String getStopAction()
    {
        return ACTION_STOP;
    }

    public String getNextAction()
    {
        return ACTION_NEXT;
    }

    public String getPreviousAction()
    {
        return ACTION_PREVIOUS;
    }

    // State

    public Playlist getPlaylist()
    {
        return playlist;
    }

    /**
     * Makes this the current playlist. The track being played goes on; it is marked on the new
     * playlist when that playlist's current track is the same.
     */
    public void setPlaylist(Playlist newPlaylist)
    {
        // The same object again changes nothing, so its playbackState is not reset.
        if (newPlaylist == playlist)
            return;
        // The old playlist is no longer played, so it drops its state.
        if (playlist != null)
            playlist.playbackState = PlaybackState.Stopped;
        playlist = newPlaylist;
        if (playlist != null)
        {
            // Example: with track B playing, a reloaded playlist whose current item is B gets
            // Playing; if its current item is A it gets Stopped, while B still plays.
            playlist.playbackState = currentItem != null && currentItem.isSameAs(playlist.getCurrentItem())
                    ? state
                    : PlaybackState.Stopped;
        }
    }

    public PlaybackState getPlaybackState()
    {
        return state;
    }

    /** @return the track that the player holds, or null when nothing is loaded. */
    public AudioItem getCurrentItem()
    {
        return currentItem;
    }

    public String getNowPlayingText()
    {
        return nowPlayingText;
    }

    public boolean isPlaying()
    {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused()
    {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped()
    {
        return state == PlaybackState.Stopped;
    }

    /** @return whether the current track is read from the network rather than a local file. */
    public boolean isStreaming()
    {
        return currentItem != null && streaming;
    }

    /** @return whether a track is prepared, so that its duration and position are known. */
    public boolean isTrackLoaded()
    {
        return mediaPlayer != null && prepared;
    }

    /** @return the current track's length in ms, or -1 when there is none. */
    public int getDuration()
    {
        // -1 separates an unknown length from a zero-length track.
        return isTrackLoaded() ? mediaPlayer.getDuration() : -1;
    }

    /** @return the playback position in ms, or -1 when no track is loaded. */
    public int getCurrentPosition()
    {
        return isTrackLoaded() ? mediaPlayer.getCurrentPosition() : -1;
    }

    /** Moves the loaded track to the position (ms); POSITION_CHANGED reports it. */
    public void seekTo(int position)
    {
        // A seek before preparation is dropped, not queued; startPosition is what places a track
        // that is still to be prepared.
        if (isTrackLoaded())
            mediaPlayer.seekTo(position);
    }

    public void setAutoResume(boolean autoResume)
    {
        // The focus listener clears this on any gain or permanent loss, and a pause or stop action
        // clears it too.
        this.autoResume = autoResume;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode)
    {
        // Without a playlist the mode is dropped and getRepeatMode reports OFF.
        if (playlist != null)
            playlist.repeatMode = repeatMode;
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    // Playback

    private void handlePlay(Intent intent)
    {
        // For a playlist still to be loaded, the default index comes from the playlist held now.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);

        // A newer play request replaces any request that waits for a playlist.
        cancelPendingPlay();
        // Only a named playlist that differs from the held one is loaded; with no id the held
        // playlist plays, and play() reports an error if there is none.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id)))
        {
            requestPlaylist(intent, playlistId, index);
            return;
        }
        play(index);
    }

    /** Sends the intent's load request and keeps the play request until the playlist arrives. */
    private void requestPlaylist(Intent intent, String playlistId, int index)
    {
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        String title = intent.getStringExtra(EXTRA_TITLE);

        // reportError also stops any track that is playing.
        if (loadIntent == null)
        {
            reportError(getString(R.string.error_no_playlist));
            return;
        }
        // The old track is released before waiting, so nothing keeps playing under the new title.
        releasePlayer();
        // The held playlist is not the one being played any more
        setPlaylist(null);
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        String managerPrefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        // Without a prefix there is no failure receiver; the request waits until a matching
        // playlist, another play request or a stop.
        if (managerPrefix != null && managerPrefix.length() > 0)
        {
            // The manager reports a playlist it cannot load with these broadcasts
            IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(managerPrefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            pendingLoadReceiver = new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent received)
                {
                    // Ignores a broadcast that comes after the request was met or cancelled.
                    if (pendingPlaylistId != null)
                    {
                        cancelPendingPlay();
                        reportError(getString(R.string.error_no_playlist));
                    }
                }
            };
            broadcastManager.registerReceiver(pendingLoadReceiver, filter);
        }
        setNowPlayingText(title != null ? title : "");
        // While the playlist loads there is no player, so a pause in this state does nothing.
        setState(PlaybackState.Preparing);
        try
        {
            // The playlist comes back through onPlaylistLoaded or onPlaylistExpanded, posted to
            // the main thread.
            loadIntent.send();
        }
        catch (PendingIntent.CanceledException e)
        {
            cancelPendingPlay();
            reportError(getString(R.string.error_no_playlist));
        }
    }

    private void onPendingPlaylist(Playlist loaded)
    {
        // A playlist with another id, or one arriving with no request waiting, is ignored.
        if (pendingPlaylistId == null || !pendingPlaylistId.equals(loaded.id))
            return;
        // Kept before cancelPendingPlay resets pendingTrackIndex to -1.
        int index = pendingTrackIndex;
        cancelPendingPlay();
        setPlaylist(loaded);
        play(index);
    }

    private void cancelPendingPlay()
    {
        pendingPlaylistId = null;
        pendingTrackIndex = -1;
        if (pendingLoadReceiver != null)
        {
            broadcastManager.unregisterReceiver(pendingLoadReceiver);
            pendingLoadReceiver = null;
        }
    }

    /** Plays the playlist's track at index; a paused track that is asked for again resumes. */
    private void play(int index)
    {
        // An unknown index stops any playback through reportError.
        if (playlist == null || !playlist.isValidIndex(index))
        {
            reportError(getString(R.string.error_could_not_get_selected_item));
            return;
        }
        AudioItem item = playlist.getItem(index);
        // The index becomes current even when the same track is already loaded.
        playlist.setCurrentIndex(index);
        // Example: track 3 paused and play(3) asked again resumes where it was instead of
        // preparing track 3 anew.
        if (mediaPlayer != null && item.isSameAs(currentItem) && state != PlaybackState.Stopped)
        {
            // The track is already loaded: a paused one resumes, one being prepared starts
            pauseWhenPrepared = false;
            if (state == PlaybackState.Paused)
                resume();
            else
                setState(state);
            return;
        }
        prepareTrack(item);
    }

    private void prepareTrack(AudioItem item)
    {
        // releasePlayer clears currentItem, so the new item is set after it.
        releasePlayer();
        currentItem = item;
        streaming = false;
        pauseWhenPrepared = false;

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // A partial wake lock keeps the CPU running while the screen is off; it needs the
        // WAKE_LOCK permission.
        mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
        {
            @Override
            public void onPrepared(MediaPlayer mp)
            {
                onTrackPrepared(mp);
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {
            @Override
            public void onCompletion(MediaPlayer mp)
            {
                // Callbacks from a player that was released or replaced are ignored.
                if (mp == mediaPlayer)
                    onTrackCompleted();
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener()
        {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra)
            {
                if (mp == mediaPlayer)
                    failTrack();
                // Returning true marks the error as handled, so the player does not also call the
                // completion listener.
                return true;
            }
        });
        mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener()
        {
            @Override
            public void onSeekComplete(MediaPlayer mp)
            {
                // Only seeks on a prepared player are reported, including the startPosition seek
                // made in onTrackPrepared.
                if (mp == mediaPlayer && prepared)
                {
                    Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
                    intent.putExtra(EXTRA_SEEK_POSITION, mp.getCurrentPosition());
                    broadcastManager.sendBroadcast(intent);
                }
            }
        });

        // Falls back to the URL when the title is null or empty.
        setNowPlayingText(item.title != null && item.title.length() > 0 ? item.title : item.url);
        // TRACK_CHANGED goes out before STATE_CHANGED; currentItem already holds the new track by
        // then.
        broadcastManager.sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
        setState(PlaybackState.Preparing);
        try
        {
            setDataSource(item);
            // prepareAsync returns at once; onPrepared or onError follows later.
            mediaPlayer.prepareAsync();
        }
        catch (IOException | RuntimeException e)
        {
            // A missing asset or a bad path ends the track the same way as a playback error.
            e.printStackTrace();
            failTrack();
        }
    }

    /**
     * An asset is read from the app's assets under the playlist's folder. A remote file that the
     * cache holds is played from its local copy; anything else is opened by its URL or path.
     */
    private void setDataSource(AudioItem item) throws IOException
    {
        if (item.isAsset())
        {
            String folder = playlist != null ? playlist.folder : null;
            // Example: folder "music" and url "a.mp3" open "music/a.mp3"; with no folder, "a.mp3"
            // is opened.
            String path = folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url;
            // openFd only works for assets stored uncompressed and throws IOException for others;
            // the descriptor covers the asset's offset and length inside the package.
            AssetFileDescriptor descriptor = getAssets().openFd(path);
            try
            {
                mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            }
            finally
            {
                // The player does not need the descriptor once setDataSource returns, so it is
                // closed at once.
                descriptor.close();
            }
            return;
        }
        String url = item.url;
        if (item.isDownloadable() && cacheService != null && cacheService.isDownloaded(url))
        {
            String path = cacheService.getFilePath(url);
            // A cache record whose file is gone falls through to the URL.
            if (path.length() > 0 && new File(path).exists())
            {
                mediaPlayer.setDataSource(path);
                return;
            }
        }
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        // Only http and https count as streaming; content or file URIs don't.
        streaming = "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
        // A URL without a scheme is opened as a plain file path.
        if (scheme == null)
            mediaPlayer.setDataSource(url);
        else
            mediaPlayer.setDataSource(this, uri);
    }

    private void onTrackPrepared(MediaPlayer mp)
    {
        if (mp != mediaPlayer)
            return;
        prepared = true;
        // Applied once, then cleared whether or not it was used.
        if (startPosition > 0)
            mp.seekTo(startPosition);
        startPosition = 0;
        // A pause asked for while preparing leaves the track paused, without taking audio focus.
        if (pauseWhenPrepared)
        {
            pauseWhenPrepared = false;
            setState(PlaybackState.Paused);
            return;
        }
        resume();
    }

    /** Starts or continues the prepared track. */
    private void resume()
    {
        // Called before preparation, for example from the focus listener, it does nothing.
        if (!isTrackLoaded())
            return;
        // Focus is only asked for when it isn't already held.
        requestFocus();
        mediaPlayer.start();
        setState(PlaybackState.Playing);
    }

    private void pause()
    {
        if (state == PlaybackState.Playing && isTrackLoaded())
        {
            mediaPlayer.pause();
            setState(PlaybackState.Paused);
        }
        else if (state == PlaybackState.Preparing && mediaPlayer != null)
        {
            pauseWhenPrepared = true;
        }
    }

    private void stop()
    {
        cancelPendingPlay();
        autoResume = false;
        releasePlayer();
        abandonFocus();
        setState(PlaybackState.Stopped);
        setNowPlayingText("");
        // Ends the started state; the service is destroyed once no client is bound.
        stopSelf();
    }

    /** Next or previous track of the play order; while stopped only the current track moves. */
    private void skip(boolean forward)
    {
        if (playlist == null)
            return;
        // Both return false when there is no track to move to.
        boolean moved = forward ? playlist.next(Playlist.AdvanceReason.MANUAL) : playlist.previous();
        // Example: on the first track, Previous returns false and the track restarts from 0
        // instead of stopping.
        if (!moved && (state == PlaybackState.Playing || state == PlaybackState.Paused) && isTrackLoaded())
        {
            // No track before the first one (or after the last one): restart this one
            mediaPlayer.seekTo(0);
            return;
        }
        if (state == PlaybackState.Stopped)
            broadcastManager.sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
        else if (moved)
            prepareTrack(playlist.getCurrentItem());
    }

    /** At the end of a track: the same track again, the next one, or stop after the last one. */
    private void onTrackCompleted()
    {
        if (playlist == null)
        {
            stop();
            return;
        }
        // Repeat-one restarts the same player without preparing again, so no track or state
        // broadcast is sent.
        if (playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK && isTrackLoaded())
        {
            mediaPlayer.seekTo(0);
            mediaPlayer.start();
            return;
        }
        // next() wraps around only when all tracks repeat
        if (playlist.next(Playlist.AdvanceReason.MANUAL))
            prepareTrack(playlist.getCurrentItem());
        else
            stop();
    }

    private void failTrack()
    {
        // The name is taken before releasePlayer clears currentItem.
        AudioItem item = currentItem;
        String name = item != null ? (item.title != null && item.title.length() > 0 ? item.title : item.url) : "";
        releasePlayer();
        abandonFocus();
        setState(PlaybackState.Stopped);
        // The state is already Stopped here, so reportError only broadcasts the message.
        reportError(getString(R.string.audio_error_playing, name));
    }

    private void releasePlayer()
    {
        if (mediaPlayer != null)
        {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // These flags describe the player, so they are cleared even when there was none.
        prepared = false;
        streaming = false;
        currentItem = null;
    }

    private void requestFocus()
    {
        if (!hasAudioFocus && audioManager != null)
        {
            // A denied request leaves hasAudioFocus false, so the next resume asks again.
            hasAudioFocus = audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }
    }

    private void abandonFocus()
    {
        if (hasAudioFocus && audioManager != null)
            audioManager.abandonAudioFocus(focusListener);
        // Reset unconditionally so the next resume() asks for focus.
        hasAudioFocus = false;
    }

    // Broadcasts

    private Intent newBroadcast(String action)
    {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void setState(PlaybackState newState)
    {
        state = newState;
        // The playlist copy is written before the broadcast, so receivers reading it see the new
        // state.
        if (playlist != null)
            playlist.playbackState = newState;
        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(intent);
    }

    private void setNowPlayingText(String text)
    {
        // Null becomes "", so clients always receive a string.
        nowPlayingText = text != null ? text : "";
        Intent intent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        broadcastManager.sendBroadcast(intent);
    }

    /** Stops (if needed) and reports the message; the state change goes out before the error. */
    private void reportError(String message)
    {
        // An error while stopped, such as a bad index with nothing loaded, only sends the message.
        if (state != PlaybackState.Stopped)
        {
            releasePlayer();
            abandonFocus();
            setState(PlaybackState.Stopped);
        }
        Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }
}
