package com.obvefen.api.referral.data;

import com.obvefen.api.ObveFenError;

/**
 * A referral the platform refused, with the reason.
 */
public interface ReferralError {
    ObveFenError getError();

    Referral getReferral();
}
