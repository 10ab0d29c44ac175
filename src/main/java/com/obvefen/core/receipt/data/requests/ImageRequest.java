package com.obvefen.core.receipt.data.requests;

import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.util.Base64;

import com.obvefen.core.Session;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Sent by Gson as the body of POST image_validations/:id/images, a further image of an upload:
 * {"group_id": .., "image": {"id": .., "data": "<the image's bytes in Base64>"}}.
 */
public class ImageRequest {

    private final String group_id;
    private final Image image;

    public ImageRequest(String groupId, String imageId, Uri uri) throws IOException {
        this.group_id = groupId;
        this.image = new Image(imageId, uri);
    }

    /**
     * One image: the SDK sends only JSON, so its bytes travel as Base64 text.
     */
    static class Image {
        private final String id;
        private final String data;

        Image(String id, Uri uri) throws IOException {
            this.id = id;
            this.data = Base64.encodeToString(read(uri), Base64.NO_WRAP);
        }

        private static byte[] read(Uri uri) throws IOException {
            AssetFileDescriptor descriptor = Session.getSession().getApplicationContext().getContentResolver()
                    .openAssetFileDescriptor(uri, "r");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = descriptor.createInputStream()) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
            }
            return bytes.toByteArray();
        }
    }
}
