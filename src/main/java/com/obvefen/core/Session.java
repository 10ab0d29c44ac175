package com.obvefen.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.obvefen.api.ObveFen;
import com.obvefen.api.ObveFenError;
import com.obvefen.api.geofence.data.GeofenceEvent;
import com.obvefen.api.receipt.ReceiptsManager;
import com.obvefen.api.receipt.ui.ReceiptActivity;
import com.obvefen.core.base.ApiController;
import com.obvefen.core.message.GCMHelper;
import com.obvefen.net.http.HttpClient;
import com.obvefen.net.http.HttpResponse;
import com.obvefen.net.http.HttpResponseHandler;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The SDK's process-wide state: the app's context and settings, the signed-in user, the push
 * switch and the activity in front. getSession() and getInstance() both return the one
 * instance, which exists before the SDK is started.
 */
public class Session implements ApiController.ControllerListener {
    private static final String TAG = "ObveFen.Session";
    private static final String PREFERENCES = "com.obvefen.session";
    private static final String USER_ID_KEY = "com.obvefen.session.user_id";
    private static final String PUSH_PREFERENCES = "com.obvefen.push.notification";
    private static final String PUSH_ENABLED_KEY = "com.obvefen.push.notification.enabled";

    public static final String RECEIPT_ATTRIBUTES = "attributes";
    public static final String RECEIPT_REPORT_TO_LISTENER = "report_to_listener";

    private static final Session session = new Session();

    private volatile Context applicationContext;
    private volatile CoreConfig config;
    private volatile ObveFen.State state = ObveFen.State.STOPPED;
    private volatile Activity currentActivity;
    private volatile int availablePoints;
    private SessionController controller;

    private Session() {
    }

    public static Session getSession() {
        return session;
    }

    public static Session getInstance() {
        return session;
    }

    /**
     * Throws when the app has not started the SDK, since nothing could reach the platform.
     */
    public static void ensureInitialized() {
        if (session.config == null || session.applicationContext == null) {
            throw new IllegalStateException("ObveFen is not started. Call ObveFen.getInstance().start() first");
        }
    }

    /**
     * Opens the receipt upload form.
     *
     * @param fromManager       always true: the form was asked for through ReceiptsManager
     * @param reportToListener  whether the upload's results should reach the ReceiptsListener
     */
    public static void startUploadReceipt(Activity activity, String title, String description,
                                          Map<String, String> attributes, boolean fromManager,
                                          boolean reportToListener) {
        Intent intent = new Intent(activity, ReceiptActivity.class);
        intent.putExtra(ReceiptsManager.RECEIPT_ATTRIBUTE_TITLE, title);
        intent.putExtra(ReceiptsManager.RECEIPT_ATTRIBUTE_DESCRIPTION, description);
        if (attributes != null) {
            intent.putExtra(RECEIPT_ATTRIBUTES, new HashMap<String, String>(attributes));
        }
        intent.putExtra(RECEIPT_REPORT_TO_LISTENER, reportToListener);
        activity.startActivity(intent);
    }

    /**
     * Called by ObveFen.start: keeps the context and settings, follows the activities of the app,
     * and registers the device for push messages when a sender id is set.
     */
    public synchronized void start(Context context, CoreConfig config) {
        state = ObveFen.State.STARTING;
        setApplicationContext(context);
        this.config = config;
        if (controller == null) {
            controller = new SessionController(this);
        }
        Context app = context.getApplicationContext();
        if (app instanceof Application) {
            ((Application) app).registerActivityLifecycleCallbacks(new ActivityTracker());
        }
        if (!GCMHelper.getSenderId().isEmpty()) {
            GCMHelper.registerInBackground();
        }
        state = ObveFen.State.STARTED_ONLINE;
        Log.d(TAG, String.format("Started for app %s on %s", config.getAppId(), config.getHost()));
    }

    public String getHost() {
        return config == null ? null : config.getHost();
    }

    public String getLoginHost() {
        return config == null ? null : config.getLoginHost();
    }

    public CoreConfig getConfig() {
        return config == null ? new CoreConfig(null, null, null) : config;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    public void setApplicationContext(Context context) {
        if (context != null) {
            applicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
    }

    public ObveFen.State getSessionState() {
        return state;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * No locale override is set in this SDK, so callers fall back to the device's locale.
     */
    public Locale getCustomLocale() {
        return null;
    }

    /**
     * The user's balance as the last check-in or order reported it.
     */
    public void setAvailablePoints(int points) {
        availablePoints = points;
    }

    /**
     * The signed-in user's id, kept across starts, or null when nobody is signed in.
     */
    public String getUserID() {
        Context context = applicationContext;
        return context == null ? null : preferences(context, PREFERENCES).getString(USER_ID_KEY, null);
    }

    public void setUserID(String userID) {
        preferences(applicationContext, PREFERENCES).edit().putString(USER_ID_KEY, userID).apply();
    }

    public void setPushNotificationEnabled(boolean enabled, Context context) {
        preferences(context, PUSH_PREFERENCES).edit().putBoolean(PUSH_ENABLED_KEY, enabled).apply();
    }

    public boolean isPushNotificationEnabled(Context context) {
        return preferences(context, PUSH_PREFERENCES).getBoolean(PUSH_ENABLED_KEY, true);
    }

    private SharedPreferences preferences(Context context, String name) {
        return (context != null ? context : applicationContext).getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Queues the action for the platform; the caller never waits.
     */
    public void logAction(String name, int count, JSONObject payload) {
        if (controller == null) {
            Log.w(TAG, String.format("Action %s dropped: ObveFen is not started", name));
            return;
        }
        controller.logAction(name, count, payload);
    }

    public void sendRegistrationToken(String token) {
        controller.sendRegistrationToken(token);
    }

    public void requestGeofenceEvents(Location location, int radius, int limit, String offlineUrl) {
        controller.requestGeofenceEvents(location, radius, limit, offlineUrl);
    }

    public void onGeofenceTriggered(Location location, GeofenceEvent event) {
        controller.reportGeofenceTrigger(location, event);
    }

    /**
     * Hits each tracking URL once, off the caller's thread; the answers are not read.
     */
    public void trackUrls(final String[] urls) {
        if (urls == null || urls.length == 0) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpClient client = new HttpClient();
                for (String url : urls) {
                    client.sendRequest(url, HttpClient.Method.GET, null, new HttpResponseHandler() {
                        @Override
                        public void onStart() {
                        }

                        @Override
                        public void onResponse(HttpResponse response, Throwable throwable, int status, Map<String, List<String>> headers) {
                            Log.d(TAG, String.format("Tracked %d %s", status, throwable == null ? "" : throwable.getMessage()));
                        }
                    }, null);
                }
            }
        }, "ObveFen tracking").start();
    }

    /**
     * Failures of the session's own requests (actions, push token, geofence events) reach no
     * developer listener; they are logged.
     */
    @Override
    public void onFailure(ObveFenError error) {
        Log.e(TAG, "Session request failed: " + error.getMessage());
    }

    private class ActivityTracker implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            currentActivity = activity;
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
            currentActivity = activity;
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            if (currentActivity == activity) {
                currentActivity = null;
            }
        }
    }
}
