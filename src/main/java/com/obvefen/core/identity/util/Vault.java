/*
 * Stores one map or string per SMVaultClass, each in its own private SharedPreferences file named
 * after the class, under a single key. A write turns a map into JSON with Gson, encrypts it with
 * DES keyed by the class name, then Base64-encodes it; a read reverses those steps. Failures on
 * either side are logged and swallowed, so a failed read yields null and a failed write leaves the
 * old value in place.
 */
package com.obvefen.core.identity.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.obvefen.core.Session;

import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class Vault {
    private static final String TAG="ObveFen.Vault";

    private Session _session=Session.getInstance();
    public Gson _gson = new Gson();

    /**
     * Gson parses into a HashMap with its default types, so JSON numbers come back as Double, not
     * Integer.
     */
    public Map readMap(SMVaultClass smVaultClass) {
        // if value is nil, json will be nil, and therefore this will return null, also.
        String json = readString(smVaultClass);
        Map map = _gson.fromJson(json, HashMap.class);

        return map;
    }

    public String readString(SMVaultClass smVaultClass) {
        System.out.println("readString");
            String json = null;
            try {
                // Looks in the preferences file named after the class; a class that was never
                // saved gives null here.
                String kVaultJsonSavedJson = this.appContext.getSharedPreferences(smVaultClass.toString(), Context.MODE_PRIVATE).getString(Vault.kVaultJson, null);
                if (kVaultJsonSavedJson!=null) {// if nothing is there, it will be null
                    byte[] encryptedBytes = Base64.decode(kVaultJsonSavedJson, Base64.DEFAULT);
                    // init the key
                    DESKeySpec keySpec = new DESKeySpec(classToString(smVaultClass).getBytes("UTF8"));
                    SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
                    SecretKey key = keyFactory.generateSecret(keySpec);

                    // decrypt the bytes
                    Cipher cipher = Cipher.getInstance("DES");
                    cipher.init(Cipher.DECRYPT_MODE, key);
                    byte[] decryptedBytes = null;
                    // A decryption failure, such as bad padding, is caught below and leaves json
                    // null.
                    decryptedBytes = cipher.doFinal(encryptedBytes);


                    System.out.println("readString: decrypted " + decryptedBytes.length + " bytes");
                    // Decodes with the platform default charset, matching the getBytes() call in
                    // saveString.
                    json = new String(decryptedBytes);
                }// so, no json, return nil
            } catch (Exception ex) {
                Log.e(TAG, "issue", ex);
            }

            return json;
        }

    public enum SMVaultClass{
        SMVaultClassUnknown,
        SMVaultClassOAuthDefaults,
        SMVaultClassOAuthToken;
    }
    private static final String kVaultJson = "kVaultJson";
    private static final String kVaultPrefKey = "kVaultPrefKey";
    private static Vault vault;
    private final Context appContext;

    public Vault(Context context){
        appContext=context;
    }

    /**
     * Keeps the context passed on the first call for the life of the process; later contexts are
     * ignored.
     */
    public static Vault instance(Context con){
        if (null == vault) {
            vault = new Vault(con);
        }
        return vault;
    }

    /**
     * Gson writes a null map as the text "null", so that string is encrypted and stored, and
     * reading it back gives a null map.
     */
    public void saveMap(SMVaultClass smVaultClass, Map map) {
        // if this is nil, json will be nil, and therefore stored as nil
        String json = _gson.toJson(map, Map.class);
        if (json != null) {
            saveString(smVaultClass, json);
        }
    }
    public void saveString(SMVaultClass smVaultClass, String json) {

        System.out.println("saveString");

        String kVaultJsonSavedJson = json;
        if (kVaultJsonSavedJson!=null) {// if nothing is there, it will be null
            try {
                // init the key
                DESKeySpec keySpec = new DESKeySpec(classToString(smVaultClass).getBytes("UTF8"));
                SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
                SecretKey key = keyFactory.generateSecret(keySpec);

                // encrypt the bytes
                Cipher cipher = Cipher.getInstance("DES");
                cipher.init(Cipher.ENCRYPT_MODE, key);
                byte[] encryptedBytes = null;
                encryptedBytes = cipher.doFinal(kVaultJsonSavedJson.getBytes());
                // Base64.DEFAULT may insert line breaks, and Base64.decode in readString accepts
                // them.
                String encoded = new String(Base64.encode(encryptedBytes, Base64.DEFAULT));

                // save the json to the token store
                SharedPreferences prefs=this.appContext.getSharedPreferences(smVaultClass.toString(), Context.MODE_PRIVATE);
                if (prefs!=null){
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString(kVaultJson, encoded);
                    // apply() writes to disk asynchronously: a readString right after sees the new
                    // value in memory, but a crash before the flush can lose it.
                    editor.apply();
                }
            } catch (Exception ex) {
                Log.e(TAG, "issue", ex);
            }
        }
    }

    /**
     * Clears the whole preferences file for the class, so the next read returns null.
     */
    public void remove(SMVaultClass smVaultClass){
        SharedPreferences prefs=this.appContext.getSharedPreferences(smVaultClass.toString(), Context.MODE_PRIVATE);
        if(prefs!=null){
            prefs.edit().clear().apply();
        }
    }

    /**
     * The same name serves as both the preferences file name and the key material.
     */
    private String classToString(SMVaultClass smVaultClass) {
        return smVaultClass.toString();
    }
}
