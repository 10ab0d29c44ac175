/*
 * Stand-in for Google Play Services' Api: a service a GoogleApiClient asks for.
 */
package com.google.android.gms.common.api;

public final class Api {
}
