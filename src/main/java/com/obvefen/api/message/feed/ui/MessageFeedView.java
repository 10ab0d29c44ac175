/*
 * Builds one feed row entirely in code and exposes its views as public final fields for the
 * adapter to fill. The row is horizontal: a fixed square icon, then a column taking the leftover
 * width that stacks header, subheader, description and the message image in the order they are
 * added. Sizes are given in dp and converted with the activity's screen density each time a row is
 * built.
 */
package com.obvefen.api.message.feed.ui;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One row of the activity feed, built in code: the message's icon beside its header, subheader,
 * description and image. MessageListAdapter fills the views and makes layoutBg the row.
 */
public class MessageFeedView {

    public final LinearLayout layoutBg;
    public final TextView headerTextView;
    public final TextView subHeaderTextView;
    public final TextView descriptionTextView;
    public final ImageView iconImageView;
    public final ImageView messageImageView;

    public MessageFeedView(Activity activity) {
        // Used for all four sides and for the icon's right margin; at density 2.625, 12dp is 31.5
        // px, which rounds up to 32.
        int padding = dp(activity, 12);

        layoutBg = new LinearLayout(activity);
        layoutBg.setOrientation(LinearLayout.HORIZONTAL);
        layoutBg.setPadding(padding, padding, padding, padding);
        layoutBg.setBackgroundColor(Color.WHITE);

        // The icon's place shows a plain square until its image has loaded.
        iconImageView = new ImageView(activity);
        iconImageView.setBackgroundColor(Color.rgb(0x3F, 0x51, 0xB5));
        iconImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dp(activity, 48), dp(activity, 48));
        iconParams.rightMargin = padding;
        layoutBg.addView(iconImageView, iconParams);

        LinearLayout texts = new LinearLayout(activity);
        texts.setOrientation(LinearLayout.VERTICAL);
        // Width 0 with weight 1 gives the text column whatever width the icon and padding leave.
        layoutBg.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        headerTextView = text(activity, texts, 16, Color.rgb(0x21, 0x21, 0x21));
        headerTextView.setTypeface(Typeface.DEFAULT_BOLD);
        subHeaderTextView = text(activity, texts, 14, Color.rgb(0x61, 0x61, 0x61));
        descriptionTextView = text(activity, texts, 14, Color.rgb(0x42, 0x42, 0x42));

        messageImageView = new ImageView(activity);
        // Keeps the image's aspect ratio, so its height follows the full column width.
        messageImageView.setAdjustViewBounds(true);
        texts.addView(messageImageView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Creates a text view sized in sp and appends it to parent at full width, so the order of
     * calls sets the vertical order.
     */
    private static TextView text(Activity activity, LinearLayout parent, int sp, int color) {
        TextView view = new TextView(activity);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setTextColor(color);
        parent.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return view;
    }

    private static int dp(Activity activity, int dp) {
        return Math.round(dp * activity.getResources().getDisplayMetrics().density);
    }
}
