package com.brametia.scaryringtonestodays;

import android.widget.ListAdapter;
import android.widget.ListView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/*
 * Starts the app: launches the start screen and prints its title and the rows it lists.
 * Run with: mvn -B -q test -Dtest=StartApp (its name keeps it out of the plain test run).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        // visible() attaches the window so the list is laid out before its rows are read.
        Activity000 activity = Robolectric.buildActivity(Activity000.class).setup().visible().get();
        // The list must be the content root's first child, or this cast fails.
        ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        ListAdapter rows = list.getAdapter();
        System.out.println(activity.getTitle());
        for (int i = 0; i < rows.getCount(); i++) {
            System.out.println("  " + (i + 1) + ". " + rows.getItem(i));
        }
    }
}
