/*
 * Sends three verification requests to one URL and hands the parsed verification to the listener
 * method that matches the request. sendSMSVerificationMessage posts {"phone_number"},
 * checkSMSVerificationCode puts {"code"}, and fetchSMSVerification gets with no body. onComplete
 * reports malformed JSON or a server error through onFailure; otherwise it builds the verification
 * once and dispatches it by target. With no listener registered, the answer is dropped without
 * being read.
 */
package com.obvefen.core.identity;

import com.obvefen.api.ObveFenError;
import com.obvefen.api.identity.data.SMSVerification;
import com.obvefen.core.base.ApiController;
import com.obvefen.core.base.ResponseStatus;
import com.obvefen.core.identity.data.CoreSMSVerification;
import com.obvefen.net.http.HttpResponse;
import com.obvefen.net.s2s.RequestBuilder;
import com.obvefen.net.s2s.RequestProcessor;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Verifies the signed-in user's phone: the platform sends a code by SMS, the user types it in and
 * it is checked. Every answer is the verification's state, {"verification": {id, status, mode}}.
 */
public class SMSVerificationController extends ApiController {

    // POST sends a code, PUT checks one, GET reads the state: :host/api/v1/apps/:appid/me/verification
    public enum SMS_KINDS implements RequestProcessor.RequestTarget {
        /**
         * Targets that onComplete dispatches on; any target other than SEND_MESSAGE and CHECK_CODE
         * is handled as a fetch.
         */
        SEND_MESSAGE, CHECK_CODE, FETCH_VERIFICATION
    }

    /** Interface for listeners to get the verification after each request **/
    public interface FromSMSVerificationController extends ControllerListener {
        void onSMSVerificationMessageSent(SMSVerification smsVerification);

        void onSMSVerificationCodeChecked(SMSVerification smsVerification);

        void onSMSVerificationFetched(SMSVerification smsVerification);
    }

    /**
     * The listener must also implement FromSMSVerificationController, since onComplete casts it to
     * that type.
     */
    public SMSVerificationController(ControllerListener listener) {
        super(listener);
    }

    /**
     * The phone number is sent as given; nothing here checks its form.
     */
    public void sendSMSVerificationMessage(String phoneNumber) {
        postHttp(SMS_KINDS.SEND_MESSAGE, new SendMessageRequest(phoneNumber));
    }

    public void checkSMSVerificationCode(String code) {
        putHttp(SMS_KINDS.CHECK_CODE, new CheckCodeRequest(code));
    }

    /**
     * A GET carries no body, so null is passed.
     */
    public void fetchSMSVerification() {
        getHttp(SMS_KINDS.FETCH_VERIFICATION, null);
    }

    @Override
    public void onComplete(RequestProcessor.RequestTarget id, HttpResponse httpResponse, Throwable e, int responseCode,
                           Map<String, List<String>> responseHeaders, Map internalData) {
        // Both the reference and what it holds are checked before the cast.
        FromSMSVerificationController controller =
                (_managerListener != null && _managerListener.get() != null)
                        ? (FromSMSVerificationController) _managerListener.get() : null;
        if (controller == null) {
            return;
        }
        try {
            Map response = _gson.fromJson(httpResponse.getContent(), Map.class);
            if (response == null) {
                controller.onFailure(new ObveFenError(String.format(Locale.getDefault(), "Malformed Json returned: [%s]", httpResponse.getContent())));
                return;
            }
            ResponseStatus status = new ResponseStatus(response);
            if (!status.checkStatus()) {
                // Server errors are decoded by UserErrors, the same way IdentityController decodes
                // them.
                UserController.UserErrors errors = new UserController.UserErrors(status.error, status.errors);
                controller.onFailure(new ObveFenError(ObveFenError.Type.ServerError, errors.getCode(), errors.getMessage(), errors.getRaw()));
                return;
            }
            // The verification is built once from the whole answer map before being dispatched.
            SMSVerification verification = CoreSMSVerification.make(response);
            if (id == SMS_KINDS.SEND_MESSAGE) {
                controller.onSMSVerificationMessageSent(verification);
            } else if (id == SMS_KINDS.CHECK_CODE) {
                controller.onSMSVerificationCodeChecked(verification);
            } else {
                controller.onSMSVerificationFetched(verification);
            }
        } catch (Exception ex) {
            // A missing or malformed "verification" object ends here.
            controller.onFailure(new ObveFenError("SMS Verification Response Failed"));
        }
    }

    @Override
    public void baseURL(RequestBuilder rq) {
        rq.setUrl(":host/api/v1/apps/:appid/me/verification");
    }

    // request bodies
    static class SendMessageRequest {
        /**
         * Gson writes the field name as the JSON key, so renaming it changes the request body.
         */
        private final String phone_number;

        SendMessageRequest(String phoneNumber) {
            this.phone_number = phoneNumber;
        }
    }

    static class CheckCodeRequest {
        /**
         * The field name is the JSON key "code" in the PUT body.
         */
        private final String code;

        CheckCodeRequest(String code) {
            this.code = code;
        }
    }
}
