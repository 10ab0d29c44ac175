/*
 * Carries the referrer and the referrals to submit, assembled through Builder, and checkRequest
 * validates the list before it is sent.
 */
package com.obvefen.core.referral.data;

import com.obvefen.api.referral.data.Referral;
import com.obvefen.api.referral.data.ReferralRequest;
import com.obvefen.core.CoreUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CoreReferralRequest implements ReferralRequest {
    private final String referrer;
    private final List<Referral> referrals;

    public static class Builder implements ReferralRequest.Builder{

        private String _referrer;
        private List<Referral> _referrals;

        @Override
        public ReferralRequest build(){
            return new CoreReferralRequest(this);
        }

        @Override
        public ReferralRequest.Builder referrer(String val) {
            _referrer = val;
            return this;
        }

        @Override
        public ReferralRequest.Builder referrals(final List<Referral> val) {
            // Stores the caller's list itself, so later changes to that list appear in the built
            // request.
            _referrals = val;
            return this;
        }
    }
    public CoreReferralRequest(Builder builder) {


        referrer = builder._referrer;
        referrals = builder._referrals;
    }

    @Override
    public String checkRequest(){
        if(referrals != null && referrals.size() > 0) {
            Set<String> checkEmails = new HashSet<>();
            for(Referral referral: referrals){
                if(!CoreUtils.isNotEmpty(referral.getEmail())){
                    return "Missing email address";
                }else if(checkEmails.contains(referral.getEmail())){
                    return String.format("Duplicate email address: %s", referral.getEmail());
                }
                checkEmails.add(referral.getEmail());
            }
            return null;
        }

        return "There are no referrals in request";

    }
}
