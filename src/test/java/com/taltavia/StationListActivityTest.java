/*
 * Opens StationListActivity and checks that its list holds 13 stations, with the first and last
 * titles taken from string resources. It then checks that a tap on the last row starts the
 * Radio265884 screen.
 */
package com.taltavia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StationListActivityTest {

    @Test
    public void listsTheStationsAndOpensTheOneTapped() {
        StationListActivity activity =
                Robolectric.buildActivity(StationListActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.station_list);
        assertEquals(13, list.getAdapter().getCount());
        assertEquals(activity.getString(R.string.Radio236758_activity_title),
                list.getAdapter().getItem(0));
        assertEquals(activity.getString(R.string.Radio265884_activity_title),
                list.getAdapter().getItem(12));

        // The clicked view is null; only position 12 and id 12 reach the item click listener, so
        // the listener must not depend on the view.
        list.performItemClick(null, 12, 12);

        // Robolectric records activities started from here instead of running them, so the intent
        // can be inspected.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.taltavia.Radio265884", started.getComponent().getClassName());
    }
}
