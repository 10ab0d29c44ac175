/*
 * Wraps a parsed org.json JSONObject so callers read and write members without handling
 * JSONException. Reads return null, 0 or false when a member is missing or has the wrong type, and
 * writes that the library rejects are dropped after logging. Arrays are copied into typed Java
 * arrays by toArray, which wraps nested objects when asked for JsonWrapper elements.
 */
package com.obvefen.json;

import android.util.Log;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Thin wrapper over an org.json JSONObject whose getters return defaults or null instead of
 * throwing JSONException. Failures are logged under the ObveFen.JSON tag when that level is
 * enabled.
 */
public class JsonWrapper {

    /**
     * Every getter and put works on this one object, so changes through put or getJsonObject show
     * in all later reads.
     */
    private final JSONObject json;

    private JsonWrapper(JSONObject jsonObj) {
        json = jsonObj;
    }

    /**
     * Returns null both for null text and for text that is not a JSON object, so callers must
     * check the result before use.
     */
    public static JsonWrapper parse(String text) {
        JsonWrapper val = null;
        if (text != null) {
            try {
                val = new JsonWrapper(new JSONObject(text));
            } catch (JSONException e) {
                if (Log.isLoggable("ObveFen.JSON", Log.DEBUG)) {
                    Log.d("ObveFen.JSON", e.toString());
                }
            }
        }
        return val;
    }

    public static JsonWrapper createEmpty() {
        return new JsonWrapper(new JSONObject());
    }

    /**
     * The null fallback lets callers tell a missing member apart from an empty string.
     */
    public final String getString(String name) {
        return json.optString(name, null);
    }

    /**
     * Returns null when the member is missing or is not an object; only the missing case skips the
     * error log.
     */
    public final JsonWrapper getChild(String name) {
        JsonWrapper sub = null;
        try {
            sub = new JsonWrapper(json.getJSONObject(name));
        } catch (JSONException e) {
            // A missing member is not logged as an error
            if (Log.isLoggable("ObveFen.JSON", Log.ERROR) && !e.toString().toLowerCase().contains("No value for".toLowerCase())) {
                Log.e("ObveFen.JSON", e.toString());
            }
        }
        return sub;
    }

    /**
     * optInt gives 0 for a missing or non-numeric member, the same as a stored 0; use has() to
     * tell them apart.
     */
    public final int getInt(String name) {
        return json.optInt(name);
    }

    public final long getLong(String name) {
        return json.optLong(name);
    }

    /**
     * Returns null when the member is missing, is not an array, or has elements of the wrong type.
     */
    public final <T> T[] getArray(String name, Class<T> clazz) {
        T[] arr = null;
        try {
            JSONArray inner = json.getJSONArray(name);
            arr = toArray(inner, clazz);
        } catch (JSONException e) {
            if (Log.isLoggable("ObveFen.JSON", Log.ERROR)) {
                Log.e("ObveFen.JSON", e.toString());
            }
        }
        return arr;
    }

    /**
     * Any failure yields null rather than a partial array. For clazz String and elements [1, "a"],
     * the Integer cannot be stored in a String[], so toArray throws ArrayStoreException, the
     * Throwable catch logs it, and null is returned. An empty array gives a zero-length array.
     */
    @SuppressWarnings("unchecked")
    private static <T> T[] toArray(JSONArray jsonArray, Class<T> clazz) {
        T[] arr = null;
        try {
            List<T> list = new ArrayList<T>();
            int len = jsonArray.length();

            for (int i = 0; i < len; i++) {
                Object obj = jsonArray.get(i);

                // Nested objects are wrapped when wrappers are requested
                if (clazz == JsonWrapper.class && obj instanceof JSONObject) {
                    // The nested object is written back out as text and parsed again, so the
                    // wrapper holds a separate copy rather than the array's own object.
                    obj = JsonWrapper.parse(obj.toString());
                }

                list.add((T) obj);
            }

            T[] newArr = (T[]) Array.newInstance(clazz, 0);
            arr = list.toArray(newArr);

        } catch (Throwable ex) {
            if (Log.isLoggable("ObveFen.JSON", Log.ERROR)) {
                Log.e("ObveFen.JSON", ex.toString());
            }
        }

        return arr;
    }

    public final boolean getBoolean(String name) {
        return json.optBoolean(name);
    }

    public final Object getObject(String name) {
        return json.opt(name);
    }

    public final Object getJsonArray(String name) {
        return json.optJSONArray(name);
    }

    public final boolean has(String name) {
        return json.has(name);
    }

    public final void put(String name, String value) {
        try {
            json.put(name, value);
        } catch (JSONException e) {
            if (Log.isLoggable("ObveFen.JSON", Log.ERROR)) {
                Log.e("ObveFen.JSON", e.toString());
            }
        }
    }

    /**
     * A JsonWrapper value is unwrapped to its inner object, which is stored by reference, so later
     * puts on that wrapper also change this one.
     */
    public final void put(String name, Object value) {
        try {
            if (value instanceof JsonWrapper) {
                json.put(name, ((JsonWrapper) value).json);
            } else {
                json.put(name, value);
            }
        } catch (JSONException e) {
            if (Log.isLoggable("ObveFen.JSON", Log.ERROR)) {
                Log.e("ObveFen.JSON", e.toString());
            }
        }
    }

    public final void put(String name, int value) {
        try {
            json.put(name, value);
        } catch (JSONException e) {
            if (Log.isLoggable("ObveFen.JSON", Log.ERROR)) {
                Log.e("ObveFen.JSON", e.toString());
            }
        }
    }

    public final void put(String name, boolean value) {
        try {
            json.put(name, value);
        } catch (JSONException e) {
            if (Log.isLoggable("ObveFen.JSON", Log.ERROR)) {
                Log.e("ObveFen.JSON", e.toString());
            }
        }
    }

    public final void put(String name, long value) {
        try {
            json.put(name, value);
        } catch (JSONException e) {
            if (Log.isLoggable("ObveFen.JSON", Log.ERROR)) {
                Log.e("ObveFen.JSON", e.toString());
            }
        }
    }

    /**
     * The float is widened to double; a NaN or infinite value is rejected by the library, logged,
     * and not stored.
     */
    public final void put(String name, float value) {
        try {
            json.put(name, value);
        } catch (JSONException e) {
            if (Log.isLoggable("ObveFen.JSON", Log.ERROR)) {
                Log.e("ObveFen.JSON", e.toString());
            }
        }
    }

    /**
     * names() is null for an object with no members, and toArray then catches the resulting
     * exception, so this returns null rather than an empty array.
     */
    public final String[] getNames() {
        return toArray(json.names(), String.class);
    }

    public final JSONObject getJsonObject() {
        return json;
    }

    /**
     * @return JSON text of the wrapped object
     */
    @Override
    public String toString() {
        return json.toString();
    }

    /**
     * True both for a missing member and for one holding JSON null.
     */
    public final boolean isNull(String name) {
        return json.isNull(name);
    }

    public final Iterator<String> keys() {
        return json.keys();
    }

}
