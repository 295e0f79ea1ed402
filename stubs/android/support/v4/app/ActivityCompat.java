/*
 * Stands in for the Android support library's ActivityCompat (not served by any registry here).
 * Only the members the app calls, handing on to the framework (API 23 and later).
 */
package android.support.v4.app;

import android.app.Activity;
import android.support.v4.content.ContextCompat;

public class ActivityCompat extends ContextCompat {

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // Calls the framework directly, so API 23 is needed; the support library also handles
        // older levels.
        activity.requestPermissions(permissions, requestCode);
    }

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }
}
