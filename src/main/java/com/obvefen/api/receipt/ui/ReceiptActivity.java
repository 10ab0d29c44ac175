/*
 * Collects image Uris across picker results into one list, then hands a copy to ReceiptsManager
 * with the typed title and description and the intent's attributes; the returned upload id decides
 * whether the form locks and shows progress. Progress and completion arrive as local broadcasts,
 * which drive a bar sized to the image count. Colours live in static fields, so
 * setUploadReceiptActivityColors only affects forms built after it is called.
 */
package com.obvefen.api.receipt.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obvefen.api.ObveFen;
import com.obvefen.api.receipt.ReceiptsManager;
import com.obvefen.core.Session;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The receipt upload form, built in code: the receipt's title and description, a button that adds
 * images through the system picker, and one that uploads them through ReceiptsManager and follows
 * the upload's progress broadcasts. Started by Session.startUploadReceipt; started without a
 * listener, it keeps its upload's results from the ReceiptsListener.
 */
public class ReceiptActivity extends Activity {
    private static final int PICK_IMAGES = 1;

    /**
     * Static, so every instance shares these colours; they are read only while a form's views are
     * built.
     */
    private static int textColor = Color.BLACK;
    private static int backgroundColor = Color.WHITE;
    private static int fieldColor = 0xFFE0E0E0;
    private static int buttonColor = 0xFF1565C0;
    private static int buttonTextColor = Color.WHITE;

    /**
     * Uris from every picker result so far, appended in order; an image picked twice is kept
     * twice.
     */
    private final List<Uri> images = new ArrayList<>();
    private EditText titleField;
    private EditText descriptionField;
    private TextView imagesLabel;
    private TextView statusLabel;
    private ProgressBar progressBar;
    private Button addButton;
    private Button uploadButton;

    /**
     * Colours as AARRGGBB hex strings; a null one keeps its colour. Forms opened later use them.
     */
    public static void setUploadReceiptActivityColors(String text, String background, String field, String button,
                                                      String buttonText) {
        textColor = parse(text, textColor);
        backgroundColor = parse(background, backgroundColor);
        fieldColor = parse(field, fieldColor);
        buttonColor = parse(button, buttonColor);
        buttonTextColor = parse(buttonText, buttonTextColor);
    }

    /**
     * Prefixes '#', so "FF000000" becomes "#FF000000" for Color.parseColor, which throws
     * IllegalArgumentException on a string it cannot parse.
     */
    private static int parse(String hex, int current) {
        return hex == null ? current : Color.parseColor("#" + hex);
    }

    /**
     * Handles both upload actions; any action other than progress is taken as the finished upload.
     * The count arrives as a string extra and is shown against the bar's maximum, e.g. "Uploaded 2
     * of 3" when three images were sent.
     */
    private final BroadcastReceiver uploadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ReceiptsManager.RECEIPT_ONPROGRESS_INTENT.equals(intent.getAction())) {
                int count = Integer.parseInt(intent.getStringExtra(ReceiptsManager.RECEIPT_IMAGE_COUNT));
                progressBar.setProgress(count);
                statusLabel.setText(String.format("Uploaded %d of %d", count, progressBar.getMax()));
            } else {
                statusLabel.setText("Receipt uploaded");
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 16dp in pixels, truncated by the cast: at density 2.625 it is 42.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(padding, padding, padding, padding);
        form.setBackgroundColor(backgroundColor);

        titleField = field(form, getIntent().getStringExtra(ReceiptsManager.RECEIPT_ATTRIBUTE_TITLE), "Title");
        descriptionField = field(form, getIntent().getStringExtra(ReceiptsManager.RECEIPT_ATTRIBUTE_DESCRIPTION), "Description");
        imagesLabel = label(form);
        addButton = button(form, "Add images");
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
                        .addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                startActivityForResult(pick, PICK_IMAGES);
            }
        });
        uploadButton = button(form, "Upload");
        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                upload();
            }
        });
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setVisibility(View.GONE);
        form.addView(progressBar);
        statusLabel = label(form);
        setContentView(form);
        // Must follow the creation of imagesLabel and uploadButton, which it updates; with no
        // images yet it disables Upload.
        showImages();

        IntentFilter filter = new IntentFilter(ReceiptsManager.RECEIPT_ONPROGRESS_INTENT);
        filter.addAction(ReceiptsManager.RECEIPT_ONUPLOADED_INTENT);
        // Local broadcasts stay within the app; the receiver lives from here until onDestroy
        // unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(uploadReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(uploadReceiver);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores other requests, a cancelled picker and a missing result.
        if (requestCode != PICK_IMAGES || resultCode != RESULT_OK || data == null) {
            return;
        }
        // A multiple selection comes back as ClipData, while a single pick may come only through
        // getData, so both are read.
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                images.add(clip.getItemAt(i).getUri());
            }
        } else if (data.getData() != null) {
            images.add(data.getData());
        }
        showImages();
    }

    private void upload() {
        // The attributes extra is optional; without it the upload still sends an empty JSON
        // object.
        Map<String, String> attributes = (Map<String, String>) getIntent().getSerializableExtra(Session.RECEIPT_ATTRIBUTES);
        JSONObject data = new JSONObject(attributes == null ? new HashMap<String, String>() : attributes);
        ReceiptsManager receipts = ObveFen.getInstance().getReceiptsManager();
        // The list is copied, so images picked later do not change this upload; a null id leaves
        // the form and its images as they were for another try.
        String uploadID = receipts.uploadReceiptImages(new ArrayList<>(images),
                titleField.getText().toString(), descriptionField.getText().toString(), data, false);
        if (uploadID == null) {
            statusLabel.setText("These images cannot be read");
            return;
        }
        // The extra defaults to true, so only a form started with it set to false keeps this
        // upload's results from the ReceiptsListener.
        if (!getIntent().getBooleanExtra(Session.RECEIPT_REPORT_TO_LISTENER, true)) {
            receipts.withholdFromListener(uploadID);
        }
        progressBar.setMax(images.size());
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        statusLabel.setText("Uploading");
        // Both buttons are disabled once the upload is accepted, so the user cannot add images or
        // send again from this form.
        addButton.setEnabled(false);
        uploadButton.setEnabled(false);
    }

    private void showImages() {
        // Shows "1 image" for one and "N images" otherwise, including "0 images"; Upload is
        // enabled only with at least one image.
        imagesLabel.setText(images.size() == 1 ? "1 image" : images.size() + " images");
        uploadButton.setEnabled(!images.isEmpty());
    }

    /**
     * The field is prefilled from the intent, or left empty when that extra is missing, and takes
     * the current static colours.
     */
    private EditText field(LinearLayout form, String text, String hint) {
        EditText field = new EditText(this);
        field.setText(text);
        field.setHint(hint);
        field.setTextColor(textColor);
        field.setBackgroundColor(fieldColor);
        int padding = (int) (8 * getResources().getDisplayMetrics().density);
        field.setPadding(padding, padding, padding, padding);
        form.addView(field, spaced());
        return field;
    }

    private TextView label(LinearLayout form) {
        TextView label = new TextView(this);
        label.setTextColor(textColor);
        form.addView(label, spaced());
        return label;
    }

    /**
     * A disabled button shows its colours at half strength.
     */
    private Button button(LinearLayout form, String text) {
        Button button = new Button(this);
        button.setText(text);
        // ColorStateList uses the first state set that matches, so the disabled entry must come
        // before the empty set, which matches every state.
        int[][] states = {{-android.R.attr.state_enabled}, {}};
        button.setBackgroundTintList(new ColorStateList(states, new int[]{half(buttonColor), buttonColor}));
        button.setTextColor(new ColorStateList(states, new int[]{half(buttonTextColor), buttonTextColor}));
        form.addView(button, spaced());
        return button;
    }

    /**
     * Keeps the RGB bits and halves alpha with integer division: 0xFF1565C0 has alpha 255, which
     * halves to 127, giving 0x7F1565C0.
     */
    private static int half(int color) {
        return (color & 0x00FFFFFF) | ((Color.alpha(color) / 2) << 24);
    }

    private LinearLayout.LayoutParams spaced() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = (int) (8 * getResources().getDisplayMetrics().density);
        return params;
    }
}
