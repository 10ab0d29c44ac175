/*
 * Sends inbox requests (fetch, bulk or single state update, create) through the base controller's
 * HTTP helpers and turns each JSON reply into a callback on a FromInboxController listener. The
 * INBOX_KINDS value sent with each request comes back in onComplete and chooses how the reply is
 * parsed. A cache of fetched messages is replaced on fetch, merged with state changes on update,
 * and emptied on read after the user changes. Connection failures go through onRequestFailed,
 * server-reported errors through Errors, and any exception while handling a reply becomes one hard
 * failure.
 */
package com.obvefen.core.inbox;

import com.obvefen.api.ObveFenError;
import com.obvefen.api.inbox.data.InboxMessage;
import com.obvefen.api.inbox.data.NewInboxMessage;
import com.obvefen.core.base.ApiController;
import com.obvefen.core.base.ResponseStatus;
import com.obvefen.core.inbox.data.CoreInboxMessage;
import com.obvefen.core.inbox.data.InboxMessageState;
import com.obvefen.net.http.HttpResponse;
import com.obvefen.net.s2s.ParamsProvider;
import com.obvefen.net.s2s.RequestBuilder;
import com.obvefen.net.s2s.RequestProcessor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class InboxController extends ApiController {
    private static final String TAG="ObveFen.InboxCtrlr";

    private List<InboxMessage> _inboxMessages=new LinkedList<InboxMessage>();

    /**
     * Clears the cache first when userIsChanged() returns true; the fetch branch calls
     * updateUserID() when it refills the cache. The returned list is a read-only view.
     */
    public List<InboxMessage> getInboxMessages(){
        if (userIsChanged()) {
            _inboxMessages.clear();
        }

        return Collections.unmodifiableList(_inboxMessages);
    }

    public InboxController(ControllerListener listener) {
        super(listener);
    }

    public void fetchInboxMessages(){
        getHttp(INBOX_KINDS.FETCH_INBOX_MESSAGES,null);
    }

    public void updateInboxMessagesState(InboxMessage.STATE_TYPES stateType,List<String> list){
        putHttp(INBOX_KINDS.UPDATE_INBOX_MESSAGES,new UpdateInboxMessages(stateType,list));
    }

    /**
     * Wraps the one id in a list, so single and bulk updates share one payload type and one reply
     * path.
     */
    public void updateInboxMessageState(InboxMessage.STATE_TYPES stateType, final String id){
        putHttp(INBOX_KINDS.UPDATE_INBOX_MESSAGE,new UpdateInboxMessages(stateType, new LinkedList<String>(){{add(id);}}));
    }

    public void createInboxMessage(NewInboxMessage action){
        postHttp(INBOX_KINDS.CREATE_INBOX_MESSAGE,action);
    }

    @Override
    public void onComplete(RequestProcessor.RequestTarget called, HttpResponse response, Throwable connectionThrowable, int httpStatus, Map<String, List<String>> headers, Map extras) {
        ControllerListener listener=null;
        // unwrap the listener so we don't get into issues
        if (_managerListener!=null && _managerListener.get()!=null){
            listener=_managerListener.get();
        }

        if (listener!=null){
            // The listener must implement FromInboxController; this cast sits outside the try, so
            // a mismatch is thrown to the caller and not reported through onFailure.
            FromInboxController handler=(FromInboxController)listener;
            try {
                // Gson returns null for empty content, which is reported as malformed JSON.
                Map sm = _gson.fromJson(response.getContent(),Map.class);
                if (sm == null) {
                    handler.onFailure(new ObveFenError(String.format(Locale.getDefault(),"Malformed Json returned: [%s]",response.getContent())));
                } else {
                    ResponseStatus rs = new ResponseStatus(sm);
                    if (rs.checkStatus()) {
                        // outer good, check for inner good
                        if (called == INBOX_KINDS.FETCH_INBOX_MESSAGES) {
                            // make returns null only for a null map and sm is non-null here, so a
                            // reply without a messages list fails inside the constructor and
                            // reaches the catch instead.
                            FetchInboxMessagesResult result = FetchInboxMessagesResult.make(sm);
                            if (result != null) {
                                updateUserID();
                                _inboxMessages = result.messages;
                                // The listener gets its own copy, so changes it makes do not touch
                                // the cache.
                                handler.onInboxMessagesFetched(new ArrayList<InboxMessage>(result.messages));
                            } else {
                                onfail(handler, rs.error, rs.errors);
                            }
                        } else if (called == INBOX_KINDS.UPDATE_INBOX_MESSAGES || called == INBOX_KINDS.UPDATE_INBOX_MESSAGE) {
                            UpdateInboxMessageResult result = UpdateInboxMessageResult.make(sm);
                            if (result != null) {
                                // Merges the reply into the cache. Example: cache [A, B, C], reply
                                // A→S, C→DELETED, D→S, where S is any non-DELETED state. A gets S
                                // and stays, B is untouched, C is dropped, and D, absent from the
                                // cache, is appended as a new CoreInboxMessage, giving [A, B, D].
                                // Each matched id is removed from newStates so that only unseen
                                // ids remain for the append loop; if the reply repeats an id, the
                                // last state wins.
                                final Map<String, InboxMessage.STATE_TYPES> newStates = new HashMap<String, InboxMessage.STATE_TYPES>();
                                for (InboxMessageState current : result.messages) {
                                    newStates.put(current.getID(), current.getState());
                                }

                                final List<InboxMessage> updatedList = new ArrayList<InboxMessage>();
                                for (InboxMessage current : _inboxMessages) {
                                    if (newStates.containsKey(current.getID())) {
                                        InboxMessage.STATE_TYPES type = newStates.get(current.getID());

                                        if (type == InboxMessage.STATE_TYPES.DELETED) {
                                            newStates.remove(current.getID());
                                        } else {
                                            // mutate and re-use current
                                            CoreInboxMessage cim = (CoreInboxMessage) current;
                                            cim.setState(type);
                                            updatedList.add(current);
                                            newStates.remove(current.getID());
                                        }
                                    } else {
                                        updatedList.add(current);
                                    }
                                }

                                // The ids left here were not in the cache; their order follows
                                // HashMap iteration, not the reply.
                                for (Map.Entry<String, InboxMessage.STATE_TYPES> m : newStates.entrySet()) {
                                    if (m.getValue() != InboxMessage.STATE_TYPES.DELETED) {
                                        updatedList.add(new CoreInboxMessage(m.getKey(), m.getValue()));
                                    }
                                }

                                _inboxMessages = updatedList;
                                // Unlike the fetch branch, the handler receives the new cache list
                                // itself.
                                handler.onInboxMessagesStateUpdated(_inboxMessages);
                            } else {
                                onfail(handler, rs.error, rs.errors);
                            }
                        } else if (called == INBOX_KINDS.CREATE_INBOX_MESSAGE) {
                            CreateInboxMessagesResult result = CreateInboxMessagesResult.make(sm);
                            if (result != null) {
                                handler.onInboxMessageCreated(result.message);
                            } else {
                                onfail(handler, rs.error, rs.errors);
                            }
                        } else {
                            // Reached when called is none of the four INBOX_KINDS.
                            handler.onFailure(new ObveFenError(String.format("Didn't get a Result: %s", response.getContent())));
                        }
                    } else {
                        // The outer status check failed; the code and message come from rs.errors,
                        // while the raw payload is rs.getRaw().
                        Errors errors = new Errors(rs.error, rs.errors);
                        handler.onFailure(new ObveFenError(ObveFenError.Type.ServerError, errors.getCode(), errors.getMessage(), rs.getRaw()));
                    }
                }
            } catch (Throwable th) {
                // Catches anything thrown while parsing or dispatching, including exceptions from
                // the handler's own success callbacks, so such a callback can be followed by
                // onFailure.
                handler.onFailure(new ObveFenError(ObveFenError.Severity.Hard, ObveFenError.Type.Unknown, null, "Inbox Message Response Failed", th,null));
            }
        }
    }

    /**
     * Used when the status passed but the result for the kind could not be built; here the raw
     * payload is the errors map or, if that is absent, the error map.
     */
    private void onfail(FromInboxController handler, Map<String, Object> err, Map<String, Object> errs) {
        Errors errors = new Errors(err,errs);
        handler.onFailure(new ObveFenError(ObveFenError.Type.ServerError, errors.getCode(), errors.getMessage(), errors.getRaw()));
    }

    @Override
    public void onRequestFailed(ObveFenError error,Object data){
        ControllerListener listener=null;
        // unwrap the listener so we don't get into issues
        if (_managerListener!=null && _managerListener.get()!=null){
            listener=_managerListener.get();
        }

        if (listener!=null){
            ((FromInboxController)listener).onFailure(error);
        }
    }

    @Override
    public void baseURL(RequestBuilder builder) {
        // Casts the target to INBOX_KINDS, so only this controller's kinds may arrive here; all
        // four share one URL template, with :host and :appid left as placeholders.
        switch((INBOX_KINDS)builder.getTarget()){
        case FETCH_INBOX_MESSAGES:
        case UPDATE_INBOX_MESSAGE:
        case UPDATE_INBOX_MESSAGES:
        case CREATE_INBOX_MESSAGE:
            builder.setUrl(":host/api/v1/apps/:appid/messages");
            break;
        }
    }

    class UpdateInboxMessage implements ParamsProvider {
        final InboxMessageState message;
        public UpdateInboxMessage(InboxMessage.STATE_TYPES stateTypes, String id) {
            message = new InboxMessageState(stateTypes, id);
        }
        @Override
        public String toParams() {
            return null;
        }
    }

    /**
     * Payload for both update kinds: one InboxMessageState per id, all with the same state; ids
     * must be non-null.
     */
    class UpdateInboxMessages {
        private final List<InboxMessageState> messages=new ArrayList<InboxMessageState>();
        public UpdateInboxMessages(InboxMessage.STATE_TYPES stateTypes, List<String> ids) {
            for (String id : ids) {
                messages.add(new InboxMessageState(stateTypes, id));
            }
        }
    }

    static class UpdateInboxMessageResult{
        private List<InboxMessageState> messages;

        /**
         * Consumes the messages entry; if it is absent, messages stays null and the update
         * branch's loop over it throws into onComplete's catch.
         */
        public UpdateInboxMessageResult(Map sm){
            if (sm.containsKey("messages")){
                messages=new LinkedList<InboxMessageState>();
                for (Map current:(List<Map>)sm.remove("messages")){
                    messages.add(InboxMessageState.make(current));
                }
            }
        }

        public static UpdateInboxMessageResult make(Map m){
            return (m==null)?null:new UpdateInboxMessageResult(m);
        }
    }

    static class CreateInboxMessagesResult{
        private final InboxMessage message;

        public CreateInboxMessagesResult(Map sm){
            message=CoreInboxMessage.make((Map)sm.remove("message"));
        }

        public static CreateInboxMessagesResult make(Map m){
            return (m==null)?null:new CreateInboxMessagesResult(m);
        }
    }

    static class FetchInboxMessagesResult{
        private List<InboxMessage> messages=new LinkedList<InboxMessage>();
        private final Map extras;
        private Map pagination;

        /**
         * Reads messages without removing it but removes pagination, so extras is a read-only view
         * of the reply that still holds messages and any other top-level keys. A null messages
         * list throws here.
         */
        public FetchInboxMessagesResult(Map sm){
            List<Map> list=(List<Map>)sm.get("messages");
            for(Map current:list){
                messages.add(CoreInboxMessage.make(current));
            }
            pagination=(Map)sm.remove("pagination");
            extras=Collections.unmodifiableMap(sm);
        }

        public static FetchInboxMessagesResult make(Map m){
            return (m==null)?null:new FetchInboxMessagesResult(m);
        }

        public List<InboxMessage> getInboxMessages(){
            return new ArrayList<InboxMessage>(messages);
        }
    }

    /**
     * Example: errors {code:"E1"} with no message gives code "E1", message "UNKNOWN issue" and
     * that map as raw; a null errors map gives both defaults and error as raw.
     */
    static class Errors{
        private final Map<String, Object> error;
        private final Map<String, Object> errors;

        public Errors(Map<String, Object> err,Map<String, Object> errs){
            error=err;
            errors=errs;
        }

        public String getCode(){
            return (errors==null||errors.get("code")==null)?"Unknown code":(String)errors.get("code");
        }

        public String getMessage(){
            return (errors==null||errors.get("message")==null)?"UNKNOWN issue":(String)errors.get("message");
        }

        public Map<String,Object> getRaw(){
            return (errors!=null)?errors:error;
        }
    }

    /**
     * Each value tags a request and is handed back as called in onComplete, where it selects the
     * parser.
     */
    public static enum INBOX_KINDS implements RequestProcessor.RequestTarget { FETCH_INBOX_MESSAGES, UPDATE_INBOX_MESSAGES, UPDATE_INBOX_MESSAGE, CREATE_INBOX_MESSAGE };

    /**
     * Callbacks the caller's listener must provide; onFailure is inherited from
     * ControllerListener.
     */
    public interface FromInboxController extends ControllerListener{
        void onInboxMessagesFetched(List<InboxMessage> inboxMessages);
        void onInboxMessageCreated(InboxMessage message);
        void onInboxMessagesStateUpdated(List<InboxMessage> inboxMessages);
    }
}
