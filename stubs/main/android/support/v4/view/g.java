package android.support.v4.view;

import android.view.MenuItem;
import android.view.View;

import com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly.R;

/**
 * Stand-in for the support library's menu-item helper under its shrunk name (no served library holds it):
 * it starts and stops a menu item's refresh spinner through the framework's action view.
 */
public final class g {
    private g() {
    }

    /** Stops the spinner: the item shows its icon or title again. */
    public static void a(MenuItem item) {
        item.setActionView((View) null);
    }

    /** Starts the spinner in place of the item. */
    public static void b(MenuItem item) {
        item.setActionView(R.layout.refresh_progress);
    }
}
