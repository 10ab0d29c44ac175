/*
 * Shows topics in a RecyclerView so the user can pick them, with a search filter. The adapter
 * shares TopicController's topic list and selected-name set. It renders from a filtered copy of
 * the list, toggles names in the shared set when an item is tapped, and tells SelectActivity
 * whether anything is selected. saveSelectedTopics hands the set back so the controller can
 * reorder its list. The context must be a SelectActivity.
 */
package com.velsavan.zennews.controller.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.velsavan.zennews.R;
import com.velsavan.zennews.controller.TopicController;
import com.velsavan.zennews.model.Topic;
import com.velsavan.zennews.view.activity.SelectActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class SelectTopicAdapter extends RecyclerView.Adapter<SelectTopicAdapter.SelectTopicViewHolder> {

    private static final int ITEM_TOPIC = 0;
    private List<Topic> mTopicList;
    private List<Topic> _searched;
    private Context mContext;
    private Set<String> selectedTopics;
    private long lastPos = -1;
    private boolean isAnim = true;

    /**
     * The list and set are taken by reference, so changes to the set here reach TopicController at
     * once. _searched is a copy made now, so topics added later only show up after filter runs.
     */
    public SelectTopicAdapter(Context context) {
        mContext = context;
        mTopicList = TopicController.getInstance().getTopicList();
        _searched = new ArrayList<>(mTopicList);
        selectedTopics = TopicController.getInstance().getSelectedTopics();
    }

    @Override
    public int getItemViewType(int position) {
        return ITEM_TOPIC;
    }

    @Override
    public SelectTopicViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.select_item_view, parent, false);
        return new SelectTopicViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(SelectTopicViewHolder holder, int position) {
        // Positions index the filtered list, not the full one.
        Topic topic = _searched.get(position);
        if (topic != null) {
            bindViewHolder(holder, position, topic);
        }
    }

    private void bindViewHolder(SelectTopicViewHolder holder, int position, Topic topic) {
        String topicName = topic.getName();

        // Selection state comes from the shared set, not from Topic.isSelected, so a toggle shows
        // right away, even before it is saved.
        if (selectedTopics.contains(topicName)) {
            updateSelectedView(holder, true);
        } else {
            updateSelectedView(holder, false);
        }
        holder.mTvName.setText(topic.getDisplayName());

        String imageURL = topic.getImageURL();
        // Both branches set visibility because a recycled holder may still carry GONE or VISIBLE
        // from an earlier topic.
        if (imageURL != null && !imageURL.isEmpty()) {
            holder.mIvIcon.setVisibility(View.VISIBLE);
            Glide.with(mContext).load(imageURL).into(holder.mIvIcon);
        } else {
            holder.mIvIcon.setVisibility(View.GONE);
        }

        // The card and the root view both toggle the same topic. The listeners are rebuilt on each
        // bind so a recycled holder points at its current topic.
        holder.mCvItem.setOnClickListener(getListener(holder, topic));
        holder.itemView.setOnClickListener(getListener(holder, topic));

        if (isAnim) {
            startAnimator(holder.mCvItem, position);
        }
    }

    @NonNull
    private View.OnClickListener getListener(final SelectTopicViewHolder holder, final Topic topic) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateSelectedTopic(holder, topic);
            }
        };
    }

    @Override
    public int getItemCount() {
        return _searched == null ? 0 : _searched.size();
    }

    /**
     * Animates only positions past the largest one already animated; lastPos starts at -1 so
     * position 0 runs. For example, after 0 to 7 have shown, rebinding 3 does not animate, so
     * scrolling back up stays still.
     */
    private void startAnimator(View target, long index) {
        if (index > lastPos) {
            Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.item_bottom_in);
            target.startAnimation(animation);
            lastPos = index;
        }
    }

    /**
     * Stops any slide-in that is still running on a view that has left the screen.
     */
    @Override
    public void onViewDetachedFromWindow(SelectTopicViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        holder.mCvItem.clearAnimation();
    }

    class SelectTopicViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.select_topic_cv) CardView mCvItem;
        @BindView(R.id.select_topic_icon) ImageView mIvIcon;
        @BindView(R.id.select_topic_text) TextView mTvName;
        @BindView(R.id.unselected_overlay) ImageView mUnselectedOverlay;
        @BindView(R.id.selected_topic_overlay) RelativeLayout mOverlayLayout;

        public SelectTopicViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }

    /**
     * Toggles by name: an absent name is added and shown as selected, a present one is removed and
     * shown as unselected. The confirm button is then refreshed.
     */
    private void updateSelectedTopic(SelectTopicViewHolder holder, Topic topic) {
        String topicName = topic.getName();
        if (!selectedTopics.contains(topicName)) {
            selectedTopics.add(topic.getName());
            updateSelectedView(holder, true);
        } else {
            selectedTopics.remove(topicName);
            updateSelectedView(holder, false);
        }
        updateConfirmButton();
    }

    /**
     * Update overlays and text color of the item for its selection state
     */
    private void updateSelectedView(SelectTopicViewHolder holder, boolean selected) {
        if (selected) {
            holder.mOverlayLayout.setVisibility(View.VISIBLE);
            holder.mUnselectedOverlay.setVisibility(View.GONE);
            holder.mTvName.setTextColor(Color.WHITE);
        } else {
            holder.mOverlayLayout.setVisibility(View.GONE);
            holder.mUnselectedOverlay.setVisibility(View.VISIBLE);
            holder.mTvName.setTextColor(Color.BLACK);
        }
    }

    /**
     * The button is ready when at least one name is selected, and the cast fails if the context is
     * not a SelectActivity.
     */
    public void updateConfirmButton() {
        boolean isReady = !selectedTopics.isEmpty();
        ((SelectActivity) mContext).updateConfirmButton(isReady);
    }

    /**
     * Passes the same set instance back, so the controller resets the flags and sorts its list
     * selected-first.
     */
    public void saveSelectedTopics() {
        TopicController.getInstance().setSelectedTopics(selectedTopics);
    }

    /**
     * Matches the query as a case-insensitive substring of the name, not the display name, and
     * always rebuilds from the full shared list. For example, "Tech" matches "fintech", and an
     * empty query matches every topic.
     */
    public void filter(String charText) {
        _searched.clear();
        for (Topic topic : mTopicList) {
            if (topic.getName().toLowerCase().contains(charText.toLowerCase())) {
                _searched.add(topic);
            }
        }
        notifyDataSetChanged();
    }
}
