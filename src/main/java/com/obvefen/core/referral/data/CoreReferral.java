/*
 * Holds one referral, built either from a map parsed out of a server reply or through Builder for
 * a referral to be sent. The map constructor takes each known key out of the map and keeps
 * whatever is left as read-only extras, so the caller's map is changed. Times and status stay as
 * the server's strings. The status text is turned into a ReferralStatus each time getStatus is
 * called.
 */
package com.obvefen.core.referral.data;

import com.obvefen.api.referral.data.Referral;
import com.obvefen.core.CoreUtils;

import java.util.Collections;
import java.util.Map;

public class CoreReferral implements Referral {
    private String id;
    private String referee;
    private String email;
    private String tel;
    private String origin;
    private String source;
    private String client_data;
    private String status;
    private String pending_at;
    private String engaged_at;
    private String registered_at;
    private String converted_at;
    private String voided_at;
    private int conversion_points;
    private Map extras;

    /**
     * Every key that is cast below must hold a String or be absent; any other type throws
     * ClassCastException here.
     */
    public CoreReferral(Map map) {
        // Gson reads JSON numbers as Double, so a numeric id would fail a String cast; the id goes
        // through CoreUtils.asString instead.
        this.id = CoreUtils.asString(map.remove("id"));
        this.referee = (String) map.remove("referee");
        this.email = (String) map.remove("email");
        this.tel = (String) map.remove("tel");
        this.origin = (String) map.remove("origin");
        this.source = (String) map.remove("source");
        this.client_data = (String) map.remove("client_data");

        this.status = (String) map.remove("status");

        this.pending_at = (String) map.remove("pending_at");
        this.engaged_at = (String) map.remove("engaged_at");
        this.registered_at = (String) map.remove("registered_at");
        this.converted_at = (String) map.remove("converted_at");
        this.voided_at = (String) map.remove("voided_at");

        // Goes through CoreUtils.asInt for the same reason, since Gson yields numbers as Double; 0
        // is passed as the fallback value.
        this.conversion_points = CoreUtils.asInt(map.remove("conversion_points"), 0);
        // unmodifiableMap wraps the same map rather than copying it. extras therefore holds
        // exactly the keys not removed above, and later changes made through the caller's map show
        // through.
        this.extras = Collections.unmodifiableMap(map);
    }

    @Override
    public String getID() {
        return this.id;
    }

    @Override
    public String getReferee() {
        return this.referee;
    }

    @Override
    public String getEmail() {
        return this.email;
    }

    @Override
    public String getPhoneNumber() {
        return this.tel;
    }

    @Override
    public String getOrigin() {
        return this.origin;
    }

    @Override
    public String getSource() {
        return this.source;
    }

    @Override
    public String getClientData() {
        return this.client_data;
    }

    @Override
    public ReferralStatus getStatus() {
        // Converted on every call rather than stored.
        return convertReferralStatus(this.status);
    }
    @Override
    public String getPendingTime() {
        return this.pending_at;
    }

    @Override
    public String getEngagedTime() {
        return this.engaged_at;
    }

    @Override
    public String getRegisteredTime() {
        return this.registered_at;
    }

    @Override
    public String getConvertedTime() {
        return this.converted_at;
    }

    @Override
    public String getVoidedTime() {
        return this.voided_at;
    }

    @Override
    public int getConversionPoints() {
        return this.conversion_points;
    }
    /**
     * Returns null for a null map instead of throwing.
     */
    public static CoreReferral make(Map map) {
        return map == null ? null : new CoreReferral(map);
    }

    //Builder model for new referrals:
    public static class Builder implements Referral.Builder{

        private String _referee;
        private String _email;
        private String _phoneNumber;
        private String _origin;
        private String _source;
        private String _clientData;


        @Override
        public Referral build(){
            return new CoreReferral(this);
        }

        @Override
        public Referral.Builder referee(String val) {
            _referee = val;
            return this;
        }

        @Override
        public Referral.Builder email(String val) {
            _email = val;
            return this;
        }

        @Override
        public Referral.Builder phoneNumber(String val) {
            _phoneNumber = val;
            return this;
        }

        @Override
        public Referral.Builder origin(String val) {
            _origin = val;
            return this;
        }

        @Override
        public Referral.Builder source(String val) {
            _source = val;
            return this;
        }

        @Override
        public Referral.Builder clientData (String val){
            _clientData = val;
            return this;
        }
    }
    /**
     * The Builder path sets only the six request fields; id, status, times and extras stay null
     * and conversion_points stays 0.
     */
    private CoreReferral(Builder builder){
        this.referee = builder._referee;
        this.email = builder._email;
        this.tel = builder._phoneNumber;
        this.origin = builder._origin;
        this.source = builder._source;
        this.client_data = builder._clientData;
    }
    /**
     * Matches the exact lower-case text. A null value, an unlisted value or a differently cased
     * one such as "Converted" yields UNKNOWN.
     */
    private ReferralStatus convertReferralStatus(String status){
        ReferralStatus referralStatus = ReferralStatus.UNKNOWN;

        if(status != null) {
            switch (status) {
                case "pending":
                    referralStatus = ReferralStatus.PENDING;
                    break;
                case "engaged":
                    referralStatus = ReferralStatus.ENGAGED;
                    break;
                case "registered":
                    referralStatus = ReferralStatus.REGISTERED;
                    break;
                case "converted":
                    referralStatus = ReferralStatus.CONVERTED;
                    break;
                case "limit_period":
                    referralStatus = ReferralStatus.LIMIT_PERIOD;
                    break;
                case "limit_lifetime":
                    referralStatus = ReferralStatus.LIMIT_LIFETIME;
                    break;
                case "voided":
                    referralStatus = ReferralStatus.VOIDED;
                    break;
                default:
                    break;
            }
        }
        return referralStatus;
    }

}
