/*
 * Parses one image validation by taking its keys out of the given map, then keeps the id, group
 * id, status and image ids. The copy constructor lets a subclass start from an already parsed
 * validation.
 */
package com.obvefen.core.receipt.data;

import com.obvefen.api.receipt.data.ImageValidation;
import com.obvefen.core.CoreUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * An image validation as the platform answers it:
 * {"id", "group_id", "status": "incomplete"|"done"|"invalid", "image_ids": [..]}.
 */
public class CoreImageValidation implements ImageValidation {

    protected final String id;
    protected final String group_id;
    protected final ReceiptStatus status;
    protected final List<String> image_ids = new ArrayList<>();

    /**
     * Keys are removed from the map, so only keys this class does not read are left in it; ids
     * pass through asString, so numbers become text.
     */
    public CoreImageValidation(Map values) {
        id = CoreUtils.asString(values.remove("id"));
        group_id = CoreUtils.asString(values.remove("group_id"));
        // The status value must be a string or null, or the cast throws.
        status = toStatus((String) values.remove("status"));
        List ids = (List) values.remove("image_ids");
        // A missing "image_ids" leaves the list empty.
        if (ids != null) {
            for (Object imageId : ids) {
                image_ids.add(CoreUtils.asString(imageId));
            }
        }
    }

    /**
     * The image ids are copied into a new list, so the copy and its source do not share one list.
     */
    protected CoreImageValidation(CoreImageValidation other) {
        id = other.id;
        group_id = other.group_id;
        status = other.status;
        image_ids.addAll(other.image_ids);
    }

    /**
     * Returns null for a null map instead of throwing.
     */
    public static CoreImageValidation make(Map values) {
        return values == null ? null : new CoreImageValidation(values);
    }

    /**
     * A status the SDK does not know counts as INVALID.
     */
    private static ReceiptStatus toStatus(String value) {
        // The match ignores case, so "invalid" gives INVALID; null or an unknown word also falls
        // through to INVALID.
        for (ReceiptStatus each : ReceiptStatus.values()) {
            if (each.name().equalsIgnoreCase(value)) {
                return each;
            }
        }
        return ReceiptStatus.INVALID;
    }

    @Override
    public String getID() {
        return id;
    }

    @Override
    public ReceiptStatus getStatus() {
        return status;
    }
}
