package com.obvefen.api.receipt;

import com.obvefen.api.ObveFenError;
import com.obvefen.api.receipt.data.Receipt;
import com.obvefen.core.base.BaseController;

import java.util.List;

/**
 * Listener through which developer will get communication from ObveFen.
 */
public interface ReceiptsListener extends BaseController.Listener {

    /**
     * Called when receipts have been successfully fetched.
     * @param receipts a list of {@link Receipt} objects.
     */
    void onReceiptsFetched(List<Receipt> receipts);

    /**
     * Called when a receipt has been successfully uploaded.
     * @param receipt object containing the uploaded status.
     */
    void onReceiptUploaded(Receipt receipt);

    /**
     * called when receipt is uploading progress.
     * @param receipt object containing the on progress status
     */
    void onProgress(Receipt receipt);

    /**
     * Called upon failure.
     */
    void onFailure(ObveFenError err);

}
