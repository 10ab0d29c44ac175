/*
 * Parses both image-validation answer shapes into one object, taking both keys out of the map. For
 * an upload answer the list stays empty; for a fetch answer the single validation is null.
 */
package com.obvefen.core.receipt.data.results;

import com.obvefen.api.receipt.data.ImageValidation;
import com.obvefen.core.receipt.data.CoreImageValidation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The image validation answers: {"image_validation": {..}} for an upload,
 * {"image_validations": [..]} for a fetch.
 */
public class ReceiptResult {

    private final ImageValidation imageValidation;
    private final List<ImageValidation> imageValidations = new ArrayList<>();

    public ReceiptResult(Map map) {
        // A missing key gives null, because make returns null for a null map.
        imageValidation = CoreImageValidation.make((Map) map.remove("image_validation"));
        List<Map> list = (List<Map>) map.remove("image_validations");
        if (list != null) {
            for (Map each : list) {
                // Each element goes through make, so a null element becomes a null entry in the
                // list.
                imageValidations.add(CoreImageValidation.make(each));
            }
        }
    }

    /**
     * A null map gives null instead of an empty result.
     */
    public static ReceiptResult make(Map map) {
        return map == null ? null : new ReceiptResult(map);
    }

    /**
     * Null for a fetch answer.
     */
    public ImageValidation getImageValidation() {
        return imageValidation;
    }

    public List<ImageValidation> getImageValidations() {
        return imageValidations;
    }
}
