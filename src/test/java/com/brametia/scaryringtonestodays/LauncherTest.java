/*
 * Checks the start screen, Activity000: the first child of its content view is a ListView whose
 * adapter holds the title strings of the 39 screens, and tapping a row starts the matching
 * screen's activity.
 */
package com.brametia.scaryringtonestodays;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    // The launcher's content view is its list.
    private ListView list(Activity000 activity) {
        // The list is the first and only child placed in android.R.id.content.
        return (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void showsTheScreenTitles() {
        Activity000 activity = Robolectric.buildActivity(Activity000.class).setup().get();
        ListAdapter adapter = list(activity).getAdapter();
        // The first row is Audio229113's title and the last, at index 38, is Audio338558's.
        assertEquals(39, adapter.getCount());
        assertEquals(activity.getString(R.string.Audio229113_activity_title), adapter.getItem(0));
        assertEquals(activity.getString(R.string.Audio338558_activity_title), adapter.getItem(38));
    }

    @Test
    public void tappingATitleStartsItsScreen() {
        Activity000 activity = Robolectric.buildActivity(Activity000.class).setup().get();
        ListView list = list(activity);
        // Robolectric records the started intent instead of launching the activity, and
        // getNextStartedActivity reads it back.
        list.performItemClick(null, 28, list.getItemIdAtPosition(28));
        Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals("com.brametia.scaryringtonestodays.Audio338544", started.getComponent().getClassName());
    }
}
