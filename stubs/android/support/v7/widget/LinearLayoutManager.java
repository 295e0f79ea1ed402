/*
 * Stands in for the Android support library's LinearLayoutManager (not served by any registry
 * here). Only the members the app calls; the rows themselves are laid out by RecyclerView.
 */
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public static final int NO_POSITION = RecyclerView.NO_POSITION;

    public LinearLayoutManager(Context context) {
    }

    public void scrollToPosition(int position) {
        // Before setLayoutManager the call is dropped; the support library keeps it for the first
        // layout.
        if (recyclerView != null) {
            recyclerView.scrollToRow(position);
        }
    }

    public int findFirstCompletelyVisibleItemPosition() {
        return recyclerView == null ? NO_POSITION : recyclerView.firstCompletelyVisibleRow();
    }
}
