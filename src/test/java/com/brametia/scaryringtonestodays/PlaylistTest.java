/*
 * Tests Playlist by itself. playlist(id) uses the PlaylistExpander's expand and build to create
 * three asset tracks, a, b and c, titled A, B and C, in sequential order with repeat off. The
 * tests check how advance and previous move the current index under each repeat and shuffle mode,
 * the lookups by item and by uri, how isSameAs differs from equals, and isExpandable on a screen's
 * arrays.
 */
package com.brametia.scaryringtonestodays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
    private static Playlist playlist(String id)
    {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, "Screams");
        expander.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        expander.repeatMode = Playlist.RepeatMode.OFF;
        return expander.expand(new String[] {"a.ogg", "b.ogg", "c.ogg"}, new String[] {"A", "B", "C"},
                new String[] {"", "", ""}, new String[] {"ASSET", "ASSET", "ASSET"}).build();
    }

    @Test
    public void nextAndPreviousWrapAndFollowTheRepeatMode()
    {
        Playlist p = playlist("p");
        // The first MANUAL advance of a new playlist lands on index 0.
        p.advance(Playlist.AdvanceMode.MANUAL);
        assertEquals(0, p.getCurrentIndex());
        // previous from index 0 wraps to the last index, 2.
        p.previous();
        assertEquals(2, p.getCurrentIndex());
        // The "next" button wraps from the last track to the first.
        p.advance(Playlist.AdvanceMode.MANUAL);
        assertEquals(0, p.getCurrentIndex());

        // At a track's end: OFF stops after the last track, ONE_TRACK repeats it, ALL_TRACKS wraps.
        p.setCurrentIndex(2);
        // With repeat OFF, an AUTOMATIC advance at the last track returns false and keeps the
        // index; with ONE_TRACK it returns true and stays; a MANUAL advance ignores ONE_TRACK and
        // wraps to 0.
        assertFalse(p.advance(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(p.advance(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(2, p.getCurrentIndex());
        p.advance(Playlist.AdvanceMode.MANUAL);
        assertEquals(0, p.getCurrentIndex());
        p.setCurrentIndex(2);
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(p.advance(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(0, p.getCurrentIndex());
    }

    @Test
    public void shuffleOrderIsBuiltWhenNeededAndIndicesStayListIndices()
    {
        Playlist p = playlist("p");
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Three MANUAL advances under SHUFFLE must visit each of the three indices once, so their
        // sorted values read [0, 1, 2].
        int[] visited = new int[3];
        for (int i = 0; i < 3; i++)
        {
            p.advance(Playlist.AdvanceMode.MANUAL);
            visited[i] = p.getCurrentIndex();
        }
        int[] sorted = visited.clone();
        Arrays.sort(sorted);
        assertEquals("[0, 1, 2]", Arrays.toString(sorted));

        // setCurrentIndex takes a list index; the next and previous tracks follow the shuffle order.
        p.setCurrentIndex(visited[1]);
        assertEquals(visited[1], p.getCurrentIndex());
        p.advance(Playlist.AdvanceMode.MANUAL);
        assertEquals(visited[2], p.getCurrentIndex());
        // Two steps back go through visited[1] to visited[0], following the shuffle order rather
        // than the list order.
        p.previous();
        p.previous();
        assertEquals(visited[0], p.getCurrentIndex());
    }

    @Test
    public void lookupsAndTheSameIdTestDifferFromEquality()
    {
        Playlist p = playlist("p");
        Playlist copy = playlist("p");
        // Finds an item taken from a separately built copy, so the lookup does not depend on
        // holding the same object.
        assertEquals(1, p.indexOf(copy.getItem(1)));
        assertEquals(2, p.indexOfUri("c.ogg"));
        assertEquals(-1, p.indexOfUri("d.ogg"));
        assertEquals(-1, p.indexOf(AudioItem.empty()));

        // Same id: the same playlist, whatever its state; equality also needs the same state.
        copy.timestamp = p.timestamp;
        assertEquals(p, copy);
        // Changing only the copy's index keeps isSameAs true, because the id matches, but makes
        // equals false.
        copy.setCurrentIndex(1);
        assertTrue(p.isSameAs(copy));
        assertNotEquals(p, copy);
        Playlist other = playlist("other");
        other.timestamp = p.timestamp;
        assertFalse(p.isSameAs(other));
        assertNotEquals(p, other);
    }

    @Test
    public void screenArraysOfAssetsAreNotExpandable()
    {
        // isExpandable returns false for Audio229113's types and files arrays.
        assertFalse(Playlist.isExpandable(RuntimeEnvironment.getApplication(),
                R.array.Audio229113_track_types, R.array.Audio229113_track_files));
    }
}
