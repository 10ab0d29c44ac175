/*
 * Keeps the app's OAuth base URL and client ID behind a lazily built singleton, loading them from
 * the Vault under the OAuth-defaults class and saving them back there. A response carrying an
 * "oauth" object replaces both values in memory and in storage. The nested OauthToken converts a
 * token map to fields and back, and reads, overwrites or clears the stored token through the same
 * Vault. It reaches the context through OauthWrapper.instance(), so that call must be able to
 * build or return the singleton first.
 */
package com.obvefen.core.identity.util;

import android.content.Context;

import com.obvefen.core.CoreUtils;
import com.obvefen.core.Session;
import com.obvefen.json.JsonWrapper;

import java.util.HashMap;
import java.util.Map;

public class OauthWrapper {
    private static OauthWrapper singleton;
    private static final String kOauthURL="kOauthURL";
    private static final String kOauthClientID="kOauthClientID";
    private final Context appContext;
    /**
     * Holds the two values under kOauthURL and kOauthClientID; it is null when the vault held
     * nothing or could not decode it, and then baseURL and clientID return null.
     */
    private Map<String,String> info;

    public static OauthWrapper instance(){
        return instance(Session.getInstance().getApplicationContext());
    }

    public OauthWrapper(Context con){
        appContext=con;
        info=Vault.instance(appContext).readMap(Vault.SMVaultClass.SMVaultClassOAuthDefaults);
    }

     /**
      * Leaves the current values untouched when the response or its "oauth" child is missing.
      */
     public void vaultOauthFromResponse(JsonWrapper respJsonWrapper){
         JsonWrapper json;
         if (respJsonWrapper!=null
             && (json=respJsonWrapper.getChild("oauth"))!=null
         ) {
             // Builds a new map instead of editing the old one, so the in-memory values and the
             // saved copy hold exactly these two keys.
             info = new HashMap<String, String>() {{
                 put(kOauthURL, json.getString("base_url"));
                 put(kOauthClientID, json.getString("client_id"));
             }};

             Vault.instance(appContext).saveMap(Vault.SMVaultClass.SMVaultClassOAuthDefaults, info);
         }
     }

    /**
     * The first non-null context builds the shared instance and later contexts are ignored; a null
     * context before that returns null.
     */
    public static OauthWrapper instance(Context con){
        if (singleton==null && con!=null){
            singleton=new OauthWrapper(con);
        }

        return singleton;
    }

    public String baseURL(){
        String ans=null;
        if (info!=null){
            ans=info.get(kOauthURL);
        }

        return ans;
    }

    public String clientID(){
        String ans=null;
        if (info!=null){
            ans=info.get(kOauthClientID);
        }

        return ans;
    }

    public static class OauthToken {
        public final String access_token;
        private final String token_type;
        private final Integer created_at;
        private final Integer expires_in;
        private final String refresh_token;
        private final String scope;
        private final String id_token;

        /**
         * Removes each known key from the passed map, so the caller's map is left with only the
         * keys not read here; a missing string key gives a null field.
         */
        public OauthToken(Map m){
            access_token=(String)m.remove("access_token");
            token_type=(String)m.remove("token_type");
            created_at=CoreUtils.asInt(m.remove("created_at"),0);
            expires_in=CoreUtils.asInt(m.remove("expires_in"),0);
            refresh_token=(String)m.remove("refresh_token");
            scope=(String)m.remove("scope");
            id_token=(String)m.remove("id_token");
        }

        /**
         * A null map becomes an empty one, so every string field ends up null instead of the
         * constructor failing.
         */
        public static OauthToken make(Map m){
            if (m==null){
                m=new HashMap();
            }

            return new OauthToken(m);
        }

        public Map toMap(){
            final OauthToken oauthToken=this;
            return new HashMap(){{
                put("access_token",oauthToken.access_token);
                put("token_type",oauthToken.token_type);
                put("created_at",oauthToken.created_at);
                put("expires_in",oauthToken.expires_in);
                put("refresh_token",oauthToken.refresh_token);
                put("scope",oauthToken.scope);
                put("id_token",oauthToken.id_token);
            }};
        }

        public static OauthToken getToken(){
            // Returns null when nothing is stored for the token class; otherwise the map Gson
            // parsed from storage is consumed by the constructor.
            Map map=Vault.instance(OauthWrapper.instance().appContext).readMap(Vault.SMVaultClass.SMVaultClassOAuthToken);
            return (map!=null)?new OauthToken(map):null;
        }

        /**
         * Overwrites any token already saved, since the vault keeps one value per class.
         */
        public void replaceToken(){
            Vault.instance(OauthWrapper.instance().appContext).saveMap(Vault.SMVaultClass.SMVaultClassOAuthToken,toMap());
        }

        public void remove(){
            Vault.instance(OauthWrapper.instance().appContext).remove(Vault.SMVaultClass.SMVaultClassOAuthToken);
        }
    }
}
