package com.obvefen.api.message.feed.ui;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.ListView;

import com.obvefen.api.ObveFenError;
import com.obvefen.api.message.feed.data.FeedMessage;
import com.obvefen.core.message.FeedController;
import com.obvefen.core.message.MessageListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's activity feed, opened by MessagesManager.startActivityFeedActivity: a list of the
 * feed messages fetched from the platform, one MessageFeedView a row. A tap runs the message's
 * action and logs "click".
 */
public class ActivityFeedActivity extends Activity implements FeedController.FromFeedController {
    private static final String TAG = "ObveFen.ActivityFeed";

    private MessageListAdapter adapter;
    private FeedController controller;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView listView = new ListView(this);
        adapter = new MessageListAdapter(this, new ArrayList<FeedMessage>());
        listView.setAdapter(adapter);
        setContentView(listView);

        controller = new FeedController(this);
        controller.fetchFeed();
    }

    @Override
    public void onFeedFetched(final List<FeedMessage> messages) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.updateData(messages);
            }
        });
    }

    @Override
    public void onFailure(ObveFenError error) {
        Log.e(TAG, "Feed not fetched: " + error.getMessage());
    }
}
