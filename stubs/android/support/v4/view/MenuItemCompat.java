/*
 * Stands in for the Android support library's MenuItemCompat (not served by any registry here).
 * Only the members the app calls, handing on to the framework's MenuItem.
 */
package android.support.v4.view;

import android.view.MenuItem;

public class MenuItemCompat {

    public static boolean expandActionView(MenuItem item) {
        return item.expandActionView();
    }

    public static boolean collapseActionView(MenuItem item) {
        return item.collapseActionView();
    }
}
