/*
 * Describes a user record as read-only getters, with one key string per field and an account
 * status enum. The interface only declares these; reading, storing and matching keys to getters
 * belong to implementations. Location comes as two doubles, points and counts as ints, and times
 * mostly as strings, with getTimestamp alone returning a long.
 */
package com.obvefen.api.identity.data;

import java.util.List;
import java.util.Map;

public interface SMPUser {
    /**
     * Interface fields are implicitly public static final, so each key is a compile-time constant
     * shared by every implementer; none is read inside this interface.
     */
    String userAccountStatusKey = "account_status";
    String userAvailablePointsKey = "available_points";
    String userCountryKey = "country";
    String userCreatedTimeKey = "created_at";
    String userCurrentCountryKey = "current_country";
    String userCurrentDMAKey = "current_dma";
    String userCurrentStateKey = "current_state";
    String userCurrentZipKey = "current_zip";
    String userDMAKey = "dma";
    String userDateOfBirthKey = "dob";
    String userEmailKey = "email";
    String userExternalIDKey = "external_id";
    String userFirstNameKey = "first_name";
    String userGenderKey = "gender";
    String userIDKey = "id";
    String userLastNameKey = "last_name";
    String userLatitudeKey = "latitude";
    String userLongitudeKey = "longitude";
    String userNewUserKey = "new_user_key";
    String userNextTierPercentageKey = "next_tier_percentage";
    String userProxyIDsKey = "proxy_ids";
    String userRegisteredTimeKey = "registered_at";
    String userStateKey = "state";
    String userSuspendedKey = "suspended";
    String userTestAccountKey = "test_account";
    String userTestPointsKey = "test_points";
    String userUnclaimedAchievementCountKey = "unclaimed_achievement_count";
    String userUpdatedTimeKey = "updated_at";
    String userUserProfileKey = "user_profile";
    String userZipKey = "zip";

    AccountStatus getAccountStatus();

    int getAvailablePoints();

    String getCountry();

    String getCreatedTime();

    String getCurrentCountry();

    String getCurrentDMA();

    String getCurrentState();

    String getCurrentZipCode();

    String getDMA();

    String getDateOfBirth();

    String getEmail();

    String getExternalID();

    String getFirstName();

    String getGender();

    String getID();

    String getLastName();

    double getLatitude();

    double getLongitude();

    double getNextTierPercentage();

    List<String> getProxyIDs();

    String getState();

    int getTestPoints();

    long getTimestamp();

    int getUnclaimedAchievementCount();

    String getUpdatedTime();

    /**
     * Returns a raw Map, so key and value types are unchecked and callers must cast the entries
     * they read.
     */
    Map getUserProfile();

    String getZipCode();

    boolean isSuspended();

    boolean isTestAccount();

    /**
     * UNKNOWN is declared last, so its ordinal is 8, after the eight specific statuses numbered 0
     * to 7.
     */
    public enum AccountStatus {
        GOOD,
        MULTIPLE_ACCOUNTS_VIOLATION,
        REPORTED_VIOLATION,
        REQUESTED_SUSPENSION,
        REVIEWED_REPORT,
        TOS_VIOLATION,
        UNVERIFIED,
        WARNED,
        UNKNOWN;
    }

    /**
     * Redeclaring toString adds no obligation, since every implementation already inherits one
     * from Object; it only places the method in the interface contract.
     */
    @Override
    String toString();

}
