package com.mivorio.dev800077.app987176;

import android.content.SharedPreferences;
import android.graphics.ColorFilter;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The playback jobs of screens A and B, through the screens as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private static final Class<? extends MivorioActivity> A = Audioplayer_1597287614_a026abd672.class;
    private static final Class<? extends MivorioActivity> B = Audioplayer_1597288746_386101ed0a.class;
    /** A's remote file and B's stream (the asset rows come first). */
    private static final int A_REMOTE = 3, B_STREAM = 3;
    private final AppHost host = new AppHost();
    private AudioService service;

    @Before
    public void tracksLastOneMinuteFive() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 10));
    }

    private MivorioActivity open(Class<? extends MivorioActivity> screen) throws Exception {
        MivorioActivity activity = Robolectric.buildActivity(screen).setup().visible().get();
        host.settle();
        service = host.service(AudioService.class);
        return activity;
    }

    private static View row(MivorioActivity screen, int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private void click(MivorioActivity screen, int id) throws Exception {
        screen.findViewById(id).performClick();
        host.settle();
    }

    private void tap(MivorioActivity screen, int position) throws Exception {
        row(screen, position).performClick();
        host.settle();
    }

    private static String text(MivorioActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static int shown(MivorioActivity screen, int id) {
        return screen.findViewById(id).getVisibility();
    }

    private static void advance(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    private String playing() {
        return service.getPlaybackState() + " " + (service.getCurrentItem() != null ? service.getCurrentItem().title : null);
    }

    @Test
    public void tappingARowPlaysItsTrack() throws Exception {
        for (MivorioActivity screen : new MivorioActivity[] {open(A), open(B)}) {
            String title = screen.getClass() == A ? "Remote track" : "Example radio";
            tap(screen, 3);
            assertEquals("Playing " + title, playing());
            assertEquals(title, text(screen, R.id.track_title));
            assertEquals("1:05", text(screen, R.id.time_total));
            assertEquals(View.VISIBLE, shown(screen, R.id.pause));
            assertEquals(View.GONE, shown(screen, R.id.play));
            advance(2100);
            assertEquals("0:02", text(screen, R.id.time_current));
            assertTrue(((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() >= 2000);
        }
    }

    @Test
    public void buttonsAndMenuStopDriveTheService() throws Exception {
        MivorioActivity a = open(A);
        tap(a, A_REMOTE);
        click(a, R.id.pause);
        assertEquals("Paused Remote track", playing());
        click(a, R.id.play);
        assertEquals("Playing Remote track", playing());
        click(a, R.id.next);
        assertEquals("Playing Example radio", playing());
        click(a, R.id.prev);
        assertEquals("Playing Remote track", playing());

        // B's list is not the one playing: its Next and Prev only move its own current row
        MivorioActivity b = open(B);
        for (int id : new int[] {R.id.next, R.id.next, R.id.prev, R.id.next, R.id.next})
            click(b, id);
        assertEquals("Playing Remote track", playing());
        click(b, R.id.play);
        assertEquals("Playing Example radio", playing());

        shadowOf(b).clickMenuItem(R.id.stop);
        host.settle();
        assertEquals("Stopped null", playing());
        assertEquals(b.getString(R.string.no_track), text(b, R.id.track_title));
        assertEquals(View.VISIBLE, shown(b, R.id.play));
    }

    @Test
    public void draggingTheSeekBarSeeks() throws Exception {
        MivorioActivity b = open(B);
        tap(b, B_STREAM);
        SeekBar bar = b.findViewById(R.id.seekbar);
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) / 2f;
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        host.settle();
        assertEquals(32, service.getCurrentPosition() / 1000);
        assertEquals("0:32", text(b, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatModes() throws Exception {
        MivorioActivity a = open(A);
        SharedPreferences prefs = a.getSharedPreferences("com.mivorio.dev800077.app987176.AudioActivity", 0);
        ImageView repeat = a.findViewById(R.id.indicator_repeat);
        ColorFilter off = repeat.getColorFilter();
        String[][] cycle = {{"ONE_TRACK", a.getString(R.string.repeating_current_song)},
                {"ALL_TRACKS", a.getString(R.string.repeating_all_songs)}, {"OFF", a.getString(R.string.repeat_is_off)}};
        for (String[] step : cycle) {
            click(a, R.id.indicator_repeat);
            assertEquals(step[1], ShadowToast.getTextOfLatestToast());
            assertEquals(step[0], prefs.getString("REPEAT_MODE", null));
            assertEquals(step[0].equals("OFF"), off.equals(repeat.getColorFilter()));
        }
        click(a, R.id.indicator_shuffle);
        assertEquals(a.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertNotEquals(off, ((ImageView) a.findViewById(R.id.indicator_shuffle)).getColorFilter());

        // B's menu sets the mode of the list it plays and checks the kept choices
        MivorioActivity b = open(B);
        tap(b, B_STREAM);
        shadowOf(b).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        Menu menu = new PopupMenu(b, repeat).getMenu();
        b.getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
        b.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void currentRowShowsItsStateAndPausedTimeBlinks() throws Exception {
        MivorioActivity a = open(A);
        tap(a, A_REMOTE);
        ImageView state = row(a, A_REMOTE).findViewById(R.id.state);
        assertEquals(R.drawable.ic_play_arrow_black_24dp, shadowOf(state.getDrawable()).getCreatedFromResId());
        click(a, R.id.pause);
        state = row(a, A_REMOTE).findViewById(R.id.state);
        assertEquals(R.drawable.ic_pause_black_24dp, shadowOf(state.getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, row(a, 0).findViewById(R.id.state).getVisibility());
        int first = shown(a, R.id.time_current);
        advance(500);
        assertNotEquals(first, shown(a, R.id.time_current));
        advance(500);
        assertEquals(first, shown(a, R.id.time_current));
        click(a, R.id.play);
        advance(1000);
        assertEquals(View.VISIBLE, shown(a, R.id.time_current));
    }
}
