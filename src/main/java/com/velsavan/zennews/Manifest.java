/*
 * Exposes the app's own permission name as a string constant.
 */
package com.velsavan.zennews;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.velsavan.zennews.permission.C2D_MESSAGE";
    }
}
