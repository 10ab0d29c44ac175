/*
 * Drives receipt image uploads and receipt-list fetches through a RequestProcessor, keeping each
 * pending upload batch as JSON in private SharedPreferences keyed by its creation timestamp.
 * uploadReceiptImages saves a batch under a new group ID and posts its first image; each reply in
 * handleUploads drops the acknowledged images from the saved batch and, while the validation stays
 * INCOMPLETE, posts the next image to the continue URL. The receiptId field is shared state
 * between the upload posts, their replies and baseURL. Progress, completion and failures reach the
 * listener, and progress and completion also go out as local broadcasts. Preferences needs
 * Session's application context before its first use.
 */
package com.obvefen.core.receipt;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.gson.Gson;
import com.obvefen.api.ObveFenError;
import com.obvefen.api.receipt.ReceiptsManager;
import com.obvefen.api.receipt.data.ImageValidation;
import com.obvefen.api.receipt.data.Receipt;
import com.obvefen.core.Session;
import com.obvefen.core.base.ApiController;
import com.obvefen.core.base.ResponseStatus;
import com.obvefen.core.receipt.data.CoreImageValidation;
import com.obvefen.core.receipt.data.CoreReceipt;
import com.obvefen.core.receipt.data.requests.ImageRequest;
import com.obvefen.core.receipt.data.requests.ImageValidationRequest;
import com.obvefen.core.receipt.data.results.ReceiptResult;
import com.obvefen.net.http.HttpClient;
import com.obvefen.net.http.HttpResponse;
import com.obvefen.net.s2s.ParamsProvider;
import com.obvefen.net.s2s.RequestBuilder;
import com.obvefen.net.s2s.RequestProcessor;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class ReceiptsController extends ApiController {

    /**
     * Name of the SharedPreferences file that holds pending upload batches, one JSON Store per
     * key.
     */
    private static final String RECEIPT_URIS_FILE = "com.obvefen.receipts.uris";
    private static final String TAG = "ObveFen.Receipt";

    /**
     * baseURL picks the URL from the target, and onComplete routes each response by it.
     */
    enum RECEIPT_KINDS implements RequestProcessor.RequestTarget {
        FETCH_LIST,
        UPLOAD,
        UPLOAD_CONTINUE;

    }

    public ReceiptsController(ControllerListener listener) {
        super(listener);
        // Registers this instance for callbacks keyed by its class on its own processor.
        _requestProcessor.registerCallback(this.getClass(), this);
        _requestProcessor.setTimerInterval(100L, 0);
    }

    /**
     * Replaced with a fresh list on each successful fetch, and emptied by getReceipts when
     * userIsChanged reports another user.
     */
    List<Receipt>   _latestReceipts = new ArrayList<>();
    /**
     * Server ID of the image validation being uploaded; loaded from the Store before each post,
     * updated from each accepted reply, and read by baseURL for UPLOAD_CONTINUE.
     */
    private String receiptId = "";

    /**
     * Opens each URI for reading and closes it at once; the first exception stops the loop with
     * false, and an empty list yields true.
     */
    public boolean checkUris(List<Uri> uris) {
        boolean allGood = true;
        Context context = Session.getSession().getApplicationContext();
        for (Uri uri : uris) {
            try {
                AssetFileDescriptor descriptor = context.getContentResolver().openAssetFileDescriptor(uri, "r");
                descriptor.close();
            } catch (Exception e) {
                allGood = false;
                break;
            }
        }
        return allGood;
    }

    public interface FromReceiptController extends ApiController.ControllerListener {
        void onProgress(Receipt receipt);
        void onReceiptsFetched(List<Receipt> receipts);
        void onReceiptsUploaded(Receipt receipt);
    }

    public void fetchReceipts(int limit, int page) {
        // Goes through the shared RequestProcessor instance; the reply comes back to onComplete as
        // FETCH_LIST.
        RequestProcessor.getInstance().get(RECEIPT_KINDS.FETCH_LIST, this.getClass(), new FetchReceiptRequest(limit, page));
    }

    public List<Receipt> getReceipts() {
        if (userIsChanged()) {
            _latestReceipts.clear();
        }
        return _latestReceipts;
    }

    /**
     * Returns the new group ID, or null after reporting a failure when no URIs are given; the ID
     * is what cleanOutIncompleteReceiptUpload and resumed uploads use to find the batch.
     */
    public String uploadReceiptImages(String validationType, String campaignId, List<Uri> imageUriList, String placementId, JSONObject data, boolean removeOnFailure) {
        String groupId = null;
        if (imageUriList == null || imageUriList.isEmpty()) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "Image list is null/empty! Image uploading canceled.");
            }
            // The listener is held by reference and may be gone, so the failure is reported only
            // while one is still attached.
            if (_managerListener != null && _managerListener.get() != null) {
                _managerListener.get().onFailure(new ObveFenError(ObveFenError.Type.Unknown, "No Bitmaps Submitted"));
            }
        } else {
            groupId = UUID.randomUUID().toString();
            Log.d("URI", "GroupID: "+groupId);
            Preferences.Store store = Preferences.newStore(validationType, campaignId, imageUriList, placementId, groupId, removeOnFailure);
            // The batch is saved before the first post so the reply and any retry can find it by
            // group ID.
            Preferences.save(store);
            uploadReceipts(store.groupID, data, removeOnFailure);
        }
        return groupId;
    }

    @Override
    public void baseURL(RequestBuilder requestBuilder) {
        // UPLOAD_CONTINUE embeds receiptId in the path; FETCH_LIST and UPLOAD resolve to the same
        // collection path, the fetch being sent with get and uploads with post.
        requestBuilder.setUrl( (requestBuilder.getTarget().equals(RECEIPT_KINDS.UPLOAD_CONTINUE)) ?
                String.format( ":host/api/v1/apps/:appid/image_validations/%s/images", receiptId) :       // UPLOAD TO CONTINUING POSTING TO INCOMPLETE IMAGE_VALIDATION
                ( (requestBuilder.getTarget().equals(RECEIPT_KINDS.FETCH_LIST) ) ?                       // FETCH EXISTING IMAGE VALIDATIONS
                        ":host/api/v1/apps/:appid/image_validations" :                                   // UPLOAD TO INITIATE NEW IMAGE VALIDATION
                        ":host/api/v1/apps/:appid/image_validations" ));
    }

    @Override
    public void onComplete(RequestProcessor.RequestTarget requestTarget, HttpResponse result, Throwable throwable, int responseCode, Map<String, List<String>> headerFields, Map requestContextObject) {
        // Without an attached listener the response is dropped entirely, so no further image of an
        // incomplete batch is posted either.
        FromReceiptController managerListener = ((_managerListener != null) && (_managerListener.get() != null) ? (FromReceiptController) _managerListener.get() : null);
        if (managerListener != null) {
            try {
                if (requestTarget.equals(RECEIPT_KINDS.FETCH_LIST)) {
                    handleFetchedReceipts(result, managerListener);
                } else if (requestTarget.equals(RECEIPT_KINDS.UPLOAD) || requestTarget.equals(RECEIPT_KINDS.UPLOAD_CONTINUE)) {
                    handleUploads(result, managerListener);
                }
            } catch (Exception e) {
                managerListener.onFailure(new ObveFenError("Receipt Response Failed"));
            }
        }
    }

    private void handleUploads(HttpResponse result, FromReceiptController managerListener) {
        Map map;
        try {
            // Gson gives null for empty content, which is reported like malformed JSON.
            map = _gson.fromJson(result.getContent(), Map.class);
            if (map == null) {
                managerListener.onFailure(new ObveFenError(String.format(Locale.getDefault(), "Malformed Json returned: [%s]",
                        result.getContent())));
                return;
            }
            ResponseStatus status = new ResponseStatus(map);
            if (!status.checkStatus()) {
                Errors errors = new Errors(status.error, status.errors);
                managerListener.onFailure(new ObveFenError(ObveFenError.Type.ServerError, errors.getCode(), errors.getMessage(), errors.getRaw()));
                return;
            }
        } catch (Throwable t) {
            android.util.Log.e(TAG, "Issue with JSON: " + result.getContent(), t);
            managerListener.onFailure(new ObveFenError(String.format(Locale.getDefault(), "Malformed Json returned: [%s]",
                    result.getContent())));
            return;
        }
        // Parsing the result happens outside the try above, so its exceptions reach the catch in
        // onComplete.
        ReceiptResult _result = ReceiptResult.make(map);
        if (_result == null) {
            managerListener.onFailure(new ObveFenError(String.format("Didn't get a Result: %s", result.getContent())));
        } else {
            Receipt receipt = CoreReceipt.asReceipt((CoreImageValidation) _result.getImageValidation());
            // A null or INVALID receipt fails without touching the saved batch, so it can still be
            // resumed.
            if (receipt != null && receipt.getStatus() != ImageValidation.ReceiptStatus.INVALID) {
                // Set before the store lookup so that the next continue post targets this
                // validation.
                receiptId = receipt.getID();
                Preferences.Store store = Preferences.loadByGroupID(receipt.getGroupID());
                if (store == null) {
                    managerListener.onFailure(new ObveFenError(ObveFenError.Type.ServerError, null,
                            "Receipt that was initiated doesn't match return from server", null));
                } else {
                    store.receiptID = receiptId;
                    // At least one image ID in the reply must belong to the batch's remaining
                    // items; otherwise the reply is taken as not matching this upload.
                    if (store.getAnyImage(receipt.allImageIDs()) == null) {
                        managerListener.onFailure(new ObveFenError(ObveFenError.Type.ServerError, null,
                                "Received back an invalid image ID", null));
                    } else {
                        // Saving after the removal makes a later resume start at the first image
                        // the server has not acknowledged.
                        store.removeForImageIDs(receipt.allImageIDs());
                        Preferences.save(store);
                        if (receipt.getStatus().equals(ImageValidation.ReceiptStatus.INCOMPLETE)) {
                            if (store.hasMoreUris()) {
                                // Reports images done so far: with 3 images and 2 still queued
                                // after the first reply, the count is 3 - 2 = 1.
                                reportProgress(managerListener, receipt, store.getCount() - store.urisLeftCount());
                                uploadIncompleteReceipt(store.getGroupID(), store.removeOnFailure);
                            } else {
                                managerListener.onFailure(new ObveFenError(ObveFenError.Type.ServerError, null,
                                        "Illegal State: State is INCOMPLETE and has not URIs", null));
                            }
                        } else {
                            // Any status other than INCOMPLETE ends the batch: the store is
                            // deleted and progress reports the full image count before the upload
                            // callback.
                            Preferences.remove(store);
                            reportProgress(managerListener, receipt, store.getCount());
                            reportUploaded(managerListener, receipt);
                        }
                    }
                }
            } else {
                managerListener.onFailure(new ObveFenError(String.format("INVALID Receipt returned: %s", result.getContent())));
            }
        }
    }

    private void reportUploaded(FromReceiptController managerListener, Receipt receipt) {
        managerListener.onReceiptsUploaded(receipt);
        Intent intent = new Intent(ReceiptsManager.RECEIPT_ONUPLOADED_INTENT);
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(Session.getSession().getApplicationContext());
        lbm.sendBroadcast(intent);
    }

    private void reportProgress(FromReceiptController managerListener, Receipt receipt, int count) {
        managerListener.onProgress(receipt);
        Intent intent = new Intent(ReceiptsManager.RECEIPT_ONPROGRESS_INTENT);
        // The count travels as a string extra.
        intent.putExtra(ReceiptsManager.RECEIPT_IMAGE_COUNT, "" + count);
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(Session.getSession().getApplicationContext());
        lbm.sendBroadcast(intent);
    }

    private void handleFetchedReceipts(HttpResponse result, FromReceiptController managerListener) {
        Map map = _gson.fromJson(result.getContent(), Map.class);
        if (map == null) {
            managerListener.onFailure(new ObveFenError(String.format(Locale.getDefault(), "Malformed Json returned: [%s]",
                    result.getContent())));
        } else {
            ResponseStatus status = new ResponseStatus(map);
            if (status.checkStatus()) {
                ReceiptResult _result = ReceiptResult.make(map);
                if (_result != null) {
                    // Records the current user so that getReceipts keeps this list until the user
                    // changes.
                    updateUserID();
                    // A new list each time, so a list already handed to the listener is never
                    // changed by a later fetch; on failure the previous list stays.
                    _latestReceipts = new ArrayList<>();
                    for (ImageValidation validation : _result.getImageValidations()) {
                        CoreReceipt receipt = CoreReceipt.asReceipt((CoreImageValidation) validation);
                        _latestReceipts.add(receipt);
                    }
                    managerListener.onReceiptsFetched(_latestReceipts);
                } else {
                    managerListener.onFailure(new ObveFenError(String.format("Didn't get a Result: %s", result.getContent())));
                }
            } else {
                Errors errors = new Errors(status.error, status.errors);
                managerListener.onFailure(new ObveFenError(ObveFenError.Type.ServerError, errors.getCode(), errors.getMessage(), errors.getRaw()));
            }
        }
    }

    @Override
    public void onRequestFailed(ObveFenError error, Object requestContextObject) {
        // The context is either a group ID string, as passed from uploadReceipts, or an
        // ImageValidationRequest; any other type leaves the saved batch in place.
        if (requestContextObject != null) {
            String groupId = null;
            if (requestContextObject instanceof String) {
                groupId = (String) requestContextObject;
            } else if (requestContextObject instanceof ImageValidationRequest) {
                groupId = ((ImageValidationRequest) requestContextObject).getImageValidation().getGroupID();
            }
            if (groupId != null) {
                Preferences.Store store = Preferences.loadByGroupID(groupId);
                // The batch is deleted only when it was started or resumed with removeOnFailure
                // set.
                if (store != null && store.removeOnFailure) {
                    Preferences.remove(store);
                }
            }
        }
        FromReceiptController managerListener = ((_managerListener != null) && (_managerListener.get() != null) ? (FromReceiptController) _managerListener.get() : null);
        if (managerListener != null) managerListener.onFailure(error);
    }

    @Override
    public boolean isCompleteOk(RequestProcessor.RequestTarget requestTarget, HttpResponse httpResponse, Throwable throwable, int responseCode, Map<String, List<String>> headerFields, Map requestContextObject) {
        // Accepts every response, so onComplete decides success from the body's status rather than
        // the HTTP outcome.
        return true;
    }

    /**
     * Code and message come only from the "errors" map; the "error" map is used solely as the raw
     * fallback in getRaw.
     */
    static class Errors {

        private final Map<String, Object> error;
        private final Map<String, Object> errors;

        public Errors(Map<String, Object> errObject, Map<String, Object> errsObject) {
            this.error = errObject;
            this.errors = errsObject;
        }

        public String getCode() {
            return ((errors != null) && ((errors.get("code") != null))) ?
                    (String) errors.get("code") :
                    "Unknown code";
        }

        /**
         * Looks up errors.message, then errors.image_validation.images, then
         * errors.image_validation.base, and falls back to "UNKNOWN issue"; each found value is
         * cast to String.
         */
        public String getMessage() {
            return (errors != null)
                    ?
                    (
                            (errors.get("message") != null) ?
                                    (String) errors.get("message")
                                    :
                                    (
                                            (errors.get("image_validation") != null)
                                                    ?
                                                    (
                                                            (((Map) errors.get("image_validation")).get("images") != null) ?
                                                                    (String) ((Map) errors.get("image_validation")).get("images")
                                                                    :
                                                                    (
                                                                            (((Map) errors.get("image_validation")).get("base") != null) ?
                                                                                    (String) ((Map) errors.get("image_validation")).get("base")
                                                                                    :
                                                                                    "UNKNOWN issue"
                                                                    )
                                                    )
                                                    :
                                                    "UNKNOWN issue"
                                    )
                    )
                    :
                    "UNKNOWN issue";
        }

        public Map<String, Object> getRaw() {
            return (errors != null) ? errors : error;
        }
    }

    class FetchReceiptRequest implements ParamsProvider {

        private final int limit;
        private final int page;

        public FetchReceiptRequest(int limit, int page) {
            this.limit = limit;
            this.page = page;
        }

        /**
         * The page is sent only together with a positive limit: limit 20 and page 2 give
         * "limit=20&page=2", limit 20 and page 0 give "limit=20", and limit 0 gives an empty
         * string whatever the page.
         */
        @Override
        public String toParams() {
            String params = "";
            if (limit > 0) {
                params = String.format("limit=%d", limit);
                if (page > 0) {
                    params = String.format("%s&page=%d", params, page);
                }
            }
            return params;
        }
    }

    /**
     * Checks only the oldest batch of the current user.
     */
    public boolean hasIncompleteReceipts() {
        Preferences.Store store = Preferences.loadOldest();
        return (store != null && store.hasMoreUris());
    }

    /**
     * With keepOthers false, batches of other users, or with no user ID, are deleted while
     * listing.
     */
    public List<String> getIncompleteReceiptsUploadIDs(boolean keepOthers) {
        return Preferences.getIncompleteGroupIDs(keepOthers);
    }

    /**
     * Deletes the saved batches of every user.
     */
    public void cleanOutIncompleteReceiptUploads() {
        Preferences.removeAll();
    }

    public void cleanOutIncompleteReceiptUpload(String groupId) {
        if (groupId != null) {
            Preferences.Store store = Preferences.loadByGroupID(groupId);
            if (store != null) {
                Preferences.remove(store);
            }
        }
    }

    /**
     * Group ID of the current user's oldest pending batch, or null if there is none.
     */
    public String getOldestReceipt() {
        Preferences.Store store = Preferences.loadOldest();
        return (store != null) ? store.getGroupID() : null;
    }

    public boolean uploadIncompleteReceipt(String oldestReceipt, boolean removeOnFailure) {
        // Resumed uploads send no extra data; data is only attached when a post creates a new
        // validation.
        return uploadReceipts(oldestReceipt, null, removeOnFailure);
    }

    /**
     * A null group ID means the current user's oldest batch. Returns false only when no batch is
     * found or building a request throws; a batch with no URIs left returns true without posting.
     */
    private boolean uploadReceipts(String groupId, JSONObject data, boolean removeOnFailure) {
        Preferences.Store store = (groupId != null) ? Preferences.loadByGroupID(groupId) :  Preferences.loadOldest();
        if (store == null) {
            return false;
        }
        // The new flag is persisted so that onRequestFailed, which reloads the store, sees it.
        if (store.removeOnFailure != removeOnFailure) {
            store.removeOnFailure = removeOnFailure;
            Preferences.save(store);
        }
        boolean success = true;
        receiptId = store.receiptID;
        try {
            if ( store.hasMoreUris() ) {
                Preferences.Store.Item item = store.getNextItem();
                // Without a receipt ID the first image creates the validation and announces the
                // total image count; afterwards each image is posted to the continue URL built
                // from receiptId.
                if ( (store.receiptID == null) || (store.receiptID.isEmpty())) {
                    ImageValidationRequest.Builder builder = new ImageValidationRequest
                            .Builder()
                            .validationType(store.validationType)
                            .campaignId(store.campaignID)
                            .groupID(store.groupID)
                            .placementID(store.placementID)
                            .item(item.id, item.getUri())
                            .imageCount(store.count);
                    if (data != null) {
                        builder.data(data);
                    }

                    ImageValidationRequest request = builder.build();
                    postHttp(RECEIPT_KINDS.UPLOAD, request);

                } else if (item != null) {
                    ImageRequest request = new ImageRequest(store.groupID, item.getID(), item.getUri());
                    postHttp(RECEIPT_KINDS.UPLOAD_CONTINUE, request);
                }
            }
        } catch (Exception e) {
            // Routed through onRequestFailed with the given group ID; when uploadReceipts was
            // called with a null group ID, no batch is found there to remove.
            onRequestFailed(new ObveFenError(ObveFenError.Severity.Hard,
                    ObveFenError.Type.ValidationError, null,
                    "Issue generating Request", e, null), groupId);
            success = false;
        }
        return success;
    }

    @Override
    protected boolean postHttp(RequestProcessor.RequestTarget target, Object body) {
        // The post is queued and true is returned regardless of its outcome, which arrives in
        // onComplete or onRequestFailed.
        _requestProcessor.post(target, this.getClass(), body, null, null);
        return true;
    }

    public void setHttpClient(HttpClient httpClient) {
        this._requestProcessor.setHttpClient(httpClient);
    }


    protected Gson _gson = new Gson();
    /**
     * Instance initializers run before the constructor body, so the processor exists when the
     * constructor registers with it.
     */
    private final RequestProcessor _requestProcessor = RequestProcessor.createInstance();

    /**
     * Static store of upload batches shared by all controllers through one editor; apply updates
     * memory at once and writes to disk in the background.
     */
    static class Preferences {

        static SharedPreferences.Editor editor;
        static SharedPreferences sharedPreferences;

        static {
            // Runs on first use of Preferences, so Session.getSession() must already have an application
            // context.
            sharedPreferences = Session.getSession().getApplicationContext().getSharedPreferences(RECEIPT_URIS_FILE, Context.MODE_PRIVATE);
            editor = sharedPreferences.edit();
        }

        private Preferences() {
        }

        /**
         * This pattern makes keys sort alphabetically in time order, which loadOldest and
         * getIncompleteGroupIDs rely on; two batches created in the same millisecond would share a
         * key, and the later save replaces the earlier one.
         */
        private static DateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss.SSS");

        static Gson _gson = new Gson();

        /**
         * Serialized whole by Gson, including the remaining items; only receiptID, removeOnFailure
         * and the item list change after creation.
         */
        static class Store {
            final String createTimeStamp;
            final String userID;
            final String campaignID;
            final String placementID;
            final String validationType;
            final String groupID;
            final List<Item> uris;
            String receiptID;
            /**
             * Total images at creation, fixed while the item list shrinks.
             */
            final int count;
            boolean removeOnFailure;

            public Store(String createTimeStamp, boolean removeOnFailure, String userID, String groupId, int imageCount, String campaignID, String placementID, String validationType, List<String> imageUriList) {
                this.createTimeStamp = createTimeStamp;
                this.removeOnFailure = removeOnFailure;
                this.userID = userID;
                this.groupID = groupId;
                this.count = imageCount;
                this.campaignID = campaignID;
                this.placementID = placementID;
                this.validationType = validationType;
                this.uris = new ArrayList<>();
                for (String imageUri : imageUriList) {
                    this.uris.add(new Item(imageUri));
                }
            }

            boolean hasMoreUris() {
                return !this.uris.isEmpty();
            }

            Item getNextItem() {
                return uris.get(0);
            }

            /**
             * Returns the first remaining item whose ID is in the list, or null when none match or
             * the list is empty.
             */
            public Item getAnyImage(List<String> imageIDs) {
                Item anyImage = null;
                for (Item item : uris) {
                    Log.d("URI", "Image: "+item.id);
                    if (imageIDs.contains(item.getID())) {
                        anyImage = item;
                        break;
                    }
                }
                return anyImage;
            }

            /**
             * For each ID, removes the first item with that ID; IDs not in the batch are ignored.
             */
            public void removeForImageIDs(List<String> imageIDs) {
                for (String imageId : imageIDs) {
                    Log.d("URI", "Image: "+imageId);
                    for (int i = 0; i < uris.size(); i++) {
                        Log.d("URI", "-> "+uris.get(i).id);
                        if (uris.get(i).id.equals(imageId)) {
                            uris.remove(i);
                            break;
                        }
                    }
                }
            }

            int getCount() {
                return count;
            }

            int urisLeftCount() {
                return uris.size();
            }

            public String getGroupID() {
                return groupID;
            }

            public String getUserID() {
                return userID;
            }

            static class Item {
                private final String id;
                private final String uri;

                public Item(String uri) {
                    // Generated locally with a fixed "SM" prefix; the server returns these IDs in
                    // its reply, which is how acknowledged images are matched.
                    this.id = "SM" + UUID.randomUUID().toString();
                    this.uri = uri;
                    Log.d("URI", "ID: "+id+", URI: "+uri);
                }

                Uri getUri() {
                    // Null when no URI string was stored.
                    return uri != null ? Uri.parse(uri) : null;
                }

                public String getID() {
                    return id;
                }
            }
        }

        /**
         * URIs become strings so Gson can persist them; the current time becomes the key and the
         * session's user ID becomes the owner.
         */
        static Store newStore(String validationType, String campaignId, List<Uri> imageUriList, String placementId, String groupId, boolean removeOnFailure) {
            List<String> uris = new ArrayList<>();
            for (Uri uri : imageUriList) {
                uris.add(uri.toString());
            }
            return new Store(df.format(new Date()), removeOnFailure, Session.getSession().getUserID(), groupId, imageUriList.size(), campaignId, placementId, validationType, uris);
        }

        /**
         * Deserializes entries one by one until the group ID matches, for any user; null when
         * nothing matches.
         */
        public static Store loadByGroupID(String groupId) {
            Store store = null;
            Map<String, ?> entries = sharedPreferences.getAll();
            if (entries != null) {
                for (Map.Entry<String, ?> entry : entries.entrySet()) {
                    Store aStore = _gson.fromJson((String) entry.getValue(), Store.class);
                    if (aStore.getGroupID().equals(groupId)) {
                        Log.d("URI", "Group: "+groupId + " -> "+aStore.getGroupID());
                        store = aStore;
                        break;
                    }
                }
            }
            if (store != null) {
                Log.d("URI", "Store Group: "+store.getGroupID());
                for (Store.Item item : store.uris) {
                    Log.d("URI", "ID: "+item.id+", "+item.uri);
                }
            }

            return store;
        }

        /**
         * Scans keys in time order and returns the first batch owned by the current user; null
         * when there is none, no user is signed in, or reading fails.
         */
        static Store loadOldest() {
            Store store = null;
            try {
                Map<String, ?> entries = sharedPreferences.getAll();
                if ((entries != null) && (entries.keySet() != null) && (entries.keySet().size() > 0)) {
                    String currentId = Session.getSession().getUserID();
                    List<String> list = new ArrayList<>(entries.keySet());
                    Collections.sort(list);
                    for (String key : list) {
                        store = _gson.fromJson((String) entries.get(key), Store.class);
                        if ( (store.getUserID() != null) && (currentId != null) && (store.getUserID().equals(currentId)) ) {
                            Log.d("URI", "oldest: -> "+store.getGroupID());
                            break;
                        }
                        // Reset so that a non-matching last entry is not returned.
                        store = null;
                    }
                }
            } catch (Throwable t) {
                Log.d(TAG, "Issue loading from Preferences", t);
            }
            return store;
        }

        public static List<String> getIncompleteGroupIDs(boolean keepOthers) {
            List<String> incompleteGroupIds = new ArrayList<>();
            try {
                Map<String, ?> entries = sharedPreferences.getAll();
                if ((entries != null) && (entries.keySet() != null) && (entries.keySet().size() > 0)) {
                    List<String> list = new ArrayList<>(entries.keySet());
                    Collections.sort(list);
                    String currentId = Session.getSession().getUserID();
                    for (String key : list) {
                        Store store = _gson.fromJson((String) entries.get(key), Store.class);
                        if ( (store.getUserID() != null) && (currentId != null) && (store.getUserID().equals(currentId)) ) {
                            incompleteGroupIds.add(store.getGroupID());
                        } else if (!keepOthers){
                            remove(store);
                        }
                    }
                }
            } catch (Throwable t) {
                Log.d(TAG, "Issue loading from Preferences", t);
            }
            return incompleteGroupIds;
        }

        public static void remove(Store store) {
            // Removes the entry by its creation timestamp key.
            editor.remove(store.createTimeStamp);
            editor.apply();
        }

        static void save(Store store) {
            String storeJson = _gson.toJson(store);
            // Saving under the same timestamp key replaces the earlier JSON for that batch.
            editor.putString(store.createTimeStamp, storeJson);
            editor.apply();
        }

        public static void removeAll() {
            editor.clear();
            editor.apply();
        }
    }

}
