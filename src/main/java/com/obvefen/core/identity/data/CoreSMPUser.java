/*
 * Builds an SMPUser from a parsed JSON map by moving each known key into userMap, converting
 * number and flag fields through CoreUtils. Whatever keys remain are kept as read-only extras.
 * Getters read and cast userMap entries. The setters and updateUserWithDeltas write back into the
 * map and refresh the timestamp. updateUserWithDeltas is also how a newer copy of the user is
 * merged in, returning the keys whose values changed.
 */
package com.obvefen.core.identity.data;

import com.obvefen.api.identity.data.SMPUser;
import com.obvefen.core.CoreUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class CoreSMPUser implements SMPUser {
  /**
   * The constructor puts every known key here, even with a null value. The int, double and boolean
   * getters unbox, so they rely on those entries being non-null and of the right type.
   */
  private Map<String, Object> userMap = new HashMap<String, Object>();
  /**
   * Set at construction and on every write through the setters or updateUserWithDeltas.
   */
  private long timestamp;

  // No specifices for this content at the moment.
  private final Map extras;

  /**
   * Mutates params: each known key is removed, and the leftovers become extras. Callers go through
   * make, which returns null for a null map instead of reaching this constructor.
   */
  public CoreSMPUser(Map params) {
    userMap.put(userIDKey, CoreUtils.asString(params.remove(userIDKey)));
    userMap.put(userExternalIDKey, CoreUtils.asString(params.remove(userExternalIDKey)));
    // Number fields pass 0 or 0.0, and flags pass false, as the second argument to the CoreUtils
    // converters; all other fields are stored as they came.
    userMap.put(userAvailablePointsKey, CoreUtils.asInt(params.remove(userAvailablePointsKey), 0));
    userMap.put(userTestPointsKey, CoreUtils.asInt(params.remove(userTestPointsKey), 0));
    userMap.put(userUnclaimedAchievementCountKey, CoreUtils.asInt(params.remove(userUnclaimedAchievementCountKey), 0));
    userMap.put(userEmailKey, params.remove(userEmailKey));
    userMap.put(userGenderKey, params.remove(userGenderKey));
    userMap.put(userDateOfBirthKey, params.remove(userDateOfBirthKey));
    userMap.put(userCreatedTimeKey, params.remove(userCreatedTimeKey));
    userMap.put(userUpdatedTimeKey, params.remove(userUpdatedTimeKey));
    userMap.put(userRegisteredTimeKey, params.remove(userRegisteredTimeKey));
    userMap.put(userZipKey, params.remove(userZipKey));
    userMap.put(userDMAKey, params.remove(userDMAKey));
    userMap.put(userStateKey, params.remove(userStateKey));
    userMap.put(userCountryKey, params.remove(userCountryKey));
    userMap.put(userSuspendedKey, CoreUtils.asBoolean(params.remove(userSuspendedKey), false));
    userMap.put(userLastNameKey, params.remove(userLastNameKey));
    userMap.put(userFirstNameKey, params.remove(userFirstNameKey));
    userMap.put(userLatitudeKey, CoreUtils.asDouble(params.remove(userLatitudeKey), 0.0));
    userMap.put(userLongitudeKey, CoreUtils.asDouble(params.remove(userLongitudeKey), 0.0));
    userMap.put(userNextTierPercentageKey, CoreUtils.asDouble(params.remove(userNextTierPercentageKey), 0.0));
    userMap.put(userAccountStatusKey, params.remove(userAccountStatusKey));
    userMap.put(userCurrentZipKey, params.remove(userCurrentZipKey));
    userMap.put(userCurrentDMAKey, params.remove(userCurrentDMAKey));
    userMap.put(userCurrentStateKey, params.remove(userCurrentStateKey));
    userMap.put(userCurrentCountryKey, params.remove(userCurrentCountryKey));
    // Raw casts: a value of another type here throws ClassCastException during construction.
    userMap.put(userProxyIDsKey, (List) params.remove(userProxyIDsKey));
    userMap.put(userUserProfileKey, (Map) params.remove(userUserProfileKey));

    userMap.put(userTestAccountKey, CoreUtils.asBoolean(params.remove(userTestAccountKey), false));

    updateTimestamp();
    // A read-only view over the mutated params map, not a copy.
    extras = Collections.unmodifiableMap(params);
  }

  @Override
  public String getID() {
    return (String) userMap.get(userIDKey);
  }

  @Override
  public String getExternalID() {
    return (String) userMap.get(userExternalIDKey);
  }

  @Override
  public int getAvailablePoints() {
    return (Integer) userMap.get(userAvailablePointsKey);
  }

  @Override
  public int getTestPoints() {
    return (Integer) userMap.get(userTestPointsKey);
  }

  @Override
  public int getUnclaimedAchievementCount() {
    return (Integer) userMap.get(userUnclaimedAchievementCountKey);
  }

  @Override
  public List<String> getProxyIDs() {
    return (List<String>) userMap.get(userProxyIDsKey);
  }

  @Override
  public Map getUserProfile() {
    return (Map) userMap.get(userUserProfileKey);
  }

  @Override
  public String getEmail() {
    return (String) userMap.get(userEmailKey);
  }

  @Override
  public String getFirstName() {
    return (String) userMap.get(userFirstNameKey);
  }

  @Override
  public double getLatitude() {
    return (Double) userMap.get(userLatitudeKey);
  }

  @Override
  public double getLongitude() {
    return (Double) userMap.get(userLongitudeKey);
  }

  @Override
  public double getNextTierPercentage() {
    return (Double) userMap.get(userNextTierPercentageKey);
  }

  @Override
  public String getLastName() {
    return (String) userMap.get(userLastNameKey);
  }

  @Override
  public String getGender() {
    return (String) userMap.get(userGenderKey);
  }

  @Override
  public String getDateOfBirth() {
    return (String) userMap.get(userDateOfBirthKey);
  }

  @Override
  public String getCreatedTime() {
    return (String) userMap.get(userCreatedTimeKey);
  }

  @Override
  public String getUpdatedTime() {
    return (String) userMap.get(userUpdatedTimeKey);
  }

  @Override
  public String getZipCode() {
    return (String) userMap.get(userZipKey);
  }

  @Override
  public String getDMA() {
    return (String) userMap.get(userDMAKey);
  }

  @Override
  public AccountStatus getAccountStatus() {
    // Maps the stored string to the enum; null or an unlisted value gives UNKNOWN. For example,
    // "warned" gives WARNED and "banned" gives UNKNOWN.
    String status = (String) userMap.get(userAccountStatusKey);
    AccountStatus accountStatus;
    if (status == null) {
      accountStatus = AccountStatus.UNKNOWN;
    } else {
      switch (status) {
        case "good":
          accountStatus = AccountStatus.GOOD;
          break;
        case "tos_violation":
          accountStatus = AccountStatus.TOS_VIOLATION;
          break;
        case "multiple_accounts_violation":
          accountStatus = AccountStatus.MULTIPLE_ACCOUNTS_VIOLATION;
          break;
        case "warned":
          accountStatus = AccountStatus.WARNED;
          break;
        case "unverified":
          accountStatus = AccountStatus.UNVERIFIED;
          break;
        case "requested_suspension":
          accountStatus = AccountStatus.REQUESTED_SUSPENSION;
          break;
        case "reported_violation":
          accountStatus = AccountStatus.REPORTED_VIOLATION;
          break;
        case "reviewed_report":
          accountStatus = AccountStatus.REVIEWED_REPORT;
          break;
        default:
          accountStatus = AccountStatus.UNKNOWN;
      }
    }
    return accountStatus;
  }

  @Override
  public String getCurrentZipCode() {
    return (String) userMap.get(userCurrentZipKey);
  }

  @Override
  public String getCurrentDMA() {
    return (String) userMap.get(userCurrentDMAKey);
  }

  @Override
  public String getCurrentState() {
    return (String) userMap.get(userCurrentStateKey);
  }

  @Override
  public String getCurrentCountry() {
    return (String) userMap.get(userCurrentCountryKey);
  }

  @Override
  public String getState() {
    return (String) userMap.get(userStateKey);
  }

  @Override
  public String getCountry() {
    return (String) userMap.get(userCountryKey);
  }

  @Override
  public boolean isSuspended() {
    return (Boolean) userMap.get(userSuspendedKey);
  }

  @Override
  public boolean isTestAccount() {
    return (Boolean) userMap.get(userTestAccountKey);
  }

  /**
   * @return the time in milliseconds (System.currentTimeMillis()) when the user was
   * created or its contents last changed.
   */
  @Override
  public long getTimestamp() {
    return timestamp;
  }

  @Override
  public String toString() {
    // Locale.US keeps the %d output free of locale-specific digits and grouping.
    return String.format(Locale.US, "Email: %s, First Name: %s, Last Name: %s, Points: %d", getEmail(), getFirstName(), getLastName(), getAvailablePoints());
  }

  public static CoreSMPUser make(Map params) {
    return ((params == null) ? null : new CoreSMPUser(params));
  }

  /**
   * Both setters refresh the timestamp so listeners comparing timestamps see the change.
   */
  public void setAvailablePoints(int availablePoints) {
    userMap.put(userAvailablePointsKey, availablePoints);
    updateTimestamp();
  }

  public void setTestPoints(int testPoints) {
    userMap.put(userTestPointsKey, testPoints);
    updateTimestamp();
  }

  /**
   * Returns the live map; writes through it do not touch the timestamp. UserController passes it
   * as deltas to another user.
   */
  public Map<String, Object> getUserMap() {
    return userMap;
  }

 /**
  * The timestamp is refreshed even when nothing changes. A null map only reports userNewUserKey
  * and leaves the fields untouched.
  */
 public Set<String> updateUserWithDeltas(Map<String, Object> params) {
    Set<String> updatedKeys = new HashSet<>();
    updateTimestamp();
    if (params == null) {
      updatedKeys.add(userNewUserKey);
    } else {
      for (Map.Entry<String, Object> entry : params.entrySet()) {
        String key = entry.getKey();
        Object value = entry.getValue();
        Object oldValue = userMap.get(key);

        // Skips a value that is the same reference as, or equal to, the old one. A null over a
        // non-null value counts as a change. Keys not yet in the map are added. For example, old
        // Integer 10 against new 10 is skipped, while old "a" against null is reported and stored
        // as null.
        if(value != oldValue && (value == null || !value.equals(oldValue))) {
          updatedKeys.add(key);
          userMap.put(key, value);
        }
      }
    }
    return updatedKeys;
  }

  private void updateTimestamp() {
    timestamp = System.currentTimeMillis();
  }
}
