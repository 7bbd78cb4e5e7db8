package com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens. onCreate lets the screen set its content view, then sets up the
 * toolbar (the window's action bar) when the screen enables it. Once created, the toolbar colour is
 * handed to the screen as its swatch, and a delayed ad load is posted.
 */
public abstract class AndromoActivity extends FragmentActivity {
    private static final long AD_DELAY_MILLIS = 1000L;

    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public final void run() {
            onDelayedAdLoad();
        }
    };

    /** Whether the screen shows one item of a list. */
    protected boolean isDetailActivity() {
        return false;
    }

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    /** Whether the screen colours its window itself. */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected String getActivityTypeForAnalytics() {
        return this.getClass().getSimpleName();
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(this.getTitle());
    }

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    /** The toolbar's colour is known: swatchColor for the screen's own bars, -1 for none. */
    protected abstract void onToolbarSwatchReady(int swatchColor, int toolbarColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView();
        ActionBar actionBar = this.getActionBar();
        if (actionBar != null) {
            if (this.isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(this.isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (this.isToolbarEnabled()) {
            this.onToolbarSwatchReady(ThemeUtils.getColor(this, R.attr.colorPrimary), -1);
        }
        this.getWindow().getDecorView().postDelayed(this.delayedAdLoad, AD_DELAY_MILLIS);
    }

    @Override
    protected void onDestroy() {
        this.getWindow().getDecorView().removeCallbacks(this.delayedAdLoad);
        super.onDestroy();
    }

    protected void setToolbarTitle(int titleRes) {
        this.setTitle(titleRes);
    }

    /** Called a while after the screen is created, when an ad may be loaded. */
    public void onDelayedAdLoad() {
    }

    /** The screen has inflated its menu; addDefaultItems asks for the app's common items, of which there are none. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /** Whether a screen's parent screen exists, from the class names the screen lists. */
    public static class ParentHelper {
        public boolean isReachable(Activity activity, String navigationStyle) {
            if (activity instanceof AndromoActivity) {
                for (String className : ((AndromoActivity) activity).getParentClassNamesArray()) {
                    try {
                        if (Class.forName(className) != activity.getClass()) {
                            return true;
                        }
                    } catch (ClassNotFoundException e) {
                        // not part of this app
                    }
                }
            }
            return false;
        }
    }
}
