package com.taltavia;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup;

/**
 * Base of the app's screens: wraps the screen's content below its own Toolbar, offers Up to the
 * parent screen that {@link #getParentClassNamesArray()} names, and calls the subclass hooks.
 */
public class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen's parent can be opened.
     */
    public static class ActivityHelper {
        /**
         * True when the first class that the screen names as its parent exists in the app.
         * {@code style} is the navigation style the screen asks for; this app has only one.
         */
        public boolean isParentReachable(Activity activity, String style) {
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
            if (parents == null || parents.length == 0) {
                return false;
            }
            try {
                Class.forName(parents[0]);
                return true;
            } catch (ClassNotFoundException e) {
                return false;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /** The screen is built: its Toolbar colours and its ad space go to the subclass. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            TypedArray colors = findViewById(R.id.toolbar).getContext().obtainStyledAttributes(
                    new int[] { android.R.attr.textColorPrimary, R.attr.colorPrimary });
            int textColor = colors.getColor(0, -1);
            int primaryColor = colors.getColor(1, -1);
            colors.recycle();
            onToolbarSwatchReady(primaryColor, textColor);
        }
        onDelayedAdLoad();
    }

    /** Puts the layout below the Toolbar of the base layout. */
    @Override
    public void setContentView(int layoutResID) {
        ViewGroup base = (ViewGroup) getLayoutInflater().inflate(R.layout.andromo_activity, null);
        getLayoutInflater().inflate(layoutResID, (ViewGroup) base.findViewById(R.id.content_frame));
        super.setContentView(base);
        if (!isToolbarEnabled()) {
            base.findViewById(R.id.toolbar).setVisibility(ViewGroup.GONE);
        }
    }

    public void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean handled) {
        return super.onCreateOptionsMenu(menu) || handled || menu.size() > 0;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent up = new Intent().setClassName(this, getParentClassNamesArray()[0]);
            up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(up);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Called with the Toolbar's colour and its text colour (-1: no primary colour). */
    protected void onToolbarSwatchReady(int primaryColor, int textColor) {
    }

    /** Called once the screen is built, to fill its ad space. */
    public void onDelayedAdLoad() {
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /** Sets the screen's layout; each screen fills it. */
    protected void setContentView() {
    }

    protected boolean isParentReachable() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }
}
