/*
 * Stand-in for Realm's RealmQuery: stored objects of one class whose fields equal all the given
 * values. A field is read through the model's proxy accessor realmGet$field, as Realm's own
 * classes do.
 */
package io.realm;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

public class RealmQuery<E extends RealmModel> {
    private final Class<E> clazz;
    private final Map<String, String> conditions = new LinkedHashMap<>();

    RealmQuery(Class<E> clazz) {
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        conditions.put(fieldName, value);
        return this;
    }

    /** The first stored object that matches, or null when none does. */
    public E findFirst() {
        for (RealmModel object : Realm.objectsOf(clazz)) {
            if (matches(object)) {
                return clazz.cast(object);
            }
        }
        return null;
    }

    private boolean matches(RealmModel object) {
        for (Map.Entry<String, String> condition : conditions.entrySet()) {
            Object actual;
            try {
                Method getter = object.getClass().getMethod("realmGet$" + condition.getKey());
                actual = getter.invoke(object);
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("Field '" + condition.getKey() + "' does not exist on "
                        + clazz.getSimpleName(), e);
            }
            if (condition.getValue() == null ? actual != null : !condition.getValue().equals(actual)) {
                return false;
            }
        }
        return true;
    }
}
