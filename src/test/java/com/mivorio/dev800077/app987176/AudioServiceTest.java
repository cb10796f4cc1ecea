/*
 * Drives AudioService through started intents, using a four-track playlist of local URLs, and
 * checks two things: the order of its state and error broadcasts, and where playback goes when a
 * track ends. setUp gives every media source a one-second length. It then registers a local
 * receiver that appends each broadcast's state, or its error message when there is no state, to
 * heard, and hands the service its playlist. send starts the service with an explicit intent and
 * settles the host. afterOneTrack runs the main looper just past one track's length and reports
 * the resulting state and title.
 */
package com.mivorio.dev800077.app987176;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;

/** AudioService's state broadcasts and what it does at the end of a track. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private final AppHost host = new AppHost();
    private final AudioService service = host.service(AudioService.class);
    /**
     * Holds one entry per broadcast, in order of arrival; stateBroadcasts compares its whole
     * toString with the expected sequence.
     */
    private final List<String> heard = new ArrayList<>();
    /**
     * Kept so the shuffle test can change the shuffle mode on the same object the service plays.
     */
    private Playlist playlist;

    @Before
    public void setUp() {
        // Duration 1000 ms with no preparation delay, so the 1100 ms idle in afterOneTrack always
        // carries playback past the end of exactly one track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        filter.addAction(AudioService.BROADCAST_ERROR);
        // An intent matches only if all its categories are in the filter, so adding the default
        // category lets broadcasts that carry it still reach the receiver.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String state = intent.getStringExtra(AudioService.EXTRA_STATE);
                // A broadcast without a state is recorded by its error message; a broadcast that
                // carries both is recorded by its state only.
                heard.add(state != null ? state : intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
            }
        }, filter);
        List<AudioItem> items = new ArrayList<>();
        // The URLs must match the exact string given to addException in stateBroadcasts, which
        // makes t2 fail.
        for (int i = 0; i < 4; i++)
            items.add(new AudioItem("t" + i, "", "http://127.0.0.1/t" + i, AudioItem.Source.URL));
        // The assignment inside the call keeps a reference to the same Playlist the service holds.
        service.setPlaylist(playlist = new Playlist(items));
    }

    private void send(String action, int index) throws Exception {
        Intent intent = new Intent(action, null, host.app, AudioService.class);
        // A negative index leaves the extra off, as for pause, stop and resuming play on the
        // current track.
        if (index >= 0)
            intent.putExtra(AudioService.EXTRA_TRACK_INDEX, index);
        host.app.startService(intent);
        host.settle();
    }

    private String afterOneTrack() {
        // 1100 ms is just over the 1000 ms length set in setUp, so one completion fires per call.
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        // The title is read only when the service is not stopped, so a stopped service reads as
        // the bare state.
        return service.getPlaybackState() + (service.isStopped() ? "" : " " + service.getCurrentItem().title);
    }

    @Test
    public void stateBroadcasts() throws Exception {
        send(AudioService.ACTION_PLAY, 1);
        send(AudioService.ACTION_PAUSE, -1);
        send(AudioService.ACTION_PLAY, -1);
        send(AudioService.ACTION_STOP, -1);
        // From here, setting t2 as the player's data source throws, so the play below broadcasts
        // Preparing, then Stopped, then the error naming t2.
        ShadowMediaPlayer.addException(DataSource.toDataSource(host.app, Uri.parse("http://127.0.0.1/t2")), new IOException());
        send(AudioService.ACTION_PLAY, 2);
        // Index 9 is past the four tracks, so only the could-not-get-selected-item error is
        // broadcast and no state is.
        send(AudioService.ACTION_PLAY, 9);
        // Resuming with no index goes straight to Playing without a second Preparing, unlike a
        // play with an index.
        assertEquals("[Preparing, Playing, Paused, Playing, Stopped, Preparing, Stopped, "
                + host.app.getString(R.string.audio_error_playing, "t2") + ", "
                + host.app.getString(R.string.error_could_not_get_selected_item) + "]", heard.toString());
    }

    @Test
    public void endOfTrackFollowsRepeatAndShuffleModes() throws Exception {
        // With no repeat mode set, the end of t0 moves on to t1, while the end of t3, the last
        // track, stops.
        send(AudioService.ACTION_PLAY, 0);
        assertEquals("Playing t1", afterOneTrack());
        send(AudioService.ACTION_PLAY, 3);
        assertEquals("Stopped", afterOneTrack());

        // ONE_TRACK restarts the same track at each end; it is checked twice to show it keeps
        // doing so.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(AudioService.ACTION_PLAY, 2);
        assertEquals("Playing t2", afterOneTrack());
        assertEquals("Playing t2", afterOneTrack());

        // ALL_TRACKS wraps from the last track, t3, to the first, t0.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(AudioService.ACTION_PLAY, 3);
        assertEquals("Playing t0", afterOneTrack());

        // Shuffled, without repeat: each track once, then stop
        send(AudioService.ACTION_STOP, -1);
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // The mode is set first and shuffle() is called before play starts, so the order exists
        // when track 0 begins.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        send(AudioService.ACTION_PLAY, 0);
        Set<String> played = new HashSet<>();
        String now = "Playing t0";
        // Six steps leave two to spare beyond the four tracks. now is added before each advance,
        // and a final Stopped is never added, so a stop after four plays leaves four distinct
        // entries.
        for (int i = 0; i < 6 && !now.equals("Stopped"); i++, now = afterOneTrack())
            played.add(now);
        assertEquals("Stopped", now);
        assertEquals(4, played.size());
    }
}
