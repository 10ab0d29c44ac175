/*
 * Reacts when the instance ID token is refreshed by starting GCM registration again in the
 * background, through GCMHelper.
 */
package com.obvefen.api.message.notification.service;

import com.google.android.gms.iid.InstanceIDListenerService;
import com.obvefen.core.message.GCMHelper;

public class GCMInstanceIDListenerService extends InstanceIDListenerService {

    // declare
    private static final String TAG = "ObveFen.InstanceID";

    @Override
    public void onTokenRefresh() {
        GCMHelper.registerInBackground();
    }
}
