/*
 * Stands in for the ad SDK the screens load banners with (no ad SDK is part of this build).
 * It shows no ad: the screens' ad container stays empty.
 */
package com.brametia.scaryringtonestodays;

import android.app.Activity;
import android.view.ViewGroup;

public class AdManager {

    public static void loadBanner(Activity activity, ViewGroup container) {
        // No ad is shown.
    }

    // Called when a screen restarts.
    public static void refresh() {
    }
}
