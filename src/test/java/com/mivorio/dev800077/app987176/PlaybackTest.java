/*
 * Opens the two real screens, taps rows, buttons and menu items, and checks AudioService's state
 * against what the screens show. open gives every media source a 65-second length, builds the
 * screen, waits until its list has more rows than ROW, and then fetches the service. row lays the
 * list out at 480 by 2000 px so a holder exists for the asked position. click performs a click and
 * settles the host. playing() reports the service state and current title, which the tests compare
 * with the title, times, buttons, row icons, kept repeat and shuffle choices and B's menu.
 */
package com.mivorio.dev800077.app987176;

import android.content.SharedPreferences;
import android.graphics.ColorFilter;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The playback jobs of screens A and B, through the screens as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private static final Class<? extends MivorioActivity> A = Audioplayer_1597287614_a026abd672.class;
    private static final Class<? extends MivorioActivity> B = Audioplayer_1597288746_386101ed0a.class;
    /** A's remote file, B's stream (the asset rows before them play too: aapt packs the assets). */
    private static final int ROW = 3;
    private final AppHost host = new AppHost();
    private AudioService service;

    private MivorioActivity open(Class<? extends MivorioActivity> screen) throws Exception {
        // 65000 ms gives the 1:05 total time, and the 10 ms preparation delay is well within the
        // settles that follow.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 10));
        MivorioActivity activity = Robolectric.buildActivity(screen).setup().visible().get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        // The playlist manager's worker may need more than one quiet spell on a cold JVM
        host.settleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > ROW);
        // The service is taken from the host only after the screen is set up, for playing() and
        // the seek and mode checks.
        service = host.service(AudioService.class);
        return activity;
    }

    private static View row(MivorioActivity screen, int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Measuring with unspecified specs and then laying out 2000 px tall binds the first rows;
        // findViewHolderForAdapterPosition returns null for a row that is not laid out.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private void click(View view) throws Exception {
        view.performClick();
        host.settle();
    }

    private static String text(MivorioActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static int shown(MivorioActivity screen, int id) {
        return screen.findViewById(id).getVisibility();
    }

    private String playing() {
        // With no current item the title prints as null, which the stop assertion matches as
        // "Stopped null".
        return service.getPlaybackState() + " " + (service.getCurrentItem() != null ? service.getCurrentItem().title : null);
    }

    @Test
    public void tappingARowPlaysItsTrack() throws Exception {
        for (MivorioActivity screen : new MivorioActivity[] {open(A), open(B)}) {
            String title = screen.getClass() == A ? "Remote track" : "Example radio";
            click(row(screen, ROW));
            assertEquals("Playing " + title, playing());
            assertEquals(title, text(screen, R.id.track_title));
            assertEquals("1:05", text(screen, R.id.time_total));
            assertEquals(View.VISIBLE, shown(screen, R.id.pause));
            assertEquals(View.GONE, shown(screen, R.id.play));
            // After 2.1 s of playback the current time reads 0:02, and the seek bar, counted in
            // milliseconds, has reached at least 2000.
            ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
            assertEquals("0:02", text(screen, R.id.time_current));
            assertTrue(((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() >= 2000);
        }
    }

    @Test
    public void buttonsAndMenuStopDriveTheService() throws Exception {
        MivorioActivity a = open(A);
        click(row(a, ROW));
        // Pause, then Play resumes the same track, then Next moves to Example radio, and Prev goes
        // back to Remote track.
        String[] expected = {"Paused Remote track", "Playing Remote track", "Playing Example radio", "Playing Remote track"};
        int[] buttons = {R.id.pause, R.id.play, R.id.next, R.id.prev};
        for (int i = 0; i < buttons.length; i++) {
            click(a.findViewById(buttons[i]));
            assertEquals(expected[i], playing());
        }
        // A's list plays: B's Next and Prev only move B's current row, which B's Play then plays
        MivorioActivity b = open(B);
        // Next, Next, Prev, Next, Next is a net move of three rows. B's Play below then plays B's
        // stream at ROW, while meanwhile the service keeps playing A's track.
        for (int id : new int[] {R.id.next, R.id.next, R.id.prev, R.id.next, R.id.next})
            click(b.findViewById(id));
        assertEquals("Playing Remote track", playing());
        click(b.findViewById(R.id.play));
        assertEquals("Playing Example radio", playing());

        shadowOf(b).clickMenuItem(R.id.stop);
        host.settle();
        // The stop menu item leaves the service with no current item, and B then shows the
        // no-track text and the Play button.
        assertEquals("Stopped null", playing());
        assertEquals(b.getString(R.string.no_track), text(b, R.id.track_title));
        assertEquals(View.VISIBLE, shown(b, R.id.play));
    }

    @Test
    public void draggingTheSeekBarSeeks() throws Exception {
        MivorioActivity b = open(B);
        click(row(b, ROW));
        SeekBar bar = b.findViewById(R.id.seekbar);
        // x is the middle of the track area inside the padding, so a press and release there seeks
        // to half of 65 s. 32500 ms over 1000 gives the 32 and the 0:32 below.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) / 2f;
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, bar.getHeight() / 2f, 0));
        host.settle();
        assertEquals(32, service.getCurrentPosition() / 1000);
        assertEquals("0:32", text(b, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatModes() throws Exception {
        MivorioActivity a = open(A);
        // The kept modes are read straight from this preferences file, stored under their enum
        // names.
        SharedPreferences prefs = a.getSharedPreferences("com.mivorio.dev800077.app987176.AudioActivity", 0);
        ImageView repeat = a.findViewById(R.id.indicator_repeat);
        // Captured before any click, this filter is the look of the OFF state.
        ColorFilter off = repeat.getColorFilter();
        // Each click on the repeat indicator steps ONE_TRACK, then ALL_TRACKS, then OFF. Each step
        // shows its toast and stores its name, and the filter equals the captured one only at OFF.
        String[][] cycle = {{"ONE_TRACK", a.getString(R.string.repeating_current_song)},
                {"ALL_TRACKS", a.getString(R.string.repeating_all_songs)}, {"OFF", a.getString(R.string.repeat_is_off)}};
        for (String[] step : cycle) {
            click(repeat);
            assertEquals(step[1], ShadowToast.getTextOfLatestToast());
            assertEquals(step[0], prefs.getString("REPEAT_MODE", null));
            assertEquals(step[0].equals("OFF"), off.equals(repeat.getColorFilter()));
        }
        click(a.findViewById(R.id.indicator_shuffle));
        assertEquals(a.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertNotEquals(off, ((ImageView) a.findViewById(R.id.indicator_shuffle)).getColorFilter());

        // B's menu sets the mode of the list it plays and checks the kept choices
        MivorioActivity b = open(B);
        click(row(b, ROW));
        // The menu choice on B changes the service's repeat mode, while the shuffle mode kept from
        // A's click above is also in force on the service.
        shadowOf(b).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        // PopupMenu serves only to get an empty Menu, with the repeat view as an anchor; inflating
        // it and running onPrepareOptionsMenu shows which choices B marks as checked.
        Menu menu = new PopupMenu(b, repeat).getMenu();
        b.getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
        b.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void currentRowShowsItsStateAndPausedTimeBlinks() throws Exception {
        MivorioActivity a = open(A);
        click(row(a, ROW));
        ImageView state = row(a, ROW).findViewById(R.id.state);
        // The current row shows a play arrow while playing and a pause icon once paused, while row
        // 0 hides its state icon.
        assertEquals(R.drawable.ic_play_arrow_black_24dp, shadowOf(state.getDrawable()).getCreatedFromResId());
        click(a.findViewById(R.id.pause));
        state = row(a, ROW).findViewById(R.id.state);
        assertEquals(R.drawable.ic_pause_black_24dp, shadowOf(state.getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, row(a, 0).findViewById(R.id.state).getVisibility());
        int[] blink = new int[3];
        // time_current is sampled at 0, 500 and 1000 ms while paused: its visibility flips at each
        // half second, so the first and third samples match.
        for (int i = 0; i < 3; i++, ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS))
            blink[i] = shown(a, R.id.time_current);
        assertNotEquals(blink[0], blink[1]);
        assertEquals(blink[0], blink[2]);
        click(a.findViewById(R.id.play));
        // A second after Play, the current time is shown again.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, shown(a, R.id.time_current));
    }
}
