/*
 * Lists the user's reward orders and places new ones, reporting results to a listener. fetchOrders
 * sends a GET with no data and placeOrder POSTs an OrderRequest; baseURL picks the path by HTTP
 * method, reading the order ID from the POST body. onComplete parses the JSON reply, checks it
 * with ResponseStatus and routes by target. FETCH_ORDER yields a list for onOrderFetched;
 * ORDER_REWARD yields one Order for onOrdered and then pushes the user's new point balances into
 * the Session and, when present, the UserController instance. Server errors are flattened through
 * Errors into an ObveFenError, and transport failures from onRequestFailed are forwarded
 * unchanged.
 */
package com.obvefen.core.reward;

import com.obvefen.api.ObveFenError;
import com.obvefen.api.reward.data.order.Order;
import com.obvefen.api.reward.data.order.OrderRequest;
import com.obvefen.core.Session;
import com.obvefen.core.base.ApiController;
import com.obvefen.core.base.ResponseStatus;
import com.obvefen.core.identity.UserController;
import com.obvefen.core.reward.data.order.CoreOrderResponse;
import com.obvefen.net.http.HttpResponse;
import com.obvefen.net.s2s.RequestBuilder;
import com.obvefen.net.s2s.RequestProcessor;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class OrdersController extends ApiController
{
    // Public types *******************************************************************************

    public enum ORDER_KINDS implements RequestProcessor.RequestTarget
    {
        /**
         * GET of the order list, answered through onOrderFetched.
         */
        FETCH_ORDER,
        /**
         * POST that places one order, answered through onOrdered.
         */
        ORDER_REWARD,
    }

    public interface FromOrderController extends ControllerListener
    {
        /**
         * Called with the placed order before the session and user point balances are updated.
         */
        public void onOrdered(Order order);
        public void onOrderFetched(List<Order> orders);
    }

    static class Errors
    {
        public Errors(Map<String, Object> error, Map<String, Object> errors)
        {
            this.error = error;
            this.errors = errors;
        }

        public String getCode()
        {
            // Only the errors map is consulted; a missing or null "code" yields the fixed
            // fallback.
            if (errors != null && errors.get("code") != null )
            {
                return (String) errors.get("code");
            }
            return "Unknown code";
        }

        public String getMessage()
        {
            if (errors != null)
            {
                // A top-level "message" wins; otherwise the nested "order" map's "base" and
                // "user_id" entries are combined.
                if(errors.get("message") != null)
                {
                    return (String) errors.get("message");
                }
                else if(errors.get("order") != null)
                {
                    Map orderErrors = (Map) errors.get("order");
                    String rewardErrors = "";
                    String userErrors = "";
                    // Each entry that is present contributes a labelled part; a non-String value
                    // makes its cast throw, which onComplete's catch reports as the generic order
                    // failure.
                    if(orderErrors.get("base") != null)
                    {
                        rewardErrors = String.format("Reward: %s", (String) orderErrors.get("base"));
                    }
                    if(orderErrors.get("user_id") != null)
                    {
                        userErrors = String.format("User: %s", (String) orderErrors.get("user_id"));
                    }
                    // The newline appears only when both parts are non-empty: base "out of stock"
                    // and user_id "missing" give "Reward: out of stock\nUser: missing", one alone
                    // gives just its part, and an order map with neither gives an empty string.
                    return String.format("%s%s%s", rewardErrors, (rewardErrors.length() > 0 && userErrors.length() > 0) ?"\n":"", userErrors);
                }
            }

            return "UNKNOWN issue";
        }

        /**
         * Raw payload for the ObveFenError: errors when present, otherwise error.
         */
        public Map<String,Object> getRaw() { return errors!=null ? errors : error; }

        private final Map<String, Object> error;
        private final Map<String, Object> errors;

    }

    // Public *************************************************************************************

    public void fetchOrders() { getHttp(ORDER_KINDS.FETCH_ORDER, null); }

    public void placeOrder(OrderRequest request)
    {
        // The request object travels as the POST data, and baseURL later casts it back to
        // OrderRequest to build the path, so this target needs an OrderRequest.
        postHttp(ORDER_KINDS.ORDER_REWARD, request);
    }
    // Overrides **********************************************************************************

    /** @see ApiController.baseURL */
    @Override
    public void baseURL(RequestBuilder builder)
    {
        // Methods other than POST and GET leave the builder's URL as it was.
        switch (builder.getMethod())
        {
            case POST:
                // The order ID fills the offers segment: getOrderID "42" gives
                // ":host/api/v1/apps/:appid/offers/42/orders".
                builder.setUrl(String.format(":host/api/v1/apps/:appid/offers/%s/orders",((OrderRequest)builder.getData()).getOrderID()));
                break;
            case GET:
                // This branch never reads builder data, which is why fetchOrders can pass null.
                builder.setUrl(":host/api/v1/apps/:appid/orders");
                break;
        }

    }

    @Override
    public void onComplete(RequestProcessor.RequestTarget target, HttpResponse response, Throwable throwable, int responseCode, Map<String, List<String>> headers, Map extra)
    {
        FromOrderController controller = null;
        if( _managerListener != null && _managerListener.get()!=null )
        {
            // The cast to FromOrderController is outside the try, so a listener that does not
            // implement it throws here rather than receiving onFailure.
            controller = (FromOrderController) _managerListener.get();
        }

        if( controller != null )
        {
            try
            {
                // A null parse result counts as malformed JSON and is reported with the raw body.
                Map result = _gson.fromJson(response.getContent(), Map.class);
                if( result == null )
                {
                    controller.onFailure( new ObveFenError( String.format(Locale.getDefault(), "Malformed Json returned: [%s]", response.getContent()) ) );
                }
                else
                {
                    ResponseStatus status = new ResponseStatus(result);
                    if( status.checkStatus() )
                    {
                        // Casting the target to ORDER_KINDS throws for any other target type, and
                        // that exception falls to the catch at the end.
                        switch ((ORDER_KINDS) target)
                        {
                            case FETCH_ORDER:
                                // A null from make is reported as a missing result with the body
                                // echoed.
                                CoreOrderResponse ordersResponse = CoreOrderResponse.make(result);

                                if (ordersResponse != null) {
                                    controller.onOrderFetched(ordersResponse.getOrders());
                                } else
                                {
                                    controller.onFailure(new ObveFenError(String.format("Didn't get a Result: %s", response.getContent())));
                                }
                                break;
                            case ORDER_REWARD:
                                CoreOrderResponse orderResponse = CoreOrderResponse.make(result);
                                if (orderResponse != null) {
                                    // The same response wrapper serves both targets; here the
                                    // single order is taken, and a null order gets its own failure
                                    // message.
                                    Order resultOrder = orderResponse.getOrder();
                                    if (resultOrder != null)
                                    {
                                        // The listener hears about the order first; if onOrdered
                                        // throws, the balance updates below are skipped and the
                                        // catch also calls onFailure.
                                        controller.onOrdered(resultOrder);
                                        if(resultOrder.getUser() != null)
                                        {
                                            // Balances from the order's embedded user overwrite
                                            // the session's available points.
                                            int newAvailablePoints = resultOrder.getUser().getAvailablePoints();
                                            Session.getSession().setAvailablePoints(newAvailablePoints);
                                            if(UserController.getInstance() != null)
                                            {
                                                // The current user receives a delta map keyed
                                                // "available_points" and "test_points"; this step is
                                                // skipped without error when getInstance returns
                                                // null.
                                                Map<String, Object> deltas = new HashMap<>();
                                                deltas.put("available_points", newAvailablePoints);
                                                deltas.put("test_points", resultOrder.getUser().getTestPoints());
                                                UserController.getInstance().updateCurrentUserWithDeltas(deltas);
                                            }
                                        }
                                    }
                                    else
                                    {
                                        controller.onFailure(new ObveFenError(String.format("Cannot get order from result %s", response.getContent())));
                                    }
                                } else
                                {
                                    controller.onFailure(new ObveFenError(String.format("Didn't get a Result: %s", response.getContent())));
                                }
                                break;
                        }
                    }
                    else
                    {
                        Errors errorContent = new Errors(status.error, status.errors);
                        // Server errors become a ServerError carrying the code, the flattened
                        // message and the raw error map.
                        controller.onFailure( new ObveFenError(ObveFenError.Type.ServerError, errorContent.getCode(), errorContent.getMessage(), errorContent.getRaw()));
                    }
                }
            }
            catch(Exception ignore)
            {
                // Every exception inside the try, including a cast failure in Errors or one thrown
                // by a listener callback, is reported with this one fixed message.
                controller.onFailure(new ObveFenError("Order Response Failed"));
            }
        }
    }

    @Override
    public void onRequestFailed(ObveFenError error, Object cookie)
    {
        FromOrderController controller = null;
        if( _managerListener != null && _managerListener.get()!=null )
        {
            controller = (FromOrderController) _managerListener.get();
        }

        if( controller != null )
        {
            // Transport failures pass straight through; cookie is ignored.
            controller.onFailure(error);
        }
    }

    // Inheritance ********************************************************************************

    public OrdersController(ControllerListener listener) { super(listener); }

    private final static String TAG = "ObveFen.OrderCtrlr";
}
