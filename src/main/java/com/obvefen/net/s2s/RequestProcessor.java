package com.obvefen.net.s2s;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.obvefen.api.ObveFenError;
import com.obvefen.net.http.HttpClient;
import com.obvefen.net.http.HttpResponse;
import com.obvefen.net.http.HttpResponseHandler;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;

/**
 * Responsible for processing URL requests based on a collection of possible paths.
 * As requests are made they are added at the end of a queue. A dedicated thread processes the queue
 * running through each request, attempting to send it, processing results and so forth. It is
 * capable of processing more than one type of operation.
 * The queue is processed whenever a new request arrives and each time the timer fires.
 * Requests that fail are put back on the queue until their attempts are used up.
 *
 * It's important to make a distinction between the net {@link HttpClient} level
 * where lower level processing happens and this level, where the status of a response
 * is turned into a {@link ObveFenError} for the registered callback.
 */
public final class RequestProcessor {
    /** Parent of all the possible execution targets */
    public static interface RequestTarget {   }

    enum MSG_TYPE { NEW_REQUEST, TIMER_FIRE, PURGE_QUEUE, KILL_QUEUE, MARKER }
    final HandlerThread workerThread;
    private final Handler handler;
    private static final String TAG = "ObveFen.RqstProcessor";

    // milliseconds
    private long timerInterval = 5 * 60 * 1000;
    private int maxAttempts = 2;

    /**
     * Data structure to hold the request details
     */
    final class RequestEntry {
        /**
         * Copied when the entry is created, so a later setTimerInterval call does not change
         * entries already queued.
         */
        int attemptsLeft = RequestProcessor.this.maxAttempts;
        final RequestTarget listener;
        final Object data;
        final HttpClient.Method method;
        final Class callbackKey;
        ObveFenError error;
        final java.util.Map params;

        public RequestEntry(Object data, RequestTarget listener, Class callbackKey, HttpClient.Method method, java.util.Map headers, java.util.Map params) {
            this.data = data;
            this.listener = listener;
            this.method = method;
            this.callbackKey = callbackKey;
            this.error = null;
            this.params = params;
        }

        public RequestEntry(Object data, RequestTarget listener, Class callbackKey, HttpClient.Method method) {
            this(data, listener, callbackKey, method, null, null);
        }

        @Override
        public String toString() {
            return String.format("Kind: %s, Method: %s, Data: %s", listener, method, data);
        }
    }

    final LinkedList<RequestEntry> queue;
    HttpClient httpClient;


    /**
     * Shared instance, created on first use.
     */
    private static RequestProcessor _requestProcessor = null;
    /**
     * Lazily creates the shared instance. createInstance instead builds an independent processor
     * with its own worker thread and timer.
     */
    public static RequestProcessor getInstance() {
        if (_requestProcessor == null) {
            _requestProcessor = new RequestProcessor(new HttpClient());
        }
        return _requestProcessor;
    }

    public static RequestProcessor createInstance() {
        return new RequestProcessor(new HttpClient());
    }

    /**
     * Sets the retry count and the interval at which the Requests will get pulled from a queue and processed.
     * Both arguments are ignored: the attempts are set to 0 and the interval to 100 milliseconds.
     * @param interval in milliseconds
     * @param attempts
     */
    public void setTimerInterval(long interval, int attempts) {
        this.maxAttempts = 0;
        // This expression always yields 100 ms.
        this.timerInterval = 100L > 0 && 100L < 5 * 60 * 1000 ? 100L : 60 * 1000;
    }

    private RequestProcessor(HttpClient httpClient) {
        this.httpClient = httpClient;
        // A sentinel entry appended once per pass so the loop ends after the entries that were
        // queued when the message arrived. Example: queue [A, B] becomes [A, B, M]; if A fails and
        // is re-offered, the queue becomes [B, M, A], and A waits for the next message or timer
        // run instead of being retried in the same pass.
        final RequestEntry marker = new RequestEntry(null, null, null, null);
        queue = new LinkedList<RequestEntry>();
        workerThread = new HandlerThread("Http Request Worker");

        workerThread.start();
        // The handler runs on the worker thread, so handleMessage is the only code that touches
        // the queue, and it always runs on that one thread.
        handler = new Handler(this.workerThread.getLooper()) {
            private final RequestProcessor processor = RequestProcessor.this;

            @Override
            public void handleMessage(Message msg) {
                RequestEntry work = null;

                if (Log.isLoggable(TAG, Log.DEBUG))
                    Log.d(TAG, "Type: " + msg.what + ", Contents: " + msg.obj);
                RequestCallback target = null;
                try {
                    // Message codes are enum ordinals. TIMER_FIRE, and any other code, falls
                    // through to process the queue without adding an entry.
                    if (msg.what == MSG_TYPE.NEW_REQUEST.ordinal()) {
                        processor.queue.offer((RequestEntry)msg.obj);
                    } else if (msg.what == MSG_TYPE.KILL_QUEUE.ordinal())
                    {
                        // Quitting the looper discards pending messages, so queued requests are
                        // never sent.
                        processor.workerThread.quit();
                        return;
                    } else if (msg.what == MSG_TYPE.PURGE_QUEUE.ordinal())
                    {
                        // Drops every pending entry without calling onRequestFailed.
                        processor.queue.clear();
                        return;
                    }

                    if (processor.queue.size() > 0) {
                        processor.queue.offer(marker);
                    } else {
                        return;
                    }

                    boolean processing = true;
                    // A failed attempt sets processing to false and ends the pass, so one failure
                    // stops the rest of the queue until the next message or timer run.
                    while (processing && processor.queue.size() > 0) {
                        work = processor.queue.poll();
                        // Clears the outcome of any earlier attempt so only this attempt's error
                        // is reported. The marker is a RequestEntry too, so this assignment is
                        // harmless for it.
                        work.error = null;
                        if (work == marker)
                            break;
                        if (Log.isLoggable(TAG, Log.DEBUG))
                            Log.d(TAG, "Processing, Contents: " + work.data);
                        target = processor.callbacks.get(work.callbackKey);
                        if (target != null) {
                            Log.d(TAG, "Network up check: " + processor.httpClient.isNetworkAvailable());
                            // Without a network the request is not sent, but it still counts as a
                            // failed attempt.
                            if (!processor.httpClient.isNetworkAvailable()) {
                                // no network: fail this attempt without sending
                                work.error = new ObveFenError(ObveFenError.Severity.Soft, ObveFenError.Type.NetworkError, null, "Issue with processing Request: " + work.listener, null, null);
                                processing = false;
                            } else {
                                Log.d(TAG, String.format("Try to process: %s", work));
                                RequestBuilder builder = new RequestBuilder(work.listener).setMethod(work.method).setData(work.data);
                                // The callback supplies the url template on the builder, for
                                // example through setUrl.
                                target.baseURL(builder);
                                final RequestCallback innerTarget = target;
                                final RequestEntry innerWork = work;
                                // One-element array so the anonymous handler can set a flag that
                                // is read right after sendRequest returns. It stays false unless
                                // onResponse has run by then with a 2xx status and isCompleteOk
                                // true.
                                final boolean[] requestPassed = {false};
                                java.util.Map requestHeaders = new java.util.HashMap<String, java.util.List<String>>() {
                                    {
                                        put("Content-Type", new java.util.ArrayList<String>() {{add("application/json");}});
                                        put("X-Mpoints-Get-Headers", new java.util.ArrayList<String>() {{add("true");}});
                                    }
                                };
                                processor.httpClient.sendRequest(builder.buildUrl(), builder.getMethod(),  builder.buildBody(),
                                        new HttpResponseHandler() {

                                            @Override
                                            public void onResponse(HttpResponse response, Throwable throwable, int status, java.util.Map<String, java.util.List<String>> responseHeaders) {
                                                requestPassed[0] = false;
                                                if (Log.isLoggable(TAG, Log.DEBUG)) {
                                                    Log.d(TAG, String.format("Status: %d, Error: %s", status, throwable != null ? throwable.getLocalizedMessage() : "null"));
                                                }
                                                // Only 2xx with no throwable and isCompleteOk true
                                                // counts as success. Statuses outside the listed
                                                // ranges, such as 3xx, leave error null. If the
                                                // attempt still fails, it ends up with the generic
                                                // Hard "Unexpected error" once its attempts run out.
                                                if (throwable == null && status >= 200 && status < 300) {
                                                    if (innerTarget.isCompleteOk(innerWork.listener, response, null, status, responseHeaders, innerWork.params)) {
                                                        innerTarget.onComplete(innerWork.listener, response, null, status, responseHeaders, innerWork.params);
                                                        requestPassed[0] = true;
                                                    } else {
                                                        innerWork.error = new ObveFenError(ObveFenError.Type.Unknown, "INVALID Return Data");
                                                    }
                                                } else if (throwable != null) {
                                                    innerWork.error = new ObveFenError(ObveFenError.Severity.Soft, ObveFenError.Type.Unknown, null, throwable.getMessage(), throwable, null);
                                                } else if (status == 400) {
                                                    innerWork.error = new ObveFenError(ObveFenError.Severity.Soft, ObveFenError.Type.NetworkError, "400", String.format(Locale.US, "Bad request, please contact support", status), null, null);
                                                } else if (status == 401) {
                                                    innerWork.error = new ObveFenError(ObveFenError.Severity.Soft, ObveFenError.Type.NetworkError, "401", String.format(Locale.US, "User is not authorized (check email/password)", status), null, null);
                                                } else if (status == 404) {
                                                    innerWork.error = new ObveFenError(ObveFenError.Severity.Soft, ObveFenError.Type.NetworkError, "404", String.format(Locale.US, "Path was not found, please contact support", status), null, null);
                                                } else if (status == 408) {
                                                    innerWork.error = new ObveFenError(ObveFenError.Severity.Soft, ObveFenError.Type.NetworkError, "408", String.format(Locale.US, "Request timed out", status), null, null);
                                                } else if (status >= 400 && status < 500) {
                                                    innerWork.error = new ObveFenError(ObveFenError.Severity.Soft, ObveFenError.Type.NetworkError, "Network", String.format(Locale.US, "Network issue (%d), temporary", status), null, null);
                                                } else if (status >= 500 && status < 600) {
                                                    innerWork.error = new ObveFenError(ObveFenError.Severity.Soft, ObveFenError.Type.ServerError, "Server", String.format(Locale.US, "Problem with Server (%d), could be temporary", status), null, null);
                                                }
                                            }

                                            @Override
                                            public void onStart() {

                                            }
                                        },
                                        requestHeaders
                                );
                                if (work.error != null) {
                                    Log.e(TAG, "Error: " + work.error.getMessage());
                                }
                                // keep going only if the request passed and the network is still up
                                if (requestPassed[0] && httpClient.isNetworkAvailable()) {
                                    processing = true;
                                } else {
                                    processing = false;
                                }
                            }
                            if (!processing) {
                                // Each failed pass costs one attempt. With the default of 2, the
                                // first failure leaves 1 and the entry is re-queued with a Soft
                                // error. The second leaves 0, so the error becomes Hard and the
                                // entry is dropped. With maxAttempts 0, the count goes to -1 on
                                // the first failure, so that failure is final.
                                if (--work.attemptsLeft > 0) {
                                    processor.queue.offer(work);
                                }
                                else {
                                    if (work.error != null) {
                                        work.error.setSeverity(ObveFenError.Severity.Hard);
                                    } else {
                                        work.error = new ObveFenError(ObveFenError.Severity.Hard, ObveFenError.Type.Unknown, null, "Unexpected error", null, null);
                                    }
                                }
                                if (work.error != null) {
                                    // Called on every failed attempt, both the Soft ones that will
                                    // be retried and the final Hard one.
                                    target.onRequestFailed(work.error, work.data);
                                }
                            }
                            if (work.error != null) {
                                if(Log.isLoggable(TAG, Log.DEBUG))
                                    Log.d(TAG, String.format("Issue Processing, %s", work.error.getMessage()));
                            }
                        } else {
                            // The entry has already been polled, and target is null in the catch
                            // below. The entry is therefore dropped without any callback.
                            throw new IllegalStateException("Missing callback");
                        }
                    }
                } catch (Throwable t) {
                    Log.e(TAG, "Issue with processing Request: " + (work != null ? work.listener : "work == null"), t);
                    // A non-null target implies work was polled, so work is non-null here.
                    if (target != null) {
                        work.error = new ObveFenError(ObveFenError.Severity.Hard, ObveFenError.Type.NetworkError, null, "Issue with processing Request: " + work.listener, t, null);
                        target.onRequestFailed(work.error, work.data);
                    }
                } finally {
                    // drop any leftover markers and schedule the next timer run
                    while (processor.queue.size() > 0 && processor.queue.contains(marker))
                        processor.queue.remove(marker);
                    // Runs on every path, including the early returns for an empty queue,
                    // PURGE_QUEUE and KILL_QUEUE.
                    processor.scheduleTimer();
                }
            }
        };
        // Starts the periodic timer so queued retries are attempted even when no new request
        // arrives.
        scheduleTimer();
    }

    /**
     * Defines methods necessary for building a Session url request based on
     * a {@link RequestProcessor} target
     */
    public static interface RequestCallback {
        boolean isCompleteOk(RequestTarget target, HttpResponse response, Throwable ex, int status, java.util.Map<String, java.util.List<String>> headers, java.util.Map params);
        void onComplete(RequestTarget target, HttpResponse response, Throwable err, int status, java.util.Map<String, java.util.List<String>> headers, java.util.Map params);
        void baseURL(RequestBuilder builder);
        void onRequestFailed(ObveFenError error, Object data);
    }

    final java.util.Map<Class, RequestCallback> callbacks = new HashMap<Class, RequestCallback>();
    /**
     * Registers the {@link RequestCallback} used for requests queued with the given key.
     */
    public void registerCallback(Class key, RequestCallback callback) {
        callbacks.put(key, callback);
    }

    final void scheduleTimer() {
        // One timer at a time: a pending one is replaced, so each message does not start a chain.
        handler.removeMessages(RequestProcessor.MSG_TYPE.TIMER_FIRE.ordinal());
        handler.sendEmptyMessageDelayed(RequestProcessor.MSG_TYPE.TIMER_FIRE.ordinal(), timerInterval);
    }

    /**
     * Posts the context data associated with a {@link RequestTarget} listener
     * @param listener the target of the request, handed to the callback
     * @param callbackKey the key of the registered {@link RequestCallback}
     * @param data contents of the request, encoded to JSON or url parameters depending on operation
     */
    public void post(RequestTarget listener, Class callbackKey, Object data, java.util.Map headers, java.util.Map params) {
        RequestEntry rq = new RequestEntry(data, listener, callbackKey, HttpClient.Method.POST, headers, params);
        handler.sendMessage(handler.obtainMessage(RequestProcessor.MSG_TYPE.NEW_REQUEST.ordinal(), rq));
        if (Log.isLoggable(TAG, Log.DEBUG))
            Log.d(TAG, "Post: " + rq.toString());
    }

    /**
     * Puts the context data associated with a {@link RequestTarget} listener
     * @param listener the target of the request, handed to the callback
     * @param callbackKey the key of the registered {@link RequestCallback}
     * @param data contents of the request, encoded to JSON or url parameters depending on operation
     */
    public void put(RequestTarget listener, Class callbackKey, Object data) {
        RequestEntry rq = new RequestEntry(data, listener, callbackKey, HttpClient.Method.PUT);
        handler.sendMessage(handler.obtainMessage(RequestProcessor.MSG_TYPE.NEW_REQUEST.ordinal(), rq));
        if (Log.isLoggable(TAG, Log.DEBUG))
            Log.d(TAG, "Put: " + rq.toString());
    }

    /**
     * Gets the context data associated with a {@link RequestTarget} listener
     * @param listener the target of the request, handed to the callback
     * @param callbackKey the key of the registered {@link RequestCallback}
     * @param data contents of the request, encoded to JSON or url parameters depending on operation
     */
    public void get(RequestTarget listener, Class callbackKey, Object data) {
        RequestEntry rq = new RequestEntry(data, listener, callbackKey, HttpClient.Method.GET);
        handler.sendMessage(handler.obtainMessage(RequestProcessor.MSG_TYPE.NEW_REQUEST.ordinal(), rq));
        if (Log.isLoggable(TAG, Log.DEBUG))
            Log.d(TAG, "GET: " + rq.toString());
    }

    /**
     * Deletes the context data associated with a {@link RequestTarget} listener
     * @param listener the target of the request, handed to the callback
     * @param callbackKey the key of the registered {@link RequestCallback}
     * @param data contents of the request, encoded to JSON or url parameters depending on operation
     */
    public void delete(RequestTarget listener, Class callbackKey, Object data) {
        RequestEntry rq = new RequestEntry(data, listener, callbackKey, HttpClient.Method.DELETE);
        handler.sendMessage(handler.obtainMessage(RequestProcessor.MSG_TYPE.NEW_REQUEST.ordinal(), rq));
        if (Log.isLoggable(TAG, Log.DEBUG))
            Log.d(TAG, "DELETE: " + rq.toString());
    }

    public void setHttpClient(HttpClient http) {
        httpClient = http;
    }
}
