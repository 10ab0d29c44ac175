package com.obvefen.api.receipt.data;

/**
 * Images sent to the platform to be checked, such as a receipt.
 */
public interface ImageValidation {

    /** INCOMPLETE until every image of the upload has arrived, then DONE. */
    enum ReceiptStatus {
        INCOMPLETE,
        DONE,
        INVALID
    }

    String getID();

    ReceiptStatus getStatus();
}
