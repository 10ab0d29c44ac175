package com.obvefen.core.base;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.obvefen.api.ObveFenError;
import com.obvefen.core.Session;

import java.lang.ref.WeakReference;

/**
 * Base of the public managers. Results are posted to the main thread and handed to the
 * developer's listener, which is held weakly: the app keeps it alive.
 */
public class BaseManager {
    private static final String TAG = "ObveFen.Manager";

    /** Marker of every developer listener. */
    public interface Listener {
    }

    /** Marker of the developer listeners of the commerce managers. */
    public interface DeveloperListener extends Listener {
    }

    protected final Handler handler = new Handler(Looper.getMainLooper());
    protected WeakReference<Listener> _developerListener;
    private String _userID = Session.getSession().getUserID();

    public BaseManager() {
    }

    /**
     * Sets the listener that gets this manager's results; it must be the listener type of the
     * manager (UserListener for UserManager and so on).
     */
    public void setListener(Listener listener) {
        _developerListener = listener == null ? null : new WeakReference<Listener>(listener);
    }

    public void updateUserID() {
        _userID = Session.getSession().getUserID();
    }

    public boolean userIsChanged() {
        String current = Session.getSession().getUserID();
        return current == null ? _userID != null : !current.equals(_userID);
    }

    /**
     * Managers with a listener that has onFailure override this to pass the error on.
     */
    public void onFailure(ObveFenError error) {
        Log.e(TAG, error.getMessage());
    }
}
