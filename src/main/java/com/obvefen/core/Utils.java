package com.obvefen.core;

import java.util.Locale;

public final class Utils {
    private Utils() {
    }

    /**
     * Locale.US gives "en_US"; a null locale gives null.
     */
    public static String localeToString(Locale locale) {
        return CoreUtils.formatLocale(locale);
    }
}
