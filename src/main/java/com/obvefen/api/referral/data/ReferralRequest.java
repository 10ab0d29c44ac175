package com.obvefen.api.referral.data;

import java.util.List;

/**
 * The referrals one user sends in one go. Made with a Builder (CoreReferralRequest.Builder).
 */
public interface ReferralRequest {
    interface Builder {
        ReferralRequest build();

        Builder referrer(String referrer);

        Builder referrals(List<Referral> referrals);
    }

    /**
     * @return null when the request can be sent, otherwise what is wrong with it
     */
    String checkRequest();
}
