/*
 * Collects optional user attributes through a fluent Builder and turns them into an update object
 * that holds them in a private UserRequest. Each setter stores one value and returns the builder
 * for chaining; build() passes the builder to the constructor, which copies every field across.
 * Anything never set stays null in the request, and the request's snake_case field names match the
 * key strings in SMPUser.
 */
package com.obvefen.api.identity.data;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class SMPUserUpdate {
    /**
     * Created together with the update and filled once by the constructor; no method here changes
     * it afterwards.
     */
    private UserRequest user = new UserRequest();

    /**
     * Copies fields one to one; the profile map is passed by reference, so a later userProfile
     * call on the same builder also alters a request already built.
     */
    public SMPUserUpdate(SMPUserUpdate.Builder userUpdate) {
        this.user.external_id = userUpdate.externalId;
        this.user.email = userUpdate.email;
        this.user.gender = userUpdate.gender;
        this.user.dob = userUpdate.dob;
        this.user.zip = userUpdate.zip;
        this.user.dma = userUpdate.dma;
        this.user.state = userUpdate.state;
        this.user.country = userUpdate.country;
        this.user.locale = userUpdate.locale;
        this.user.first_name = userUpdate.firstName;
        this.user.last_name = userUpdate.lastName;
        this.user.latitude = userUpdate.latitude;
        this.user.longitude = userUpdate.longitude;
        this.user.ip_address = userUpdate.ipAddress;
        this.user.user_profile = userUpdate.userProfile;
    }

    public static class Builder {
        private String externalId;
        private String email;
        private String gender;
        private String dob;
        private String zip;
        private String dma;
        private String state;
        private String country;
        private String locale;
        private String firstName;
        private String lastName;
        /**
         * Boxed Double lets an unset coordinate stay null instead of reading as 0.0.
         */
        private Double latitude;
        private Double longitude;
        private String ipAddress;
        private Map userProfile;

        public SMPUserUpdate.Builder externalID(String externalID) {
            this.externalId = externalID;
            return this;
        }

        public SMPUserUpdate.Builder email(String email) {
            this.email = email;
            return this;
        }

        public SMPUserUpdate.Builder gender(String gender) {
            this.gender = gender;
            return this;
        }

        public SMPUserUpdate.Builder dateOfBirth(String dateOfBirth) {
            this.dob = dateOfBirth;
            return this;
        }

        public SMPUserUpdate.Builder zipCode(String zipCode) {
            this.zip = zipCode;
            return this;
        }

        public SMPUserUpdate.Builder DMA(String dma) {
            this.dma = dma;
            return this;
        }

        public SMPUserUpdate.Builder state(String state) {
            this.state = state;
            return this;
        }

        public SMPUserUpdate.Builder country(String country) {
            this.country = country;
            return this;
        }

        /**
         * Stores Locale.toString(), so Locale.US becomes "en_US"; a null locale throws
         * NullPointerException here.
         */
        public SMPUserUpdate.Builder locale(Locale locale) {
            this.locale = locale.toString();
            return this;
        }

        public SMPUserUpdate.Builder firstName(String firstName) {
            this.firstName = firstName;
            return this;
        }

        public SMPUserUpdate.Builder lastName(String lastName) {
            this.lastName = lastName;
            return this;
        }

        public SMPUserUpdate.Builder latitude(Double latitude) {
            this.latitude = latitude;
            return this;
        }

        public SMPUserUpdate.Builder longitude(Double longitude) {
            this.longitude = longitude;
            return this;
        }

        public SMPUserUpdate.Builder ipAddress(String ipAddress) {
            this.ipAddress = ipAddress;
            return this;
        }

        /**
         * Merges rather than replaces: the first non-null map creates a HashMap and each later map
         * is added with putAll, so {a=1} then {a=2, b=3} leaves {a=2, b=3}. Passing null discards
         * everything gathered so far.
         */
        public SMPUserUpdate.Builder userProfile(Map userProfile) {
            if (userProfile == null) {
                this.userProfile = userProfile;
            } else {
                if (this.userProfile == null) {
                    this.userProfile = new HashMap();
                }
                this.userProfile.putAll(userProfile);
            }
            return this;
        }

        public SMPUserUpdate build() {
            return new SMPUserUpdate(this);
        }
    }

    /**
     * A non-static inner class with a private constructor, so only code inside SMPUserUpdate can
     * create it, which here happens once per update.
     */
    class UserRequest {
        private String external_id;
        private String email;
        private String gender;
        private String dob;
        private String zip;
        private String dma;
        private String state;
        private String country;
        private String locale;
        private String first_name;
        private String last_name;
        private Double latitude;
        private Double longitude;
        private String ip_address;
        private Map user_profile;

        private UserRequest() {}
    }

}
