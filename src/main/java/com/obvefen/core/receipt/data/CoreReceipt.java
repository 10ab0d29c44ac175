/*
 * Presents a parsed image validation as a Receipt, adding its group id and image ids to what
 * CoreImageValidation exposes, by copying the fields of an existing validation.
 */
package com.obvefen.core.receipt.data;

import com.obvefen.api.receipt.data.Receipt;

import java.util.List;

public class CoreReceipt extends CoreImageValidation implements Receipt {

    private CoreReceipt(CoreImageValidation validation) {
        super(validation);
    }

    /**
     * The validation seen as a receipt; null for null.
     */
    public static CoreReceipt asReceipt(CoreImageValidation validation) {
        // Null stays null, and a value that is already a receipt is returned as it is, without a
        // copy.
        if (validation == null || validation instanceof CoreReceipt) {
            return (CoreReceipt) validation;
        }
        return new CoreReceipt(validation);
    }

    @Override
    public String getGroupID() {
        return group_id;
    }

    @Override
    public List<String> allImageIDs() {
        // Returns this object's own list, not a copy.
        return image_ids;
    }
}
