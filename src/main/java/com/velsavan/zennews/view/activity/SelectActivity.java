/*
 * Shows the topics in a two-column grid through SelectTopicAdapter. The grid is refiltered after
 * each search edit and on each onTopicsUpdated, and updateConfirmButton sets whether Confirm is
 * enabled. Confirm has the adapter save its picks, writes TopicController's selected set to the
 * preferences and returns to MainActivity, which reads that set when it starts.
 */
package com.velsavan.zennews.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.velsavan.zennews.R;
import com.velsavan.zennews.controller.DatabaseController;
import com.velsavan.zennews.controller.TopicController;
import com.velsavan.zennews.controller.adapter.SelectTopicAdapter;
import com.velsavan.zennews.listener.TopicListener;
import com.velsavan.zennews.model.Topic;
import com.velsavan.zennews.util.SharedPreferencesUtil;

/**
 * The reader picks topics from a grid, narrowed by a search field. Confirm, enabled only while a
 * topic is picked, saves the choice for the next start and goes home.
 */
public class SelectActivity extends AppCompatActivity implements TopicListener {
    private static final int COLUMNS = 2;

    private SelectTopicAdapter adapter;
    private EditText searchEditText;
    private Button confirmButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select);
        setTitle(R.string.select_title);

        searchEditText = (EditText) findViewById(R.id.select_search_edittext);
        confirmButton = (Button) findViewById(R.id.select_confirm_button);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.select_topic_recyclerview);

        adapter = new SelectTopicAdapter(this);
        recyclerView.setLayoutManager(new GridLayoutManager(this, COLUMNS));
        recyclerView.setAdapter(adapter);
        // Topics that arrived before this screen show now; later ones come with onTopicsUpdated.
        adapter.filter("");
        // Registered after the first filter, so topics loaded from then on refresh the grid
        // through onTopicsUpdated.
        DatabaseController.getInstance().setTopicListener(this);

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Filters on the whole current text after every edit; clearing the field passes ""
                // and shows every topic again.
                adapter.filter(s.toString());
            }
        });

        // Runs only after confirmButton has been looked up, so the button's first state is set
        // before the reader can press it.
        adapter.updateConfirmButton();
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm();
            }
        });
    }

    /**
     * With false the button is disabled, so confirm cannot run while no topic is picked.
     */
    public void updateConfirmButton(boolean isReady) {
        confirmButton.setEnabled(isReady);
    }

    private void confirm() {
        // The adapter saves first and the controller's set is read after, so the preferences get
        // the state that save left behind.
        adapter.saveSelectedTopics();
        SharedPreferencesUtil.setSelectedTopics(TopicController.getInstance().getSelectedTopics());
        Intent home = new Intent(this, MainActivity.class);
        // CLEAR_TOP closes any screens above an existing MainActivity in the task, and finish
        // removes this screen, so Back from home does not return here.
        home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(home);
        finish();
    }

    /**
     * This screen does not show the current topic.
     */
    @Override
    public void onTopicFetched(Topic topic) {
    }

    @Override
    public void onTopicsUpdated() {
        adapter.filter(searchEditText.getText().toString());
    }
}
