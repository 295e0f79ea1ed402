package com.brametia.scaryringtonestodays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

    private static Playlist playlist(String... titles) {
        String[] files = new String[titles.length];
        String[] types = new String[titles.length];
        Arrays.fill(files, "a.ogg");
        Arrays.fill(types, "ASSET");
        return new Playlist.PlaylistExpander("list", "List").expand(files, titles, titles, types).build();
    }

    @Test
    public void showsARowPerTrackAndHandsOnTapsAndLongPresses() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<Integer> taps = new ArrayList<>();
        List<Integer> menus = new ArrayList<>();
        Playlist playlist = playlist("Howl", "Creak", "Scream");
        playlist.setCurrentIndex(1);
        PlaylistAdapter adapter = new PlaylistAdapter(activity, taps::add,
                (menu, position) -> {
                    menus.add(position);
                    menu.add(1, position, 0, "Set as ringtone");
                }, playlist, R.layout.audio_list_row_audio229113);
        RecyclerView list = new RecyclerView(activity, null);
        activity.setContentView(list);
        list.setAdapter(adapter);

        ViewGroup rows = (ViewGroup) list.getChildAt(0);
        assertEquals(3, rows.getChildCount());
        assertEquals("Scream", ((TextView) rows.getChildAt(2).findViewById(R.id.row_title)).getText().toString());
        assertTrue(rows.getChildAt(1).isActivated());
        assertFalse(rows.getChildAt(0).isActivated());

        rows.getChildAt(2).performClick();
        assertEquals(Arrays.asList(2), taps);
        // A long-press opens the context menu the screen fills for that row.
        assertTrue(rows.getChildAt(0).performLongClick());
        assertEquals(Arrays.asList(0), menus);

        adapter.setPlaylist(playlist("Howl"));
        assertEquals(1, rows.getChildCount());
        assertNull(adapter.getItem(1));
    }
}
