/*
 * Callbacks for the three SMS verification requests, one per success result plus onFailure, which
 * SMSVerificationManager invokes on its handler.
 */
package com.obvefen.api.identity.sms;

import com.obvefen.api.ObveFenError;
import com.obvefen.api.identity.data.SMSVerification;
import com.obvefen.core.base.BaseManager;

public interface SMSVerificationListener extends BaseManager.Listener {

    void onSMSVerificationMessageSent(SMSVerification smsVerification);

    void onSMSVerificationCodeChecked(SMSVerification smsVerification);

    void onSMSVerificationFetched(SMSVerification smsVerification);

    void onFailure(ObveFenError obveFenError);

}
