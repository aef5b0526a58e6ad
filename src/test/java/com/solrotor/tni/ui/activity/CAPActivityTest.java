/*
 * Checks that launching CAPActivity from a reset container brings up the bootstrap app's first
 * page with its "Welcome" label visible.
 */
package com.solrotor.tni.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CAPActivityTest {

    @Test
    public void startShowsTheBootstrapAppsFirstPage() throws Exception {
        // Launches by hand rather than through AppStart.launch, so AppStart.launched keeps
        // whatever it held before.
        AppStart.reset();
        CAPActivity activity = Robolectric.buildActivity(CAPActivity.class).setup().get();

        TextView title = AppStart.waitForText(activity, "Welcome");

        assertNotNull("the page's onCreated set the label's text", title);
        assertEquals(View.VISIBLE, title.getVisibility());
    }
}
