package com.obvefen.api.referral.data;

/**
 * A person the user referred, reached by email or phone, and how far the referral has come.
 * New referrals are made with a Builder (CoreReferral.Builder).
 */
public interface Referral {
    enum ReferralStatus {
        PENDING, ENGAGED, REGISTERED, CONVERTED, LIMIT_PERIOD, LIMIT_LIFETIME, VOIDED, UNKNOWN
    }

    interface Builder {
        Referral build();

        Builder referee(String referee);

        Builder email(String email);

        Builder phoneNumber(String phoneNumber);

        Builder origin(String origin);

        Builder source(String source);

        Builder clientData(String clientData);
    }

    String getID();

    /** The referred person's name. */
    String getReferee();

    String getEmail();

    String getPhoneNumber();

    String getOrigin();

    String getSource();

    String getClientData();

    ReferralStatus getStatus();

    String getPendingTime();

    String getEngagedTime();

    String getRegisteredTime();

    String getConvertedTime();

    String getVoidedTime();

    /** The points the user gets when the referral converts. */
    int getConversionPoints();
}
