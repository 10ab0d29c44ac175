package com.velsavan.zennews.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * The app's saved settings and the reader's chosen topics. init must run first, in the
 * Application, since screens read settings while they are constructed.
 */
public class SharedPreferencesUtil {
    private static final String PREFERENCES = "com.velsavan.zennews";
    private static final String SELECTED_TOPICS = "SELECTED_TOPICS";

    private static SharedPreferences preferences;

    private SharedPreferencesUtil() {
    }

    public static void init(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static boolean getSharedPreferenceBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public static void setSharedPreferenceBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    /** The saved topic names, as a new set the caller may change; empty when none were saved. */
    public static Set<String> getSelectedTopics() {
        return new HashSet<>(preferences.getStringSet(SELECTED_TOPICS, new HashSet<String>()));
    }

    public static void setSelectedTopics(Set<String> topics) {
        preferences.edit().putStringSet(SELECTED_TOPICS, new HashSet<>(topics)).apply();
    }
}
