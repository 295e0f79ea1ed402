package com.brametia.scaryringtonestodays;

import android.content.Context;

import java.util.Arrays;

/**
 * The screen's place in the start screen's list, and its title there; the screens share that
 * title when no track can be described.
 */
public class AppUtils {

    /** The index of the screen in activity_000_classes, or -1 if the start screen does not list it. */
    public static int getAppIndex(Context context) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        // Matches the full class name of the context, so only a listed screen passed as itself,
        // not the application context, gets an index.
        return Arrays.asList(classNames).indexOf(context.getClass().getName());
    }

    /** The title at that index in activity_000_titles; the app's label for an unlisted screen. */
    public static String getAppName(Context context, int index) {
        String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        // Covers -1 from getAppIndex as well as an index beyond the end of the titles array.
        if (index < 0 || index >= titles.length) {
            return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        }
        return titles[index];
    }
}
