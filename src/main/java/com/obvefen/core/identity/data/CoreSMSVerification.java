/*
 * Wraps the map of an SMS verification reply. id, status and mode are taken out of the map and the
 * rest is kept read-only as extras. The status stays a raw string: getStatus maps it to the enum
 * on each call, isValid compares it directly, and toString maps the enum back to text. make
 * expects the outer response and unwraps its "verification" entry.
 */
package com.obvefen.core.identity.data;

import com.obvefen.api.identity.data.SMSVerification;
import com.obvefen.core.CoreUtils;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;

public class CoreSMSVerification implements SMSVerification {
  private String id;
  private String status;
  private String mode;

  // No specifices for this content at the moment.
  private final Map extras;

  public CoreSMSVerification(Map params) {
    // id goes through CoreUtils.asString, while status and mode are cast, so a non-string value
    // throws ClassCastException.
    id = CoreUtils.asString(params.remove("id"));
    status = (String) params.remove("status");
    mode = (String) params.remove("mode");
    extras = Collections.unmodifiableMap(params);
  }

  @Override
  public String getId() {
    return id;
  }

  @Override
  public SMSVerificationStatus getStatus() {
    return statusFromString(status);
  }

  @Override
  public String getMode() {
    return mode;
  }

  @Override
  public boolean isValid() {
    // Matches only the exact lowercase "valid", the same string getStatus maps to VALID.
    return (status != null && status.equals("valid"));

  }

  @Override
  public String toString() {
    return String.format(Locale.US, "ID: %s, Status: %s, Type: %s", id, stringFromStatus(getStatus()), mode);
  }

  /**
   * Null or an unlisted string gives UNKNOWN; for example "pending" gives PENDING.
   */
  private SMSVerificationStatus statusFromString(String status) {
    if (status == null) {
      return SMSVerificationStatus.UNKNOWN;
    }
    SMSVerificationStatus smsVerificationStatus;
    switch (status) {
      case "valid":
        smsVerificationStatus = SMSVerificationStatus.VALID;
        break;
      case "invalid":
        smsVerificationStatus = SMSVerificationStatus.INVALID;
        break;
      case "pending":
        smsVerificationStatus = SMSVerificationStatus.PENDING;
        break;
      case "expired":
        smsVerificationStatus = SMSVerificationStatus.EXPIRED;
        break;
      default:
        smsVerificationStatus = SMSVerificationStatus.UNKNOWN;
    }
    return smsVerificationStatus;
  }

  /**
   * Used only by toString, so an unlisted raw status prints as "unknown".
   */
  private String stringFromStatus(SMSVerificationStatus status) {
    String smsVerificationStatus;
    switch (status) {
      case VALID:
        smsVerificationStatus = "valid";
        break;
      case INVALID:
        smsVerificationStatus = "invalid";
        break;
      case PENDING:
        smsVerificationStatus = "pending";
        break;
      case EXPIRED:
        smsVerificationStatus = "expired";
        break;
      default:
        smsVerificationStatus = "unknown";
    }
    return smsVerificationStatus;
  }

  public static SMSVerification make(Map params) {
    // Removes "verification" from the caller's map; only the outer map is checked for null.
    return ((params == null) ? null : new CoreSMSVerification((Map) params.remove("verification")));
  }
}
