package com.obvefen.core.receipt.data.requests;

import android.net.Uri;

import com.google.gson.Gson;

import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Sent by Gson as the body of POST image_validations, the first image of an upload:
 * {"image_validation": {"validation_type", "campaign_id", "group_id", "placement_id",
 * "image_count", "images": [{"id", "data"}], "data": {..}}}.
 */
public class ImageValidationRequest {

    private final Validation image_validation;

    private ImageValidationRequest(Validation validation) {
        this.image_validation = validation;
    }

    public Validation getImageValidation() {
        return image_validation;
    }

    public static class Validation {
        private String validation_type;
        private String campaign_id;
        private String group_id;
        private String placement_id;
        private int image_count;
        private final List<ImageRequest.Image> images = new ArrayList<>();
        private Map data;

        public String getGroupID() {
            return group_id;
        }
    }

    public static class Builder {
        private final Validation validation = new Validation();

        public Builder validationType(String validationType) {
            validation.validation_type = validationType;
            return this;
        }

        public Builder campaignId(String campaignId) {
            validation.campaign_id = campaignId;
            return this;
        }

        public Builder groupID(String groupId) {
            validation.group_id = groupId;
            return this;
        }

        public Builder placementID(String placementId) {
            validation.placement_id = placementId;
            return this;
        }

        /**
         * Reads the image at once, so a Uri that cannot be read fails here.
         */
        public Builder item(String imageId, Uri uri) throws IOException {
            validation.images.add(new ImageRequest.Image(imageId, uri));
            return this;
        }

        public Builder imageCount(int count) {
            validation.image_count = count;
            return this;
        }

        /**
         * Kept as a plain map, which Gson writes as the JSON object it is.
         */
        public Builder data(JSONObject data) {
            validation.data = new Gson().fromJson(data.toString(), Map.class);
            return this;
        }

        public ImageValidationRequest build() {
            return new ImageValidationRequest(validation);
        }
    }
}
