/*
 * Checks that starting MainActivity with no saved topic choice sends the user to SelectActivity
 * and closes MainActivity.
 */
package com.velsavan.zennews.view.activity;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A1: the launcher starts through the app's own Application; a first start asks for topics. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void firstStartOpensSelectActivity() {
        // setup() runs create, start and resume, during which the redirect is expected.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SelectActivity.class.getName(), next.getComponent().getClassName());
        // Main finishes rather than staying below the grid.
        assertTrue(main.isFinishing());
    }
}
