/*
 * Stand-in for Google Play Services' GCM receiver. The push service delivers a message as a
 * broadcast "com.google.android.c2dm.intent.RECEIVE" whose extras are the message's data plus its
 * sender under "from"; this receiver hands the intent on to the app's service that handles
 * RECEIVE (a GcmListenerService).
 */
package com.google.android.gms.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

public class GcmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(intent).setComponent(null).setPackage(context.getPackageName());
        ResolveInfo info = context.getPackageManager().resolveService(service, 0);
        if (info != null) {
            service.setClassName(context, info.serviceInfo.name);
            context.startService(service);
        }
    }
}
