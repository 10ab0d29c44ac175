package com.obvefen.api.identity.data;

/**
 * The state of the signed-in user's phone verification, as the platform reports it after a
 * message is sent, a code is checked or the state is fetched.
 */
public interface SMSVerification {
    enum SMSVerificationStatus {
        VALID, INVALID, PENDING, EXPIRED, UNKNOWN
    }

    String getId();

    SMSVerificationStatus getStatus();

    /** How the code is delivered, e.g. "sms". */
    String getMode();

    /** True when the last code checked was the right one. */
    boolean isValid();

    String toString();
}
