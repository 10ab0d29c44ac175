package io.realm;

/**
 * Stand-in for Realm's RealmModel: marks a class whose objects the Realm stand-in stores.
 */
public interface RealmModel {
}
