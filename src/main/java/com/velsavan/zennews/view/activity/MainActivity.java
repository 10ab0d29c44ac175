package com.velsavan.zennews.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.velsavan.zennews.R;
import com.velsavan.zennews.controller.DatabaseController;
import com.velsavan.zennews.controller.TopicController;
import com.velsavan.zennews.listener.TopicListener;
import com.velsavan.zennews.model.Topic;
import com.velsavan.zennews.util.SharedPreferencesUtil;

import java.util.Set;
import java.util.TreeSet;

/**
 * Home screen and launcher. Restores the reader's topics, loads them from the database and shows
 * the current topic, the first of the chosen ones by name. With no topic chosen yet it hands over
 * to SelectActivity, as does its button.
 */
public class MainActivity extends AppCompatActivity implements TopicListener {
    private TextView topicTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        topicTextView = (TextView) findViewById(R.id.main_topic_text);
        findViewById(R.id.main_select_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSelectActivity();
            }
        });

        // A copy the adapter and the controller may change; the saved set stays as saved.
        Set<String> selectedTopics = SharedPreferencesUtil.getSelectedTopics();
        TopicController.getInstance().setSelectedTopics(selectedTopics);

        DatabaseController databaseController = DatabaseController.getInstance();
        databaseController.setTopicListener(this);
        databaseController.fetchAllTopics();

        if (selectedTopics.isEmpty()) {
            openSelectActivity();
            finish();
        } else {
            databaseController.fetchTopic(new TreeSet<>(selectedTopics).first());
        }
    }

    private void openSelectActivity() {
        startActivity(new Intent(this, SelectActivity.class));
    }

    @Override
    public void onTopicFetched(Topic topic) {
        topicTextView.setText(topic.getDisplayName());
    }

    /** Only the current topic shows here, and onTopicFetched brings it. */
    @Override
    public void onTopicsUpdated() {
    }
}
