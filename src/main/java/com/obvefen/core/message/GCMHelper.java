/*
 * Keeps the device's push registration token in a private shared-preferences file and sends it to
 * the server through the current Session. The GCM path runs an AsyncTask that fetches a token for
 * SENDER_ID, sends it only while the session is starting or online, and then stores it. The FCM
 * path sends and stores a token it is given. A boolean records whether the last token was sent,
 * and all preference access goes through the session's application context.
 */
package com.obvefen.core.message;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;
import com.obvefen.api.ObveFen;
import com.obvefen.core.CoreUtils;
import com.obvefen.core.Session;

public class GCMHelper {

    public static final String PROPERTY_REG_ID = "registration_id";

    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";

    static final String TAG = "ObveFen.GCMHelper";

    /**
     * Set only when getID finds Play Services; otherwise getID returns whatever was cached before,
     * null if nothing ever was.
     */
    private static String regid;

    /**
     * Empty until setSenderId is called; registerInBackground passes it to getToken as it stands.
     */
    static String SENDER_ID = "";

    private static final String[] TOPICS = {"global"};

    public static String getID(Context context) {
        if (CoreUtils.checkPlayServices(context)) {
            regid = GCMHelper.getRegistrationId();
        } else {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "No valid Google Play Services APK found.");
            }
        }
        return regid;
    }

    public static void setSenderId(String senderID) {
        SENDER_ID = senderID;
    }

    public static String getSenderId() {
        return SENDER_ID;
    }

    private static String getRegistrationId() {
        final SharedPreferences preferences = getPreferences();
        // A missing key reads as "", so callers get an empty string, never null, when no token is
        // stored.
        String registrationId = preferences.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            if (Log.isLoggable(TAG, Log.INFO)) {
                Log.i(TAG, "Registration not found.");
            }
            registrationId = "";
        }
        return registrationId;
    }

    public static void storeRegistrationId(String regId) {
        final SharedPreferences preferences = getPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        // apply updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
    }

    public static void registerInBackground() {
        // The token fetch blocks, so it runs off the calling thread; onPostExecute ignores the
        // returned token.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg = "";
                try {
                    InstanceID instanceID = InstanceID
                            .getInstance(Session.getSession().getApplicationContext());
                    String token = instanceID.getToken(SENDER_ID, "GCM", null);
                    msg = token;
                    if (Log.isLoggable(TAG, Log.DEBUG)) {
                        Log.d(TAG, "GCM Registration Token: " + token);
                    }

                    // The token is only sent while a session is starting or online.
                    if (Session.getSession().getSessionState()
                            .equals(ObveFen.State.STARTED_ONLINE)
                            || Session.getSession().getSessionState()
                            .equals(ObveFen.State.STARTING)) {
                        // The sent flag is set only after sendRegistrationToken returns without
                        // throwing.
                        Session.getSession().sendRegistrationToken(msg);
                        getPreferences().edit()
                                .putBoolean(SENT_TOKEN_TO_SERVER, true)
                                .apply();
                    }

                    // The token is stored whatever the session state, so a token fetched while
                    // offline is saved but the sent flag is left as it was.
                    storeRegistrationId(msg);
                } catch (Exception e) {
                    if (Log.isLoggable(TAG, Log.ERROR)) {
                        Log.e(TAG, "Failed to complete token refresh", e);
                    }
                    // Any failure, in the fetch or in the send, clears the sent flag; msg is then
                    // "" or the token, depending on where it failed.
                    getPreferences().edit()
                            .putBoolean(SENT_TOKEN_TO_SERVER, false).apply();
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
            }
        }.execute(null, null, null);
    }

    /**
     * Unlike the GCM path, there is no session-state check; sending, flagging and storing all run
     * on the caller's thread.
     */
    public static void sendFCMRegistrationIDToServer(final String token) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "FCM Registration Token: " + token);
        }

        Session.getSession().sendRegistrationToken(token);
        getPreferences().edit().putBoolean(SENT_TOKEN_TO_SERVER, true).apply();
        storeRegistrationId(token);
    }

    private static SharedPreferences getPreferences() {
        // The registration ID and the sent flag both live in this file.
        return Session.getSession().getApplicationContext()
                .getSharedPreferences("deviceIDFile", Context.MODE_PRIVATE);
    }

}
