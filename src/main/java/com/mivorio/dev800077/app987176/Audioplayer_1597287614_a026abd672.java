/*
 * Shows a playlist as a track list with a play bar and controls playback by sending intents to a
 * bound AudioService, updating the UI from its local broadcasts. onStart binds the audio and cache
 * services and registers the receivers; onStop saves, cancels, unbinds and unregisters, so UI code
 * must tolerate a null audioService or cacheService. The playlist comes either from resource
 * arrays or from the playlist manager service, whose LOAD, EXPAND and SAVE replies replace the
 * shared playlist field. Shuffle and repeat modes persist in preferences, and the context menu
 * drives track info, sharing, sound setting and cache downloads.
 */
package com.mivorio.dev800077.app987176;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist.
 *
 * Handles both bundled and on-line tracks.
 */
public class Audioplayer_1597287614_a026abd672 extends MivorioActivity
        implements View.OnClickListener,
            TrackListAdapter.ItemClickListener,
            TrackListAdapter.ContextMenuListener {
    private AudioCacheApi cacheApi = null;

    // Blinks the current time while playback is paused
    private ThrottledRunnable blinkTimer = new ThrottledRunnable(new Runnable() {
        @Override
        public void run() {
            // timerVisible holds the visibility to apply on this tick and is then flipped, so
            // successive ticks alternate. Nothing happens until setCurrentTime or refreshPlayerUi
            // has looked up currentTimeView.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timerVisible ? View.VISIBLE : View.INVISIBLE);
                timerVisible = !timerVisible;
            }
        }
    });

    /**
     * A self-rescheduling poll: each run copies the service position into the seek bar and time
     * label, then posts itself again one second later only while isPlaying is true. The loop
     * therefore ends on its own after a pause or stop. refreshPlayerUi starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int trackPosition = audioService.getCurrentPosition();
                    // -1 is the service's "no position" value. The label shows 0:00 rather than
                    // formatting a negative time, and the SeekBar clamps the progress to its
                    // minimum.
                    if (trackPosition != -1) {
                        seekBar.setProgress(trackPosition);
                        setCurrentTime(TimeFormatter.format(trackPosition));
                    } else {
                        seekBar.setProgress(trackPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    // Broadcast receiver for the player
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Receives the audio service's local broadcasts, registered in onStart for five
            // actions and unregistered in onStop.
            final String action = intent.getAction();

            // Ignore notifications if nothing is playing from this playlist
            if (!isPlayingThisPlaylist())
                return;

            if ("com.mivorio.dev800077.app987176.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev800077.app987176.extra.STATE");

                // The STATE extra carries a PlaybackState enum name, so the sender must supply a
                // valid name or valueOf throws.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    // A new track is loading. The title comes from the service, and the pause
                    // button shows as soon as loading starts. The bar and time reset to zero
                    // because no duration is known yet.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        // The title is blanked unless it is the no-track placeholder, so the
                        // placeholder survives but any track title or error text is cleared.
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // refreshPlayerUi re-reads duration and position and restarts
                        // progressUpdater, which stopped itself while not playing.
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        // progressUpdater stops by itself on its next run because isPlaying is now
                        // false, so only the blinking needs starting.
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }
                // Every state change rebinds the whole list so the rows are drawn against the
                // service's new state.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev800077.app987176.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is in the same units as the seek bar's max, which
                    // refreshPlayerUi sets from getDuration. A missing extra moves the bar to 0.
                    final int position = intent.getIntExtra("com.mivorio.dev800077.app987176.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev800077.app987176.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev800077.app987176.extra.NOW_PLAYING_TEXT");

                // Empty or missing text becomes the no-track placeholder. While the service is
                // stopped and a real title is showing, the incoming text is replaced by "", which
                // matches the Stopped branch above.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev800077.app987176.broadcast.TRACK_CHANGED".equals(action)) {
                // Ignore
            } else if ("com.mivorio.dev800077.app987176.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev800077.app987176.extra.ERROR_MESSAGE");

                // A null error message leaves the current title as it is.
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Broadcast receiver for the Set Ringtone service
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Broadcast receiver for the Playlist Manager
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Receives the playlist manager's replies to the LOAD, EXPAND and SAVE requests that
            // this activity sends.
            final String action = intent.getAction();

            if ("com.mivorio.dev800077.app987176.Audioplayer_1597287614_a026abd672.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service's playlist is replaced only when the service has none or already
                // holds this playlist. A different playlist that is playing is never taken over.
                // With no service at all the flag is false, which also guards the setPlaylist call
                // below.
                boolean updateServicePlaylist = true;

                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateServicePlaylist = false;
                }
                // Both modes are read before playlist is replaced, because their fallback consults
                // the current playlist. They then overwrite the loaded playlist's own modes, so
                // the user's current choice wins over whatever was saved.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audioplayer_1597287614_a026abd672_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Callers have already assigned playlist, so transferPlaybackState compares
                    // the service's copy against the new list and moves the playing track's index
                    // into it.
                    transferPlaybackState(playlist);
                    updateTrackList();
                    updateModeIcons();
                    // Writes the just-loaded playlist back through the manager's SAVE action.
                    savePlaylist();
                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlayerUi();
                    // refreshPlayerUi always stops the blinking, so it is restarted here if this
                    // playlist is paused.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev800077.app987176.Audioplayer_1597287614_a026abd672.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The manager reported that no saved playlist was loaded, so the list is rebuilt
                // by expansion, which also starts the refresh spinner.
                expandPlaylist();
            } else if ("com.mivorio.dev800077.app987176.Audioplayer_1597287614_a026abd672.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as PLAYLIST_LOADED, but without saving, since expandPlaylist asks the
                // manager to save after expanding, and without refreshing the player UI.
                boolean updateServicePlaylist = true;

                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateServicePlaylist = false;
                }
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audioplayer_1597287614_a026abd672_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    transferPlaybackState(playlist);
                    updateTrackList();
                    updateModeIcons();
                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner is stopped even when no expanded playlist could be fetched from the
                // manager.
                stopRefreshSpinner();
            } else if ("com.mivorio.dev800077.app987176.Audioplayer_1597287614_a026abd672.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Ignore
            } else if ("com.mivorio.dev800077.app987176.Audioplayer_1597287614_a026abd672.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusString = intent.getStringExtra("com.mivorio.dev800077.app987176.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    // STATUS carries a PlaylistStatus name. Only ERROR_EXPANDING has an effect: it
                    // ends the spinner that expandPlaylist started.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /** Handles binding to the audio service. */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder exposes the service through serviceRef. Later steps check audioService
            // for null before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Pick up the now-playing state and pass the current playlist to the service
            refreshPlayerUi();
            // refreshPlayerUi stops the blinking, so it is restarted when this playlist is already
            // paused at connect time.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // Reconciles the two playlists. If the service holds a non-empty copy of this same
            // playlist, the activity adopts the service's object, which keeps its current index
            // and state, and points the adapter at it. An empty or missing service playlist is
            // replaced by ours. A different non-empty playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        TrackListAdapter trackListAdapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (trackListAdapter != null) {
                            trackListAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // autoPlayTrack comes from the launching intent's AutoPlayTrack extra, where -1
                // means none. It is consumed here once and also cancels a pending refresh start.
                if (autoPlayTrack >= 0) {
                    // The playlist has just been loaded - play the specified track.
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    // The playlist has just been loaded after a refresh. Start playing at
                    // the first track.
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
            // The icons are refreshed after connecting because the mode getters may fall back to
            // the service's modes.
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /** Handles binding to the cache service. */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The cache file calls run before the sync task starts, so the task sees the cache
            // state they leave.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audioplayer_1597287614_a026abd672_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // The task is not an inner instance, so it reaches the activity through this field.
            // onStop cancels it.
            cacheSyncTask.activity = Audioplayer_1597287614_a026abd672.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheApi = null;
        }
    };

    /**
     * Static, so one checker is shared by every instance. isParentReachable asks it whether the
     * "material" theme applies.
     */
    private static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();

    /**
     * Inflated when dialog 2 is first created. It is read when filling the dialog and when saving
     * the scroll offset.
     */
    private View trackInfoView;

    /**
     * Vertical scroll of the info dialog's description, saved in onSaveInstanceState and applied
     * with a posted scrollTo. A newly shown info dialog resets it to 0.
     */
    int trackInfoScrollY;

    /**
     * The info dialog's texts, filled by fillTrackInfo and saved in instance state so the dialog
     * can be refilled after recreation. A null or empty value hides that section's heading, rule
     * and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // If track info is being fetched, this is the pending track info item
    AudioItem pendingItem;

    // The metadata retrieval task, used to cancel it if the dialog is dismissed
    TrackInfoTask trackInfoTask;

    /**
     * isNewHtml compares a stream URL with this value. A match skips the HTML fetch and shows the
     * dialog with an empty result. It survives recreation under the LastBad7Html key.
     */
    volatile String lastBadHtml;

    // Members
    private final Handler handler = new Handler();
    /**
     * Null when the menu has not been created yet or has no refresh action. startRefreshSpinner
     * then only records the request in startProgressWhenReady.
     */
    private MenuItem refreshItem;
    private Playlist playlist;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Set when the spinner is asked for before refreshItem exists. onCreateOptionsMenu starts the
     * spinner once the item is available. The value is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * True only for expandable playlists. It decides whether the refresh menu item is kept.
     */
    private boolean needRefreshAction;
    /**
     * True from showing the info dialog until its OK or cancel. Saved in instance state, and while
     * it is true onCreate loads the saved playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * -1 until onCreate asks AppConfig. It is used to look up the app name for the share text.
     */
    int themeId = -1;
    private Toast toast = null;
    private int toolbarColor;
    private int displayRotation = -1;
    /**
     * Index from the AutoPlayTrack intent extra, where -1 means no track is waiting. It is
     * consumed either on service connect or when the track list is rebuilt.
     */
    private int autoPlayTrack = -1;
    private boolean retainingInstance;

    // Player support
    private AudioService audioService;
    /**
     * Set from the bindService return value in onStart, so a failed bind leaves it false and the
     * next onStart tries again.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * Replaced by applyToolbarColors when the theme defines a toolbar theme or a swatch supplies
     * an accent. It tints the main controls and the active mode icons.
     */
    private int accentColor = 0xDFFFFFFF;
    /**
     * Tint for the shuffle and repeat icons while their mode is off. It is derived from the
     * toolbar background and the accent.
     */
    private int iconColor = 0xDFFFFFFF;
    private LocalBroadcastManager broadcastManager;
    private boolean serviceBound = false;
    /**
     * Guards against a second bindService while the first is still waiting for onServiceConnected.
     * It is cleared with serviceBound in onStop.
     */
    private boolean bindRequested = false;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Gates for the context menu entries and the share action. They are checked both when building
     * the menu and again when an entry is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Visibility to apply on the blink timer's next tick.
     */
    private boolean timerVisible = false;

    /**
     * Views are looked up lazily and cached. onStop drops trackTitleView and seekBar so they are
     * found again after restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Preference keys
    private static final String PREF_KEY_PLAYLIST_MODE     = "PLAYLIST_MODE";           // String
    private static final String PREF_KEY_REPEAT_MODE       = "REPEAT_MODE";             // String

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return themeChecker.matches(this, "material");
    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private boolean playlistIsExpandable;
    private boolean refreshPending;

    /**
     * Carries a sound-setting request across the permission dialogs and the system settings
     * screen. -1 in either field means no request is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingItemIndex = -1;
    /**
     * These three values double as the runtime permission request codes, so
     * onRequestPermissionsResult can tell which sound type was asked for.
     */
    static final int PERMISSION_TYPE_RINGTONE      = 1;
    static final int PERMISSION_TYPE_NOTIFICATION  = 2;
    static final int PERMISSION_TYPE_ALARM         = 3;
    /**
     * Activity request code for the system write-settings screen. onActivityResult checks for it.
     */
    static final int REQUEST_WRITE_SETTINGS        = 50;

    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audioplayer_1597287614_a026abd672 activity;

        @Override
        protected Boolean doInBackground(Void... nulls) {
            boolean downloadListChanged = false;

            if (activity.playlist != null && activity.cacheService != null) {
                // When storageAvailable is false, every downloaded entry is treated as missing and
                // is reset.
                boolean storageAvailable = NetworkChecker.isConnected();
                boolean autoQueue = NetworkChecker.canAutoDownload();

                if (activity.audioService != null) {
                    // playingItem only matters together with playlistIsPlaying. Both must hold
                    // before an item counts as the one being played.
                    boolean playlistIsPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem playingItem = playlistIsPlaying
                                        ? activity.audioService.getCurrentItem()
                                        : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    for (int item = 0; item < itemCount && !isCancelled(); item++) {
                        AudioItem audioItem = activity.playlist.getItem(item);

                        if (audioItem == null)
                            continue;

                        String url = audioItem.url;
                        boolean currentItem = audioItem.isSameAs(playingItem);

                        // The downloaded flag and the DOWNLOADED state can disagree. A set flag
                        // whose file is gone is cleared. A DOWNLOADED state without the flag
                        // becomes the flag if the file exists, and NONE otherwise.
                        if (activity.cacheService.isTracked(url)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                            if (cacheItem.downloaded) {
                                // Check the file still exists, since the cache state may be stale
                                if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                    activity.cacheService.setDownloaded(url, false);
                                    downloadListChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.DownloadState.DOWNLOADED) {
                                if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.cacheService.setDownloaded(url, true);
                                } else {
                                    // File gone
                                    activity.cacheService.setState(url, CacheItem.DownloadState.NONE);
                                }
                                downloadListChanged = true;
                            }
                            CacheItem.DownloadState state = cacheItem.state;
                            // With automatic downloads allowed, a QUEUED, downloadable, non-stream
                            // item is started. Otherwise a PLAYING or STREAMING mark on an item
                            // that is no longer the service's current one drops to STOPPED.
                            if (autoQueue && state == CacheItem.DownloadState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.source.isStream()) {
                                    activity.cacheService.downloadAudio(audioItem.url);
                                }
                            } else if ((state == CacheItem.DownloadState.PLAYING || state == CacheItem.DownloadState.STREAMING)
                                    && (!playlistIsPlaying || !currentItem)) {
                                // The item is no longer being played
                                activity.cacheService.setState(url, CacheItem.DownloadState.STOPPED);
                                downloadListChanged = true;
                            }
                        }
                        // This also runs for URLs the cache does not track yet. The state is
                        // STREAMING or PLAYING while playing and PAUSED while paused. A stopped
                        // service skips the write through continue.
                        if (playlistIsPlaying && currentItem) {
                            CacheItem.DownloadState state;

                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    state = CacheItem.DownloadState.STREAMING;
                                } else {
                                    state = CacheItem.DownloadState.PLAYING;
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                state = CacheItem.DownloadState.PAUSED;
                            }
                            activity.cacheService.setState(url, state);
                            downloadListChanged = true;
                        }
                    }
                } else {
                    // With no audio service bound, only the file checks run, and the play states
                    // are left untouched.
                    int itemCount = activity.playlist.size();
                    for (int item = 0; item < itemCount && !isCancelled(); item++) {
                        AudioItem audioItem = activity.playlist.getItem(item);

                        if (audioItem == null)
                            continue;

                        String url = audioItem.url;
                        if (activity.cacheService.isTracked(url)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                            if (cacheItem.downloaded) {
                                // A downloaded entry whose file still exists needs no write and
                                // does not count as a change.
                                if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.cacheService.setDownloaded(url, false);
                            } else {
                                if (cacheItem.state != CacheItem.DownloadState.DOWNLOADED) {
                                    continue;
                                }
                                if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.cacheService.setDownloaded(url, true);
                                } else {
                                    activity.cacheService.setState(url, CacheItem.DownloadState.NONE);
                                }
                            }
                            downloadListChanged = true;
                        }
                    }
                }
            }

            return downloadListChanged;
        }

        @Override
        protected void onPostExecute(Boolean needUpdate) {
            // A cancelled task or an unchanged cache skips the redraw, and so does a recycler that
            // no longer exists.
            if (!isCancelled() && needUpdate && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    private CacheSyncTask cacheSyncTask;

    private String statusText;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1597287614_a026abd672_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Called when the activity is first created.
     *
     * @param savedInstanceState    If non-{@code null}, previously saved state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1597287614_a026abd672_activity_title);
        boolean gettingInfo;

        ViewStub stub = findViewById(R.id.music_controls);
        // The controls are inflated into the stub. If inflation returns nothing, the stub is
        // hidden.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID keeps the inflated root's id from its own layout.
            // onToolbarSwatchReady looks it up as R.id.music_controls.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Button (icon) click handlers
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The recycler starts with no adapter. updateTrackList creates the adapter once a playlist
        // exists.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = AppConfig.getThemeId(this);
        }
        // Restore the saved instance state
        if (savedInstanceState != null) {
            gettingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved pendingItem means a metadata fetch was running. It counts as getting info,
            // which affects the maximum age chosen for loading the saved playlist below.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The restored title is applied at once so the play bar is not blank while the service
            // connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingInfo = false;
        }

        // Check if there is an intent passed that specifies a track to start playing.
        final Intent startIntent = getIntent();
        if (startIntent != null) {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        // Starts false on every create, so a refresh started before recreation does not trigger
        // playback.
        refreshPending = false;
        if (!Audioplayer_1597287614_a026abd672_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandability is decided from the track type and file arrays. Expandable lists load
            // asynchronously through the manager, and the other lists are built right here.
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1597287614_a026abd672_track_types, R.array.Audioplayer_1597287614_a026abd672_track_files);

            if (playlistIsExpandable) {
                needRefreshAction = true;
                // One day is the maximum age when starting fresh. While the
                // track info dialog is showing or a fetch is pending, 0 is passed instead.
                loadSavedPlaylist(!showingTrackInfo && !gettingInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Playlist is built from the resource arrays
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audioplayer_1597287614_a026abd672/playlist_0";
                Playlist.PlaylistExpander loaded = expander.fromResources(this,
                        R.array.Audioplayer_1597287614_a026abd672_track_files,
                        R.array.Audioplayer_1597287614_a026abd672_track_titles,
                        R.array.Audioplayer_1597287614_a026abd672_track_descriptions,
                        R.array.Audioplayer_1597287614_a026abd672_track_types);
                // The same key, type and id are used by expandPlaylist, so both paths describe one
                // playlist. The modes come from the saved preferences.
                loaded.type = Playlist.PlaylistType.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.id = getClass().getName();

                playlist = loaded.build();
                updateTrackList();
            }
        } else {
            // The manager is busy, so after recreation both flags come from saved state, and only
            // a fresh start recomputes them.
            if (savedInstanceState == null) {
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1597287614_a026abd672_track_types, R.array.Audioplayer_1597287614_a026abd672_track_files);
            }
            // If the PlaylistManager is expanding this playlist, force the refresh icon
            // to show progress.
            if (Audioplayer_1597287614_a026abd672_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        // Makes the hardware volume keys adjust music volume while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Initialize tool bar colors
        applyToolbarColors(-1);
    }

    private void applyToolbarColors(int newAccentColor) {
        int iconBaseColor;

        // -1 means the accent is derived as the contrast color of the toolbar theme's background.
        // Without a toolbar theme, accentColor keeps its earlier value. Any other value is used as
        // it is.
        if (newAccentColor == -1) {
            // Use toolbar theme colors
            int theme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                int topBg = ThemeUtils.getBackgroundColor(this, theme);
                newAccentColor = ThemeUtils.getContrastColor(topBg);
                accentColor = newAccentColor;
            }
        } else {
            accentColor = newAccentColor;
        }
        // Shuffle and repeat take iconColor, which is derived from the toolbar background and the
        // accent. The transport buttons and time texts take the accent.
        iconBaseColor = accentColor;
        int theme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            iconBaseColor = ThemeUtils.getIconColor(ThemeUtils.getBackgroundColor(this, theme), accentColor);
        }

        iconColor = iconBaseColor;

        ImageView play = findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView currentTrack = findViewById(R.id.track_title);
        if (currentTrack != null) {
            currentTrack.setTextColor(accentColor);
        }
        TextView currentTime = findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(accentColor);
        }
        ImageView prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(accentColor);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        // Managed dialogs: id 2 is the track info alert and id 3 the indeterminate progress shown
        // while metadata loads. OK and cancel on the alert both clear showingTrackInfo, so a
        // recreated activity does not show it again.
        switch(id) {
        case 2:
            // Track info
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
            dialog = builder
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            break;
        case 3:
            // Getting track info
            ProgressDialog progressDialog = new ProgressDialog(this);

            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling the progress dialog interrupts the fetch and forgets the item.
                    // removeDialog makes the next showDialog(3) build a fresh dialog, which then
                    // runs onPrepareDialog again.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingItem = null;
                        removeDialog(3);
                    }
                }
            });
            dialog = progressDialog;
            break;
        default:
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
        case 2:
            // Track information
            if (!showingTrackInfo || trackInfoView == null)
                break;

            TextView titleText = trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                String title = (trackInfoTitle != null && trackInfoTitle.length() > 0)
                                            ? trackInfoTitle
                                            : getString(R.string.track_has_no_title);
                titleText.setText(title);
            }
            View textView = trackInfoView.findViewById(R.id.artist_heading);
            View textLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = trackInfoView.findViewById(R.id.artist_text);
            // Each section follows one pattern: its heading, rule and text become visible with a
            // non-empty value and GONE otherwise. Missing views are skipped.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (textView != null)
                    textView.setVisibility(View.VISIBLE);
                if (textLine != null)
                    textLine.setVisibility(View.VISIBLE);
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (textView != null)
                    textView.setVisibility(View.GONE);
                if (textLine != null)
                    textLine.setVisibility(View.GONE);
                if (artistText != null)
                    artistText.setVisibility(View.GONE);
            }
            textView = trackInfoView.findViewById(R.id.album_heading);
            textLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (textView != null)
                    textView.setVisibility(View.VISIBLE);
                if (textLine != null)
                    textLine.setVisibility(View.VISIBLE);
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (textView != null)
                    textView.setVisibility(View.GONE);
                if (textLine != null)
                    textLine.setVisibility(View.GONE);
                if (albumText != null)
                    albumText.setVisibility(View.GONE);
            }
            textView = trackInfoView.findViewById(R.id.year_heading);
            textLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (textView != null)
                    textView.setVisibility(View.VISIBLE);
                if (textLine != null)
                    textLine.setVisibility(View.VISIBLE);
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (textView != null)
                    textView.setVisibility(View.GONE);
                if (textLine != null)
                    textLine.setVisibility(View.GONE);
                if (yearText != null)
                    yearText.setVisibility(View.GONE);
            }
            textView = trackInfoView.findViewById(R.id.shoutcast_heading);
            textLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (textView != null)
                    textView.setVisibility(View.VISIBLE);
                if (textLine != null)
                    textLine.setVisibility(View.VISIBLE);
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (textView != null)
                    textView.setVisibility(View.GONE);
                if (textLine != null)
                    textLine.setVisibility(View.GONE);
                if (shoutcastText != null)
                    shoutcastText.setVisibility(View.GONE);
            }
            textView = trackInfoView.findViewById(R.id.description_heading);
            textLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (textView != null)
                    textView.setVisibility(View.VISIBLE);
                if (textLine != null)
                    textLine.setVisibility(View.VISIBLE);
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);

                    final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posting defers the scroll until the dialog has been laid out, so the
                        // saved offset is applied to measured content.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (textView != null)
                    textView.setVisibility(View.GONE);
                if (textLine != null)
                    textLine.setVisibility(View.GONE);
                if (descriptionText != null)
                    descriptionText.setVisibility(View.GONE);
            }
            break;
        case 3:
            // Getting track information
            final AudioItem item = pendingItem;
            // Without an item to fetch, for example after a cancel, the progress dialog removes
            // itself on the next turn of the main loop.
            if (item == null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
            }

            if (item.source.isStream()) {
                // A stream URL equal to lastBadHtml is not fetched again. The info dialog opens at
                // once with an empty result.
                if (!isNewHtml(item.url)) {
                    showTrackInfoDialog(item, LoadResult.empty());
                    break;
                }
                pendingItem = item;

                TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
                    @Override
                    public void onTrackInfoLoaded(LoadResult result) {
                        showTrackInfoDialog(item, result);
                    }
                };
                // Stream URLs are read as HTML. The task is kept in trackInfoTask so cancel and
                // onDestroy can stop it.
                HtmlFetchTask task = new HtmlFetchTask(callback);

                trackInfoTask = task;
                task.execute(new String[]{item.url});
            } else {
                pendingItem = item;

                TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
                    @Override
                    public void onTrackInfoLoaded(LoadResult result) {
                        showTrackInfoDialog(item, result);
                    }
                };
                if (item.isAsset()) {
                    AssetFetchTask assetTask = new AssetFetchTask(callback);

                    trackInfoTask = assetTask;
                    try {
                        String url = item.url;
                        String folder = playlist.folder;
                        // Asset paths are prefixed with the playlist folder: folder "music" and
                        // url "a.mp3" give "music/a.mp3". A null or empty folder uses the URL
                        // alone.
                        String uri = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfoDialog(item, LoadResult.empty());
                                }
                            });
                        }
                    }
                } else {
                    // Items that are neither streams nor assets are read by StreamFetchTask from
                    // their URL.
                    StreamFetchTask streamTask = new StreamFetchTask(callback);
                    trackInfoTask = streamTask;
                    streamTask.execute(new String[]{item.url});
                }
            }
            break;
        }
    }

    private void showTrackInfoDialog(final AudioItem item, final LoadResult result) {
        // Cleared at once, so a save during the posted step does not record a finished fetch as
        // pending.
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            // The handler was created with the activity on the main thread, so the dialog swap
            // runs there. It closes the progress dialog, fills the fields, resets the scroll and
            // shows dialog 2.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.url);
                }
            });
        }
    }

    private void fillTrackInfo(AudioItem item, LoadResult result) {
        // LoadResult.empty() is compared by identity and means no metadata. Either empty case
        // shows only the item's title and description.
        if (result != null && result != LoadResult.empty()) {
            String newline = System.getProperty("line.separator");

            // The stream title is added after a blank line, so "Radio" with stream title "Live"
            // becomes "Radio", an empty line, then "Live".
            trackInfoTitle = result.getStreamTitle().length() > 0
                    ? item.title + newline + newline + result.getStreamTitle()
                    : item.title;
            // The shoutcast section lists online status, current and unique listeners, peak,
            // maximum and bitrate, one per line.
            trackInfoShoutcast = getString(result.online != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline) + newline
                    + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newline
                    + getString(R.string.metadata_peak_listeners, result.peakListeners) + newline
                    + getString(R.string.metadata_max_listeners, result.maxListeners) + newline
                    + getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always cleared, so those sections stay hidden in the dialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void refreshPlayerUi() {
        // The seek bar is looked up again on each call because onStop drops it. Without it in the
        // layout, nothing is updated.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar == null)
            return;

        // Main controls
        if (audioService == null || !isPlayingThisPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        seekBar.setEnabled(true);

        if (audioService.isTrackLoaded()) {
            seekBar.setMax(audioService.getDuration());
            // Current Track Title (or other now-playing object like a URL)
            if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int trackPosition = audioService.getCurrentPosition();
            String timeString;

            if (trackPosition != -1) {
                seekBar.setProgress(trackPosition);
                timeString = TimeFormatter.format(trackPosition);
            } else {
                seekBar.setProgress(0);
                timeString = "0:00";
            }
            setCurrentTime(timeString);
            // Total time for current track
            int length = audioService.getDuration();
            // -1 from getDuration means unknown, and the total then reads 0:00.
            setTotalTime(length != -1
                            ? TimeFormatter.format(length)
                            : "0:00");

            // Each call made while playing posts a new poll. progressUpdater keeps polling only
            // while the service plays.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        } else {
            seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                // Only user drags seek, and only when this playlist is the one playing. Otherwise
                // just the label follows the thumb.
                if (fromUser && audioService != null) {
                    if (isPlayingThisPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTime(TimeFormatter.format(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        updatePlayPauseButtons(audioService.isPlaying());
    }

    @Override
    protected void onToolbarSwatchReady(int color, int accentColor) {
        // -1 means no swatch color: the controls keep their background, while the accent still
        // goes through applyToolbarColors.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(accentColor);
    }

    /** Handles the play/pause/etc. button clicks. */
    @Override
    public void onClick(View view) {
        if (view != null) {
            Intent intent;

            switch (view.getId()) {
            case R.id.play:
                // Play always hands the activity's playlist to the service and starts at its
                // current index, or at 0 with no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev800077.app987176.extra.TRACK_INDEX", playlist != null
                                                                        ? playlist.getCurrentIndex()
                                                                        : 0);
                    intent.putExtra("com.mivorio.dev800077.app987176.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev:
                // If the service plays this playlist, prev and next go to the service. Otherwise
                // only the local cursor moves and the list redraws to show it.
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else  {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // Each tap moves to the next mode in a cycle: OFF, then ONE_TRACK, then
                // ALL_TRACKS, then back to OFF. A toast names the new mode.
                switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
                break;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share becomes an always-visible action with its own icon, or is removed when disabled.
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists. A spinner requested before the
        // menu existed starts now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the radio items that match the current modes each time the menu opens. Missing
        // items or submenus are skipped.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int checkedId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first so updateTrackList can restore it once the
                // expanded list arrives.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // The repeat items need a playlist. Without one they fall through to super as
                // unhandled.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.share: {
                String nowPlaying = "";
                // The share text prefers the service: its now-playing text plus the current item's
                // shareable URL. Otherwise it uses the local current item, and as a last resort
                // "listening to" with the app name.
                if (audioService != null && audioService.isTrackLoaded()) {
                    String text = audioService.getNowPlayingText();
                    if (text != null && text.length() > 0
                            && !text.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, text);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUrl()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + " ";
                        }
                        nowPlaying = nowPlaying + currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = describeNowPlaying(playlist.getCurrentItem());
                }
                String shareText = nowPlaying.length() == 0
                        ? getString(R.string.listening_to, AppConfig.getAppName(this, themeId))
                        : nowPlaying;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // Shuffle items report unhandled even though the mode is set, so super also
                // receives them.
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        // super is called only when no case here handled the item.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A pending item is saved so the restored progress dialog, prepared again by the
        // framework, restarts the fetch.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the info dialog shows. Otherwise the last stored
        // value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

        // Now-playing text
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Each pause records the list scroll and playlist state, which restoreListPosition reads
        // back.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    // Called when calling activity returns without finishing
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The system write-settings screen has returned. On grant, the storage permission stage
        // continues. Otherwise the pending request is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // User has granted permission
                if (pendingPermissionType != -1 && pendingItemIndex != -1) {
                    setAsWithPermission(pendingPermissionType, pendingItemIndex);
                }
            } else {
                // User has denied permission
                pendingPermissionType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The second stage of setting a sound. Without WRITE_EXTERNAL_STORAGE it asks for the
     * permission, showing a rationale dialog first when the system advises one, and uses the
     * permission type as the request code. Then onRequestPermissionsResult continues. With the
     * permission it starts at once.
     */
    private void setAsWithPermission(int requestCode, int itemIndex) {
        pendingPermissionType = requestCode;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from pendingPermissionType at click
                                // time, which holds the type this method stored.
                                ActivityCompat.requestPermissions(Audioplayer_1597287614_a026abd672.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                    }
                };

                showPermissionDialog(getString(R.string.file_save_permission_request),
                        listener,
                        cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
            return;
        }
        // Only the three known types start a sound. Any other code is ignored, and the pending
        // state is cleared either way.
        switch (requestCode) {
            case PERMISSION_TYPE_RINGTONE:
                startSetSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSION_TYPE_NOTIFICATION:
                startSetSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSION_TYPE_ALARM:
                startSetSound(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                // Ignore
                break;
        }
        pendingPermissionType = -1;
        pendingItemIndex = -1;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        // A grant continues with the item stored in pendingItemIndex. Any result, including an
        // unrelated code passed to super, clears the pending request.
        switch (requestCode) {
            case PERMISSION_TYPE_RINGTONE:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_TYPE_NOTIFICATION:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_TYPE_ALARM:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, results);
                break;
        }
        pendingPermissionType = -1;
        pendingItemIndex = -1;
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binding once per start and recording the request keeps a second bind from starting
        // before onServiceConnected has run.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // Attach to the background music service
            final Intent intent = new Intent("com.mivorio.dev800077.app987176.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev800077.app987176.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The receivers are registered with LocalBroadcastManager, so they only see broadcasts
        // sent inside this process. Each field is nulled in onStop, so each onStart registers
        // fresh receivers.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev800077.app987176.broadcast.STATE_CHANGED");

            intentFilter.addAction("com.mivorio.dev800077.app987176.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev800077.app987176.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev800077.app987176.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev800077.app987176.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev800077.app987176.SetRingtoneService.RINGTONE_SET");

            intentFilter.addAction("com.mivorio.dev800077.app987176.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev800077.app987176.Audioplayer_1597287614_a026abd672.PlaylistManager.broadcast.PLAYLIST_LOADED");

            intentFilter.addAction("com.mivorio.dev800077.app987176.Audioplayer_1597287614_a026abd672.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev800077.app987176.Audioplayer_1597287614_a026abd672.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev800077.app987176.Audioplayer_1597287614_a026abd672.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev800077.app987176.Audioplayer_1597287614_a026abd672.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // The player shows an idle state until the service connects and refreshPlayerUi runs
        // again.
        refreshPlayerUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are reloaded on restart. EXPANDED triggers a fresh expansion,
        // SAVED reloads from file, and any other status does nothing.
        if (playlistIsExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audioplayer_1597287614_a026abd672_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // A saved playlist is reloaded with the same 24-hour maximum age used in onCreate.
                loadSavedPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is not saved while the manager is still saving or expanding.
        if (playlistIsExpandable && !Audioplayer_1597287614_a026abd672_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // The flags are reset so onStart binds again. cacheService is dropped because
        // onServiceDisconnected does not run after unbindService.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Views are dropped so the next lookups find the current layout.
        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    @Override
    public void onDestroy() {
        // Any running metadata task is cancelled and the activity forgets its service before the
        // superclass finishes destroying it.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService     = null;

        super.onDestroy();
    }

    private boolean isPlayingThisPlaylist() {
        // True only when the service holds a playlist that is the same as this activity's. Most
        // play, prev, next and UI paths branch on it.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private String getSoundTypeName(int type) {
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            return getString(R.string.ringtone);
        case RingtoneManager.TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);
        case RingtoneManager.TYPE_ALARM:
            return getString(R.string.alarm_sound);
        default:
            // Callers pass only the three RingtoneManager types, and any other value throws.
            throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlinking() {
        // Does nothing until currentTimeView has been looked up. It then forces the time visible,
        // because the timer may have stopped while it was hidden.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void startSetSound(int itemIndex, int type) {
        // Checks run in this order, each ending with a toast: storage mounted, a playlist, a valid
        // item, not a live stream, and telephony when setting a ringtone.
        if (!isStorageMounted()) {
            Toast.makeText(Audioplayer_1597287614_a026abd672.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(Audioplayer_1597287614_a026abd672.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem selectedItem = null;

        if (playlist.isValidIndex(itemIndex)) {
            selectedItem = playlist.getItem(itemIndex);
        }
        if (selectedItem == null) {
            Toast.makeText(Audioplayer_1597287614_a026abd672.this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (selectedItem.source.isStream()) {
            Toast.makeText(Audioplayer_1597287614_a026abd672.this,
                    getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(Audioplayer_1597287614_a026abd672.this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // The item, the playlist folder and the sound type go to SetRingtoneService. Its
        // RINGTONE_SET and ERROR broadcasts reach SetRingtoneReceiver.
        Intent intent = new Intent(Audioplayer_1597287614_a026abd672.this, SetRingtoneService.class);

        intent.putExtra("com.mivorio.dev800077.app987176.SetRingtoneService.AUDIO_ITEM", selectedItem);
        intent.putExtra("com.mivorio.dev800077.app987176.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev800077.app987176.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    private void showPermissionDialog(String msg, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the which argument. Back or
        // outside touch goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void setTrackTitle(String title) {
        // statusText is saved in instance state and compared with the placeholder elsewhere, so it
        // is updated even when the view is missing.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void updateTrackList() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once with this activity as its click and context-menu listener.
        // Later calls only swap in the new playlist.
        if (recyclerView.getAdapter() == null) {
            TrackListAdapter trackListAdapter = new TrackListAdapter(this,
                                                                    this,
                                                                    this,
                                                                    playlist,
                                                                    R.layout.audio_list_row_audioplayer_1597287614_a026abd672);
            recyclerView.setAdapter(trackListAdapter);
        } else {
            TrackListAdapter trackListAdapter = (TrackListAdapter) recyclerView.getAdapter();
            if (trackListAdapter != null) {
                trackListAdapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        // Auto-play option
        if (playlist != null && audioService != null) {
            // A requested track plays only when the service is stopped, or paused on a different
            // playlist. A paused track of this same playlist is not restarted. The request is
            // consumed either way.
            if (autoPlayTrack >= 0) {
                // The playlist has been loaded - play the specified track.
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without an auto-play request or a pending refresh, nothing more happens and
                // refreshPending stays as it is.
                if (!refreshPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
            }
            refreshPending = false;
        }
    }

    // Copies the service's playback state into a newly loaded playlist
    private void transferPlaybackState(Playlist newPlaylist) {
        // The service's current track is kept in a freshly loaded playlist. The identity check
        // uses the playlist field, which callers have already set to newPlaylist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.isIdentical(playlist)) {
                    // A different playlist in the service means the new one is not touched and is
                    // not handed to the service.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The same playlist but maybe the track list has changed.
                    int newIndex = servicePlaylist.getCurrentIndex();
                    // If the service's index no longer points at its current item, the item is
                    // searched for in the new list, first as an item and then by URL. Without a
                    // current item, the index becomes -1.
                    if (newIndex == -1 || !AudioItem.same(servicePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        // Look for the current item in the new playlist
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            newIndex = newPlaylist.indexOf(currentItem);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    // Only a valid index is applied, so a track that disappeared leaves the new
                    // list's own index unchanged.
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // A service with no playlist also receives the new one, and it starts from position 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView button = findViewById(R.id.indicator_repeat);

        if (button != null) {
            // The active modes use the accent: ONE_TRACK shows the repeat-one icon and ALL_TRACKS
            // the plain repeat icon. OFF and unknown modes use the plain icon in iconColor.
            switch (repeatMode) {
            case OFF:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                button.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);

        if (button != null) {
            // SHUFFLE only re-tints and keeps whatever drawable the button has. The other modes
            // also reset the icon.
            switch(shuffleMode) {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String status) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            // Turning shuffle on reshuffles the local list at once. Turning it off only changes
            // the mode field.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            // The service copy is reshuffled only when its track list differs from the local one,
            // or when there is no local playlist.
            boolean tracksDiffer = playlist == null
                    ? true
                    : !servicePlaylist.hasSameTracks(playlist);
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && tracksDiffer) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);

        // Save new shuffle mode
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREF_KEY_PLAYLIST_MODE, shuffleMode.name());
                // commit writes synchronously, so the mode is stored before any toast appears. The
                // toast shows only for a non-empty status, which the buttons pass and the menu
                // items do not.
                prefsEditor.commit();
            }
        }
        if (status != null && status.length() > 0) {
            showToast(status);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String status) {
        if (audioService != null) {
            // The service is told through its own setter, while the local playlist only has its
            // field set.
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        // Save new repeat mode
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREF_KEY_REPEAT_MODE, repeatMode.name());
                prefsEditor.commit();
            }
        }
        if (status != null && status.length() > 0) {
            showToast(status);
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The saved preference wins. getSavedShuffleMode returns SEQUENTIAL when nothing is
        // stored, so the playlist and service fallbacks are reached only when no preferences
        // object is available.
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private SharedPreferences getPlayerPrefs() {
        // A preferences file separate from getPreferences, which holds the list scroll and
        // playlist state.
        return getSharedPreferences("com.mivorio.dev800077.app987176.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            // Defaults to OFF when unset. A stored name that is no longer an enum constant makes
            // valueOf throw.
            return Playlist.RepeatMode.valueOf(prefs.getString(PREF_KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            return Playlist.ShuffleMode.valueOf(prefs.getString(PREF_KEY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return null;
    }

    /**
     * Saves the current track list scroll position and the playlist state.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row is stored, or 0 when no row is fully visible, for
            // example during layout.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        // Save current playlist state...
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // With nothing saved, the list scrolls to the top.
            int position = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    private void updatePlayPauseButtons(boolean nowPlaying) {
        final boolean nowPlayingThisPlaylist;

        // Pause shows only when playing and this playlist is the service's, so exactly one of the
        // two buttons is visible.
        nowPlayingThisPlaylist = nowPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(nowPlayingThisPlaylist ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(nowPlayingThisPlaylist ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row that is no longer bound, are ignored.
        if (position < 0)
            return;

        playTrackAt(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    private void playTrackAt(int position) {
        if (playlist != null) {
            // The local cursor moves even without a service, so the list can show the selection.
            playlist.setCurrentIndex(position);
        }
        TrackListAdapter trackListAdapter = (TrackListAdapter) recyclerView.getAdapter();
        // The adapter's item checks the position. Without an item or a service, nothing is sent.
        AudioItem newActiveItem = trackListAdapter != null ? trackListAdapter.getItem(position) : null;

        if (newActiveItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev800077.app987176.extra.TRACK_INDEX", position);
            startService(intent);
            // Dropping the cached title view makes setTrackTitle look it up again.
            trackTitleView = null;

            // If not bound yet, the play intent doubles as the bind intent, and onServiceConnected
            // refreshes the UI.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The group id selects the action and the item id carries the track position, so
        // onContextItemSelected reads both back.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtones are supported on devices with a telephony subsystem only.
            if (ringtoneEnabled && hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

            if (shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int itemIndex = item.getItemId();

        if (itemIndex == -1) {
            return super.onContextItemSelected(item);
        }
        Intent intent = null;
        AudioItem audioItem;

        switch (item.getGroupId()) {
        // Groups 1 to 3 take two stages: the write-settings grant first when missing, then the
        // storage permission in setAsWithPermission.
        case 1: // Ringtone
            if (ringtoneEnabled) {
                if (canWriteSettings()) {
                    setAsWithPermission(PERMISSION_TYPE_RINGTONE, itemIndex);
                } else {
                    requestWriteSettingsThenSet(PERMISSION_TYPE_RINGTONE, itemIndex);
                }
            }
            break;
        case 2: // Notification Sound
            if (notificationEnabled) {
                if (canWriteSettings()) {
                    setAsWithPermission(PERMISSION_TYPE_NOTIFICATION, itemIndex);
                } else {
                    requestWriteSettingsThenSet(PERMISSION_TYPE_NOTIFICATION, itemIndex);
                }
            }
            break;
        case 3: // Alarm Sound
            if (alarmEnabled) {
                if (canWriteSettings()) {
                    setAsWithPermission(PERMISSION_TYPE_ALARM, itemIndex);
                } else {
                    requestWriteSettingsThenSet(PERMISSION_TYPE_ALARM, itemIndex);
                }
            }
            break;
        case 4: // Share
            if (shareEnabled) {
                String nowPlaying;

                if (playlist == null) {
                    Toast.makeText(Audioplayer_1597287614_a026abd672.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                } else {
                    final AudioItem selectedItem;

                    selectedItem = playlist.getItem(itemIndex);
                    if (selectedItem == null) {
                        Toast.makeText(Audioplayer_1597287614_a026abd672.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    } else {
                        // An item with neither title nor URL yields empty text, which falls back
                        // to "listening to" with the app name.
                        nowPlaying = describeNowPlaying(selectedItem);
                        if (nowPlaying.length() == 0) {
                            nowPlaying = getString(R.string.listening_to, AppConfig.getAppName(this, themeId));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                    }
                }
                if (intent != null) {
                    startActivity(intent);
                }
            }
            break;
        case 6: // Item Information
            if (playlist != null) {
                audioItem = playlist.getItem(itemIndex);
                if (audioItem != null) {
                    // showDialog(3) reads pendingItem when preparing, so it must be set first.
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
            break;

        case 11: // Download and play
            if (playlist == null) {
                break;
            }
            audioItem = playlist.getItem(itemIndex);
            if (audioItem == null || !audioItem.isDownloadable() || audioItem.source.isStream()) {
                break;
            }
            // Each PendingIntent gets its own RequestCodes.next() value. Intents that differ only
            // in extras and share a request code would otherwise map to the same PendingIntent.
            int requestCode = RequestCodes.next();
            Playlist currentPlaylist = playlist;
            String title = audioItem.title;

            Intent playIntent = new Intent("com.mivorio.dev800077.app987176.audio.action.PLAY", null, Audioplayer_1597287614_a026abd672.this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev800077.app987176.extra.TRACK_INDEX", itemIndex);
            playIntent.putExtra("com.mivorio.dev800077.app987176.extra.PLAYER_TYPE", 0);
            if (currentPlaylist != null) {
                playIntent.putExtra("com.mivorio.dev800077.app987176.extra.PLAYLIST_ID", currentPlaylist.id);
            }
            playIntent.putExtra("com.mivorio.dev800077.app987176.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1597287614_a026abd672_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty()) {
                playIntent.putExtra("com.mivorio.dev800077.app987176.extra.TITLE", title);
            }
            // The play intent also carries a PendingIntent that asks the manager to load the saved
            // playlist.
            Intent loadIntent = Audioplayer_1597287614_a026abd672_PlaylistManager.buildLoadIntent(this, "Audioplayer_1597287614_a026abd672_playlist.json");
            playIntent.putExtra("com.mivorio.dev800077.app987176.extra.PLAYLIST_LOAD_INTENT",
                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
            final PendingIntent playOperation = PendingIntent.getService(this,
                                                                            requestCode,
                                                                            playIntent,
                                                                            0);

            if (playOperation != null) {
                // A bound cache service starts the download directly with the play operation.
                // Otherwise a DOWNLOAD intent starts the service with the same operation as its
                // autoplay intent.
                if (cacheService != null) {
                    cacheService.download(audioItem.url, false, true, playOperation);
                } else {
                    Intent cacheIntent = new Intent("com.mivorio.dev800077.app987176.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                    cacheIntent.putExtra("com.mivorio.dev800077.app987176.extra.FROM_URI", audioItem.url);
                    cacheIntent.putExtra("com.mivorio.dev800077.app987176.extra.AUTOPLAY", true);
                    cacheIntent.putExtra("com.mivorio.dev800077.app987176.extra.AUTOPLAY_INTENT", playOperation);
                    startService(cacheIntent);
                }
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            } else {
                Toast.makeText(Audioplayer_1597287614_a026abd672.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
            break;
        case 12: // Queue Download
            if (playlist == null) {
                break;
            }
            audioItem = playlist.getItem(itemIndex);
            if (audioItem == null || !audioItem.isDownloadable() || audioItem.source.isStream()) {
                break;
            }
            // Without a bound cache service, an intent starts the download with autoplay off.
            // Otherwise the bound service queues it.
            if (cacheService == null) {
                intent = new Intent("com.mivorio.dev800077.app987176.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev800077.app987176.extra.FROM_URI", audioItem.url);
                intent.putExtra("com.mivorio.dev800077.app987176.extra.AUTOPLAY", false);
                startService(intent);
            } else {
                cacheService.downloadAudio(audioItem.url);
            }
            break;
        case 13: // Cancel Download
            if (playlist != null && cacheService != null) {
                audioItem = playlist.getItem(itemIndex);
                if (audioItem != null) {
                    cacheService.cancelDownload(audioItem.url);
                }
            }
            break;
        case 14: // Play
        case 15: // Resume
            playTrackAt(itemIndex);
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            break;
        case 16: // Pause
            if (audioService != null && playlist != null) {
                // Pause and stop apply only when the chosen row is the current track of the
                // playlist the service holds.
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;
        case 17: // Stop
            if (audioService != null && playlist != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;
        case 18: // Reset progress
            if (audioService != null && playlist != null) {
                boolean listNeedsRefreshing = false;

                // For the current track, the service also seeks to 0. For other rows, only the
                // stored cache progress is reset, and only when the cache service is bound.
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        cacheService.setProgress(playlist.getUrl(itemIndex), 0);
                    }
                    listNeedsRefreshing = true;
                } else {
                    if (cacheService != null) {
                        cacheService.setProgress(playlist.getUrl(itemIndex), 0);
                        listNeedsRefreshing = true;
                    }
                }
                if (listNeedsRefreshing) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        case 19: // Delete (from cache)
            if (playlist != null) {
                audioItem = playlist.getItem(itemIndex);
                if (audioItem != null) {
                    // The delete goes through an intent when the cache service is not bound, or
                    // through the bound service directly.
                    if (cacheService == null) {
                        intent = new Intent("com.mivorio.dev800077.app987176.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev800077.app987176.extra.FROM_URI", audioItem.url);
                        startService(intent);
                    } else {
                        cacheService.deleteAudio(audioItem.url);
                    }
                }
            }
            break;
        default:
            return super.onContextItemSelected(item);
        }
        return true;
    }

    private static String getAnalyticsEvent() {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Refreshes the items in the list.
     *
     * Displays a progress indicator while the list is updated.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev800077.app987176.Audioplayer_1597287614_a026abd672.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1597287614_a026abd672_PlaylistManager.class);
        // The manager gets a playlist built from the same key, type, modes and id used in
        // onCreate, before the service starts. The resource array ids and file name tell it what
        // to expand, and SAVE_AFTER_EXPANDING writes the result afterwards.
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.key = "Audioplayer_1597287614_a026abd672/playlist_0";
        playlistExpander.type = Playlist.PlaylistType.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.id = getClass().getName();

        Audioplayer_1597287614_a026abd672_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        expandIntent.putExtra("com.mivorio.dev800077.app987176.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1597287614_a026abd672_track_files);
        expandIntent.putExtra("com.mivorio.dev800077.app987176.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1597287614_a026abd672_track_titles);
        expandIntent.putExtra("com.mivorio.dev800077.app987176.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1597287614_a026abd672_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev800077.app987176.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1597287614_a026abd672_track_types);
        expandIntent.putExtra("com.mivorio.dev800077.app987176.PlaylistManager.extra.FILENAME", "Audioplayer_1597287614_a026abd672_playlist.json");
        expandIntent.putExtra("com.mivorio.dev800077.app987176.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        startRefreshSpinner();
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev800077.app987176.Audioplayer_1597287614_a026abd672.PlaylistManager.action.SAVE", null, this, Audioplayer_1597287614_a026abd672_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev800077.app987176.PlaylistManager.extra.FILENAME", "Audioplayer_1597287614_a026abd672_playlist.json");
        // The playlist is handed over through a static slot before the service starts, so the SAVE
        // action finds it there.
        Audioplayer_1597287614_a026abd672_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startRefreshSpinner() {
        // Without a menu item yet, the request is only recorded, and onCreateOptionsMenu starts
        // the spinner later.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            // Clears any deferred request as well, so a menu created later does not start the
            // spinner.
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Asks the playlist manager to load the saved playlist if it is not older than the given age.
     */
    private void loadSavedPlaylist(long maximumAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev800077.app987176.Audioplayer_1597287614_a026abd672.PlaylistManager.action.LOAD", null, this, Audioplayer_1597287614_a026abd672_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev800077.app987176.PlaylistManager.extra.FILENAME", "Audioplayer_1597287614_a026abd672_playlist.json");
        intent.putExtra("com.mivorio.dev800077.app987176.PlaylistManager.extra.MAX_AGE_MILLISECS", maximumAgeMillis);
        startService(intent);
    }

    private boolean canWriteSettings() {
        // Before Android M there is no separate write-settings grant, so this is always true
        // there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing telephony manager counts as telephony being present. Only PHONE_TYPE_NONE
        // disables ringtones.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * @return {@code true} if the external storage is mounted.
     */
    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private boolean isCachedFileAvailable(String fileName) {
        // A null or empty file name, or no bound cache service, counts as unavailable before the
        // file system is checked.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    private boolean isNewHtml(String html) {
        // A null URL is never new, and any other URL is new unless it equals lastBadHtml.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * For example, title "Song" with artist "Ann" and album "Best" gives "Song (Ann, Best)". The
     * URL is appended after a space when shareable. Without a title, the URL is used alone; with
     * neither, the text is empty.
     */
    private String describeNowPlaying(AudioItem audioItem) {
        String value = "";
        if (audioItem != null) {
            String title  = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album  = audioItem.album;
                String year   = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum  = album != null && album.length() > 0;
                boolean hasYear   = year != null && year.length() > 0;

                // Missing parts are skipped with their commas: artist missing gives "Song (Best,
                // 1999)", and only a year gives "Song (1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    value = title + " (";
                    if (hasArtist) {
                        value += artist;
                        if (hasAlbum)
                            value += ", " + album;
                        if (hasYear)
                            value += ", " + year;
                    } else if (hasAlbum) {
                        value += album;
                        if (hasYear)
                            value += ", " + year;
                    } else if (hasYear) {
                        value += year;
                    }
                    value += ")";
                } else {
                    value = title;
                }
                if (audioItem.hasShareableUrl()) {
                    if (value.length() > 0) {
                        value += " ";
                    }
                    value += audioItem.url;
                }
            } else {
                String url = audioItem.url;
                if (url != null && url.length() > 0) {
                    value = audioItem.url;
                }
            }
        }
        // Empty text stays empty instead of becoming a bare "listening to" phrase, so callers can
        // fall back to the app name.
        return value.length() > 0 ? getString(R.string.listening_to, value) : value;
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is created lazily and reused, and each message replaces its text before it
            // is shown.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void requestWriteSettingsThenSet(int requestCode, int itemIndex) {
        // The first stage of setting a sound. The request is stored before the dialog opens, and
        // confirming opens the system write-settings screen for this package. onActivityResult
        // continues from there, while decline or cancel clears the request.
        pendingPermissionType = requestCode;
        pendingItemIndex = itemIndex;
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev800077.app987176"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingPermissionType = -1;
                pendingItemIndex = -1;
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
    }
}
