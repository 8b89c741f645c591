/*
 * Checks that ScrimInsetsFrameLayout starts with drawing off and turns drawing on after
 * fitSystemWindows only when its insetForeground attribute supplies a drawable. A layout built
 * without that attribute keeps drawing off after the same insets.
 */
package com.taltavia;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.util.AttributeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScrimInsetsTest {

    @Test
    public void insetsTurnDrawingOnOnlyWithAnInsetDrawable() {
        AttributeSet withScrim = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.insetForeground, "#44000000").build();
        ScrimInsetsFrameLayout scrim =
                new ScrimInsetsFrameLayout(RuntimeEnvironment.getApplication(), withScrim);
        ScrimInsetsFrameLayout plain = new ScrimInsetsFrameLayout(
                RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet().build());
        assertTrue(scrim.willNotDraw());

        // Insets of 63 at the top and 126 at the bottom, with none at the sides. Both layouts get
        // the same insets, so the insetForeground attribute is the only difference between them.
        scrim.fitSystemWindows(new Rect(0, 63, 0, 126));
        plain.fitSystemWindows(new Rect(0, 63, 0, 126));

        assertFalse(scrim.willNotDraw());
        assertTrue(plain.willNotDraw());
    }
}
