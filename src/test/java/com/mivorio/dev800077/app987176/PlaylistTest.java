/*
 * Tests the four playlist manager services and the screens that use them, driving each manager
 * only through intents named after its screen and watching its local broadcasts. record turns
 * those broadcasts into NAME or NAME:STATUS strings. Each manager's static current-playlist
 * accessors are reached by reflection, and its status is read through its query method. music
 * creates files in the external Music folder so an expand has tracks to add. await loops until a
 * condition holds, either settling the host or only running the main looper, and fails after 30 s.
 * The screen tests follow A's screen through expanding, saving, loading and refreshing; the
 * manager tests send save, load, expand and cancel requests to each manager in turn.
 */
package com.mivorio.dev800077.app987176;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static final String PKG = "com.mivorio.dev800077.app987176.";
    private static final String EXTRA = PKG + "PlaylistManager.extra.";
    private static final String A = "Audioplayer_1597287614_a026abd672";
    private final AppHost host = new AppHost();

    /** One playlist manager: its screen's name, its class and its status query. */
    private static final class Manager {
        /**
         * name is the class's simple name without the _PlaylistManager suffix, which is the
         * screen's name; the action, broadcast, preference and file names are all built from it.
         */
        final String name; final Class<?> type; final Function<ContextWrapper, PlaylistStatus> status;
        Manager(Class<?> type, Function<ContextWrapper, PlaylistStatus> status) {
            this.name = type.getSimpleName().replace("_PlaylistManager", ""); this.type = type; this.status = status;
        }
        Intent intent(Context c, String action, String file) {
            // The intent is explicit, with the manager's class as its component, and the action
            // string also carries the screen name.
            Intent i = new Intent(PKG + name + ".PlaylistManager.action." + action, null, c, type);
            // A null file leaves the FILENAME extra off, while an empty string is still sent; the
            // error tests rely on that.
            return file == null ? i : i.putExtra(EXTRA + "FILENAME", file);
        }
        Playlist current() throws Exception {
            // The accessor is static, so invoke gets null as its receiver; reflection lets one
            // helper serve all four classes.
            return (Playlist) type.getDeclaredMethod("getCurrentPlaylist").invoke(null);
        }
        void setCurrent(Playlist playlist) throws Exception {
            type.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, playlist);
        }
    }

    /**
     * The first two managers answer through readStatus and the other two through getStatus; each
     * takes a context wrapper and returns a PlaylistStatus.
     */
    private static final Manager[] MANAGERS = {
        new Manager(Audioplayer_1597287614_a026abd672_PlaylistManager.class, Audioplayer_1597287614_a026abd672_PlaylistManager::readStatus),
        new Manager(Audioplayer_1597288746_386101ed0a_PlaylistManager.class, Audioplayer_1597288746_386101ed0a_PlaylistManager::readStatus),
        new Manager(Audioplayer_1597288544_79a7d1d6ba_PlaylistManager.class, Audioplayer_1597288544_79a7d1d6ba_PlaylistManager::getStatus),
        new Manager(Audioplayer_1597289062_32b1cb842f_PlaylistManager.class, Audioplayer_1597289062_32b1cb842f_PlaylistManager::getStatus),
    };

    /** Records a manager's broadcasts as "NAME" or "NAME:STATUS". */
    private List<String> record(Manager m) {
        final List<String> got = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(PKG + m.name + ".PlaylistManager.broadcast." + name);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) {
                String status = i.getStringExtra(EXTRA + "STATUS");
                // The recorded name is the last dot-separated segment of the action, so PKG and
                // the screen name drop out.
                got.add(i.getAction().substring(i.getAction().lastIndexOf('.') + 1) + (status == null ? "" : ":" + status));
            }
        }, filter);
        return got;
    }

    /** Runs the app (delivering the intents it starts, or only its main looper) until done holds. */
    private void await(BooleanSupplier done, boolean deliver) throws Exception {
        for (long end = System.currentTimeMillis() + 30000; !done.getAsBoolean(); ) {
            // The deadline is real time, not looper time, so a condition that never holds fails
            // with "timed out" after 30 s.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Without delivering, the loop sleeps briefly to let the manager's worker progress,
            // then runs the main looper so posted results reach the screen; services the screen
            // starts are not delivered.
            if (deliver) host.settle(); else { Thread.sleep(10); ShadowLooper.idleMainLooper(); }
        }
    }

    private static void music(String... names) throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "Music");
        folder.mkdirs();
        // createNewFile must return true, so a name already created in this test fails the
        // assertion.
        for (String name : names) assertTrue(new File(folder, name).createNewFile());
    }

    private static RecyclerView.Adapter<?> list(Activity screen) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
    }

    private static String title(Activity screen, int row) {
        return ((TrackListAdapter) list(screen)).getItem(row).title;
    }

    private static MenuItem refreshItem(Activity screen) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    private static int count(Activity screen) {
        // -1 means the list has no adapter yet, which is distinct from an empty list.
        return list(screen) == null ? -1 : list(screen).getItemCount();
    }

    private void assertNoManagerStarted() {
        for (Intent started : shadowOf(host.app).getAllStartedServices())
            assertFalse(started.getComponent().getClassName().endsWith("PlaylistManager"));
    }

    @Test
    public void screenWithoutFolderBuildsItsListAtOnce() throws Exception {
        // B's screen builds its list from its resource arrays at once: it has no refresh item and
        // starts no manager.
        Activity b = Robolectric.buildActivity(Audioplayer_1597288746_386101ed0a.class).setup().visible().get();
        ShadowLooper.idleMainLooper();
        String[] titles = host.app.getResources().getStringArray(R.array.Audioplayer_1597288746_386101ed0a_track_titles);
        assertEquals(titles.length, count(b));
        assertEquals(titles[titles.length - 1], title(b, titles.length - 1));
        Menu menu = ((Toolbar) b.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.stop) != null && menu.findItem(R.id.refresh) == null);
        assertNoManagerStarted();
    }

    @Test
    public void screenWithFolderExpandsWhenNoSavedListAndLoadsAFreshOne() throws Exception {
        // notes.txt is not a track. The five resource rows plus a.ogg and b.mp3 give the 7 rows
        // checked below, with a before b at 5 and 6 and titles without extensions.
        music("b.mp3", "a.ogg", "notes.txt");
        List<String> got = record(MANAGERS[0]);
        ActivityController<Audioplayer_1597287614_a026abd672> first =
                Robolectric.buildActivity(Audioplayer_1597287614_a026abd672.class).setup().visible();
        final Activity a = first.get();
        host.runStarted();
        // Only the main looper runs here, so the expand that the screen starts after NOT_FOUND is
        // not yet delivered, and got holds just the load's answer.
        await(() -> refreshItem(a) != null && refreshItem(a).isActionViewExpanded(), false);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND"), got);
        await(() -> got.contains("PLAYLIST_SAVED"), true);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), got);
        // The refresh item collapses once the saved broadcast arrives.
        assertFalse(refreshItem(a).isActionViewExpanded());
        assertEquals(7, count(a));
        assertEquals("a", title(a, 5));
        assertEquals("b", title(a, 6));
        // The saved list goes to the app's files folder as the screen name plus _playlist.json.
        assertTrue(new File(host.app.getFilesDir(), A + "_playlist.json").isFile());

        // Under 24 hours old, the saved list is loaded as it is: a file added since does not show.
        first.pause().stop().destroy();
        host.settle();
        // c.mp3 is added after the save, and the reopened screen still shows 7 rows.
        music("c.mp3");
        got.clear();
        final Activity again = Robolectric.buildActivity(Audioplayer_1597287614_a026abd672.class).setup().visible().get();
        // The wait covers both the broadcast and the adapter, since the rows appear after the load
        // is announced.
        await(() -> got.contains("PLAYLIST_LOADED") && count(again) > 0, true);
        assertEquals(7, count(again));
        assertEquals("b", title(again, 6));
    }

    @Test
    public void savedFileThatIsNotAPlaylistEndsTheLoadAndTheScreenExpands() throws Exception {
        music("a.ogg");
        // Text that is not a playlist makes the load fail with ERROR_LOADING, and the status query
        // then reports the same value.
        try (Writer out = new FileWriter(new File(host.app.getFilesDir(), A + "_playlist.json"))) {
            out.write("not a playlist");
        }
        List<String> got = record(MANAGERS[0]);
        host.app.startService(MANAGERS[0].intent(host.app, "LOAD", A + "_playlist.json"));
        await(() -> got.size() == 1, true);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:ERROR_LOADING"), got);
        assertEquals(PlaylistStatus.ERROR_LOADING, MANAGERS[0].status.apply(host.app));

        got.clear();
        final Activity a = Robolectric.buildActivity(Audioplayer_1597287614_a026abd672.class).setup().visible().get();
        // Opening the screen after the failed load expands the folder instead: 5 resource rows
        // plus a.ogg gives 6.
        await(() -> got.contains("PLAYLIST_SAVED"), true);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:ERROR_LOADING", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), got);
        assertEquals(6, count(a));
        assertEquals("a", title(a, 5));
    }

    @Test
    public void screenOpenedWhileItsManagerExpandsWaitsForIt() throws Exception {
        // The manager's status is kept in shared preferences named after it, under STATUS. With
        // EXPANDING there, the opened screen shows the refresh spinner and starts nothing.
        host.app.getSharedPreferences(PKG + A + ".PlaylistManager", Context.MODE_PRIVATE)
                .edit().putString("STATUS", "EXPANDING").commit();
        final Activity a = Robolectric.buildActivity(Audioplayer_1597287614_a026abd672.class).setup().visible().get();
        await(() -> refreshItem(a) != null && refreshItem(a).isActionViewExpanded(), false);
        assertNoManagerStarted();
    }

    @Test
    public void refreshAndComingBackExpandOrReload() throws Exception {
        music("a.ogg");
        List<String> got = record(MANAGERS[0]);
        ActivityController<Audioplayer_1597287614_a026abd672> controller =
                Robolectric.buildActivity(Audioplayer_1597287614_a026abd672.class).setup().visible();
        final Activity a = controller.get();
        await(() -> got.contains("PLAYLIST_SAVED"), true);
        assertEquals(6, count(a));

        music("b.mp3");
        got.clear();
        // Refresh expands anew even though a saved list exists, so b.mp3 is picked up as row 6 of
        // 7.
        shadowOf(a).clickMenuItem(R.id.refresh);
        assertTrue(refreshItem(a).isActionViewExpanded());
        await(() -> got.contains("PLAYLIST_SAVED"), true);
        assertEquals(7, count(a));
        assertEquals("b", title(a, 6));
        assertFalse(refreshItem(a).isActionViewExpanded());

        // Back with the list saved (onStop saves it): the saved list is reloaded, not expanded.
        got.clear();
        // Stopping the screen saves the list; the wait for that save comes before c.mp3 is added.
        controller.pause().stop();
        await(() -> got.contains("PLAYLIST_SAVED"), true);
        music("c.mp3");
        got.clear();
        // The first row's object is kept so that a reload, which replaces the items, can be told
        // apart from the same list staying.
        final AudioItem shown = ((TrackListAdapter) list(a)).getItem(0);
        controller.restart().resume();
        await(() -> got.contains("PLAYLIST_SAVED"), true);
        // Coming back reloads and then saves; the 7 rows show that c.mp3 was not picked up.
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), got);
        assertTrue(((TrackListAdapter) list(a)).getItem(0) != shown);
        assertEquals(7, count(a));

        // Back while the manager's last word is EXPANDED: the folder is expanded again.
        got.clear();
        controller.pause().stop();
        await(() -> got.contains("PLAYLIST_SAVED"), true);
        // Setting EXPANDED after the save makes the next return expand the folder, which picks up
        // c.mp3 as the last of 8 rows.
        host.app.getSharedPreferences(PKG + A + ".PlaylistManager", Context.MODE_PRIVATE)
                .edit().putString("STATUS", "EXPANDED").commit();
        controller.restart().resume();
        await(() -> count(a) == 8, true);
        assertEquals("c", title(a, 7));
    }

    private Playlist playlist() {
        return playlist("owner");
    }

    private Playlist playlist(String id) {
        // The id and artwork are set so the save-load round trip can check that both survive; the
        // tracks come from B's resource arrays.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, "Mine");
        expander.artwork = "art.png";
        return expander.fromResources(host.app, R.array.Audioplayer_1597288746_386101ed0a_track_files,
                R.array.Audioplayer_1597288746_386101ed0a_track_titles,
                R.array.Audioplayer_1597288746_386101ed0a_track_descriptions,
                R.array.Audioplayer_1597288746_386101ed0a_track_types).build();
    }

    private Intent expandIntent(Manager m, String file) {
        // The expand uses A's resource arrays and asks the manager to save afterwards, into the
        // given file.
        return m.intent(host.app, "EXPAND", file)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audioplayer_1597287614_a026abd672_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audioplayer_1597287614_a026abd672_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1597287614_a026abd672_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1597287614_a026abd672_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    @Test
    public void eachManagerSavesLoadsAndExpandsThroughItsIntents() throws Exception {
        music("song.mp3");
        for (Manager m : MANAGERS) {
            List<String> got = record(m);
            Playlist mine = playlist();
            // The current list is set, saved, cleared, then loaded back. The loaded list has the
            // same tracks, id and artwork, and the status is FRESH.
            m.setCurrent(mine);
            host.app.startService(m.intent(host.app, "SAVE", "list.json"));
            await(() -> got.size() == 1, true);
            m.setCurrent(null);
            host.app.startService(m.intent(host.app, "LOAD", "list.json"));
            await(() -> got.size() == 2, true);
            assertEquals(PlaylistStatus.FRESH, m.status.apply(host.app));
            Playlist loaded = m.current();
            assertTrue(loaded.hasSameTracks(mine));
            assertEquals("owner", loaded.id);
            assertEquals("art.png", loaded.artwork);

            // Expanding with A's five rows plus song.mp3 gives 6 tracks, with song last. The id
            // stays that of the current list, and the result is saved under the manager's name
            // with status SAVED.
            host.app.startService(expandIntent(m, m.name + ".json"));
            await(() -> got.size() == 4, true);
            assertEquals(m.name, Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), got);
            assertEquals(PlaylistStatus.SAVED, m.status.apply(host.app));
            Playlist expanded = m.current();
            assertEquals("owner", expanded.id);
            assertEquals(6, expanded.size());
            assertEquals("song", expanded.getItem(5).title);
            assertTrue(new File(host.app.getFilesDir(), m.name + ".json").isFile());
        }
    }

    @Test
    public void playerWaitingForAPlaylistPlaysItAsExpanded() throws Exception {
        music("song.mp3");
        AudioService player = host.service(AudioService.class);
        for (Manager m : MANAGERS) {
            List<String> got = record(m);
            // Each manager's current list gets the manager's name as its id, the same value the
            // play intent asks for.
            m.setCurrent(playlist(m.name));
            // The player lacks the playlist: it has the manager expand it, then plays the folder's track.
            host.app.startService(new Intent(AudioService.ACTION_PLAY, null, host.app, AudioService.class)
                    .putExtra(AudioService.EXTRA_PLAYLIST_ID, m.name).putExtra(AudioService.EXTRA_TRACK_INDEX, 5)
                    .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT,
                            PendingIntent.getService(host.app, 0, expandIntent(m, ""), 0)));
            await(() -> got.contains("PLAYLIST_EXPANDED"), true);
            // Once the expand is announced, the player holds the 6-track expanded list with song
            // as its current track.
            assertEquals(m.name, 6, player.getPlaylist().size());
            assertEquals("song", player.getPlaylist().getCurrentItem().title);
        }
    }

    @Test
    public void managersReportMissingStaleAndMissingInputs() throws Exception {
        try (Writer out = new FileWriter(new File(host.app.getFilesDir(), "old.json"))) {
            // The timestamp is 25 hours old, past the 24-hour limit, so loading this file reports
            // STALE.
            out.write("{\"timestamp\":" + (System.currentTimeMillis() - 25 * 3600 * 1000L) + ",\"id\":\"x\",\"tracks\":[]}");
        }
        for (Manager m : MANAGERS) {
            List<String> got = record(m);
            m.setCurrent(null);
            // With no current list: a missing file gives NOT_FOUND, the old file STALE, and an
            // empty name ERROR_LOADING, while the save to list.json and the expand both fail.
            host.app.startService(m.intent(host.app, "LOAD", "none.json"));
            host.app.startService(m.intent(host.app, "LOAD", "old.json"));
            host.app.startService(m.intent(host.app, "LOAD", ""));
            host.app.startService(m.intent(host.app, "SAVE", "list.json"));
            host.app.startService(expandIntent(m, "list.json"));
            await(() -> got.size() == 5, true);
            m.setCurrent(playlist());
            // With a list present, saving to an empty name still fails with ERROR_SAVING.
            host.app.startService(m.intent(host.app, "SAVE", ""));
            await(() -> got.size() == 6, true);
            assertEquals(m.name, Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_NOT_LOADED:STALE",
                    "ERROR:ERROR_LOADING", "ERROR:ERROR_SAVING", "ERROR:ERROR_EXPANDING", "ERROR:ERROR_SAVING"), got);
            // The status query reports the last failure.
            assertEquals(PlaylistStatus.ERROR_SAVING, m.status.apply(host.app));
        }
    }

    @Test
    public void cancelStopsTheRunningLoadAndTheQueuedExpand() throws Exception {
        for (Manager m : MANAGERS) {
            List<String> got = record(m);
            File pipe = new File(host.app.getFilesDir(), m.name + ".json");
            // mkfifo makes a named pipe, so the load blocks on reading it until the test writes;
            // exit code 0 is required.
            assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
            Playlist mine = playlist();
            m.setCurrent(mine);
            // The load waits on the pipe until the test writes it: the expand and the cancel arrive meanwhile.
            host.app.startService(m.intent(host.app, "LOAD", pipe.getName()));
            host.runStarted();
            host.app.startService(expandIntent(m, "x.json"));
            // The cancel arrives while the load is blocked and the expand is queued behind it.
            host.app.startService(m.intent(host.app, "CANCEL", null));
            host.runStarted();
            // Writing the pipe unblocks the load. Its content would parse, but since the load was
            // cancelled, the current list stays the same object and both the load and the queued
            // expand report as cancelled.
            try (Writer out = new FileWriter(pipe)) {
                out.write("{\"id\":\"other\",\"tracks\":[]}");
            }
            await(() -> got.size() == 2, true);
            assertEquals(m.name, Arrays.asList("ERROR:CANCELLED_LOADING", "ERROR:CANCELLED_EXPANDING"), got);
            assertEquals(PlaylistStatus.CANCELLED_EXPANDING, m.status.apply(host.app));
            assertSame(mine, m.current());
        }
    }
}
