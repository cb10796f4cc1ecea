/*
 * Plain JUnit tests, with no Android runtime, of Playlist's Next, Previous and shuffled order at
 * the ends of the list, and of TimeFormatter. playlist builds tracks t0 upwards with URL sources
 * and the given repeat mode. Each navigation test runs once per RepeatMode, and only ALL_TRACKS
 * wraps. nextFrom records the current index and then each index Next reaches, stopping when Next
 * returns false or at seven entries, one more than the six-track lists need, so a wrapping order
 * shows its first repeat.
 */
package com.mivorio.dev800077.app987176;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.*;

/** Playlist's next/previous/shuffle at the ends of the list, and TimeFormatter. */
public class PlaylistRulesTest {
    private static Playlist playlist(int size, Playlist.RepeatMode repeatMode) {
        List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < size; i++)
            items.add(new AudioItem("t" + i, "", "u" + i, AudioItem.Source.URL));
        Playlist playlist = new Playlist(items);
        playlist.repeatMode = repeatMode;
        return playlist;
    }

    @Test
    public void nextAndPreviousAtTheEndsOfTheList() {
        for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
            boolean wraps = mode == Playlist.RepeatMode.ALL_TRACKS;
            Playlist list = playlist(3, mode);
            // Previous at index 0 returns true and moves to 2 only under ALL_TRACKS; otherwise it
            // returns false and stays at 0.
            assertEquals(mode.name(), wraps, list.previous());
            assertEquals(wraps ? 2 : 0, list.getCurrentIndex());
            list.setCurrentIndex(1);
            assertTrue(list.next(Playlist.AdvanceReason.MANUAL));
            assertEquals(2, list.getCurrentIndex());
            // At the last index Next fails and stays put unless the list wraps, in which case it
            // goes to 0.
            assertEquals(wraps, list.next(Playlist.AdvanceReason.MANUAL));
            assertEquals(wraps ? 0 : 2, list.getCurrentIndex());
            // Previous then goes from 2 to 1, or, after wrapping, from 0 back to 2.
            assertTrue(list.previous());
            assertEquals(wraps ? 2 : 1, list.getCurrentIndex());
        }
        // An empty list refuses both moves even under ALL_TRACKS.
        Playlist empty = playlist(0, Playlist.RepeatMode.ALL_TRACKS);
        assertFalse(empty.next(Playlist.AdvanceReason.MANUAL));
        assertFalse(empty.previous());
    }

    @Test
    public void shuffledOrderStartsAtTheCurrentTrackAndPlaysEachOnce() {
        for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
            boolean wraps = mode == Playlist.RepeatMode.ALL_TRACKS;
            Playlist list = playlist(6, mode);
            list.setCurrentIndex(4);
            list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            list.shuffle();
            // Shuffling makes the current track 4 the first of the order, so Previous from it
            // succeeds only by wrapping.
            assertEquals(mode.name(), wraps, list.previous());
            // Reset, since a wrapping Previous moved the current track.
            list.setCurrentIndex(4);
            List<Integer> order = nextFrom(list);
            // After the last track of the order: stop, or start it again from the first one
            if (wraps)
                assertEquals(4, (int) order.remove(6));
            assertEquals(6, order.size());
            assertEquals(6, new HashSet<>(order).size());
            assertTrue(list.previous());
            // Without wrapping the list rests on the last of the order, order[5], so Previous
            // gives order[4]; with wrapping it rests on order[0] again, so Previous wraps to
            // order[5].
            assertEquals(order.get(wraps ? 5 : 4), Integer.valueOf(list.getCurrentIndex()));
            // A track picked from the middle of the order starts a new one: Next plays every other once
            int picked = order.get(2);
            list.setCurrentIndex(picked);
            order = nextFrom(list);
            // Without wrapping, six entries are the picked track plus the five others; with
            // wrapping, a seventh entry is the picked track again.
            assertEquals(wraps ? 7 : 6, order.size());
            assertEquals(6, new HashSet<>(order).size());
            if (wraps)
                assertEquals(picked, (int) order.get(6));
        }
    }

    /** The current track, then each track that Next moves to, seven at most. */
    private static List<Integer> nextFrom(Playlist list) {
        List<Integer> order = new ArrayList<>(Arrays.asList(list.getCurrentIndex()));
        while (order.size() < 7 && list.next(Playlist.AdvanceReason.MANUAL))
            order.add(list.getCurrentIndex());
        return order;
    }

    @Test
    public void timeFormatter() {
        // Negative times show as 0:00, and 999 ms truncates to 0:00.
        assertEquals("0:00", TimeFormatter.format(-1));
        assertEquals("0:00", TimeFormatter.format(999));
        assertEquals("1:05", TimeFormatter.format(65000));
        // Under an hour the form is m:ss; 3605000 ms is 1 h 0 min 5 s, shown as h:mm:ss.
        assertEquals("59:59", TimeFormatter.format(3599999));
        assertEquals("1:00:05", TimeFormatter.format(3605000));
    }
}
