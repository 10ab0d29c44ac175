/*
 * Stand-in for Realm: one default store, kept in memory for the life of the process, of the
 * objects copied into it, per class. Transactions run one at a time; one that throws leaves the
 * store as it was. An async transaction runs on a background thread and reports back on the
 * Looper of the thread that started it. A closed instance refuses queries and transactions.
 */
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Realm {
    private static final Object lock = new Object();
    private static final Map<Class<?>, List<RealmModel>> store = new HashMap<>();
    private static final ExecutorService background = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "Realm transactions");
        thread.setDaemon(true);
        return thread;
    });
    private static Context context;
    private boolean closed;

    public interface Transaction {
        void execute(Realm realm);

        interface OnSuccess {
            void onSuccess();
        }

        interface OnError {
            void onError(Throwable error);
        }
    }

    private Realm() {
    }

    public static synchronized void init(Context context) {
        Realm.context = context.getApplicationContext();
    }

    public static synchronized Realm getDefaultInstance() {
        if (context == null) {
            throw new IllegalStateException("Call Realm.init(Context) before using Realm");
        }
        return new Realm();
    }

    public void executeTransactionAsync(final Transaction transaction, final Transaction.OnSuccess onSuccess,
                                        final Transaction.OnError onError) {
        checkOpen();
        final Handler caller = new Handler(Looper.myLooper());
        background.execute(new Runnable() {
            @Override
            public void run() {
                final Throwable failure = executeTransaction(transaction);
                caller.post(new Runnable() {
                    @Override
                    public void run() {
                        if (failure == null) {
                            if (onSuccess != null) {
                                onSuccess.onSuccess();
                            }
                        } else if (onError != null) {
                            onError.onError(failure);
                        }
                    }
                });
            }
        });
    }

    /** Runs the body; when it throws, the store goes back to what it held before. */
    private Throwable executeTransaction(Transaction transaction) {
        synchronized (lock) {
            Map<Class<?>, List<RealmModel>> before = new HashMap<>();
            for (Map.Entry<Class<?>, List<RealmModel>> entry : store.entrySet()) {
                before.put(entry.getKey(), new ArrayList<>(entry.getValue()));
            }
            try {
                transaction.execute(new Realm());
                return null;
            } catch (Throwable e) {
                store.clear();
                store.putAll(before);
                return e;
            }
        }
    }

    /** Stores a copy of the object and returns that copy, which is the managed one. */
    public <E extends RealmModel> E copyToRealm(E object) {
        E copy = copyOf(object);
        synchronized (lock) {
            List<RealmModel> objects = store.get(object.getClass());
            if (objects == null) {
                objects = new ArrayList<>();
                store.put(object.getClass(), objects);
            }
            objects.add(copy);
        }
        return copy;
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(clazz);
    }

    public void close() {
        closed = true;
    }

    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed");
        }
    }

    /** The stored objects of the class, as a list of their own. */
    static List<RealmModel> objectsOf(Class<?> clazz) {
        synchronized (lock) {
            List<RealmModel> objects = store.get(clazz);
            return objects == null ? new ArrayList<RealmModel>() : new ArrayList<>(objects);
        }
    }

    /** Removes this very object from the store; false when it is not stored. */
    static boolean delete(RealmModel object) {
        synchronized (lock) {
            List<RealmModel> objects = store.get(object.getClass());
            if (objects != null) {
                for (int i = 0; i < objects.size(); i++) {
                    if (objects.get(i) == object) {
                        objects.remove(i);
                        return true;
                    }
                }
            }
            return false;
        }
    }

    @SuppressWarnings("unchecked")
    private static <E> E copyOf(E object) {
        try {
            Constructor<?> constructor = object.getClass().getDeclaredConstructor();
            constructor.setAccessible(true);
            E copy = (E) constructor.newInstance();
            for (Class<?> c = object.getClass(); c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (!Modifier.isStatic(field.getModifiers())) {
                        field.setAccessible(true);
                        field.set(copy, field.get(object));
                    }
                }
            }
            return copy;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(object.getClass().getName() + " needs a no-arg constructor", e);
        }
    }
}
