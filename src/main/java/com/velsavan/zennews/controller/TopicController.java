/*
 * Keeps the topic catalogue shared across the app in one lazily created instance. Topics are held
 * in a map keyed by name and in a list with selected topics first. It also holds the set of
 * selected names and the current topic. setSelectedTopics must run before addTopic, which reads
 * that set. Setting a new selection rebuilds the list from the map, so the flags and the order
 * match the set.
 */
package com.velsavan.zennews.controller;

import com.velsavan.zennews.model.Topic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TopicController {

    private Map<String, Topic> topicMap = new HashMap<>();
    private List<Topic> topicList = new ArrayList<>();

    private Topic currentTopic;
    private Set<String> selectedTopics;
    private static TopicController topicController;

    private TopicController() {

    }

    public static TopicController getInstance() {
        if (topicController == null) {
            topicController = new TopicController();
        }
        return topicController;
    }

    public void setCurrentTopic(Topic topic) {
        currentTopic = topic;
    }

    /**
     * Only sets the flag to true and never clears it. Selected topics go to the front and the rest
     * to the end. A topic already in the list (by equals) is not added twice, but its map entry is
     * still replaced.
     */
    public void addTopic(Topic topic) {

        if (selectedTopics.contains(topic.getName())) {
            topic.setSelected(true);
        }

        topicMap.put(topic.getName(), topic);

        if (!topicList.contains(topic)) {
            if (topic.isSelected()) {
                topicList.add(0, topic);
            } else {
                topicList.add(topic);
            }
        }
    }

    public Topic getCurrentTopic() {
        return currentTopic;
    }

    public Topic getTopic(String topicName) {
        return topicMap.get(topicName);
    }

    public List<Topic> getTopicList() {
        return topicList;
    }

    public Map<String, Topic> getTopicMap() {
        return topicMap;
    }

    /**
     * Returns the live set, so a caller that edits it changes the controller's selection directly.
     */
    public Set<String> getSelectedTopics() {
        return selectedTopics;
    }

    /**
     * The new set is stored even when the map is empty, but in that case the list is left as it
     * is. Otherwise every flag is reset from the set and the list is sorted selected-first. The
     * sort is stable, so each group keeps the map's iteration order.
     */
    public void setSelectedTopics(Set<String> selectedTopics) {
        this.selectedTopics = selectedTopics;

        // Update Topic List with selected
        if (topicMap == null || topicMap.isEmpty()) {
            return;
        }
        topicList.clear();
        for (Topic topic : topicMap.values()) {
            topic.setSelected(selectedTopics.contains(topic.getName()));
            topicList.add(topic);
        }
        Collections.sort(topicList, new Comparator<Topic>() {
            @Override
            public int compare(Topic o1, Topic o2) {
                return Boolean.compare(o2.isSelected(), o1.isSelected());
            }
        });

    }

    public void addSelectedTopic(String topic) {
        selectedTopics.add(topic);
    }

    public void removeSelectedTopic(String topic) {
        selectedTopics.remove(topic);
    }

    public void resetTopicList() {
        topicMap.clear();
        topicList.clear();
    }

}
