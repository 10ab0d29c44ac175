package com.obvefen.api.identity.data;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Request for a new user, built only from a Builder like its sibling SMPUserUpdate. Its single
 * UserRequest uses snake_case field names that match the SMPUser key strings.
 */
public class SMPUserCreate {
    private UserRequest user = new UserRequest();

    public SMPUserCreate(SMPUserCreate.Builder userCreate) {
        this.user.external_id = userCreate.externalId;
        this.user.email = userCreate.email;
        this.user.first_name = userCreate.firstName;
        this.user.last_name = userCreate.lastName;
        this.user.locale = userCreate.locale;
        this.user.user_profile = userCreate.userProfile;
    }

    public static class Builder {
        private String externalId;
        private String email;
        private String firstName;
        private String lastName;
        private String locale;
        private Map userProfile;

        public SMPUserCreate.Builder externalID(String externalID) {
            this.externalId = externalID;
            return this;
        }

        public SMPUserCreate.Builder email(String email) {
            this.email = email;
            return this;
        }

        public SMPUserCreate.Builder firstName(String firstName) {
            this.firstName = firstName;
            return this;
        }

        public SMPUserCreate.Builder lastName(String lastName) {
            this.lastName = lastName;
            return this;
        }

        /**
         * Stores Locale.toString(), e.g. Locale.US becomes "en_US".
         */
        public SMPUserCreate.Builder locale(Locale locale) {
            this.locale = locale.toString();
            return this;
        }

        /**
         * Merges into the entries collected so far; the caller's map is not kept.
         */
        public SMPUserCreate.Builder userProfile(Map userProfile) {
            if (this.userProfile == null) {
                this.userProfile = new HashMap();
            }
            this.userProfile.putAll(userProfile);
            return this;
        }

        public SMPUserCreate build() {
            return new SMPUserCreate(this);
        }
    }

    class UserRequest {
        private String external_id;
        private String email;
        private String first_name;
        private String last_name;
        private String locale;
        private Map user_profile;

        private UserRequest() {}
    }
}
