/*
 * Drives the topic grid from a first start: MainActivity's redirect intent builds SelectActivity,
 * whose RecyclerView and confirm button the tests tap. One test toggles and confirms topics, then
 * rebuilds MainActivity with the in-memory selection cleared to check that the saved choice is
 * loaded back. The other filters the grid through the search field.
 */
package com.velsavan.zennews.view.activity;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.velsavan.zennews.R;
import com.velsavan.zennews.controller.TopicController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** A2: a first start leads to the topic grid, where the reader picks, searches and confirms. */
@RunWith(RobolectricTestRunner.class)
public class SelectActivityTest {
    private SelectActivity select;
    private RecyclerView grid;
    private Button confirm;

    @Before
    public void firstStart() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Built from Main's started intent, as a first start would be.
        select = Robolectric.buildActivity(SelectActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // Lets the grid load and lay out its items before they are looked up.
        shadowOf(getMainLooper()).idle();
        grid = select.findViewById(R.id.select_topic_recyclerview);
        confirm = select.findViewById(R.id.select_confirm_button);
    }

    /**
     * Finds the laid-out child whose label shows the text; only attached children are searched,
     * and a missing one fails the test.
     */
    private View item(String shown) {
        shadowOf(getMainLooper()).idle();
        for (int i = 0; i < grid.getChildCount(); i++) {
            View item = grid.getChildAt(i);
            if (shown.equals(((TextView) item.findViewById(R.id.select_topic_text)).getText().toString())) {
                return item;
            }
        }
        fail(shown + " is not in the grid");
        // Not reached, since fail throws.
        return null;
    }

    @Test
    public void tapsToggleConfirmAndConfirmKeepsSelectionAcrossRestart() {
        assertEquals(TopicController.getInstance().getTopicList().size(), grid.getAdapter().getItemCount());
        assertTrue(grid.getAdapter().getItemCount() > 2);
        // Confirm is enabled only while a topic is selected: one tap enables it, and a second tap
        // on the same topic disables it again.
        assertFalse(confirm.isEnabled());
        item("BUSINESS").performClick();
        assertTrue(confirm.isEnabled());
        // A selected tile shows its overlay.
        assertEquals(View.VISIBLE, item("BUSINESS").findViewById(R.id.selected_topic_overlay).getVisibility());
        item("BUSINESS").performClick();
        assertFalse(confirm.isEnabled());
        item("BUSINESS").performClick();
        item("GENERAL").performClick();

        confirm.performClick();
        assertTrue(select.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(select).getNextStartedActivity().getComponent().getClassName());

        // A restart: what the process held is gone, the saved choice is not.
        TopicController.getInstance().setSelectedTopics(new HashSet<String>());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        // Names are stored lowercase while the grid shows them uppercase.
        assertEquals(Set.of("business", "general"), TopicController.getInstance().getSelectedTopics());
        // Main shows BUSINESS and does not redirect to the grid again.
        assertEquals("BUSINESS", ((TextView) main.findViewById(R.id.main_topic_text)).getText().toString());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void searchNarrowsTheGrid() {
        int all = grid.getAdapter().getItemCount();
        ((EditText) select.findViewById(R.id.select_search_edittext)).setText("NEWS");
        // Only one topic label contains NEWS; clearing the text brings back the full count.
        assertEquals(1, grid.getAdapter().getItemCount());
        item("WORLD NEWS");
        ((EditText) select.findViewById(R.id.select_search_edittext)).setText("");
        assertEquals(all, grid.getAdapter().getItemCount());
    }
}
