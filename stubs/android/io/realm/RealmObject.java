/*
 * Stand-in for Realm's RealmObject: the base of stored classes. Only an object kept in the store
 * (what copyToRealm returns) can be deleted from it.
 */
package io.realm;

public abstract class RealmObject implements RealmModel {

    public final void deleteFromRealm() {
        if (!Realm.delete(this)) {
            throw new IllegalStateException("Only an object stored in the Realm can be deleted from it");
        }
    }
}
