package com.obvefen.api.receipt;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;

import com.obvefen.api.ObveFenError;
import com.obvefen.api.receipt.data.Receipt;
import com.obvefen.api.receipt.ui.ReceiptActivity;
import com.obvefen.core.Session;
import com.obvefen.core.base.BaseController;
import com.obvefen.core.receipt.ReceiptsController;
import com.obvefen.net.http.HttpClient;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Public entry point for receipt uploads and listings. Work goes to ReceiptsController, and its
 * callbacks are re-posted to handler and passed to the registered ReceiptsListener.
 */
public class ReceiptsManager extends BaseController implements ReceiptsController.FromReceiptController {

    // define
    public static final String RECEIPT_ATTRIBUTE_TITLE = "title";
    public static final String RECEIPT_ATTRIBUTE_DESCRIPTION = "description";
    private static final String TAG = "ObveFen.Receipt";
    public static final String RECEIPT_ONUPLOADED_INTENT = "receipt_uploaded";
    public static final String RECEIPT_ONPROGRESS_INTENT = "receipt_progress";

    public static final String RECEIPT_IMAGE_COUNT = "image_count";

    // controller that performs the receipt requests
    private final ReceiptsController _receiptController;

    // uploads of the form started without a listener, read and written on the main thread. Their
    // progress and outcome stay with the form; a failure names no upload, so it still reaches the
    // listener.
    private final Set<String> _unreportedUploadIDs = new HashSet<>();

    /**
     * @param session must not be null.
     */
    public ReceiptsManager(Session session) {
        // Instances are meant to come from ObveFen. A null session throws IllegalStateException
        // instead of producing a manager.
        if (session == null) {
            _receiptController = null;
            throw new IllegalStateException("Can't call constructor.  Get from ObveFen");
        } else {
            // assign the receipts controller
            _receiptController = new ReceiptsController(this);
        }
    }

    /**
     * Replaces the HTTP client the receipt controller uses for later requests.
     */
    public void setHttpClient(HttpClient httpClient) {
        _receiptController.setHttpClient(httpClient);
    }

    /**
     * Starts the Upload Receipt Dialog Activity. The results of this action are sent through the
     * listener.
     * @param activity is the context which triggers the action
     * @param title is the title which you chose to have on your receipt
     * @param description is the description of the receipt
     * @param attributes additional attributes for the receipt
     */
    public void startUploadReceiptActivity(Activity activity, String title, String description, Map<String, String> attributes) {
        // Both start methods require an initialized session first. The last flag decides whether
        // results reach the listener, and it is true here.
        Session.ensureInitialized();
        Session.startUploadReceipt(activity, title, description, attributes, true, true);
    }

    /**
     * Starts the Upload Receipt Dialog Activity. The results of this action are not sent through
     * the listener.
     * @param activity is the context which triggers the action
     * @param title is the title which you chose to have on your receipt
     * @param description is the description of the receipt
     * @param attributes additional attributes for the receipt
     */
    public void startUploadReceiptActivityWithoutListener(Activity activity, String title, String description,
            Map<String, String> attributes) {
        Session.ensureInitialized();
        // Same as above, except the listener flag is false, so no results are reported.
        Session.startUploadReceipt(activity, title, description, attributes, true, false);
    }

    /**
     * Sets the UI colors for the Receipts form as well as the Upload button.
     *
     * @param textColor
     *      Color in hex format (8 characters e.g. AARRGGBB) which will be used
     *       to display the text within the form.
     * @param backgroundColor
     *      Color in hex format (8 characters e.g. AARRGGBB) which will be used
     *       to color the background of the form.
     * @param fieldColor
     *      Color in hex format (8 characters e.g. AARRGGBB) which will be used
     *       to color the text fields within the form.
     * @param buttonColor
     *      Color in hex format (8 characters e.g. AARRGGBB) which will be used
     *       to color the Upload button.
     * @param buttonTextColor
     *      Color in hex format (8 characters e.g. AARRGGBB) which will be used
     *       to color the text of the Upload button.
     */
    public void setUploadReceiptActivityColors(String textColor,
                                             String backgroundColor, String fieldColor, String buttonColor, String buttonTextColor) {
        // This is a static call on ReceiptActivity, so the colors are not tied to this manager
        // instance.
        ReceiptActivity.setUploadReceiptActivityColors(textColor, backgroundColor, fieldColor, buttonColor, buttonTextColor );
    }

    /**
     * Starts uploading the given receipt images.
     * @param uris verification list of [content://uri].
     * @param receiptTitle The title of the receipt.
     * @param receiptDescription The description of the receipt.
     * @param attributes attributes given by the user to append to the receipt.
     * @param removeOnFailure whether the stored upload is dropped when it fails.
     * @return upload ID, or null on failure
     */
    public String uploadReceiptImages(List<Uri> uris, String receiptTitle, String receiptDescription, JSONObject attributes, boolean removeOnFailure) {
        String uploadID = null;

        //Check for receipts controller being null.
        if(null == _receiptController) {
            Log.e(TAG, "Failed! Please make sure to get receipts manager from ObveFen class.");
        } else
        {
            // Returns null with nothing uploaded when the list is null or the controller's check
            // on it fails.
            if ((uris == null) || (!_receiptController.checkUris(uris))) {
                Log.e(TAG, "Failed! Please make sure to provide valid uris.");
            } else {
                // The upload type is always the literal "receipt". The controller takes uris
                // between title and description, which differs from this method's parameter order.
                uploadID = _receiptController.uploadReceiptImages("receipt", receiptTitle, uris, receiptDescription, attributes, removeOnFailure);
            }
        }

        return uploadID;
    }

    /**
     * Keeps the progress and outcome of this upload from the listener. Called on the main thread
     * by the upload form started without a listener, right after the upload starts.
     */
    public void withholdFromListener(String uploadID) {
        _unreportedUploadIDs.add(uploadID);
    }

    /**
     * Returns the list of receipts.
     * @return List of Receipts, or null if the manager was not obtained from ObveFen.
     */
    public List<Receipt> getReceipts() {
        List<Receipt> receipts = null;

        //Check for receipts controller being null.
        if(null == _receiptController) {
            Log.e(TAG, "Failed! Please make sure to get receipts manager from ObveFen class.");
        } else
        {
            // Read-only view of the controller's list. Later changes the controller makes still
            // show through it.
            receipts = Collections.unmodifiableList(_receiptController.getReceipts());
        }

        return receipts;
    }

    /**
     * This will fetch the receipts with the given arguments.  A listener must be registered to
     * receive the list of receipts.
     * @param limit maximum number of receipts to return.
     * @param page page of results to return.
     * @return boolean result of the operation.
     * Result is reported through listener. True if successful.
     */
    public boolean fetchReceipts( int limit, int page ) {
        boolean result = false;
        //Check for receipts controller being null.
        if(null == _receiptController) {
            Log.e(TAG, "Failed! Please make sure to get receipts manager from ObveFen class.");
        } else
        {
            // Only starts the request. The receipts, or an error, come through the listener.
            _receiptController.fetchReceipts(limit, page);
            result = true;
        }
        return result;
    }

    /**
     * This will fetch the receipts.
     * @return boolean result of the operation.
     * Result is reported through listener. True if successful.
     */
    public boolean fetchReceipts() {
        boolean result = false;
        //Check for receipts controller being null.
        if(null == _receiptController) {
            Log.e(TAG, "Failed! Please make sure to get receipts manager from ObveFen class.");
        } else
        {
            // Delegates with limit 0 and page 0. How a limit of 0 is treated is decided by the
            // controller.
            fetchReceipts(0, 0);
            result = true;
        }
        return result;
    }

    /**
     * Determines whether there are any incomplete receipt uploads.
     * @return boolean are there incomplete receipt uploads. False possible errors.
     */
    public boolean hasIncompleteReceipts() {
        boolean hasIncompleteReceipts = false;
        //Check for receipts controller being null.
        if(null == _receiptController) {
            Log.e(TAG, "Failed! Please make sure to get receipts manager from ObveFen class.");
        } else
        {
            // False both when nothing is pending and when the controller is missing.
            hasIncompleteReceipts = _receiptController.hasIncompleteReceipts();
        }

        return hasIncompleteReceipts;
    }

    /**
     * Returns upload IDs of image uploads which are currently incomplete.
     * @param keepOthers if false, incomplete uploads of other users are deleted.
     * @return List of Strings which contain all of the upload IDs of incomplete receipts.
     */
    public List<String> getIncompleteReceiptsUploadIDs(boolean keepOthers) {
        List<String> uploadIDs = null;

        //Check for receipts controller being null.
        if(null == _receiptController) {
            Log.e(TAG, "Failed! Please make sure to get receipts manager from ObveFen class.");
        } else
        {
            // Returns null, not an empty list, when the controller is missing.
            uploadIDs = _receiptController.getIncompleteReceiptsUploadIDs(keepOthers);
        }

        return uploadIDs;
    }

    /**
     * Convenience method for getIncompleteReceiptsUploadIDs(boolean keepOthers).
     */
    public List<String> getIncompleteReceiptsUploadIDs() {
        // Passes false, so incomplete uploads of other users are deleted.
        return getIncompleteReceiptsUploadIDs(false);
    }

    /**
     * Cleans out all incomplete receipt uploads.
     * @return true if the function successfully gets through with no errors.
     */
    public boolean cleanOutIncompleteReceiptUploads() {
        boolean isCleaned = false;

        //Check for receipts controller being null.
        if(null == _receiptController) {
            Log.e(TAG, "Failed! Please make sure to get receipts manager from ObveFen class.");
        } else
        {
            // True only means the controller call returned. It does not say whether anything was
            // removed.
            _receiptController.cleanOutIncompleteReceiptUploads();
            isCleaned = true;
        }

        return isCleaned;
    }

    /**
     * Cleans out incomplete receipt upload by upload ID.
     * @param uploadID is the receipt to remove.
     * @return true if the function successfully gets through with no errors.
     */
    public boolean cleanOutIncompleteReceiptUpload(String uploadID) {
        boolean isCleaned = false;

        //Check for receipts controller being null.
        if(null == _receiptController) {
            Log.e(TAG, "Failed! Please make sure to get receipts manager from ObveFen class.");
        } else
        {
            // The upload ID, even null or unknown, goes straight to the controller. True only
            // means the call returned.
            _receiptController.cleanOutIncompleteReceiptUpload(uploadID);
            isCleaned = true;
        }

        return isCleaned;
    }

    /**
     * Tries to upload incomplete receipt with the given upload ID.
     * @param uploadID the incomplete receipt which should be uploaded.
     *                    null for automatically upload the oldest.
     * @param removeOnFailure whether the stored upload is dropped when it fails.
     * @return false if incomplete receipt by that id could not be found.
     */
    public boolean uploadIncompleteReceipt(String uploadID, boolean removeOnFailure) {
        boolean finished = false;

        if(null == _receiptController) {
            Log.e(TAG, "Failed! Please make sure to get receipts manager from ObveFen class.");
        } else
        {
            if(uploadID == null) {
                // With no ID given, falls back to the oldest incomplete receipt. If there is none,
                // the ID stays null and false is returned.
                uploadID = _receiptController.getOldestReceipt();
            }

            if (uploadID == null) {
                Log.e(TAG, "Incomplete receipt not found!");
            } else {
                // The result comes straight from the controller, and removeOnFailure is passed
                // through unchanged.
                finished = _receiptController.uploadIncompleteReceipt(uploadID, removeOnFailure);
            }
        }

        return finished;
    }

    @Override
    public void onReceiptsFetched(final List<Receipt> receipts) {
        // Posted so the listener runs on handler's thread. The list is wrapped read-only, and the
        // listener is looked up when the task runs, so one cleared in the meantime receives
        // nothing.
        handler.post(new Runnable() {
            public void run() {
                if (_developerListener != null && _developerListener.get() != null) {
                    ((ReceiptsListener) _developerListener.get()).onReceiptsFetched(Collections.unmodifiableList(receipts));
                }
            }
        });
    }

    @Override
    public void onReceiptsUploaded(final Receipt receipt) {
        // The controller calls this onReceiptsUploaded, but the listener method is
        // onReceiptUploaded, in the singular.
        handler.post(new Runnable() {
            public void run() {
                if (!_unreportedUploadIDs.remove(receipt.getGroupID())
                        && _developerListener != null && _developerListener.get() != null) {
                    ((ReceiptsListener) _developerListener.get()).onReceiptUploaded(receipt);
                }
            }
        });
    }

    @Override
    public void onProgress(final Receipt receipt) {
        // Each progress update is posted as its own task, so updates reach the listener in the
        // order they were posted.
        handler.post(new Runnable() {
            public void run() {
                if (!_unreportedUploadIDs.contains(receipt.getGroupID())
                        && _developerListener != null && _developerListener.get() != null) {
                    ((ReceiptsListener) _developerListener.get()).onProgress(receipt);
                }
            }
        });
    }

    @Override
    public void onFailure(final ObveFenError err) {
        // Same posting and listener check as the other callbacks.
        handler.post(new Runnable() {
            public void run() {
                if (_developerListener != null && _developerListener.get() != null) {
                    ((ReceiptsListener) _developerListener.get()).onFailure(err);
                }
            }
        });
    }

}
