/*
 * Validates SMS verification requests and hands them to a controller, which reports back through
 * the callback methods this class implements. Each callback is reposted to the inherited handler
 * and then passed to the developer listener if one is still reachable. Every request method
 * returns at once; its boolean only says whether the request was handed to the controller, and
 * outcomes arrive later through the listener.
 */
package com.obvefen.api.identity.sms;

import android.util.Log;

import com.obvefen.api.ObveFenError;
import com.obvefen.api.identity.data.SMSVerification;
import com.obvefen.core.base.BaseManager;
import com.obvefen.core.identity.SMSVerificationController;

public class SMSVerificationManager extends BaseManager implements SMSVerificationController.FromSMSVerificationController {
    private static final String TAG = "ObveFen.Identity";

    /**
     * Shared instance, created on the first getInstance call and never replaced afterwards.
     */
    private static SMSVerificationManager instance = null;

    private final SMSVerificationController _smsVerificationController;

    public static SMSVerificationManager getInstance() {
        if (instance == null) {
            instance = new SMSVerificationManager();
        }
        return instance;
    }

    private SMSVerificationManager() {
        // Passing this makes the controller's results land in the callbacks below.
        this._smsVerificationController = new SMSVerificationController(this);
    }

    /**
     * Null or empty numbers are rejected with a log line and false, and no listener callback
     * follows; any other string, including blanks, is passed on unchanged.
     */
    public boolean sendSMSVerificationMessage(String phoneNumber) {
        boolean isSuccess;

        // make sure we have a valid number before we make the request
        if (phoneNumber == null || phoneNumber.isEmpty()) {
            isSuccess = false;
            Log.e(TAG, "Failed! Please make sure to provide valid phone number.");
        } else {
            isSuccess = true;
            this._smsVerificationController.sendSMSVerificationMessage(phoneNumber);
        }
        return isSuccess;
    }

    /**
     * Applies the same null-or-empty check to the code; its format and length are left to the
     * controller.
     */
    public boolean checkSMSVerificationCode(String code) {
        boolean isSuccess;

        // make sure we have a valid code before we make the request
        if (code == null || code.isEmpty()) {
            isSuccess = false;
            Log.e(TAG, "Failed! Please make sure to provide valid code.");
        } else {
            isSuccess = true;
            this._smsVerificationController.checkSMSVerificationCode(code);
        }
        return isSuccess;
    }

    /**
     * Takes no input, so there is nothing to reject and it always returns true.
     */
    public boolean fetchSMSVerification() {
        this._smsVerificationController.fetchSMSVerification();
        return true;
    }

    @Override
    public void onSMSVerificationMessageSent(final SMSVerification smsVerification) {
        // Posting defers the listener call to the handler's thread, so it runs after this method
        // returns.
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                // Skips delivery when no listener was set or its reference no longer yields an
                // object; the result is then dropped without any log.
                if ((SMSVerificationManager.this._developerListener != null) && (SMSVerificationManager.this._developerListener.get() != null)) {
                    ((SMSVerificationListener) SMSVerificationManager.this._developerListener.get()).onSMSVerificationMessageSent(smsVerification);
                }
            }
        });
    }

    @Override
    public void onSMSVerificationCodeChecked(final SMSVerification smsVerification) {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                if ((SMSVerificationManager.this._developerListener != null) && (SMSVerificationManager.this._developerListener.get() != null)) {
                    ((SMSVerificationListener) SMSVerificationManager.this._developerListener.get()).onSMSVerificationCodeChecked(smsVerification);
                }
            }
        });
    }

    @Override
    public void onSMSVerificationFetched(final SMSVerification smsVerification) {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                if ((SMSVerificationManager.this._developerListener != null) && (SMSVerificationManager.this._developerListener.get() != null)) {
                    ((SMSVerificationListener) SMSVerificationManager.this._developerListener.get()).onSMSVerificationFetched(smsVerification);
                }
            }
        });
    }

    @Override
    public void onFailure(final ObveFenError obveFenError) {
        // Failures take the same posted path and are dropped the same way when no listener is
        // reachable.
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                if ((SMSVerificationManager.this._developerListener != null) && (SMSVerificationManager.this._developerListener.get() != null)) {
                    ((SMSVerificationListener) SMSVerificationManager.this._developerListener.get()).onFailure(obveFenError);
                }
            }
        });
    }


}
