/*
 * Reads topics from the Firebase Realtime Database under the "topics" node, stores them in
 * TopicController and then tells the registered TopicListener. A lazily created singleton owns the
 * database references. setTopicListener must be called before any fetch result arrives, because
 * both callbacks call the listener directly. fetchAllTopics also needs TopicController's selected
 * set to be in place, since addTopic reads it.
 */
package com.velsavan.zennews.controller;

import android.util.Log;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.velsavan.zennews.listener.TopicListener;
import com.velsavan.zennews.model.Topic;

public class DatabaseController {

    private static DatabaseController databaseController;

    private static DatabaseReference mDatabase;
    private static DatabaseReference topicReference;

    private TopicListener topicListener;

    /**
     * Creates the instance and both static references together on first call, so the references
     * are set whenever an instance exists.
     */
    public static DatabaseController getInstance() {
        if (databaseController == null) {
            databaseController = new DatabaseController();
            mDatabase = FirebaseDatabase.getInstance().getReference();
            topicReference = mDatabase.child("topics");
        }
        return databaseController;
    }

    public void setTopicListener(TopicListener listener) {
        topicListener = listener;
    }

    /**
     * Reads "topics" once; the listener is not kept for later changes.
     */
    public void fetchTopic(final String name) {
        topicReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Looks up the child whose key equals name; if that key is missing the value is
                // null, and then neither the controller nor the listener is called.
                Topic topic = dataSnapshot.child(name).getValue(Topic.class);
                if (topic != null) {
                    TopicController.getInstance().setCurrentTopic(topic);
                    topicListener.onTopicFetched(topic);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    public void fetchAllTopics() {
        // Unlike fetchTopic, this listener stays registered, so every later change under "topics"
        // rebuilds the whole list, and each call adds one more listener.
        topicReference.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Log.e("Topic Count: ", "" + dataSnapshot.getChildrenCount());
                // Clearing first drops topics that were deleted remotely before the current
                // children are added again.
                TopicController.getInstance().resetTopicList();
                for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                    Topic topic = postSnapshot.getValue(Topic.class);
                    TopicController.getInstance().addTopic(topic);
                }
                topicListener.onTopicsUpdated();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e("Topic Error: ", "" + databaseError.getMessage());
            }
        });
    }

}
