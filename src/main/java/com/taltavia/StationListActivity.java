/*
 * Builds the list from two parallel arrays. The tapped row's position indexes STATIONS for the
 * activity class name and TITLES for the row's label, so both arrays must keep the same length and
 * order.
 */
package com.taltavia;

import android.content.Intent;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's start: lists the station screens by their titles and opens the one tapped.
 */
public class StationListActivity extends AndromoActivity {

    /**
     * Simple class names in the com.taltavia package; each must be a declared activity, or
     * startActivity throws ActivityNotFoundException.
     */
    static final String[] STATIONS = {
            "Radio236758", "Radio236760", "Radio236761", "Radio236763", "Radio236765",
            "Radio236767", "Radio265878", "Radio265879", "Radio265880", "Radio265881",
            "Radio265882", "Radio265883", "Radio265884" };

    static final int[] TITLES = {
            R.string.Radio236758_activity_title, R.string.Radio236760_activity_title,
            R.string.Radio236761_activity_title, R.string.Radio236763_activity_title,
            R.string.Radio236765_activity_title, R.string.Radio236767_activity_title,
            R.string.Radio265878_activity_title, R.string.Radio265879_activity_title,
            R.string.Radio265880_activity_title, R.string.Radio265881_activity_title,
            R.string.Radio265882_activity_title, R.string.Radio265883_activity_title,
            R.string.Radio265884_activity_title };

    @Override
    protected void setContentView() {
        setContentView(R.layout.station_list);
        // Titles are resolved from string resources each time the list is built, so the labels
        // follow the device locale.
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < TITLES.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        ListView list = (ListView) findViewById(R.id.station_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        // E.g. position 11 is the row labelled by Radio265883_activity_title and opens
        // com.taltavia.Radio265883.
        list.setOnItemClickListener((AdapterView<?> parent, android.view.View view, int position,
                long id) -> startActivity(
                        new Intent().setClassName(this, "com.taltavia." + STATIONS[position])));
    }
}
