package com.velsavan.zennews;

import android.app.Application;

import com.obvefen.api.ObveFen;
import com.velsavan.zennews.util.SharedPreferencesUtil;

import io.realm.Realm;

/**
 * Sets up what the screens rely on before any of them is built: the preferences, the liked
 * articles' store and the marketing SDK.
 */
public class ZenNewsApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        SharedPreferencesUtil.init(this);
        Realm.init(this);
        ObveFen.getInstance().getMessageManager().setGCMSenderID(getString(R.string.gcm_sender_id));
        ObveFen.getInstance().start(this, getString(R.string.obvefen_app_id), getString(R.string.obvefen_host));
    }
}
