package com.velsavan.zennews.view.activity;

import android.content.Intent;
import android.widget.TextView;

import com.velsavan.zennews.R;
import com.velsavan.zennews.controller.TopicController;
import com.velsavan.zennews.util.SharedPreferencesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Set;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A1: the launcher starts through the app's own Application and restores the reader's topics. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startWithSavedSelectionRestoresItAndShowsCurrentTopic() {
        SharedPreferencesUtil.setSelectedTopics(Set.of("world_news", "sport"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();

        Set<String> selected = TopicController.getInstance().getSelectedTopics();
        assertEquals(Set.of("sport", "world_news"), selected);
        assertTrue(TopicController.getInstance().getTopic("sport").isSelected());
        // The adapter edits the controller's set, so it must be a mutable copy of the saved one.
        selected.add("music");
        assertEquals(Set.of("sport", "world_news"), SharedPreferencesUtil.getSelectedTopics());

        assertEquals("SPORT", ((TextView) main.findViewById(R.id.main_topic_text)).getText().toString());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void firstStartOpensSelectActivity() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SelectActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
    }
}
