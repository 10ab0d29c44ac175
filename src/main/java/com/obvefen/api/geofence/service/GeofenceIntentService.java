/*
 * Handles geofence transition intents from Google Play services. It turns each intent into a
 * GeofencingEvent, and each triggering geofence whose request id is in the core controller's event
 * map becomes a TriggeredEvent. That event goes, in order, to Session, to the controller's
 * observers and to the overridable onGeofenceEventTriggered hook. In debug mode a system
 * notification summarising the transition is also posted. An error of GEOFENCE_NOT_AVAILABLE
 * clears the controller's started flag.
 */
package com.obvefen.api.geofence.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingEvent;
import com.obvefen.api.geofence.data.GeofenceEvent;
import com.obvefen.api.geofence.data.TriggeredEvent;
import com.obvefen.core.CoreUtils;
import com.obvefen.core.Session;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GeofenceIntentService extends IntentService {
    protected static final String TAG = "ObveFenGeofenceService";

    public GeofenceIntentService() {
        // The name passed to super is used by IntentService for its worker thread.
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "geofence service onCreate!");
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);

        // A null event is dropped with nothing logged and no listener called.
        if (geofencingEvent != null) {
            if (geofencingEvent.hasError()) {
                String errorMessage = CoreUtils.getErrorString(geofencingEvent.getErrorCode());
                if (Log.isLoggable(TAG, Log.ERROR)) {
                    Log.e(TAG, "Error on handling geofence intent: " + errorMessage);
                }
                // Only this error code changes state, by clearing the controller's started flag so
                // isStarted reports false; other error codes are only logged.
                if (geofencingEvent.getErrorCode() == GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE) {
                    stopGeofenceService();
                }
            } else {
                int geofenceTransition = geofencingEvent.getGeofenceTransition();

                // Any transition other than ENTER, EXIT or DWELL is logged as an error and reaches
                // no listener.
                if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER ||
                        geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT ||
                        geofenceTransition == Geofence.GEOFENCE_TRANSITION_DWELL) {

                    List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();
                    // The summary is built once for all triggering geofences, so every debug
                    // notification from this intent carries the same text, for example "Enter: a,
                    // b" for ids a and b.
                    String geofenceTransitionDetails = getGeofenceTransitionDetails(this, geofenceTransition, triggeringGeofences);

                    for (Geofence geofence : triggeringGeofences) {
                        String eventId = geofence.getRequestId();
                        // The controller is fetched inside the loop; when it is null, that
                        // geofence is only logged as an error and the loop moves on.
                        com.obvefen.core.geofence.GeofenceManager geofenceController = com.obvefen.core.geofence.GeofenceManager.getInstance(getApplicationContext());
                        if (geofenceController != null) {
                            Map<String, GeofenceEvent> eventMap = geofenceController.getEventMap();
                            if (Log.isLoggable(TAG, Log.DEBUG)) {
                                Log.d(TAG, "geofence controller!" + geofenceController.toString());
                                Log.d(TAG, "event map!" + eventMap.size());
                                Log.d(TAG, "is Debug mode: " + geofenceController.isDebugMode());
                            }
                            // Request ids missing from the event map are skipped silently, so
                            // geofences the controller does not know about trigger nothing.
                            if (eventMap.containsKey(eventId)) {
                                if (geofenceController.isDebugMode()) {
                                    sendNotification(geofenceTransitionDetails);
                                }

                                Location location = geofencingEvent.getTriggeringLocation();
                                GeofenceEvent geofenceEvent = eventMap.get(eventId);
                                TriggeredEvent triggeredEvent = new TriggeredEvent(location, geofenceEvent);

                                // notify to ObveFen Manager about current event
                                Session.getInstance().setApplicationContext(getApplicationContext());
                                // The same location and GeofenceEvent that go into the
                                // TriggeredEvent are passed to Session here.
                                Session.getInstance().onGeofenceTriggered(location, geofenceEvent);

                                // notify to geofence controller observers about current event
                                geofenceController.notifyEventTriggered(triggeredEvent);

                                // notify to subclasses about current event
                                onGeofenceEventTriggered(triggeredEvent);
                            }
                        } else {
                            if (Log.isLoggable(TAG, Log.ERROR)) {
                                Log.e(TAG, "Unable to create Geofence controller!");
                            }
                        }
                    }
                    if (Log.isLoggable(TAG, Log.INFO)) {
                        Log.i(TAG, geofenceTransitionDetails);
                    }
                } else {
                    if (Log.isLoggable(TAG, Log.ERROR)) {
                        Log.e(TAG, "Geofence transition error!");
                    }
                }
            }
        }
    }

    /**
     * Returns the transition label, a colon and the request ids joined with ", "; an empty list
     * gives just "Enter: ".
     */
    private String getGeofenceTransitionDetails(Context context, int geofenceTransition, List<Geofence> triggeringGeofences) {
        String geofenceTransitionString = getTransitionString(geofenceTransition);

        // Get the Ids of each geofence that was triggered.
        ArrayList triggeringGeofencesIdsList = new ArrayList();
        for (Geofence geofence : triggeringGeofences) {
            triggeringGeofencesIdsList.add(geofence.getRequestId());
        }
        String triggeringGeofencesIdsString = TextUtils.join(", ", triggeringGeofencesIdsList);

        return geofenceTransitionString + ": " + triggeringGeofencesIdsString;
    }

    /**
     * Tapping the notification opens the app's launch intent, and the notification is cancelled on
     * tap.
     */
    private void sendNotification(String msg) {
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                getPackageManager().getLaunchIntentForPackage(getPackageName()), 0);
        PackageManager pm = getPackageManager();
        ApplicationInfo ai;
        int icon = 0;
        try {
            ai = pm.getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);
            // If the package lookup throws, icon stays 0 for both the small and the large icon.
            icon = ai.icon;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "issue", e);
        }
        Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(), icon);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
        mBuilder.setSmallIcon(icon)
                .setLargeIcon(bitmap)
                .setContentTitle(msg)
                .setContentText("Open App")
                .setAutoCancel(true)
                .setContentIntent(contentIntent);
        mBuilder.setAutoCancel(true);

        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 0 means each new debug notification replaces the previous one instead of
        // stacking.
        int mNotificationId = 0;
        mNotifyMgr.notify(mNotificationId, mBuilder.build());
    }

    /**
     * Maps the three transition constants to labels and anything else to "UNKNOWN".
     */
    private String getTransitionString(int transitionType) {
        switch (transitionType) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                return "Enter";
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                return "Exit";
            case Geofence.GEOFENCE_TRANSITION_DWELL:
                return "Dwell";
            default:
                return "UNKNOWN";
        }
    }

    /**
     * Only clears the controller's started flag; it does not stop any running service.
     */
    private void stopGeofenceService() {
        com.obvefen.core.geofence.GeofenceManager geofenceController = com.obvefen.core.geofence.GeofenceManager.getInstance(getApplicationContext());
        if (geofenceController != null) {
            if (Log.isLoggable(TAG, Log.INFO)) {
                Log.i(TAG, "GeofenceIntentService is stopped. Sets isStarted to false.");
            }
            geofenceController.setStarted(false);
        }
    }

    @Override
    public void onDestroy() {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "geofence service onDestroy!");
        }
        super.onDestroy();
    }

    /**
     * Called last for each matched geofence, after Session and the controller's observers. The
     * default only logs, and subclasses override it to react to the event.
     */
    protected void onGeofenceEventTriggered(TriggeredEvent triggeredEvent) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "onGeofenceEventTriggered!");
        }
    }
}
