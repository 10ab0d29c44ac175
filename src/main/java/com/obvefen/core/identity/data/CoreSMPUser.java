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
  private Map<String, Object> userMap = new HashMap<String, Object>();
  private long timestamp;

  // No specifices for this content at the moment.
  private final Map extras;

  /**
   * Each known key is removed from params, so params must be mutable and what remains becomes
   * extras. Numbers and flags get defaults so the unboxing getters never see null. String fields
   * may still be null.
   */
  public CoreSMPUser(Map params) {
    userMap.put("id", CoreUtils.asString(params.remove("id")));
    userMap.put("external_id", CoreUtils.asString(params.remove("external_id")));
    userMap.put("available_points", CoreUtils.asInt(params.remove("available_points"), 0));
    userMap.put("test_points", CoreUtils.asInt(params.remove("test_points"), 0));
    userMap.put("unclaimed_achievement_count", CoreUtils.asInt(params.remove("unclaimed_achievement_count"), 0));
    userMap.put("email", params.remove("email"));
    userMap.put("gender", params.remove("gender"));
    userMap.put("dob", params.remove("dob"));
    userMap.put("created_at", params.remove("created_at"));
    userMap.put("updated_at", params.remove("updated_at"));
    userMap.put("registered_at", params.remove("registered_at"));
    userMap.put("zip", params.remove("zip"));
    userMap.put("dma", params.remove("dma"));
    userMap.put("state", params.remove("state"));
    userMap.put("country", params.remove("country"));
    userMap.put("suspended", CoreUtils.asBoolean(params.remove("suspended"), false));
    userMap.put("last_name", params.remove("last_name"));
    userMap.put("first_name", params.remove("first_name"));
    userMap.put("latitude", CoreUtils.asDouble(params.remove("latitude"), 0.0));
    userMap.put("longitude", CoreUtils.asDouble(params.remove("longitude"), 0.0));
    userMap.put("next_tier_percentage", CoreUtils.asDouble(params.remove("next_tier_percentage"), 0.0));
    userMap.put("account_status", params.remove("account_status"));
    userMap.put("current_zip", params.remove("current_zip"));
    userMap.put("current_dma", params.remove("current_dma"));
    userMap.put("current_state", params.remove("current_state"));
    userMap.put("current_country", params.remove("current_country"));
    // These are stored as given and may be null. A value of the wrong type throws
    // ClassCastException here.
    List tmpList = (List) params.remove("proxy_ids");
    userMap.put("proxy_ids", tmpList);
    Map tmpMap = (Map) params.remove("user_profile");
    userMap.put("user_profile", tmpMap);

    userMap.put("test_account", CoreUtils.asBoolean(params.remove("test_account"), false));

    updateTimestamp();
    // unmodifiableMap is a read-only view, not a copy. Later changes to the caller's map show
    // through extras.
    extras = Collections.unmodifiableMap(params);
  }

  @Override
  public String getID() {
    return (String) userMap.get("id");
  }

  @Override
  public String getExternalID() {
    return (String) userMap.get("external_id");
  }

  @Override
  public int getAvailablePoints() {
    // Unboxing relies on the constructor's default. A delta that stores null or a non-Integer
    // under this key makes this getter throw.
    return (Integer) userMap.get("available_points");
  }

  @Override
  public int getTestPoints() {
    return (Integer) userMap.get("test_points");
  }

  @Override
  public int getUnclaimedAchievementCount() {
    return (Integer) userMap.get("unclaimed_achievement_count");
  }

  @Override
  public List<String> getProxyIDs() {
    return (List<String>) userMap.get("proxy_ids");
  }

  @Override
  public Map getUserProfile() {
    return (Map) userMap.get("user_profile");
  }

  @Override
  public String getEmail() {
    return (String) userMap.get("email");
  }

  @Override
  public String getFirstName() {
    return (String) userMap.get("first_name");
  }

  @Override
  public double getLatitude() {
    // Unboxing relies on the constructor's default. A delta that stores null or a non-Double under
    // this key makes this getter throw.
    return (Double) userMap.get("latitude");
  }

  @Override
  public double getLongitude() {
    return (Double) userMap.get("longitude");
  }

  @Override
  public double getNextTierPercentage() {
    return (Double) userMap.get("next_tier_percentage");
  }

  @Override
  public String getLastName() {
    return (String) userMap.get("last_name");
  }

  @Override
  public String getGender() {
    return (String) userMap.get("gender");
  }

  @Override
  public String getDateOfBirth() {
    return (String) userMap.get("dob");
  }

  @Override
  public String getCreatedTime() {
    return (String) userMap.get("created_at");
  }

  @Override
  public String getUpdatedTime() {
    return (String) userMap.get("updated_at");
  }

  @Override
  public String getZipCode() {
    return (String) userMap.get("zip");
  }

  @Override
  public String getDMA() {
    return (String) userMap.get("dma");
  }

  @Override
  public AccountStatus getAccountStatus() {
    // A missing status, or a string not listed below, maps to UNKNOWN.
    String status = (String) userMap.get("account_status");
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
    return (String) userMap.get("current_zip");
  }

  @Override
  public String getCurrentDMA() {
    return (String) userMap.get("current_dma");
  }

  @Override
  public String getCurrentState() {
    return (String) userMap.get("current_state");
  }

  @Override
  public String getCurrentCountry() {
    return (String) userMap.get("current_country");
  }

  @Override
  public String getState() {
    return (String) userMap.get("state");
  }

  @Override
  public String getCountry() {
    return (String) userMap.get("country");
  }

  @Override
  public boolean isSuspended() {
    // Unboxing relies on the constructor's default of false. A delta that stores null under this
    // key makes this throw.
    return (Boolean) userMap.get("suspended");
  }

  @Override
  public boolean isTestAccount() {
    return (Boolean) userMap.get("test_account");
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
    // Locale.US keeps the output identical on every device.
    return String.format(Locale.US, "Email: %s, First Name: %s, Last Name: %s, Points: %d", getEmail(), getFirstName(), getLastName(), getAvailablePoints());
  }

  public static CoreSMPUser make(Map params) {
    return ((params == null) ? null : new CoreSMPUser(params));
  }

  /**
   * The setters refresh the timestamp so it tracks the last change.
   */
  public void setAvailablePoints(int availablePoints) {
    userMap.put("available_points", availablePoints);
    updateTimestamp();
  }

  public void setTestPoints(int testPoints) {
    userMap.put("test_points", testPoints);
    updateTimestamp();
  }

  /**
   * This returns the live map. Writes made through it change the user without refreshing the
   * timestamp.
   */
  public Map<String, Object> getUserMap() {
    return userMap;
  }

 /**
  * The timestamp is refreshed even when nothing differs. A null map reports only "new_user_key".
  * For example, with old {available_points=10} and deltas {available_points=10, email="a"}, the
  * result is {email}.
  */
 public Set<String> updateUserWithDeltas(Map<String, Object> params) {
    Set<String> updatedKeys = new HashSet<>();
    updateTimestamp();
    if (params == null) {
      updatedKeys.add("new_user_key");
    } else {
      for (Map.Entry<String, Object> entry : params.entrySet()) {
        String key = entry.getKey();
        Object value = entry.getValue();
        Object oldValue = userMap.get(key);

        // The identity check covers both-null and same-object values. A null replacing a non-null
        // value counts as a change and stores null. Keys that were not in the map before are
        // added.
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
