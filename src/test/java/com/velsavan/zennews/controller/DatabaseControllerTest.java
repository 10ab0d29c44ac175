/*
 * Checks that the database controller loads topics from the bundled data file into the topic
 * controller and notifies the topic listener. The listener installed before each test records
 * fetched topic names and counts update calls. Deliveries are posted, so each test idles the main
 * looper before asserting.
 */
package com.velsavan.zennews.controller;

import com.velsavan.zennews.listener.TopicListener;
import com.velsavan.zennews.model.Topic;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A3: topics come from the database stand-in's data file to the TopicListener. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseControllerTest {
    /**
     * Names passed to onTopicFetched, in order.
     */
    private final List<String> fetched = new ArrayList<>();
    /**
     * Calls to onTopicsUpdated.
     */
    private int updates;

    @Before
    public void listen() {
        DatabaseController.getInstance().setTopicListener(new TopicListener() {
            @Override
            public void onTopicFetched(Topic topic) {
                fetched.add(topic.getName());
            }

            @Override
            public void onTopicsUpdated() {
                updates++;
            }
        });
    }

    @Test
    public void fetchAllTopicsDeliversEveryTopicSelectedFirst() throws Exception {
        TopicController topics = TopicController.getInstance();
        topics.setSelectedTopics(new HashSet<>(Set.of("sport", "music")));
        DatabaseController.getInstance().fetchAllTopics();
        // Runs the posted deliveries so the callbacks have happened.
        shadowOf(getMainLooper()).idle();

        assertEquals(1, updates);
        JSONObject data;
        // The topics object of the data file gives the expected count and the names that must all
        // be found.
        try (InputStream in = getClass().getResourceAsStream("/firebase_database.json")) {
            data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("topics");
        }
        List<Topic> list = topics.getTopicList();
        assertEquals(data.length(), list.size());
        for (Iterator<String> names = data.keys(); names.hasNext(); ) {
            assertNotNull(topics.getTopic(names.next()));
        }
        // The two selected topics come first, in either order, and are marked; the third is
        // unselected, which needs at least three topics in the file.
        assertEquals(Set.of("sport", "music"), Set.of(list.get(0).getName(), list.get(1).getName()));
        assertTrue(list.get(0).isSelected() && list.get(1).isSelected());
        assertFalse(list.get(2).isSelected());
    }

    @Test
    public void fetchTopicOfUnknownNameCallsNoListener() {
        // Cleared so the assertion below sees only the topic set by these fetches.
        TopicController.getInstance().setCurrentTopic(null);
        DatabaseController.getInstance().fetchTopic("no_such_topic");
        DatabaseController.getInstance().fetchTopic("music");
        shadowOf(getMainLooper()).idle();

        // The unknown name produced no callback, only the known one.
        assertEquals(List.of("music"), fetched);
        assertEquals("music", TopicController.getInstance().getCurrentTopic().getName());
    }
}
