/*
 * Stands in for the Android support library's ContextCompat (not served by any registry here).
 * Only the members the app calls, handing on to the framework.
 */
package android.support.v4.content;

import android.content.Context;
import android.os.Process;

public class ContextCompat {

    public static int checkSelfPermission(Context context, String permission) {
        // A null permission is passed on here; the support library rejects it with an exception.
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
