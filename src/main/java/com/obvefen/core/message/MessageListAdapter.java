/*
 * Backs a list of feed messages. The adapter keeps its own copy of the list, and each row's views
 * come from a MessageFeedView and are cached in a FeedViewHolder stored as the row's tag. A row
 * shows header and sub-header, plus a description and an image only when present, with images
 * loaded by Picasso. A tap opens the portal for full-screen actions or an ACTION_VIEW intent for
 * deep and external links, and then reports the tap on the message.
 */
package com.obvefen.core.message;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvefen.api.ObveFen;
import com.obvefen.api.message.data.Message;
import com.obvefen.api.message.feed.data.FeedMessage;
import com.obvefen.api.message.feed.ui.MessageFeedView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class MessageListAdapter  extends BaseAdapter {

    private Activity activity;

    /**
     * Holds a copy, so changes to the caller's list show only after updateData.
     */
    private List<FeedMessage> messagesList = new ArrayList<>();

    public MessageListAdapter(Activity activity, List<FeedMessage> list) {
        this.activity = activity;
        this.messagesList.addAll(list);
    }

    @Override
    public int getCount() {
        return messagesList.size();
    }

    @Override
    public Object getItem(int i) {
        return messagesList.get(i);
    }

    /**
     * Replaces the whole contents in place and notifies observers so the list redraws.
     */
    public void updateData(List<FeedMessage> messages) {
        this.messagesList.clear();
        this.messagesList.addAll(messages);
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int i) {
        // The position serves as the id, so ids move with the items whenever the data changes.
        return i;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FeedViewHolder feedViewHolder;
        // A MessageFeedView is built on every call, but its views are used only when there is no
        // row to recycle; a recycled row keeps the views cached in its own holder.
        MessageFeedView view = new MessageFeedView(activity);
        if (convertView == null) {
            convertView = view.layoutBg;
            convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            feedViewHolder = new FeedViewHolder();
            feedViewHolder.headerTextView = view.headerTextView;
            feedViewHolder.subHeaderTextView = view.subHeaderTextView;
            feedViewHolder.descriptionTextView = view.descriptionTextView;
            feedViewHolder.iconImageView = view.iconImageView;
            feedViewHolder.messageImageView = view.messageImageView;

            convertView.setTag(feedViewHolder);
        } else {
            // A recycled row still shows the previous item's data until every field below is set
            // again, which is why both branches of each visibility check set the visibility.
            feedViewHolder = (FeedViewHolder) convertView.getTag();
        }

        final FeedMessage item = messagesList.get(position);

        feedViewHolder.headerTextView.setText(item.getHeader());
        feedViewHolder.subHeaderTextView.setText(item.getSubHeader());
        final String description = item.getDescription();
        // An empty or null description hides the view instead of leaving a blank gap.
        if (!TextUtils.isEmpty(description)) {
            feedViewHolder.descriptionTextView.setText(description);
            feedViewHolder.descriptionTextView.setVisibility(View.VISIBLE);
        } else {
            feedViewHolder.descriptionTextView.setVisibility(View.GONE);
        }
        Picasso.with(activity).load(item.getIconURL()).into(feedViewHolder.iconImageView);

        // The literal string "null" counts as no image, as well as a real null.
        if (item.getImageURL()!=null && !item.getImageURL().equals("null")) {
            Picasso.with(activity).load(item.getImageURL()).into(feedViewHolder.messageImageView);
            feedViewHolder.messageImageView.setVisibility(View.VISIBLE);
        } else {
            feedViewHolder.messageImageView.setVisibility(View.GONE);
        }

        // A new listener is attached on each bind so that it captures the item now at this
        // position, not the one the row held before.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Message.MessageActionType actionType =
                        item.getActionType();
                // Action types other than full-screen, deep link and external link open nothing
                // but are still reported as tapped.
                if (actionType.equals(Message.MessageActionType.FULL_SCREEN)) {
                    ObveFen.getInstance().presentActivity(ObveFen.ActivityType.PORTAL,
                            item.getActionURL());

                } else if (actionType.equals(Message.MessageActionType.DEEP_LINK) ||
                        actionType.equals(Message.MessageActionType.EXTERNAL_LINK)) {

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(item.getActionURL()));
                    activity.startActivity(intent);
                }
                item.notifyTapped();
            }
        });
        return convertView;

    }

    class FeedViewHolder {
        private TextView headerTextView;
        private TextView subHeaderTextView;
        private TextView descriptionTextView;
        private ImageView iconImageView;
        private ImageView messageImageView;
    }

}
