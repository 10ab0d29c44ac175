/*
 * Exercises the receipts manager end to end against the test platform: uploads of three small
 * cache files, uploads whose connection breaks after the first request and are finished later, and
 * the upload form driven through its views. The listener and a local broadcast receiver registered
 * in setUp record everything the manager reports. Tests then compare the progress list, the
 * inherited events list and the broadcast strings, and count image posts in the platform's
 * recorded request hits. Helpers build the images, fetch one receipt by upload ID, break the HTTP
 * client and walk the form.
 */
package com.obvefen.rewards;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.obvefen.PlatformTestCase;
import com.obvefen.api.ObveFen;
import com.obvefen.api.ObveFenError;
import com.obvefen.api.receipt.ReceiptsListener;
import com.obvefen.api.receipt.ReceiptsManager;
import com.obvefen.api.receipt.data.ImageValidation.ReceiptStatus;
import com.obvefen.api.receipt.data.Receipt;
import com.obvefen.api.receipt.ui.ReceiptActivity;
import com.obvefen.net.http.HttpClient;
import com.obvefen.net.http.HttpResponseHandler;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** B11: receipt uploads image by image, cut-off uploads finished later, and the upload screen. */
public class ReceiptsTest extends PlatformTestCase {
    /**
     * Every receipt passed to onProgress, in order; an upload of three images is expected to add
     * three.
     */
    private final List<Receipt> progress = new ArrayList<>();
    /**
     * Errors reported to the listener; a cut-off upload is expected to add exactly one.
     */
    private final List<ObveFenError> failures = new ArrayList<>();
    /**
     * Fetched lists and finished uploads go to the inherited events list, which next() and
     * answer() read, while progress and failures stay in this test's own lists.
     */
    private final ReceiptsListener listener = new ReceiptsListener() {
        public void onReceiptsFetched(List<Receipt> receipts) { events.add(receipts); }
        public void onReceiptUploaded(Receipt receipt) { events.add(receipt); }
        public void onProgress(Receipt receipt) { progress.add(receipt); }
        public void onFailure(ObveFenError error) { failures.add(error); }
    };
    private final List<String> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // Each broadcast is kept as "action count", for example "receipt_progress 2"; when the
            // image count extra is absent the string ends in "null".
            broadcasts.add(intent.getAction() + " " + intent.getStringExtra(ReceiptsManager.RECEIPT_IMAGE_COUNT));
        }
    };
    private ReceiptsManager receipts;

    @Before
    public void setUp() {
        signIn();
        receipts = ObveFen.getInstance().getReceiptsManager();
        receipts.setListener(listener);
        // Only the progress and uploaded actions pass the filter, so other local broadcasts are
        // not recorded.
        IntentFilter filter = new IntentFilter(ReceiptsManager.RECEIPT_ONPROGRESS_INTENT);
        filter.addAction(ReceiptsManager.RECEIPT_ONUPLOADED_INTENT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver, filter);
    }

    /** Three small files in the cache dir, as file:// Uris. */
    private static List<Uri> images() throws IOException {
        List<Uri> uris = new ArrayList<>();
        for (int i = 1; i <= 3; i++) {
            File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "receipt" + i + ".jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(("receipt page " + i).getBytes());
            }
            uris.add(Uri.fromFile(file));
        }
        return uris;
    }

    /**
     * Fetches every receipt and keeps the first whose group ID equals the upload ID;
     * findFirst().get() throws when none matches, which fails the test.
     */
    private Receipt fetched(String uploadID) {
        List<Receipt> list = answer(receipts::fetchReceipts);
        return list.stream().filter(r -> r.getGroupID().equals(uploadID)).findFirst().get();
    }

    @Test
    public void threeImagesGoUpOneByOneThenAreListed() throws Exception {
        // The returned upload ID is the group ID that both the uploaded and the listed receipt
        // carry.
        String uploadID = receipts.uploadReceiptImages(images(), "Groceries", "Market Hall",
                new JSONObject().put("store", "r1"), false);
        Receipt uploaded = next();
        assertEquals(uploadID, uploaded.getGroupID());
        assertEquals(ReceiptStatus.DONE, uploaded.getStatus());
        // Progress comes once per image: the first two report INCOMPLETE, and only the third,
        // which completes the set, reports DONE.
        assertEquals(Arrays.asList(ReceiptStatus.INCOMPLETE, ReceiptStatus.INCOMPLETE, ReceiptStatus.DONE),
                Arrays.asList(progress.get(0).getStatus(), progress.get(1).getStatus(), progress.get(2).getStatus()));
        // Three progress broadcasts counting 1 to 3, then one uploaded broadcast that has no
        // count.
        assertEquals(Arrays.asList("receipt_progress 1", "receipt_progress 2", "receipt_progress 3", "receipt_uploaded null"),
                broadcasts);
        // One POST to image_validations per image, so three in all.
        assertEquals(3, platform.hits.stream().filter(h -> h.startsWith("POST") && h.contains("image_validations")).count());

        Receipt listed = fetched(uploadID);
        assertEquals(ReceiptStatus.DONE, listed.getStatus());
        assertEquals(uploaded.getID(), listed.getID());
        assertEquals(3, listed.allImageIDs().size());
        assertFalse(receipts.hasIncompleteReceipts());

        // The uploads' request worker keeps one timer of 100 ms, however many requests it was given.
        ShadowLog.setLoggable("ObveFen.RqstProcessor", Log.DEBUG);
        // Baseline, so runs logged earlier in the test are not counted.
        long before = timerRuns();
        // Advancing the main looper by one timer period lets the timer fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        await("the timer", () -> timerRuns() > before);
        // Extra time in which a second timer, one per request, would have logged as well.
        Thread.sleep(200);
        assertEquals(1, timerRuns() - before);
    }

    /**
     * Counts the logged lines for the request processor tag whose message starts with the checked
     * prefix, each taken as one timer run.
     */
    private static long timerRuns() {
        return ShadowLog.getLogsForTag("ObveFen.RqstProcessor").stream().filter(l -> l.msg.startsWith("Type: 1,")).count();
    }

    /** Starts an upload whose connection fails from its second request on; returns its upload ID. */
    private String cutOffUpload() throws Exception {
        // Swaps in a client that counts its requests and redirects every one after the first.
        receipts.setHttpClient(new HttpClient() {
            int sent;

            @Override
            public void sendRequest(String url, Method method, String body, HttpResponseHandler handler, Map headers) {
                // With sent at 1 the call goes to its own URL; from 2 on it goes to port 1 on
                // localhost, where the connection fails.
                super.sendRequest(++sent > 1 ? "http://localhost:1/" : url, method, body, handler, headers);
            }
        });
        String uploadID = receipts.uploadReceiptImages(images(), "Groceries", "Market Hall", null, false);
        // The upload stops on the first failed request; the test waits until the listener hears
        // it.
        await("failure", () -> !failures.isEmpty());
        // A plain client again, so the later resume and fetches reach the server.
        receipts.setHttpClient(new HttpClient());
        return uploadID;
    }

    @Test
    public void uploadCutOffIsKeptAndFinishedLater() throws Exception {
        String uploadID = cutOffUpload();
        // The cut-off upload is kept as incomplete, and it is the only one listed.
        assertTrue(receipts.hasIncompleteReceipts());
        assertEquals(Collections.singletonList(uploadID), receipts.getIncompleteReceiptsUploadIDs(true));
        assertEquals(ReceiptStatus.INCOMPLETE, fetched(uploadID).getStatus());

        // An unknown upload ID is refused with false; the kept one is accepted and then finishes.
        assertFalse(receipts.uploadIncompleteReceipt("no-such-upload", false));
        assertTrue(receipts.uploadIncompleteReceipt(uploadID, false));
        Receipt uploaded = next();
        assertEquals(uploadID, uploaded.getGroupID());
        assertEquals(ReceiptStatus.DONE, fetched(uploadID).getStatus());
        assertFalse(receipts.hasIncompleteReceipts());
        // Still only the failure from the cut-off; resuming added none.
        assertEquals(1, failures.size());
    }

    @Test
    public void anotherUsersCutOffUploadIsNotOffered() throws Exception {
        // The second sign-in switches the user, and the first user's incomplete upload is then not
        // reported.
        cutOffUpload();
        signIn();
        assertFalse(receipts.hasIncompleteReceipts());
    }

    /** Opens the form that the host started, picks the three images and taps Upload; returns the form. */
    private ViewGroup uploadThroughScreen(Activity host) throws IOException {
        // The intent that startUploadReceiptActivity fired from the host builds the form, so the
        // extras it carried reach the screen.
        Intent started = shadowOf(host).getNextStartedActivity();
        ReceiptActivity screen = Robolectric.buildActivity(ReceiptActivity.class, started).setup().get();
        // The form is the first child of the content view, and its children are found by position:
        // 3 adds images, 4 uploads, and 6 shows the status text.
        ViewGroup form = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        Button add = (Button) form.getChildAt(3);
        Button upload = (Button) form.getChildAt(4);
        // Upload stays disabled until images are picked.
        assertFalse(upload.isEnabled());

        add.performClick();
        // Tapping add starts a content picker for a result; answering that request with three Uris
        // in one ClipData hands all the images back at once.
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        List<Uri> images = images();
        ClipData clip = ClipData.newRawUri("receipt", images.get(0));
        clip.addItem(new ClipData.Item(images.get(1)));
        clip.addItem(new ClipData.Item(images.get(2)));
        Intent picked = new Intent();
        picked.setClipData(clip);
        // Delivering RESULT_OK with the clip lets the following tap on upload send all three
        // images.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, picked);
        upload.performClick();
        return form;
    }

    @Test
    public void theScreenUploadsTheImagesItWasGivenAndReportsOnlyWhenAsked() throws Exception {
        receipts.setUploadReceiptActivityColors("FF202020", "FFFFF8E1", "FFFFFFFF", "FF2E7D32", "FFFFFFFF");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        receipts.startUploadReceiptActivity(host, "Groceries", "Market Hall", Collections.singletonMap("store", "r1"));
        uploadThroughScreen(host);
        Receipt uploaded = next();
        assertEquals(3, uploaded.allImageIDs().size());
        // The receipt uploaded through the form is also returned by a fetch.
        assertEquals(uploaded.getGroupID(), fetched(uploaded.getGroupID()).getGroupID());

        // Started without a listener, the form follows its own upload and the listener hears nothing.
        int heard = events.size() + progress.size() + failures.size();
        receipts.startUploadReceiptActivityWithoutListener(host, "Fuel", "Fuel Stop", null);
        ViewGroup form = uploadThroughScreen(host);
        // The wait is on the broadcast rather than the listener: the first upload already sent one
        // uploaded broadcast, so a second one means the form's own upload has ended.
        await("form's upload", () -> broadcasts.stream().filter(b -> b.startsWith("receipt_uploaded")).count() == 2);
        assertEquals("Receipt uploaded", ((TextView) form.getChildAt(6)).getText().toString());
        // Three image posts from each of the two uploads make six.
        assertEquals(6, platform.hits.stream().filter(h -> h.startsWith("POST") && h.contains("image_validations")).count());
        // Nothing new reached the listener during the second upload.
        assertEquals(heard, events.size() + progress.size() + failures.size());
    }
}
