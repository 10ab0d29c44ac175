package com.obvefen.api.receipt.data;

import java.util.List;

/**
 * A receipt upload: its group id is the upload id ReceiptsManager.uploadReceiptImages returned,
 * allImageIDs() the ids of the images the platform has.
 */
public interface Receipt extends ImageValidation {
    String getGroupID();

    List<String> allImageIDs();
}
