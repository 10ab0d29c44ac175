package com.obvefen.core.base;

import com.google.gson.Gson;
import com.obvefen.api.ObveFenError;
import com.obvefen.core.Session;
import com.obvefen.net.http.HttpResponse;
import com.obvefen.net.s2s.RequestBuilder;
import com.obvefen.net.s2s.RequestProcessor;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

/**
 * Base of the controllers that talk to the platform. Each registers itself with the shared
 * RequestProcessor under its class, so the requests it queues come back to it; a second instance
 * of the same class takes over its answers.
 */
public class ApiController implements RequestProcessor.RequestCallback {

    /** Interface for the manager that receives a controller's results. */
    public interface ControllerListener {
        void onFailure(ObveFenError error);
    }

    protected final WeakReference<ControllerListener> _managerListener;
    protected Gson _gson = new Gson();
    private String _userID;

    public ApiController(ControllerListener listener) {
        _managerListener = new WeakReference<ControllerListener>(listener);
        _userID = Session.getSession().getUserID();
        RequestProcessor.getInstance().registerCallback(getClass(), this);
    }

    protected boolean getHttp(RequestProcessor.RequestTarget target, Object data) {
        RequestProcessor.getInstance().get(target, getClass(), data);
        return true;
    }

    protected boolean putHttp(RequestProcessor.RequestTarget target, Object data) {
        RequestProcessor.getInstance().put(target, getClass(), data);
        return true;
    }

    protected boolean postHttp(RequestProcessor.RequestTarget target, Object data) {
        RequestProcessor.getInstance().post(target, getClass(), data, null, null);
        return true;
    }

    protected boolean deleteHttp(RequestProcessor.RequestTarget target, Object data) {
        RequestProcessor.getInstance().delete(target, getClass(), data);
        return true;
    }

    /**
     * Records the signed-in user that the cached results belong to.
     */
    public void updateUserID() {
        _userID = Session.getSession().getUserID();
    }

    public boolean userIsChanged() {
        String current = Session.getSession().getUserID();
        return current == null ? _userID != null : !current.equals(_userID);
    }

    @Override
    public boolean isCompleteOk(RequestProcessor.RequestTarget target, HttpResponse response, Throwable ex,
                                int status, Map<String, List<String>> headers, Map params) {
        return response != null;
    }

    @Override
    public void onComplete(RequestProcessor.RequestTarget target, HttpResponse response, Throwable err,
                           int status, Map<String, List<String>> headers, Map params) {
    }

    @Override
    public void baseURL(RequestBuilder builder) {
    }

    @Override
    public void onRequestFailed(ObveFenError error, Object data) {
        ControllerListener listener = _managerListener.get();
        if (listener != null) {
            listener.onFailure(error);
        }
    }
}
