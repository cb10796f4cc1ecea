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
import android.graphics.Color;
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

import com.mivorio.dev800077.app987176.Playlist.RepeatMode;
import com.mivorio.dev800077.app987176.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity listens for its own control clicks and for row clicks and row context menus from
 * TrackListAdapter, so all user input reaches the methods below without separate listener objects.
 */
public class Audioplayer_1597288746_386101ed0a extends MivorioActivity implements View.OnClickListener, TrackListAdapter.ItemClickListener, TrackListAdapter.ContextMenuListener{


    /**
     * Set only by onToolbarSwatchReady when a swatch colour arrives, and then used as the
     * background of the music controls bar.
     */
    private int toolbarColor;
    private static boolean sInitialized = true;
    /**
     * Holds -1 until onCreate reads the theme from AppConfig, and is then passed to
     * AppConfig.getAppName when share text falls back to the app name.
     */
    int themeId = -1;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. Comparing it
     * with the no_track string decides whether later updates may replace or clear the title, and
     * it is saved in the instance state so the title survives recreation.
     */
    private String statusText;
    /**
     * Shared by all instances of the activity because it is static, and consulted only by
     * isParentReachable.
     */
    private static ThemeChecker parentChecker = new ThemeChecker();

    /**
     * Menu group id (ID_RINGTONE, ID_NOTIFICATION or ID_ALARM) of a ringtone request that is
     * waiting on a permission dialog or the write-settings screen; -1 means no request is waiting.
     * The same value serves as the request code for the storage permission request.
     */
    private int pendingRequestType = -1;
    /**
     * Playlist index of the track for the waiting ringtone request, or -1. It is set and cleared
     * together with pendingRequestType, and onActivityResult continues only when both are not -1.
     */
    private int pendingTrackIndex = -1;
    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is created on first use and then reused, so a new message replaces the text of the
     * current one instead of queueing another toast.
     */
    private Toast toast = null;

    /**
     * Tint of the active controls (play, pause, prev, next, title, times and indicators whose mode
     * is on); applyToolbarColors replaces this starting value from the toolbar theme or the
     * swatch.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * True between onServiceConnected and onStop or onServiceDisconnected; while it is false,
     * playTrackAt binds the service again.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection arrives, so onStart does not
     * bind a second time; onStop clears it together with serviceBound.
     */
    private boolean serviceBinding = false;

    /**
     * These four flags gate both the entries added to the row context menu and the handling of the
     * chosen entry; the fifth decides whether the share action shows in the toolbar.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    /**
     * Visibility that the next run of the blink runnable gives the elapsed-time label; every run
     * flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created during construction, so posted work runs on the thread that built the activity;
     * track-info callbacks use it to reach dialog code from their tasks.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation read once in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" intent extra, -1 when there is none. It is consumed
     * once, by whichever of onServiceConnected and setupAdapter first finds both a playlist and a
     * service, and then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Receives the AudioService instance through the ServiceBinder's reference and reconciles the
     * service's playlist with the one shown here before any queued auto-play starts.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public final void onServiceConnected (ComponentName componentName, IBinder iBinder)
        {
            // The binder holds a reference to the service; its get can yield null, which is why
            // every later step checks audioService.
            audioService = (AudioService)((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;

            // Called first so the seek bar, times and buttons reflect the service that has just
            // connected.
            updatePlayerControls();

            // Reconnecting to a service that is paused on this list restarts the blinking of the
            // elapsed time, the same cue the Paused broadcast gives.
            if (audioService != null){
                if (isPlayingThisPlaylist()){
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused){
                        if (blinkThrottle != null){
                            blinkThrottle.start();
                        }
                    }
                }
            }

            // If the service already plays a non-empty list matching this one, the activity adopts
            // the service's object so the current index and state come from the player. If the
            // service has no list or an empty one, it receives this list. A non-empty different
            // list is left alone, so another activity's playback keeps running.
            if (playlist != null && audioService != null){
                // Read once so both branches below work on the same reference.
                Playlist plist = audioService.getPlaylist();
                if (plist != null && plist.size() != 0){
                    if (playlist.isSamePlaylist(plist)){
                        playlist = plist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        // The adapter exists only after setupAdapter ran, so it can still be null
                        // here when the playlist is loaded asynchronously.
                        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
                        if (adapter != null){
                            adapter.setPlaylist(plist);
                        }
                    }
                }
                else {
                    // Start position 0 and auto-resume off are set together with the list, the
                    // same trio playTrackAt uses before a play intent.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // A track index given by the intent takes precedence; autoPlayPending only starts
                // from the first track when no index was given. Both are cleared so a later
                // reconnect does not start playback again.
                if (autoPlayTrack >= 0){
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending){
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // The indicators are redrawn here because the mode getters can fall back to the
            // service's values when nothing is saved.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy drops
        // it.
        public final void onServiceDisconnected(ComponentName componentName){
            serviceBound = false;
        }
    };
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * On connection the shared cache file is made current, the activity-named cache file is handed
     * to mergeAndDelete, and a new CacheSyncTask starts to reconcile cache states with the
     * playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public final void onServiceConnected (ComponentName componentName, IBinder iBinder)
        {
            // cacheService is used directly by the context menu and CacheSyncTask; while it is
            // null those paths fall back to startService intents.
            cacheService = (AudioCacheService)((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;
            // The shared file is set as current before mergeAndDelete runs, so the merge works
            // with the file this activity will keep using.
            cacheService.setCurrentFile("audio_cache.dat");

            String activityName = "Audioplayer_1597288746_386101ed0a";
            cacheService.mergeAndDelete(activityName+"_cache.dat");
            // A fresh task runs on every connection; onStop cancels it so it cannot run after the
            // binding is gone.
            cacheTask = new CacheSyncTask();
            cacheTask.execute();
        }

        // cacheService keeps its reference here; only the bound flag and cacheApi are reset.
        public final void onServiceDisconnected(ComponentName componentName){
            cacheBound = false;
            cacheApi = null;
        }
    };
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private CacheSyncTask cacheTask;

    private AudioCacheApi cacheApi;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns the audio service's local broadcasts into UI changes; it is registered in onStart and
     * unregistered in onStop, so it only runs while the activity is visible.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each action string below matches one that onStart added to this receiver's
            // IntentFilter.
            String action = intent.getAction();

            // When the service plays another list, none of its state, position or title changes
            // may show here.
            if (!isPlayingThisPlaylist()){
                // the current playlist isn't being played, so ignore the update
                return;
            }

            if( "com.mivorio.dev800077.app987176.broadcast.STATE_CHANGED".equals(action)) {
                String receivedStateString = intent.getStringExtra("com.mivorio.dev800077.app987176.extra.STATE");
                intent.getIntExtra("com.mivorio.dev800077.app987176.extra.PLAYER_TYPE", 0);

                // PlaybackState.valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException when the extra is missing, so the sender must always
                // include a valid state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(receivedStateString);
                switch (state){
                    // Stopped zeroes the bar and time, shows the play button and leaves the time
                    // label steady.
                    case Stopped:
                        resetProgressDisplay();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is cleared only when it does not already show the no_track
                        // message; for example, a title showing a song becomes "", and then the
                        // NOW_PLAYING handler keeps it blank while stopped.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))){
                            setTrackTitle("");
                        }
                        break;
                    // While preparing, the new track's text shows at once, the pause button
                    // appears and the bar and time restart from 0:00 before any position arrives.
                    case Preparing:
                        if (audioService != null){
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        // seekBar can be null after onStop cleared it, hence the check.
                        if (seekBar != null){
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Playing runs the full refresh, which also sets the bar's maximum and
                    // schedules progressUpdater.
                    case Playing:
                        updatePlayerControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows the play button and starts the blink of the elapsed time, which
                    // stopBlinking ends on the next state change.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkThrottle != null){
                            blinkThrottle.start();
                        }
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after each state change so their per-track state markers match
                // the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null){
                    adapter.notifyDataSetChanged();
                }
            }
            else if("com.mivorio.dev800077.app987176.broadcast.POSITION_CHANGED".equals(action)){
                // Position broadcasts are applied only once updatePlayerControls has found the
                // seek bar; a missing extra moves the bar to 0.
                if (seekBar != null){
                    int seekPosition = intent.getIntExtra("com.mivorio.dev800077.app987176.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    String timeElapsed = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(timeElapsed);
                }
            }
            else if ("com.mivorio.dev800077.app987176.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)){
                // An empty or missing text is shown as the no_track message.
                String nowPlaying = intent.getStringExtra("com.mivorio.dev800077.app987176.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0){
                    nowPlaying = getString(R.string.no_track);
                }
                else {
                    // While stopped, a real title is replaced by "" once the title has moved away
                    // from no_track, so a late title broadcast does not undo the Stopped branch's
                    // blank.
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped){
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))){
                            nowPlaying = "";
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            }
            else if ("com.mivorio.dev800077.app987176.broadcast.TRACK_CHANGED".equals(action)){
            }
            else if ("com.mivorio.dev800077.app987176.broadcast.ERROR".equals(action)){
                // An error message from the player takes the title line; a missing message leaves
                // the title unchanged.
                String playerInfo = intent.getStringExtra("com.mivorio.dev800077.app987176.extra.ERROR_MESSAGE");
                if (playerInfo != null){
                    setTrackTitle(playerInfo);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev800077.app987176.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev800077.app987176.SetRingtoneService.ERROR".equals(action)){
            }
        }
    }

    /**
     * Handles the playlist manager's replies for load, expand and error; on success it swaps in
     * the new Playlist, passes it to the service and adapter, and keeps the user's repeat and
     * shuffle choices.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each action compared below was added to this receiver's filter in onStart.
            String action = intent.getAction();

            if( "com.mivorio.dev800077.app987176.Audioplayer_1597288746_386101ed0a.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the playlist field is replaced, so it tells whether the service
                // is on the old version of this list; a service without any list counts as playing
                // it too.
                boolean playlistPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Reload the playlist and restore the repeat and shuffle modes
                RepeatMode repeat = getRepeatMode();
                ShuffleMode shuffle = getShuffleMode();

                // The manager hands the result over through a static current playlist rather than
                // the broadcast, so null means there is nothing to adopt and the branch does
                // nothing.
                Playlist loadedPlaylist = Audioplayer_1597288746_386101ed0a_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null){
                    playlist = loadedPlaylist;
                    // The modes read before the swap overwrite those stored in the loaded file.
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    // The service is updated before the adapter is built. The list then shows the
                    // current track and player state that setServicePlaylist carried over.
                    setServicePlaylist(playlist);
                    setupAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded list is written back at once; savePlaylist also makes it the
                    // manager's current playlist again.
                    savePlaylist();

                    // Only a service that was on this list gets the new object, with its start
                    // position reset.
                    if (playlistPlaying){
                        // update song that is playing
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Refreshes the controls for the new list and, as in onServiceConnected,
                    // restarts the blink when the service is paused on it.
                    updatePlayerControls();

                    if (audioService != null){
                        if (isPlayingThisPlaylist()){
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused){
                                if (blinkThrottle != null){
                                    blinkThrottle.start();
                                }
                            }
                        }
                    }
                }
            }
            else if( "com.mivorio.dev800077.app987176.Audioplayer_1597288746_386101ed0a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A load that found no usable saved list falls back to expanding the list from the
                // resource arrays.
                expandPlaylist();
            }
            else if( "com.mivorio.dev800077.app987176.Audioplayer_1597288746_386101ed0a.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if( "com.mivorio.dev800077.app987176.Audioplayer_1597288746_386101ed0a.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Computed before the swap, as in the loaded branch.
                boolean playlistPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Reload the playlist and restore the repeat and shuffle modes
                RepeatMode repeat = getRepeatMode();
                ShuffleMode shuffle = getShuffleMode();

                // Same adoption as for a loaded list, but without savePlaylist, because
                // expandPlaylist asks the manager to save after expanding.
                Playlist loadedPlaylist = Audioplayer_1597288746_386101ed0a_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null){
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    // The service gets the new list first so the adapter is built with the current
                    // track and state already carried over.
                    setServicePlaylist(playlist);
                    setupAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // As in the loaded branch, only a service that was playing this list is moved
                    // to the new object.
                    if (playlistPlaying){
                        // update song that is playing
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Runs even when no playlist came back, so the refresh progress always ends once
                // expansion finishes.
                hideRefreshAction();
            }
            else if( "com.mivorio.dev800077.app987176.Audioplayer_1597288746_386101ed0a.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status travels as an enum name; a missing extra is ignored, while an unknown
                // name makes valueOf throw.
                String playlistStatusStr = intent.getStringExtra("com.mivorio.dev800077.app987176.PlaylistManager.extra.STATUS");
                if (playlistStatusStr != null){
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusStr);
                    switch (playlistStatus){
                        // Only an expansion error changes the UI, by ending the refresh progress;
                        // other statuses are ignored.
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * The text is built from title and metadata. For example, title "Song", artist "A" and year
     * "1999" give "Song (A, 1999)". A missing field drops its part and comma, and no metadata
     * leaves no parentheses. With no title and no URL, the text is empty.
     */
    private String buildNowPlayingText(AudioItem item){
        String nowPlayingText = "";
        if (item != null){
            String title = item.title;
            if (title != null && title.length() > 0){
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                // Each part counts only when it is non-null and non-empty, so "" behaves like a
                // missing field.
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                String baseText = title;
                if (hasArtist || hasAlbum || hasYear){
                    baseText += " (";
                    if (hasArtist){
                        baseText += artist;
                        if (hasAlbum){
                            baseText += ", " + album;
                        }
                        if (hasYear){
                            baseText += ", " + year;
                        }
                    }
                    else if (hasAlbum){
                        baseText += album;
                        if (hasYear){
                            baseText += ", " + year;
                        }
                    }
                    else if (hasYear){
                        baseText += year;
                    }
                    baseText += ")";
                }

                // A shareable URL follows the text after one space, for example title "Song" and
                // artist "A" give "Song (A) " followed by the URL.
                if (item.hasShareableUrl()){
                    if (baseText.length() > 0){
                        baseText += " ";
                    }
                    baseText += item.url;
                }
                nowPlayingText = baseText;
            }
            else {
                // With no title, the URL alone is the text; with neither, the text stays empty.
                String url = item.url;
                if (url != null && url.length() > 0){
                    nowPlayingText = item.url;
                }
            }
        }
        // Only non-empty text is wrapped in the listening_to string, so callers can test for
        // length 0 and substitute the app name.
        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : nowPlayingText;
    }

    /**
     * These ids are used as context menu group ids; the first three also serve as runtime
     * permission request codes, which is why onRequestPermissionsResult switches on them.
     */
    private static final int ID_RINGTONE = 1;
    private static final int ID_NOTIFICATION = 2;
    private static final int ID_ALARM = 3;
    private static final int MENU_ID_SHARE = 4;
    private static final int MENU_ID_TRACK_INFO = 6;
    private static final int MENU_ID_CACHE_AND_PLAY = 11;
    private static final int MENU_ID_ADD_AUDIO_CACHE_DOWNLOAD = 12;
    private static final int MENU_ID_CANCEL_AUDIO_CACHE_DOWNLOAD = 13;
    private static final int MENU_ID_PLAY = 14;
    private static final int MENU_ID_RESUME = 15;
    private static final int MENU_ID_PAUSE = 16;
    private static final int MENU_ID_STOP = 17;
    private static final int MENU_ID_REWIND = 18;
    private static final int MENU_ID_DELETE_AUDIO_CACHE_DOWNLOAD = 19;

    /**
     * The second step of the ringtone chain: it stores the request, makes sure
     * WRITE_EXTERNAL_STORAGE is granted, and only then dispatches to setRingtone. When the
     * permission is missing it returns after asking, and onRequestPermissionsResult finishes the
     * work using the stored fields.
     */
    private void setRingtoneOrSound(final int which, final int trackIndex){
        // Stored first because every later path, including the asynchronous dialog and permission
        // result, reads the fields instead of the parameters.
        pendingRequestType = which;
        pendingTrackIndex = trackIndex;

        // On a device where the permission is already granted, the request completes synchronously
        // in the switch below.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
            // need to request permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                // provide context about why permission is being requested
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener(){
                    // Both buttons share this listener, so the button id decides the outcome.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                // The listener's own which parameter holds the button id and hides
                                // the outer one, so the request code comes from
                                // pendingRequestType.
                                ActivityCompat.requestPermissions(Audioplayer_1597288746_386101ed0a.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestType);
                                break;

                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                // Cancelling the dialog with back or an outside tap clears the request just like
                // the negative button.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener(){
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                String message = getString(R.string.file_save_permission_request);
                // The dialog returns at once; the outcome arrives later through the listeners
                // above.
                showConfirmDialog(message, listener, cancelListener);
            }
            else {
                // no need for context - just request permission
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, which);
            }
            // No ringtone is set on this path; it resumes in onRequestPermissionsResult when the
            // user answers.
            return;
        }

        // Maps the menu group id to the RingtoneManager type; any other id sets nothing but still
        // clears the pending request.
        switch(which){
            case ID_RINGTONE:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case ID_NOTIFICATION:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case ID_ALARM:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Cleared after the attempt, so a later settings-screen return cannot repeat it.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to read the saved JSON playlist if it is no older than
     * maxAgeMilliSecs; PlaylistManagerReceiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED
     * answers.
     */
    private void loadPlaylist(long maxAgeMilliSecs){
        // Both the action and the explicit component are set, so the intent reaches the manager
        // class directly.
        Intent intent = new Intent("com.mivorio.dev800077.app987176.Audioplayer_1597288746_386101ed0a.PlaylistManager.action.LOAD", null, this, Audioplayer_1597288746_386101ed0a_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev800077.app987176.PlaylistManager.extra.FILENAME", "Audioplayer_1597288746_386101ed0a_playlist.json");
        // onCreate passes one day normally and 0 while track info is shown or being fetched;
        // onRestart passes one day.
        intent.putExtra("com.mivorio.dev800077.app987176.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * Contents of the track-info dialog (id 2). showTrackInfo fills them, updateTrackInfoFields
     * shows them, and onSaveInstanceState and onCreate carry them across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being fetched while the progress dialog (id 3) is up, null
     * otherwise. It is saved as a parcelable so a recreated activity knows a fetch was underway.
     */
    AudioItem pendingItem;
    /**
     * The running fetch, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * Volatile because the value may be read from a task thread; isNewBadHtml compares stream URLs
     * against it, and it is saved and restored under "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * Callback target of every track-info fetch: it clears the fetch fields, then on the handler
     * closes the progress dialog, fills the dialog fields from the result and opens the info
     * dialog.
     */
    void showTrackInfo(final AudioItem item, final LoadResult info){
        // Cleared before posting so a state save in between does not record a fetch that has
        // already finished.
        infoTask = null;
        pendingItem = null;

        if (handler != null){
            // Dialog calls must run on the handler's thread, which the fetch callback may not be
            // on.
            handler.post(new Runnable(){
                public void run(){
                    // The progress dialog is removed, not just dismissed, so the next
                    // showDialog(3) creates it again and onPrepareDialog starts a new fetch.
                    removeDialog(3);

                    // The check compares identity with the shared empty instance. Any other
                    // LoadResult counts as real data, even if its fields are blank.
                    if (info != null && info != LoadResult.empty()){
                        String newline = System.getProperty("line.separator");
                        // A non-empty stream title is placed below the item title after a blank
                        // line; otherwise only the item title shows.
                        trackInfoTitle = (info.getStreamTitle().length() > 0)? item.title + newline + newline + info.getStreamTitle() : item.title;
                        // Builds a five-line block: online or offline status, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate, each from the
                        // LoadResult fields.
                        trackInfoShoutcast = getString(info.online != 0?R.string.metadata_status_online:R.string.metadata_status_offline) + newline
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline
                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + newline
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + newline
                                + getString(R.string.metadata_bitrate, info.bitrate);

                    }
                    else {
                        // Without data the dialog shows the item title alone, and the empty stream
                        // block hides its section.
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always blanked here, so their sections stay
                    // hidden whatever the source.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A fresh dialog opens at the top; only a restored dialog reuses the saved
                    // scroll offset.
                    trackInfoScrollY = 0;
                    // Must be set before showDialog(2), because onPrepareDialog calls
                    // updateTrackInfoFields, which fills the views only while this flag is true.
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewBadHtml(item.url);
                }
            });
        }
    }

    private void updateShuffleIndicator(ShuffleMode shuffleMode){
        // Uses the supplied mode rather than reading it from the playlist or service
        ImageButton toggle = findViewById(R.id.indicator_shuffle);
        if (toggle != null){
            int color;

            // SEQUENTIAL sets the plain shuffle icon and the secondary colour; SHUFFLE keeps the
            // current icon and only switches to the primary colour.
            switch(shuffleMode){
                case SEQUENTIAL:
                    toggle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    toggle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
            }
            toggle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the shown list and the service's list, redraws the indicator,
     * stores the mode and shows the optional message. An empty or null message shows nothing,
     * which is how the options menu calls it.
     */
    private void setShuffleMode(ShuffleMode value, String message) {
        //	update playlist
        if (playlist != null){
            // Turning shuffle on reorders the shown list at once; turning it off leaves the
            // current order as it is.
            playlist.shuffleMode = value;
            if (value == ShuffleMode.SHUFFLE){
                playlist.shuffle();
            }
        }

        //	if the service is running,	update the service
        Playlist servicePlaylist = (audioService != null)?audioService.getPlaylist():null;
        if (servicePlaylist != null){
            servicePlaylist.shuffleMode = value;
            // The service's list is shuffled again only when hasSameTracks reports it differs from
            // the shown list, or when there is no shown list.
            if (value == ShuffleMode.SHUFFLE && (playlist != null?servicePlaylist.hasSameTracks(playlist) == false:true)){
                servicePlaylist.shuffle();
            }
        }

        // The indicator takes the value passed in, since the getters would report the saved value,
        // which is written only below.
        updateShuffleIndicator(value);

        // Stored under "PLAYLIST_MODE" as the enum name; getShuffleMode reads it back before
        // anything else, so this stored value decides the mode after a restart.
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null){
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null){
                String valueStr = value.name();
                editor.putString("PLAYLIST_MODE", valueStr);
                // commit writes synchronously, so the value is already on disk when the menu or
                // indicator next reads it.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0){
            showToast(message);
        }
    }

    /**
     * Draws the repeat indicator: OFF uses the plain icon in the secondary colour, ONE_TRACK the
     * repeat-one icon in the primary colour, and ALL_TRACKS the plain icon in the primary colour.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode){
        // Uses the supplied mode rather than reading it from the playlist or service
        ImageView toggle = findViewById(R.id.indicator_repeat);
        if (toggle != null){
            int color;
            switch(repeatMode){
                case OFF:
                    toggle.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    toggle.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    toggle.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    toggle.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    toggle.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
            }
            toggle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode to the service, the shown list, the indicator and the "REPEAT_MODE"
     * preference, in that order, then shows the optional message.
     */
    private void setRepeatMode(RepeatMode value, String message) {
        // The service gets the mode through its setter, while the shown list's field is written
        // directly.
        if (audioService != null){
            audioService.setRepeatMode(value);
        }
        if (playlist != null){
            playlist.repeatMode = value;
        }

        // As with shuffle, the indicator uses the passed value rather than reading it back.
        updateRepeatIndicator(value);

        // The stored name is what getRepeatMode returns from then on, ahead of the playlist and
        // service values.
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null){
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null){
                String valueStr = value.name();
                editor.putString("REPEAT_MODE", valueStr);
                editor.commit();
            }
        }

        if (message != null && message.length() > 0){
            showToast(message);
        }
    }


    /**
     * Builds an OK/Cancel dialog with one listener for both buttons, which tells them apart by the
     * button id, plus a cancel listener for back or an outside tap.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener){
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * True while the track-info dialog should be visible; cleared by its OK button or cancel, and
     * saved so the dialog's contents are restored after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the track-info description, read from the scroll view when state is saved
     * and applied after the fields are filled.
     */
    int trackInfoScrollY;

    /**
     * The list shown in the recycler view; it is replaced when the manager loads or expands a
     * list, and it can become the same object as the service's list in onServiceConnected.
     */
    private Playlist playlist;
    /**
     * True when the resource arrays describe a list that the manager expands; it selects the load
     * and expand path in onCreate, onRestart and onStop and is saved in the instance state.
     */
    private boolean playlistExpandable;
    /**
     * Requests that the first track start once both a playlist and a service exist; onCreate sets
     * it to false.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;

    /**
     * Built in onCreate before any playlist exists; setupAdapter attaches the adapter later,
     * possibly after an asynchronous load.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The toolbar's refresh item, whose action view shows progress; it is null before the menu is
     * created and when the refresh action is removed.
     */
    private MenuItem refreshItem;

    /**
     * Records a request to show refresh progress made before the menu existed, so
     * onCreateOptionsMenu can apply it; it is saved in the instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; it is true for expandable playlists and saved in
     * the instance state.
     */
    private boolean needRefreshAction;

    /**
     * Views looked up lazily and cached. seekBar is looked up again on every updatePlayerControls
     * and set to null in onStop, which also ends the progress loop.
     */
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView timeCurrent;
    private TextView timeTotal;

    /**
     * Cached title view; playTrackAt and onStop set it to null, which both forces a new lookup and
     * makes updatePlayerControls refresh the title from the service.
     */
    private TextView trackTitleView;
    /**
     * Root view of the track-info dialog, created in onCreateDialog and searched by
     * updateTrackInfoFields and onSaveInstanceState.
     */
    private View trackInfoView;


    /**
     * Exactly one of the play and pause buttons is visible: pause while this list is playing, play
     * otherwise.
     */
    private void updatePlayPauseButtons(boolean playing){
        // A playing service counts only when it plays this list, so another list's playback shows
        // the play button here.
        playing = (playing && isPlayingThisPlaylist());

        // The buttons are looked up on first use, because this can run before onCreate cached
        // them.
        if (playButton == null){
            playButton = findViewById(R.id.play);
        }
        if (playButton != null){
            if (playing){
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null){
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null){
            if (playing){
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null URL that differs from lastBadHtml; a null URL is never new. For example,
     * with lastBadHtml unset, any stream URL counts as new.
     */
    private boolean isNewBadHtml(String html){
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * First step of the ringtone chain on devices that require it: it stores the request and asks
     * whether to open the system write-settings screen, and onActivityResult continues the chain
     * on return.
     */
    private void requestWriteSettingsPermission(final int which, final int trackIndex){
        pendingRequestType = which;
        pendingTrackIndex = trackIndex;

        // Only the positive button leaves the request stored, because the settings screen's result
        // is needed to continue it.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system page where the user allows this package to change
                        // system settings, with request code 50, which onActivityResult matches.
                        Intent settingsPermissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        settingsPermissionIntent.setData(Uri.parse("package:com.mivorio.dev800077.app987176"));
                        startActivityForResult(settingsPermissionIntent, 50);
                        break;

                    default:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        // Back or an outside tap drops the request.
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener(){
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        };
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * Ignores null or empty messages; otherwise it updates and reshows the single reused toast.
     */
    private void showToast(String message){
        if (message != null && message.length() > 0){
            // The toast is created with empty text once and only its text changes after that.
            if (toast == null){
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null){
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Handles the return from the write-settings screen (request 50): if writing is now allowed,
     * the stored request moves on to the storage permission step; otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode){
            case 50:
                // returning from the write settings screen
                if (canWriteSettings()){
                    // Both fields must still be set, because the dialog's negative button or
                    // cancel clears them.
                    if (pendingRequestType != -1 && pendingTrackIndex != -1){
                        setRingtoneOrSound(pendingRequestType, pendingTrackIndex);
                    }
                }
                else {
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }
                break;

            default:
                break;
        }
        // The superclass still receives every result, including request 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Derives the control colours and tints the bar. A defaultColor of Color.WHITE means the
     * primary colour is taken as the contrast colour of the toolbar theme's background; any other
     * value is used as it is. The secondary colour comes from getIconColor on the same background,
     * falling back to the primary colour.
     */
    private void applyToolbarColors(int defaultColor){
        // If the theme attribute is missing, the primary colour keeps its previous value, which is
        // the initial 0xDFFFFFFF on the first call.
        if (defaultColor == Color.WHITE){
            int themeAttrId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (themeAttrId != 0){
                primaryColor = ThemeUtils.getContrastColor(ThemeUtils.getBackgroundColor(this, themeAttrId));
            }
        }
        else {
            primaryColor = defaultColor;
        }
        // Starts equal to the primary colour, so without a toolbar theme attribute both colours
        // match.
        secondaryColor = primaryColor;

        // The attribute is looked up again for the secondary colour, independently of the branch
        // above.
        int themeAttrId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (themeAttrId != 0){
            secondaryColor = ThemeUtils.getIconColor(ThemeUtils.getBackgroundColor(this, themeAttrId), primaryColor);
        }

        // Play, pause, prev, next, title and both time labels get the primary colour.
        ImageView icon = findViewById(R.id.play);
        if (icon != null){
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        icon = findViewById(R.id.pause);
        if (icon != null){
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = findViewById(R.id.track_title);
        if (text != null){
            text.setTextColor(primaryColor);
        }

        text = findViewById(R.id.time_current);
        if (text != null){
            text.setTextColor(primaryColor);
        }

        icon = findViewById(R.id.prev);
        if (icon != null){
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        icon = findViewById(R.id.next);
        if (icon != null){
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // The indicators get the secondary colour here; updateShuffleIndicator and
        // updateRepeatIndicator switch them to the primary colour when their mode is on.
        icon = findViewById(R.id.indicator_shuffle);
        if (icon != null){
            icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        icon = findViewById(R.id.indicator_repeat);
        if (icon != null){
            icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        text = findViewById(R.id.time_total);
        if (text != null){
            text.setTextColor(primaryColor);
        }
    }

    /**
     * Final step of the ringtone chain. It checks, in order, mounted external storage, a playlist,
     * a valid index, a non-stream item, and telephony when the type is ringtone, and shows a long
     * toast for the first check that fails. When all pass, it hands the item, the playlist folder
     * and the type to SetRingtoneService.
     */
    private void setRingtone(int position, int ringtoneType){
        // The storage check runs before the playlist checks, so a missing playlist on an unmounted
        // device still reports the storage problem.
        if (isExternalStorageMounted() == false){
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        // An invalid position yields null without calling getItem, and then the could-not-get-item
        // toast shows.
        if (playlist != null){
            AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
            if (item != null) {
                // Live streams have no file to copy, so they are refused for every type.
                if (item.source.isStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }

                // Only the ringtone type needs a phone; notification and alarm sounds are allowed
                // without one.
                if (hasTelephony() == false && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                // The whole AudioItem goes into the intent as an extra, so it must be a type
                // Intent extras can carry, along with the playlist's folder.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev800077.app987176.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev800077.app987176.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev800077.app987176.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks up the total-time label on first use and sets it; nothing happens when the layout has
     * no such view.
     */
    private void setTotalTimeText(String text){
        if (timeTotal == null){
            timeTotal = findViewById(R.id.time_total);
        }
        if (timeTotal != null){
            timeTotal.setText(text);
        }
    }

    /**
     * Makes the track at position current in the shown list, hands that list to the service and
     * sends the play action with the index. When there is no adapter item or no service, only the
     * index change is left.
     */
    private void playTrackAt(int position) {
        // The index is set before the list is handed over, so the service receives the new current
        // track.
        if (playlist != null){
            playlist.setCurrentIndex(position);
        }

        // The item is read through the adapter, which must already be attached; a null adapter
        // means no playback starts.
        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null)? adapter.getItem(position) : null;
        if (item != null){
            if (audioService != null){
                // The service receives the shown list with start position 0 and auto-resume off,
                // so the track begins at its start.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoResume(false);

                // The service supplies its own play action, and the intent targets the service's
                // own class.
                String action = audioService.getPlayAction();
                Intent intent = new Intent(action, null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev800077.app987176.extra.TRACK_INDEX", position);
                startService(intent);

                // Forgets the cached title view so the next updatePlayerControls looks it up again
                // and shows the new track's title.
                trackTitleView = null;
                // When not bound, the same intent is used to bind, and onServiceConnected
                // refreshes the controls; when bound, the refresh happens at once.
                if (!serviceBound){
                    serviceBinding = true;
                    bindService(intent, serviceConnection, BIND_AUTO_CREATE);
                }
                else {
                    updatePlayerControls();
                }
            }
        }
    }

    /**
     * Same lazy lookup as setTotalTimeText, for the elapsed-time label.
     */
    private void setCurrentTimeText(String text){
        if (timeCurrent == null){
            timeCurrent = findViewById(R.id.time_current);
        }
        if (timeCurrent != null){
            timeCurrent.setText(text);
        }
    }

    /**
     * Always returns "audio_event": "Audio" lower-cased gives "audio", and the suffix is added.
     */
    private static String getAnalyticsEventName(){
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Polls the service for the play position about once a second and shows it. It reposts itself
     * only while the service is playing, so a pause or stop ends the loop and the next
     * updatePlayerControls starts it again.
     */
    private Runnable progressUpdater = new Runnable(){
        public void run(){
            // Stops the loop when the service is gone or onStop has set seekBar to null.
            if (audioService == null){
                return;
            }

            if (seekBar == null){
                return;
            }

            int position = audioService.getCurrentPosition();
            // A position of -1 means none is available; the bar gets -1, which ProgressBar clamps
            // to its minimum, and the label shows 0:00.
            if (position != -1){
                seekBar.setProgress(position);
                String playTime = TimeFormatter.format(position);
                setCurrentTimeText(playTime);
            }
            else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }

            // Reposted through the seek bar, so it runs on the UI thread.
            if (audioService.isPlaying()){
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * ThrottledRunnable wraps a toggle that flips the elapsed-time label between visible and
     * invisible on each run; Paused starts it and stopBlinking stops it.
     */
    private ThrottledRunnable blinkThrottle = new ThrottledRunnable(new Runnable(){
        public void run(){
            // Does nothing until the time label has been looked up.
            if (timeCurrent != null){
                if (blinkVisible){
                    timeCurrent.setVisibility(View.VISIBLE);
                }
                else {
                    timeCurrent.setVisibility(View.INVISIBLE);
                }
                // Flipped after applying, so runs alternate between showing and hiding the label.
                blinkVisible = !blinkVisible;
            }
        }
    }
    );

    /**
     * Playing a row starts at once; the two analytics getters are called for their side effects
     * only, and their values are not used.
     */
    @Override
    public void onItemClick(final int itemIndex)
    {
        // Negative indices, such as RecyclerView.NO_POSITION (-1) from a stale holder, are
        // ignored.
        if (itemIndex < 0){
            return;
        }

        // playTrackAt binds the service if needed, so a tap works even before the first
        // connection.
        playTrackAt(itemIndex);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the row menu. Each entry's group id names the action and its item id carries the row
     * position, which onContextItemSelected reads back through getItemId.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Nothing is added for an invalid position, so the menu stays empty.
        if (playlist != null && playlist.isValidIndex(position)){
            AudioItem item = playlist.getItem(position);
            if (item != null){
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the item exists; otherwise the header falls back
                // to a generic title.
                menu.add(MENU_ID_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only on devices with a phone, matching the check in
            // setRingtone.
            if (ringtoneEnabled == true && hasTelephony() == true){
                menu.add(ID_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled == true){
                menu.add(ID_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled == true){
                menu.add(ID_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled == true){
                menu.add(MENU_ID_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audioplayer_1597288746_386101ed0a_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() { return false; }

    protected boolean isParentReachable()
    {
        return parentChecker.matches(this, "material");
    }

    protected boolean isToolbarEnabled() { return true; }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Dispatches the control bar's buttons by view id; play, pause and stop go through the
     * service's actions, while prev and next move the service only when it plays this list.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null){
            final int viewId = v.getId();

            // Play hands the shown list to the service and resumes at its current index, index 0
            // when there is no list.
            if (viewId == R.id.play){
                if (audioService != null){
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev800077.app987176.extra.TRACK_INDEX", (playlist != null? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.mivorio.dev800077.app987176.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause){
                // Pause and stop are sent whenever a service exists, whichever list it plays.
                if (audioService != null){
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.stop){
                if (audioService != null){
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.prev){
                // isPlayingThisPlaylist has already checked audioService for null, so the service
                // is used directly.
                if (isPlayingThisPlaylist()){
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    // When the service is on another list, only the shown list's cursor moves and
                    // the rows redraw; no playback starts.
                    if (playlist != null){
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null){
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.next){
                if (isPlayingThisPlaylist()){
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null){
                        // The advance is tagged MANUAL, the same kind of move as a user pressing
                        // next.
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null){
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.indicator_shuffle){
                // Any mode other than SEQUENTIAL counts as on, so a tap toggles between the two
                // modes.
                ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == ShuffleMode.SEQUENTIAL){
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat){
                // Each tap moves OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming the new mode.
                RepeatMode repeatMode = getRepeatMode();
                switch(repeatMode){
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id holds the row position set in onCreateItemContextMenu and the group id picks the
     * action. A handled group returns true even when its own checks stopped it, and an unknown
     * group or a -1 id goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected (MenuItem item)
    {
        int itemPosition = item.getItemId();
        if (itemPosition != -1){
            // Each case guards on its feature flag and on the playlist or service it needs.
            switch(item.getGroupId()){
                case ID_RINGTONE:
                    if (ringtoneEnabled == true){
                        // Without write-settings access the request first goes to the settings
                        // screen; the chain then runs onActivityResult, setRingtoneOrSound, the
                        // storage permission result and finally setRingtone.
                        if (canWriteSettings()){
                            setRingtoneOrSound(ID_RINGTONE, itemPosition);
                        }
                        else {
                            requestWriteSettingsPermission(ID_RINGTONE, itemPosition);
                        }
                    }
                    break;
                case ID_NOTIFICATION:
                    if (notificationEnabled == true){
                        if (canWriteSettings()){
                            setRingtoneOrSound(ID_NOTIFICATION, itemPosition);
                        }
                        else {
                            requestWriteSettingsPermission(ID_NOTIFICATION, itemPosition);
                        }
                    }
                    break;
                case ID_ALARM:
                    if (alarmEnabled == true){
                        if (canWriteSettings()){
                            setRingtoneOrSound(ID_ALARM, itemPosition);
                        }
                        else {
                            requestWriteSettingsPermission(ID_ALARM, itemPosition);
                        }
                    }
                    break;

                // Builds the share text from buildNowPlayingText, falling back to the listening_to
                // text with the app name, and starts a plain-text ACTION_SEND.
                case MENU_ID_SHARE:
                    if (shareEnabled == true){
                        Intent shareIntent = null;
                        if (playlist != null){
                            AudioItem sharedItem = playlist.getItem(itemPosition);
                            if (sharedItem != null){
                                // The item is read without an isValidIndex check, so an invalid
                                // position gives whatever Playlist.getItem returns for it.
                                String playingText = buildNowPlayingText(sharedItem);
                                if (playingText.length() == 0){
                                    playingText = getString(R.string.listening_to, AppConfig.getAppName(this, themeId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, playingText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null){
                            startActivity(shareIntent);
                        }
                    }
                    break;

                // Storing pendingItem before showDialog(3) matters, because onPrepareDialog reads
                // it to choose and start the fetch.
                case MENU_ID_TRACK_INFO:
                    if (playlist != null){
                        AudioItem infoItem = playlist.getItem(itemPosition);
                        if (infoItem != null){
                            // When the item is null no dialog opens and the case still counts as
                            // handled.
                            pendingItem = infoItem;
                            showDialog(3);
                        }
                    }
                    break;

                // Downloads the track through the cache service and passes it a PendingIntent that
                // plays the track afterwards. The play intent carries the track index, the
                // playlist id, the manager prefix, the title and a PendingIntent that reloads the
                // saved playlist.
                case MENU_ID_CACHE_AND_PLAY:{
                    if (playlist != null){
                        AudioItem audioItem = playlist.getItem(itemPosition);
                        // Only downloadable, non-stream items qualify; others are silently
                        // skipped.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isStream()){
                            // Each PendingIntent takes its own request code from
                            // RequestCodes.next(), because PendingIntents whose intents differ
                            // only in extras would otherwise be treated as the same one.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev800077.app987176.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev800077.app987176.extra.TRACK_INDEX", itemPosition);
                            playIntent.putExtra("com.mivorio.dev800077.app987176.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null){
                                playIntent.putExtra("com.mivorio.dev800077.app987176.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev800077.app987176.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1597288746_386101ed0a_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()){
                                playIntent.putExtra("com.mivorio.dev800077.app987176.extra.TITLE", title);
                            }
                            // The load intent names the same JSON file as loadPlaylist, so the
                            // list saved by this activity can be reloaded before playing.
                            Intent loadIntent = Audioplayer_1597288746_386101ed0a_PlaylistManager.createLoadIntent(this, "Audioplayer_1597288746_386101ed0a_playlist.json");
                            playIntent.putExtra("com.mivorio.dev800077.app987176.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            // Flags 0 keep the default PendingIntent behaviour; a null result
                            // shows the cannot-start toast.
                            PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingPlay != null){
                                // A bound cache service takes the call directly; otherwise a
                                // DOWNLOAD intent carries the URL, autoplay true and the play
                                // PendingIntent.
                                if (cacheService != null){
                                    cacheService.download(audioItem.url, false, true, pendingPlay);
                                }
                                else {
                                    Intent cacheIntent = new Intent("com.mivorio.dev800077.app987176.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev800077.app987176.extra.FROM_URI", audioItem.url);
                                    cacheIntent.putExtra("com.mivorio.dev800077.app987176.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev800077.app987176.extra.AUTOPLAY_INTENT", pendingPlay);
                                    startService(cacheIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }

                // Queues a download without playback, directly when the cache service is bound or
                // by a DOWNLOAD intent with autoplay false.
                case MENU_ID_ADD_AUDIO_CACHE_DOWNLOAD:{
                    if (playlist != null){
                        AudioItem audioItem = playlist.getItem(itemPosition);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isStream()){
                            // The same downloadable and non-stream check as cache-and-play applies
                            // before either path.
                            if (cacheService == null){
                                Intent cacheIntent = new Intent("com.mivorio.dev800077.app987176.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev800077.app987176.extra.FROM_URI", audioItem.url);
                                cacheIntent.putExtra("com.mivorio.dev800077.app987176.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                            else {
                                cacheService.downloadAudio(audioItem.url);
                            }
                        }
                    }
                    break;
                }

                // Cancelling needs the bound service; with none bound the request is dropped.
                case MENU_ID_CANCEL_AUDIO_CACHE_DOWNLOAD:{
                    if (playlist != null && cacheService != null){
                        AudioItem audioItem = playlist.getItem(itemPosition);
                        if (audioItem != null){
                            cacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;
                }

                // Play and resume share playTrackAt, which starts the track from its beginning.
                case MENU_ID_PLAY:
                case MENU_ID_RESUME:{
                    playTrackAt(itemPosition);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                // Pause acts only when the service plays this list and the row is its current
                // track; start position and auto-resume are reset first.
                case MENU_ID_PAUSE:{
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemPosition)){
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent newIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(newIntent);
                    }
                    break;
                }

                case MENU_ID_STOP:{
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemPosition)){
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent newIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(newIntent);
                    }
                    break;
                }

                // Rewind seeks the current track to 0 and resets its cached progress. For any
                // other row it only resets the cached progress, which needs a bound cache service;
                // rows redraw only when something changed.
                case MENU_ID_REWIND:{
                    if (audioService != null && playlist != null){
                        boolean changed = false;
                        // The current-track path is taken only when the service is on this list
                        // and the row is current.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemPosition)){
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null){
                                cacheService.setProgress(playlist.getUrl(itemPosition), 0);
                            }
                            changed = true;
                        }
                        else if (cacheService != null){
                            // playlist.getUrl gives the key the cache service tracks progress
                            // under.
                            cacheService.setProgress(playlist.getUrl(itemPosition), 0);
                            changed = true;
                        }

                        if (changed){
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null){
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                // Deletes the cached file, directly through a bound service or by a DELETE intent
                // with the URL.
                case MENU_ID_DELETE_AUDIO_CACHE_DOWNLOAD:{
                    if (playlist != null){
                        AudioItem audioItem = playlist.getItem(itemPosition);
                        if (audioItem != null){
                            if (cacheService == null){
                                Intent cacheIntent = new Intent("com.mivorio.dev800077.app987176.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev800077.app987176.extra.FROM_URI", audioItem.url);
                                startService(cacheIntent);
                            }
                            else {
                                cacheService.deleteAudio(audioItem.url);
                            }

                        }
                    }
                    break;
                }

                default:
                    return super.onContextItemSelected(item);
            }
            // Reached by every listed case, including those whose checks stopped them.
            return true;
        }

        // A -1 item id means the item did not come from this activity's row menu.
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the controls and list, restores saved state, then either builds the playlist at once
     * from resources or leaves it to the manager service. The restore step must come before the
     * playlist path, because showingTrackInfo and the pending item decide the load age.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Needed before onStart, which registers all three receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1597288746_386101ed0a_activity_title);

        // The controls bar comes from a ViewStub filled with the music_controls layout; if
        // inflating yields nothing, the stub is hidden.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null){
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of getting one
            // from the stub.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null){
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are cached here and given this activity as click listener; missing views are
        // skipped.
        if (playButton == null){
            playButton = findViewById(R.id.play);
        }
        if (playButton != null){
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null){
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null){
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null){
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null){
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleToggle = findViewById(R.id.indicator_shuffle);
        if (shuffleToggle != null){
            shuffleToggle.setOnClickListener(this);
        }
        ImageButton repeatToggle = findViewById(R.id.indicator_repeat);
        if (repeatToggle != null){
            repeatToggle.setOnClickListener(this);
        }

        // The layout must contain the recycler; there is no null check before its use.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looked up only once, even when onCreate runs again for the same object.
        if (themeId == -1){
            themeId = AppConfig.getThemeId(this);
        }

        boolean gettingInfo = false;
        // Keys mirror onSaveInstanceState; missing booleans default to false and strings to null.
        if (savedInstanceState != null){
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key spelling must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved pending item means the progress dialog was open, which also shortens the
            // accepted playlist age to 0 below.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null){
                gettingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Restoring the title early keeps an error or track name visible until the service
            // reports again.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null){
                setTrackTitle(statusText);
            }
            // The refresh progress request survives recreation because the menu may be rebuilt
            // after the expansion started.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null){
            // A track requested by the caller is played once the service and playlist are both
            // ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Always reset here, so first-track auto-play only happens when something sets it later.
        autoPlayPending = false;

        // When the manager is not already loading, an expandable list is loaded from the saved
        // file and otherwise built from the resource arrays on the spot.
        if (Audioplayer_1597288746_386101ed0a_PlaylistManager.isBusyLoading(this) == false){
            // Do we have an expandable playlist?
            playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1597288746_386101ed0a_track_types, R.array.Audioplayer_1597288746_386101ed0a_track_files);
            if (playlistExpandable){
                needRefreshAction = true;
                // One day is the accepted age of the saved playlist. When track info
                // is being restored or fetched, 0 is passed instead.
                long maxPlaylistAge = (showingTrackInfo == false && gettingInfo == false)? DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylist(maxPlaylistAge);
            }
            else {
                // The built list uses the same key, type, modes and id as expandPlaylist, so both
                // paths produce lists with the same identity fields.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audioplayer_1597288746_386101ed0a/playlist_2";
                Playlist.PlaylistExpander configured = expander.fromResources(this, R.array.Audioplayer_1597288746_386101ed0a_track_files, R.array.Audioplayer_1597288746_386101ed0a_track_titles, R.array.Audioplayer_1597288746_386101ed0a_track_descriptions, R.array.Audioplayer_1597288746_386101ed0a_track_types);
                // The type is marked AUTOMATIC and the current repeat and shuffle modes are
                // applied before build().
                configured.type = Playlist.PlaylistType.AUTOMATIC;
                configured.shuffleMode = getShuffleMode();
                configured.repeatMode = getRepeatMode();
                // The id is the activity's class name.
                configured.id = this.getClass().getName();
                playlist = configured.build();
                setupAdapter();
            }
        }
        else {
            // While the manager is busy and there is no saved state, the expandable flags are
            // recomputed; after a restore the saved flags are kept, and no new load is started.
            if (savedInstanceState == null){
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1597288746_386101ed0a_track_types, R.array.Audioplayer_1597288746_386101ed0a_track_files);
            }
            // If a pending playlist is being loaded, show the refresh action
            if (Audioplayer_1597288746_386101ed0a_PlaylistManager.isExpanding(this)){
                // Progress shows only while the manager is expanding, not during a plain load.
                showRefreshAction();
            }
        }

        // Volume keys change the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, findViewById(R.id.contentAdLayout));

        // The display rotation is stored once; it is not read again below.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null){
            lastRotation = display.getRotation();
        }

        // Color.WHITE asks applyToolbarColors to derive the colours from the toolbar theme until a
        // swatch arrives.
        applyToolbarColors(Color.WHITE);
    }

    /**
     * Creates the two managed dialogs: id 2 shows track info and id 3 shows an indeterminate
     * progress bar while that info is fetched. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id){
        final Dialog dialog;
        switch(id){
            // The content view is inflated once per dialog instance and kept in trackInfoView for
            // updateTrackInfoFields.
            case 2:
            {
                LayoutInflater factory = LayoutInflater.from(this);

                // Inflated without a parent because the dialog builder attaches it.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface dialog, int whichButton){
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener(){
                            public void onCancel(DialogInterface dialog){
                                showingTrackInfo = false;
                            }
                        })
                .create();
                        break;
            }
            // Dialog 3 is only a progress indicator; onPrepareDialog starts the fetch each time it
            // is shown.
            case 3:
            {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling ends the fetch and removes the dialog, so showing it later builds a
                // new one; nothing happens when no task is running.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
                    public void onCancel(DialogInterface dialog){
                        if (infoTask != null){
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return(dialog);
    }

    /**
     * Inflates the options menu, pins the share action with its icon or removes it, and keeps or
     * removes the refresh item according to needRefreshAction.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Enable share action if requested
        if (showShareAction == true){
            // The share item is made always visible with its icon when showShareAction is set.
            MenuItem item = menu.findItem(R.id.share);
            if (item != null){
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null){
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            // Removed entirely when sharing in the toolbar is off.
            menu.removeItem(R.id.share);
        }

        // refreshItem is captured here, and a progress request deferred by showRefreshAction is
        // applied now that the item exists.
        if (needRefreshAction){
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady){
                showRefreshAction();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return(super.onCreateOptionsMenu(inflater, menu, false));
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdHelper.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any track-info fetch and drops the service reference; bindings and receivers were
     * already released in onStop.
     */
    @Override
    public void onDestroy ()
    {
        if (infoTask != null){
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        // Cleared so callbacks that arrive late see no service.
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the toolbar items; an item left unhandled goes on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch(item.getItemId()){
            // This item only shows a no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:{
                // The scroll position is saved before expansion, because setupAdapter restores it
                // when the new list arrives.
                saveListPosition();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }
            // The repeat choices are applied and marked handled only when a playlist exists; with
            // none they go to the superclass.
            case R.id.repeat_mode_all:{
                String message = null;
                if (playlist != null){
                    setRepeatMode(RepeatMode.ALL_TRACKS, message);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off:{
                String message = null;
                if (playlist != null){
                    setRepeatMode(RepeatMode.OFF, message);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single:{
                String message = null;
                if (playlist != null){
                    setRepeatMode(RepeatMode.ONE_TRACK, message);
                    handled = true;
                }
                break;
            }

            // Share text prefers the service's now-playing text, except the no_track message,
            // followed by a shareable URL of its current item. Without a loaded track it uses the
            // shown list's current item, and when all of that is empty it uses the app name.
            case R.id.share:{
                String playingText = "";
                // isTrackLoaded decides the source even when the service plays another list.
                boolean trackLoaded = audioService != null && audioService.isTrackLoaded();
                if (trackLoaded){
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))){
                        playingText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUrl()){
                        if (playingText.length() > 0){
                            playingText += " ";
                        }
                        playingText += currentItem.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1){
                    // Used only when the list has a current index other than -1.
                    AudioItem playlistItem = playlist.getCurrentItem();
                    playingText = buildNowPlayingText(playlistItem);
                }
                // Example: no loaded track and no current index leave the text empty, so the
                // listening_to text with the app name is shared.
                if (playingText.length() == 0){
                    playingText = getString(R.string.listening_to, AppConfig.getAppName(this, themeId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, playingText);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            // handled stays false for both shuffle choices, so after the mode changes the
            // superclass also receives the item.
            case R.id.shuffle_mode_off:{
                String message = null;
                setShuffleMode(ShuffleMode.SEQUENTIAL, message);
                break;
            }
            case R.id.shuffle_mode_on:{
                String message = null;
                setShuffleMode(ShuffleMode.SHUFFLE, message);
                break;
            }

            // Stop is marked handled even without a service.
            case R.id.stop:{
                if (audioService != null){
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            default:
                break;
        }

        // Returns true directly for handled items and defers to the superclass for the rest.
        return(handled?handled:super.onOptionsItemSelected(item));
    }

    /**
     * Saves the scroll position and current track each time the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Runs after super.onPause; the values go to the activity's own preferences.
        saveListPosition();
        retainingInstance = false;
    }

    /** Ends the pending track-info fetch. */
    void resetTrackInfo(){
        infoTask = null;
        pendingItem = null;
    }

    /** Makes the next track-info dialog open at the top. */
    void prepareTrackInfoDialog(){
        trackInfoScrollY = 0;
    }

    /** Fills the track-info dialog's views (dialog 2) from the trackInfo fields. */
    void updateTrackInfoFields(){
                // Does nothing unless the dialog is flagged as showing and its view exists. Each
                // section's heading, divider and text become visible only when its field is
                // non-empty, and are hidden otherwise.
                if (showingTrackInfo == true && trackInfoView != null){
                    TextView tv = trackInfoView.findViewById(R.id.title_text);
                    if (tv != null){
                        // An empty title is shown as the track_has_no_title text.
                        tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    tv = trackInfoView.findViewById(R.id.artist_text);
                    // Artist, album and year are blanked by showTrackInfo, so after a fetch these
                    // sections are hidden; restored saved values can still show them.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0){
                        if (artistHeading != null){
                            artistHeading.setVisibility(View.VISIBLE);
                        }

                        if (artistLine != null){
                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if (tv != null){
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null){
                            artistHeading.setVisibility(View.GONE);
                        }

                        if (artistLine != null){
                            artistLine.setVisibility(View.GONE);
                        }

                        if (tv != null){
                            tv.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    tv = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0){
                        if (albumHeading != null){
                            albumHeading.setVisibility(View.VISIBLE);
                        }

                        if (albumLine != null){
                            albumLine.setVisibility(View.VISIBLE);
                        }

                        if (tv != null){
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null){
                            albumHeading.setVisibility(View.GONE);
                        }

                        if (albumLine != null){
                            albumLine.setVisibility(View.GONE);
                        }

                        if (tv != null){
                            tv.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    tv = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0){
                        if (yearHeading != null){
                            yearHeading.setVisibility(View.VISIBLE);
                        }

                        if (yearLine != null){
                            yearLine.setVisibility(View.VISIBLE);
                        }

                        if (tv != null){
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null){
                            yearHeading.setVisibility(View.GONE);
                        }

                        if (yearLine != null){
                            yearLine.setVisibility(View.GONE);
                        }
                        if (tv != null){
                            tv.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0){
                        if (shoutcastHeading != null){
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastLine != null){
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }

                        if (tv != null){
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {

                        if (shoutcastHeading != null){
                            shoutcastHeading.setVisibility(View.GONE);
                        }

                        if (shoutcastLine != null){
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (tv != null){
                            tv.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    tv = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0){
                        if (descriptionHeading != null){
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLine != null){
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if (tv != null){
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the new description has been
                            // laid out; scrolling at once would use the old height.
                            final ScrollView sv = trackInfoView.findViewById(R.id.scrollview);
                            if (sv != null){
                                // trackInfoScrollY is read when the runnable runs, so a value
                                // saved just before recreation is the one applied.
                                sv.post(new Runnable(){
                                    public void run(){
                                        sv.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeading != null){
                            descriptionHeading.setVisibility(View.GONE);
                        }

                        if (descriptionLine != null){
                            descriptionLine.setVisibility(View.GONE);
                        }

                        if (tv != null){
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
    }

    /**
     * Refreshes dialog 2 from the fields, and for dialog 3 starts the fetch that suits the pending
     * item, whose result reaches showTrackInfo.
     */
    @Override
    protected void onPrepareDialog (int id, Dialog dialog){
        super.onPrepareDialog(id, dialog);

        // Runs every time the dialog is shown, not only when it is created.
        switch(id){
            case 2:
                updateTrackInfoFields();
                break;
            case 3:
                // Streams fetch HTML unless the URL matches lastBadHtml, assets read a file
                // descriptor from the APK, and any other item is fetched by URL.
                if (pendingItem != null){
                    final AudioItem trackItem = pendingItem;
                    if (trackItem.source.isStream() == true){
                        // Only fetch the stream info once per html source
                        if (isNewBadHtml(trackItem.url)){
                            // Kept set while the fetch runs so a state save can restore the
                            // progress dialog.
                            pendingItem = trackItem;

                            // The callback object receives the activity and item and reports the
                            // result.
                            HtmlFetchTask htmlTask = new HtmlFetchTask(new TrackLoadCallback(this, trackItem));
                            infoTask = htmlTask;
                            htmlTask.execute(trackItem.url);
                        }
                        else {
                            // A stream URL equal to lastBadHtml is not fetched again;
                            // ShowTrackInfoRunnable shows the info for the item on the handler.
                            handler.post(new ShowTrackInfoRunnable(this, trackItem));
                        }
                    }
                    else {
                        // Assets and URL items share one callback that hands the loaded info to
                        // showTrackInfo.
                        pendingItem = trackItem;
                        TrackInfoTask.Callback callback = new TrackInfoTask.Callback(){
                            @Override
                            public void onTrackInfoLoaded(LoadResult info){
                                showTrackInfo(trackItem, info);
                            }
                        };
                        // The asset path is built from the playlist folder and the item URL.
                        if (trackItem.isAsset()){
                            AssetFetchTask fetchTask = new AssetFetchTask(callback);
                            infoTask = fetchTask;
                            try {
                                String filename = trackItem.url;
                                String assetsPackage = playlist.folder;
                                // Example: folder "audio" and URL "a.mp3" open "audio/a.mp3"; an
                                // empty or null folder opens the URL as it is.
                                if (assetsPackage != null && !"".equals(assetsPackage)){
                                    filename = assetsPackage + "/" + filename;
                                }
                                // openFd runs on the UI thread, so a missing asset fails at once
                                // into the catch below rather than inside the task.
                                fetchTask.execute(getAssets().openFd(filename));
                            }
                            catch(IOException e){
                                // On failure the fetch state is cleared, the progress dialog is
                                // removed and the asset name is shown as the title.
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null){
                                    handler.post(new Runnable(){
                                        public void run(){
                                            removeDialog(3);
                                            setTrackTitle(trackItem.url);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            StreamFetchTask fetchTask = new StreamFetchTask(callback);
                            infoTask = fetchTask;
                            fetchTask.execute(trackItem.url);
                        }
                    }
                }
                else {
                    // A restore without a pending item would leave a progress dialog with nothing
                    // to wait for, so it is removed.
                    if (handler != null){
                        handler.post(new Runnable(){
                            public void run(){
                                removeDialog(3);
                            }
                        });
                    }
                }

                break;
            default:
                break;
        }
    }

    /**
     * Checks the radio items that match the current shuffle and repeat modes every time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Any mode other than SEQUENTIAL checks the shuffle-on item.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null){
            SubMenu choices = shuffleItem.getSubMenu();
            if (choices != null){
                ShuffleMode shuffleMode = getShuffleMode();
                // shuffle_mode_off stands for SEQUENTIAL; every other mode maps to
                // shuffle_mode_on.
                MenuItem choice = choices.findItem(shuffleMode == ShuffleMode.SEQUENTIAL?R.id.shuffle_mode_off:R.id.shuffle_mode_on);
                if (choice != null){
                    choice.setChecked(true);
                }
            }
        }

        // An unknown repeat mode checks the off item, the same as OFF.
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null){
            SubMenu repeatChoices = repeatItem.getSubMenu();
            if (repeatChoices != null){
                RepeatMode repeatMode = getRepeatMode();
                int selectedId = R.id.repeat_mode_off;
                switch(repeatMode){
                    case ONE_TRACK:
                        selectedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedId = R.id.repeat_mode_all;
                        break;
                    default:
                        selectedId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem selectedItem = repeatChoices.findItem(selectedId);
                if (selectedItem != null){
                    selectedItem.setChecked(true);
                }
            }
        }
        return(super.onPrepareOptionsMenu(menu));
    }

    /**
     * The request code is the ringtone type that setRingtoneOrSound stored. A grant goes straight
     * to setRingtone with the stored index, a denial does nothing, and the stored request is
     * cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        // Codes other than the three ringtone types belong to the superclass.
        switch(requestCode){
            case ID_RINGTONE:
                // permission was granted, continue
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    // pendingTrackIndex was stored before the request and is still set here; it is
                    // reset only after the switch.
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case ID_NOTIFICATION:
                // permission was granted, continue
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case ID_ALARM:
                // permission was granted, continue
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared even for codes this activity did not issue.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * When the activity comes back from being stopped with an expandable list, the manager's
     * stored status decides the next step: an EXPANDED status starts a new expansion and a SAVED
     * status reloads the saved list if it is less than a day old.
     */
    protected void onRestart ()
    {
        super.onRestart();

        // if we have a central playlist being managed by this activity,
        if (playlistExpandable){
            // The ad is refreshed only on this expandable path.
            AdHelper.refresh();

            // then get the current status of the playlist
            PlaylistStatus playlistStatus = Audioplayer_1597288746_386101ed0a_PlaylistManager.readStatus(this);
            // Any other status, or none, leaves the current list as it is.
            if (playlistStatus == PlaylistStatus.EXPANDED){
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED){
                // One day is the accepted age for the saved playlist.
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    public void onResume() {
        super.onResume();
    }

    /**
     * Records that a configuration change is keeping the instance; onPause clears the flag again.
     */
    public Object onRetainCustomNonConfigurationInstance ()
    {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the fetch, dialog and title state under the keys onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is written only while a fetch is underway, so its absence on restore
        // means no progress dialog.
        if (pendingItem != null){
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        // The last bad stream URL is saved so the same stream is not fetched again after
        // recreation.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the dialog shows; otherwise the key is absent and
        // onCreate restores 0.
        if (showingTrackInfo == true && trackInfoView != null){
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null){
                // The field is updated too, so it also holds the current offset when the dialog is
                // filled again without recreation.
                trackInfoScrollY = sv.getScrollY();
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
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio and cache services, registers the three local receivers and refreshes the
     * controls; onStop undoes each step.
     */
    public void onStart(){
        super.onStart();

        // The player type is read again on every start so a changed preference takes effect.
        playerType = PodcastPreferences.getPlayerType(this);

        // The two flags prevent a second bind while a connection is pending or already made.
        if (serviceBound == false && serviceBinding == false){
            serviceBinding = true;
            // The START action and player type 0 go to the service in the bind intent;
            // BIND_AUTO_CREATE creates the service if it is not running.
            Intent serviceIntent = new Intent("com.mivorio.dev800077.app987176.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev800077.app987176.extra.PLAYER_TYPE", 0);

            bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound){
            // The flag takes bindService's return value, true once the bind has been requested,
            // before the connection callback runs.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created only when null; onStop unregisters it and sets it to null, so
        // every start registers a new one.
        if (audioServiceReceiver == null){
            IntentFilter filter = new IntentFilter("com.mivorio.dev800077.app987176.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev800077.app987176.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev800077.app987176.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev800077.app987176.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev800077.app987176.broadcast.ERROR");
            // The default category is added to every filter.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null){
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null){
            IntentFilter filter = new IntentFilter("com.mivorio.dev800077.app987176.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev800077.app987176.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null){
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null){
            IntentFilter filter = new IntentFilter("com.mivorio.dev800077.app987176.Audioplayer_1597288746_386101ed0a.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev800077.app987176.Audioplayer_1597288746_386101ed0a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev800077.app987176.Audioplayer_1597288746_386101ed0a.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev800077.app987176.Audioplayer_1597288746_386101ed0a.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev800077.app987176.Audioplayer_1597288746_386101ed0a.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null){
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // The service may not be connected yet, in which case this shows the idle state until
        // onServiceConnected refreshes it.
        updatePlayerControls();
    }

    /**
     * Saves an expandable list, cancels the cache sync, unbinds both services, unregisters the
     * receivers and drops the cached views.
     */
    public void onStop(){
        super.onStop();

        // The save is skipped while the manager is already saving, so two saves of the same file
        // are not started at once.
        if (playlistExpandable){
            if (!Audioplayer_1597288746_386101ed0a_PlaylistManager.isBusySaving(this)){
                savePlaylist();
            }
        }

        // The task is cancelled before unbinding so it stops using the cache service.
        if (cacheTask != null){
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Only a completed binding is unbound; unbinding a connection that was never bound throws
        // IllegalArgumentException.
        if (serviceBound){
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // cacheBound can be true before the connection arrives, because it holds bindService's
        // result.
        if (cacheBound){
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unregistering here pairs with the registration in onStart, so no broadcast reaches a
        // stopped activity.
        if (audioServiceReceiver != null){
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null){
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null){
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // A null seekBar makes progressUpdater return at its next run, ending the polling loop.
        trackTitleView = null;
        seekBar = null;
        // Progress is hidden, but startProgressWhenReady is also cleared, so it does not return by
        // itself after restart.
        hideRefreshAction();
    }

    /**
     * A toolbarColor of -1 means no swatch was found, and the bar keeps its background; the
     * control colours are recomputed in either case.
     */
    protected void onToolbarSwatchReady(int toolbarColor, int defaultColor)
    {
        // The colour is stored and set as the controls bar's background.
        if (toolbarColor != -1){
            this.toolbarColor = toolbarColor;

            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null){
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        // Runs after the background change so the contrast colours match it.
        applyToolbarColors(defaultColor);
    }

    protected void onUserLeaveHint ()
    {
    }

    /**
     * The whole screen, including the recycler and the stub for the controls, comes from
     * audio_main.
     */
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Starts the manager's expansion of the list from the resource arrays. An empty list with the
     * same key, type, modes and id is stored as the manager's current playlist first, the intent
     * carries the array ids and file name with save-after-expanding set, and refresh progress
     * shows until PLAYLIST_EXPANDED or an error arrives.
     */
    private void expandPlaylist(){
        Intent intent = new Intent("com.mivorio.dev800077.app987176.Audioplayer_1597288746_386101ed0a.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1597288746_386101ed0a_PlaylistManager.class);
        // The expander gets no resource arrays here, so the list it builds carries only identity
        // and modes; the arrays travel in the intent.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audioplayer_1597288746_386101ed0a/playlist_2";
        expander.type = Playlist.PlaylistType.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        // Same id as the list built in onCreate, the activity's class name.
        expander.id = this.getClass().getName();
        Playlist expanderPlaylist = expander.build();
        // Set before startService so the manager can read the template when it handles the intent.
        Audioplayer_1597288746_386101ed0a_PlaylistManager.setCurrentPlaylist(expanderPlaylist);
        intent.putExtra("com.mivorio.dev800077.app987176.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1597288746_386101ed0a_track_files);
        intent.putExtra("com.mivorio.dev800077.app987176.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1597288746_386101ed0a_track_titles);
        intent.putExtra("com.mivorio.dev800077.app987176.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1597288746_386101ed0a_track_descriptions);
        intent.putExtra("com.mivorio.dev800077.app987176.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1597288746_386101ed0a_track_types);
        intent.putExtra("com.mivorio.dev800077.app987176.PlaylistManager.extra.FILENAME", "Audioplayer_1597288746_386101ed0a_playlist.json");
        // With this flag the result is saved after expanding, which is why the EXPANDED branch
        // does not call savePlaylist.
        intent.putExtra("com.mivorio.dev800077.app987176.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // getApplicationContext was used to build the intent; the service is started from the
        // activity.
        startService(intent);
        // Shown at once if the menu exists, otherwise deferred through startProgressWhenReady.
        showRefreshAction();
    }

    /**
     * Attaches the list to the recycler view, restores the scroll position and, when the service
     * is connected, carries out a pending auto-play request.
     */
    private void setupAdapter(){
        if (recyclerView == null){
            return;
        }

        // The first call creates the adapter; later calls only give the existing one the new
        // playlist, so its click and context-menu wiring stays in place.
        if (recyclerView.getAdapter() == null){	// don't replace an existing adapter

            final int TRACK_ROW_LAYOUT_RESOURCE_ID = R.layout.audio_list_row_audioplayer_1597288746_386101ed0a;
            // The activity is passed as context and as both listeners, with the row layout id.
            TrackListAdapter adapter = new TrackListAdapter(this, this, this, playlist, TRACK_ROW_LAYOUT_RESOURCE_ID);
            recyclerView.setAdapter(adapter);
        }
        else {
            // An adapter of another type would fail this cast, but only TrackListAdapter is ever
            // attached here.
            TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
            if (adapter != null){
                adapter.setPlaylist(playlist);
            }
        }
        // The position saved in onPause or before a refresh is applied to the new contents.
        restoreListPosition();

        // Without a service, the request waits for onServiceConnected.
        if (playlist != null && audioService != null){
            // The requested track plays when the service is stopped, or paused on a different
            // list; a service playing or paused on this list is left alone. The request is
            // consumed either way.
            if (autoPlayTrack >= 0){
                boolean playingList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()){
                    playTrackAt(autoPlayTrack);
                }
                else if (audioService.isPaused() && !playingList){
                    // A service paused on this same list keeps its own track instead of jumping to
                    // the requested one.
                    playTrackAt(autoPlayTrack);
                }
                // Reset even when nothing played, so the request cannot fire later.
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending){
                boolean playingList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()){
                    playTrackAt(0);
                }
                else if (audioService.isPaused() && !playingList){
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * The mode settings live in one named preferences file, separate from the activity-private
     * preferences getPreferences uses for the list position.
     */
    private SharedPreferences getAudioPreferences(){
        return getSharedPreferences("com.mivorio.dev800077.app987176.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A saved mode wins; the playlist's mode, then the service's, then OFF are used only when
     * getSavedRepeatMode returns null, which happens only without preferences.
     */
    private RepeatMode getRepeatMode(){
        // getSavedRepeatMode supplies OFF when no value is stored, so a fresh install reports OFF
        // here.
        RepeatMode value = getSavedRepeatMode();
        if (value == null){
            if (playlist != null){
                value = playlist.repeatMode;
            }
            else if (audioService != null){
                value = audioService.getRepeatMode();
            }
            else {
                value = RepeatMode.OFF;
            }
        }
        return value;
    }

    /**
     * Same order as getRepeatMode: saved value, then playlist, then service, then SEQUENTIAL.
     */
    private ShuffleMode getShuffleMode(){
        ShuffleMode value = getSavedShuffleMode();
        if (value == null){
            if (playlist != null){
                value = playlist.shuffleMode;
            }
            else if (audioService != null){
                value = audioService.getShuffleMode();
            }
            else {
                value = ShuffleMode.SEQUENTIAL;
            }
        }
        return value;
    }

    /**
     * Reads the stored repeat name and converts it to the enum.
     */
    private RepeatMode getSavedRepeatMode(){
        RepeatMode value = null;

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null){
            // OFF is the default when the key is absent; a stored name that is not a RepeatMode
            // makes valueOf throw.
            String valueStr = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            // The read does not touch the playlist, so the setters are the only source of change.
            value = RepeatMode.valueOf(valueStr);
        }

        return value;
    }

    private ShuffleMode getSavedShuffleMode(){
        ShuffleMode value = null;

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null){
            String valueStr = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            value = ShuffleMode.valueOf(valueStr);
        }

        return value;
    }


    /**
     * Scrolls to the first visible row saved under "listIndex", row 0 when none is saved.
     */
    private void restoreListPosition(){
        //	restore active list position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null){
            // A saved index beyond the current list is passed as it is to scrollToPosition.
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null){
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Saves the first fully visible row, using 0 when none is fully visible, and, when a list
     * exists, its playback state name and current index.
     */
    private void saveListPosition(){
        if (layoutManager != null){
            // RecyclerView.NO_POSITION comes back when no row is fully visible, for example in an
            // empty list.
            int scrollPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrollPosition == RecyclerView.NO_POSITION){
                scrollPosition = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null){
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null){
                    editor.putInt("listIndex", scrollPosition);
                    if (playlist != null){
                        // Stored as the enum name next to the current index.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is connected, a list is shown and isSamePlaylist matches it with
     * the service's list.
     */
    private boolean isPlayingThisPlaylist(){
        boolean current = false;
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())){
            current = true;
        }
        return current;
    }
    /**
     * Before Android M no runtime write-settings permission exists, so the answer is true.
     */
    private boolean canWriteSettings(){
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)? android.provider.Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as telephony; only an explicit PHONE_TYPE_NONE reports no
     * phone.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Only the MEDIA_MOUNTED state counts; read-only or absent storage return false.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * With the menu item available, its action view is expanded to show progress at once;
     * otherwise the request is remembered for onCreateOptionsMenu.
     */
    private void showRefreshAction(){
        if (refreshItem != null){
            // The support-library helper works across API levels.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else {
            // The flag is saved with the instance state, so the request also survives recreation.
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the progress view if the menu exists and drops any deferred request.
     */
    private void hideRefreshAction(){
        if (refreshItem != null){
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Refreshes the seek bar, time labels, title and play/pause buttons from the service. With no
     * service, or one playing another list, it shows the idle state and returns; otherwise it
     * reads duration and position, schedules progressUpdater while playing and installs the seek
     * listener.
     */
    private void updatePlayerControls(){
        // Looked up on every call so a view reference cleared by onStop is found again.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar == null){
            return;
        }

        // The idle state disables the bar, shows 0:00 for both times and the no_track title, stops
        // blinking and redraws the rows.
        if (audioService == null || !isPlayingThisPlaylist()){
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);

            String timeCurrent = "0:00";
            setCurrentTimeText(timeCurrent);

            String timeTotal = "0:00";
            setTotalTimeText(timeTotal);

            setTrackTitle(getString(R.string.no_track));

            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null){
                adapter.notifyDataSetChanged();
            }
            return;
        }

        // The bar accepts drags only when the service plays this list.
        seekBar.setEnabled(true);

        // Without a loaded track the bar is just reset and the labels keep their text.
        if (audioService.isTrackLoaded()){
            int length = audioService.getDuration();
            seekBar.setMax(length);

            // The title is replaced only when the view has not been cached or the title is empty
            // or shows no_track, so an error message set by a broadcast stays.
            if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))){
                String trackTitle = audioService.getNowPlayingText();
                setTrackTitle(trackTitle);
            }

            // A position of -1 is shown as 0:00 with the bar at 0.
            int position = audioService.getCurrentPosition();

            String timeCurrent = "0:00";
            if (position != -1){
                seekBar.setProgress(position);
                timeCurrent = TimeFormatter.format(position);
            }
            else {
                seekBar.setProgress(0);
            }
            setCurrentTimeText(timeCurrent);

            String timeTotal = "0:00";
            // The duration is read again for the label; -1 means unknown and shows 0:00.
            length = audioService.getDuration();
            if (length != -1){
                timeTotal = TimeFormatter.format(length);
            }
            setTotalTimeText(timeTotal);

            // Each call while playing schedules one more run of progressUpdater.
            if (audioService.isPlaying()){
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
        else {
            seekBar.setProgress(0);
        }

        // A new listener is installed on every refresh, replacing the previous one.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser){
                // Only drags by the user seek; moves made by code, which pass fromUser false,
                // change nothing here.
                if (fromUser && audioService != null){
                    if (isPlayingThisPlaylist()){
                        audioService.seekTo(progress);
                    }
                    // The label follows the drag even when the service plays another list and no
                    // seek happens.
                    String playTime = TimeFormatter.format(progress);
                    setCurrentTimeText(playTime);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar){
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar){
            }
        });

        // Play/pause buttons reflect the service's playing state, limited to this list by
        // updatePlayPauseButtons.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Records the text in statusText before touching the view, so the value is saved and compared
     * even when the view is missing.
     */
    private void setTrackTitle(String trackTitle){
        // A null title is stored as it is and shows as empty text.
        statusText = trackTitle;
        if (trackTitleView == null){
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null){
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Asks the manager to write the shown list to the JSON file. The list itself is handed over
     * through the manager's static current playlist, because the intent carries only the file
     * name.
     */
    private void savePlaylist(){
        Intent intent = new Intent("com.mivorio.dev800077.app987176.Audioplayer_1597288746_386101ed0a.PlaylistManager.action.SAVE", null, this, Audioplayer_1597288746_386101ed0a_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev800077.app987176.PlaylistManager.extra.FILENAME", "Audioplayer_1597288746_386101ed0a_playlist.json");
        // Set before startService so the manager sees this list when it handles the intent.
        Audioplayer_1597288746_386101ed0a_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Names the ringtone type for toasts; any type other than ringtone, notification or alarm
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType){
        int typeNameResId;
        switch(ringtoneType){
            case RingtoneManager.TYPE_RINGTONE:
                typeNameResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeNameResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeNameResId = R.string.alarm_sound;
                break;
            default:
                // setRingtone receives only the three RingtoneManager types from the callers in
                // this class.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(typeNameResId);
    }

    /**
     * Stops the blink and makes the time label visible, so blinking never ends on a hidden label;
     * without a time label nothing is done.
     */
    private void stopBlinking(){
        if (blinkThrottle != null && timeCurrent != null){
            blinkThrottle.stop();
            // Set after stopping so a last toggle cannot hide it again.
            timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Zeroes the bar and shows 0:00; the bar is looked up when the cache is empty.
     */
    private void resetProgressDisplay(){
        if (seekBar == null){
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null){
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * path the service gives for it.
     */
    private boolean isCachedFileAvailable(String filename){
        return cacheService != null && filename != null && filename.length() > 0
                && new File(cacheService.getFilePath(filename)).exists();
    }

    // Hands the new playlist to the service, keeping the current track if the service plays the same list
    private void setServicePlaylist(Playlist newPlaylist){
        // Nothing changes without a service or a new list.
        if (audioService != null && newPlaylist != null){
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null){
                // Called before the comparisons below.
                Playlist.ensureInitialized();
                // When the service's list is identical to the activity's playlist field, the index
                // search is skipped and only the playback state is copied.
                if (!servicePlaylist.isIdentical(playlist)){
                    // A service on a different list keeps it; the method returns without handing
                    // over the new one.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)){
                        return;
                    }
                    // The service list's index is trusted only when its item matches the service's
                    // current item; otherwise the current item is searched for in the new list,
                    // first as an item and then by URL.
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service list's index is 3, the item at 3 differs from the
                    // current item, and the new list holds that item at 5, so the new list's
                    // current index becomes 5.
                    if (index == -1 || !AudioItem.same(servicePlaylist.getItem(index), audioService.getCurrentItem())){
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null){
                            // indexOf returns -1 when the item is absent, which triggers the URL
                            // search.
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1){
                                index = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)){
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state, so its rows show the right
                // state once the adapter draws them.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // A service without any list also receives the new one here.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    // Brings the cache states of the playlist items in line with the files and the player
    final class CacheSyncTask extends AsyncTask {

        /**
         * Runs off the UI thread and returns whether any cache state changed. With a service, each
         * tracked item's downloaded flag is checked against its file, queued downloads start when
         * allowed, stale PLAYING and STREAMING states become STOPPED, and the current item's state
         * follows the player; without one, only the downloaded flags are checked.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            // currentPlaylist is only used for the null check; the loops read the playlist field.
            Playlist currentPlaylist = playlist;
            boolean changed = false;
            if (currentPlaylist != null && cacheService != null){
                // The file checks below need storageReadable, taken from
                // NetworkChecker.isConnected(), and queued downloads start only when
                // storageWritable, from NetworkChecker.canAutoDownload(), is true.
                boolean storageReadable = NetworkChecker.isConnected();
                boolean storageWritable = NetworkChecker.canAutoDownload();
                // The player-aware branch needs the service to know which item is current.
                if (audioService != null){
                    boolean playingList = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another list, the current item is AudioItem.empty(),
                    // so no row is treated as current.
                    AudioItem currentItem = playingList ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    changed = false;
                    // The loop checks isCancelled before each item, so onStop's cancel ends it
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++){
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null){
                            String uri = audioItem.url;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            // Untracked URLs skip the cache checks but can still get a player
                            // state below.
                            if (cacheService.isTracked(uri)){
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                // A downloaded item whose file is missing, or cannot be checked
                                // because storageReadable is false, loses its downloaded flag.
                                if (cacheItem.downloaded){
                                    if (!(storageReadable && isCachedFileAvailable(cacheItem.fileName))){
                                        cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.DownloadState.DOWNLOADED){
                                    // A DOWNLOADED state without the flag gets the flag when the
                                    // file exists, or else is reset to NONE.
                                    if (storageReadable && isCachedFileAvailable(cacheItem.fileName)){
                                        cacheService.setDownloaded(uri, true);
                                    }
                                    else {
                                        cacheService.setState(uri, CacheItem.DownloadState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state was read before the updates above, so the checks below
                                // see the value before this pass changed it.
                                CacheItem.DownloadState state = cacheItem.state;
                                // A queued item starts downloading only when downloads are allowed
                                // and it is downloadable and not a stream.
                                if (storageWritable && state == CacheItem.DownloadState.QUEUED){
                                    if (audioItem.isDownloadable() && !audioItem.source.isStream()){
                                        cacheService.downloadAudio(audioItem.url);
                                    }
                                }
                                else if ((state == CacheItem.DownloadState.PLAYING || state == CacheItem.DownloadState.STREAMING) && (!playingList || !isCurrent)){
                                    // Playing and streaming states are kept only for the current
                                    // item of the list the service plays.
                                    cacheService.setState(uri, CacheItem.DownloadState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item becomes STREAMING or PLAYING while playing and
                            // PAUSED while paused; a stopped player leaves its state as it is.
                            if (playingList && isCurrent){
                                CacheItem.DownloadState newState;
                                if (audioService.isPlaying()){
                                    if (audioService.isStreaming()){
                                        newState = CacheItem.DownloadState.STREAMING;
                                    }
                                    else {
                                        newState = CacheItem.DownloadState.PLAYING;
                                    }
                                }
                                else {
                                    // continue skips only the setState for this item; the loop
                                    // goes on with the next.
                                    if (!audioService.isPaused()){
                                        continue;
                                    }
                                    newState = CacheItem.DownloadState.PAUSED;
                                }
                                cacheService.setState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service only the downloaded flags are brought in line with the
                    // files.
                    int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++){
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null){
                            String uri = audioItem.url;
                            if (cacheService.isTracked(uri)){
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                // A downloaded item with a present, readable file is left as it
                                // is.
                                if (cacheItem.downloaded){
                                    if (storageReadable && isCachedFileAvailable(cacheItem.fileName)){
                                        continue;
                                    }
                                    cacheService.setDownloaded(uri, false);
                                }
                                else {
                                    // Items neither downloaded nor DOWNLOADED are skipped; every
                                    // other tracked item counts as a change.
                                    if (cacheItem.state != CacheItem.DownloadState.DOWNLOADED){
                                        continue;
                                    }
                                    if (storageReadable && isCachedFileAvailable(cacheItem.fileName)){
                                        cacheService.setDownloaded(uri, true);
                                    }
                                    else {
                                        cacheService.setState(uri, CacheItem.DownloadState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The result is the Boolean built in doInBackground.
         */
        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns a Boolean in every path, so the cast holds.
            Boolean changed = (Boolean) result;
            // Rows are redrawn only when the task was not cancelled and something changed.
            if (!isCancelled() && changed && recyclerView != null){
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null){
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
