package com.obvefen.api.reward;

import android.util.Log;

import com.obvefen.api.ObveFenError;
import com.obvefen.api.reward.data.offer.Offer;
import com.obvefen.api.reward.data.order.Address;
import com.obvefen.api.reward.data.order.Order;
import com.obvefen.api.reward.data.order.OrderRequest;
import com.obvefen.api.reward.data.skill.SkillChallenge;
import com.obvefen.api.reward.data.skill.SkillQuestion;
import com.obvefen.core.Session;
import com.obvefen.core.base.BaseManager;
import com.obvefen.core.reward.OffersController;
import com.obvefen.core.reward.OrdersController;
import com.obvefen.core.reward.SkillsController;
import com.obvefen.core.reward.data.order.CoreAddress;
import com.obvefen.core.reward.data.order.CoreOrderRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * An object that exposes rewards information specific to the current user and allows for the
 * playing of Skills. This object can be obtained by calling {@link ObveFen#getRewardsManager()}.
 * <p>
 * <h3>Queries</h3>
 * Any query made using this object are performed asynchronously and the results are passed into
 * the specific Listener methods.  For example, to retrieve the list of available {@link Offer offers}
 * call {@link #fetchOffers()}.  When the list of offers has been retrieved, it will be
 * passed into the {@link RewardsListener#onOffersFetched} method.
 */
public class RewardsManager extends BaseManager {
    /**
     * Caches of the latest fetch results, replaced by reference in the controller callbacks. They
     * start empty so the getters never return null before the first fetch.
     */
    private static final String TAG = "ObveFen.Reward";
    private final OffersController _offerController;
    private final OrdersController _orderController;
    private final SkillsController _skillController;

    private List<Offer> _latestOffers;
    private List<Order> _latestOrders;

    /**
     * Instances are meant to come from ObveFen. A null session makes construction fail with
     * IllegalStateException, so no manager is built without its controllers. Each controller gets
     * one of the listener fields below. Field initializers run before this body, so those fields
     * are already set when they are passed here.
     */
    public RewardsManager(Session session) {
        super();
        _latestOffers = new ArrayList<Offer>();
        _latestOrders = new ArrayList<Order>();

        if (session != null) {
            _offerController = new OffersController(_fromOfferListener);
            _orderController = new OrdersController(_fromOrderListener);
            _skillController = new SkillsController(_fromSkillsListener);
        } else {
            _offerController = null;
            _orderController = null;
            _skillController = null;

            throw new IllegalStateException("Can't call constructor.  Get from ObveFen");
        }
    }

    /*
     * Offers
     ************************************************************************************/

    /**
     * Calls back with the complete list of possible visible {@link Offer offers} for this user.
     * <p>
     * Call {@link #fetchOffers(Locale)} if you want to specify a specific locale.
     * 
     * @return {@code true} if the request for offers was submitted; otherwise, {@code false}
     */
    public boolean fetchOffers() {
        // Delegates with a null locale. How a null locale is handled is up to OffersController.
        return fetchOffers(null);
    }

    /**
     * Calls back with the complete list of possible visible {@link Offer offers} for this user.
     *
     * @param locale The locale to base the localized content for the offers, or {@code null}.
     * @return {@code true} if the request for offers was submitted; otherwise, {@code false}
     */
    public boolean fetchOffers(Locale locale) {
        // This guard and the ones like it report a missing controller by logging and returning
        // false instead of throwing.
        if (_offerController == null) {
            Log.e(TAG, "Failed! Please make sure to get rewards manager from ObveFen class.");
            return false;
        }

        // This only submits the request; results arrive later through _fromOfferListener. A true
        // result means the request was submitted, not that it succeeded.
        _offerController.fetchOffers(locale);
        return true;
    }

    /**
     * Retrieves the latest list of any available offers.
     *
     * @return the latest list of any available offers
     */
    public List<Offer> getOffers() {
        // When userIsChanged() is true the cache is replaced by an empty list first (the list the
        // listener was given stays as it was), so this returns an empty list until the next
        // fetchOffers result arrives.
        if (userIsChanged()) {
            _latestOffers = new ArrayList<Offer>();
        }
        // This is a read-only view of the cache, and writes through it throw
        // UnsupportedOperationException.
        return Collections.unmodifiableList(_latestOffers);
    }

    /*
     * Orders
     ************************************************************************************/

    /**
     * Calls back with all Orders on file for this User.
     * 
     * @return {@code true} if the request for the orders was submitted; otherwise, {@code false}
     */
    public boolean fetchOrders() {
        if (_orderController == null) {
            Log.e(TAG, "Failed! Please make sure to get rewards manager from ObveFen class.");
            return false;
        }

        _orderController.fetchOrders();
        return true;
    }

    /**
     * Retrieves the latest list of the current user's orders.
     *
     * @return the latest list of the current user's orders
     */
    public List<Order> getOrders() {
        // Same rule as getOffers: when userIsChanged() is true the cache is replaced by an empty
        // list before the read-only view is returned.
        if (userIsChanged()) {
            _latestOrders = new ArrayList<Order>();
        }
        return Collections.unmodifiableList(_latestOrders);
    }

    /**
     * Creates a new Address Builder.
     * 
     * @return A new Address Builder to create a new Address.
     */
    public static Address.Builder addressBuilder() {
        // Static, so a builder can be made without a manager instance. The caller only sees the
        // public Address.Builder type.
        return new CoreAddress.Builder();
    }

    /**
     * Creates a new OrderRequest.Builder and sets the id and quantity of the product.
     * 
     * @param id ID of the Product.
     * @param quantity Quantity of the product to order.
     * @return A new OrderRequest.Builder to create a new OrderRequest.
     */
    public static OrderRequest.Builder orderRequestBuilder(String id, int quantity) {
        // The id and quantity are not checked here; they are passed straight to the builder.
        return new CoreOrderRequest.Builder(id, quantity);
    }

    /**
     * Creates and submits a new {@link Order order} to fetch the product associated with an offer.
     * <p>
     * The provided {@link Order order request} specifies the details for the order.
     * 
     * @param orderRequest The information used to build and submit the order
     * @return {@code true} if the request for the order was submitted; otherwise, {@code false}
     */
    public boolean placeOrder(OrderRequest orderRequest) {
        if (_orderController == null) {
            Log.e(TAG, "Failed! Please make sure to get rewards manager from ObveFen class.");
            return false;
        }
        // A null request is rejected with false before it reaches the controller.
        if (orderRequest == null) {
            Log.e(TAG, "Failed! Please make sure to create OrderRequest first.");
            return false;
        }
        _orderController.placeOrder(orderRequest);
        return true;
    }

    /*
     * Skill
     ************************************************************************************/

    /**
     * Calls back with a SkillQuestion.
     *
     * @return {@code true} if the request for the question was submitted; otherwise, {@code false}
     */
    public boolean fetchSkillQuestion() {
        if (_skillController == null) {
            Log.e(TAG, "Failed! Please make sure to get rewards manager from ObveFen class.");
            return false;
        }

        _skillController.fetchSkillQuestion();
        return true;
    }

    /**
     * Calls back with a SkillChallenge to represent a correct or incorrect answer to a question.
     *
     * @param offerId The ID of the offer associated with this question
     * @param questionId The ID of the question to which we are responding
     * @param answer The answer to the question at issue
     * @return {@code true} if the request for the question was submitted; otherwise, {@code false}
     */
    public boolean answerSkillQuestion(String offerId, String questionId, String answer) {
        if (_skillController == null) {
            Log.e(TAG, "Failed! Please make sure to get rewards manager from ObveFen class.");
            return false;
        }
        // Checks run in order, and the first failure logs and returns false. Empty strings are
        // rejected the same as null, so the controller only ever gets three non-empty values.
        if (offerId == null || offerId.isEmpty()) {
            Log.e(TAG, "Failed! Please make sure to provide valid offer ID.");
            return false;
        } else if (questionId == null || questionId.isEmpty()) {
            Log.e(TAG, "Failed! Please make sure to provide valid question ID.");
            return false;
        } else if (answer == null || answer.isEmpty()) {
            Log.e(TAG, "Failed! Please make sure to provide answer for the question.");
            return false;
        }

        _skillController.answerSkillQuestion(offerId, questionId, answer);
        return true;
    }

    @Override
    public void onFailure(final ObveFenError error) {
        // Callbacks are posted through handler rather than called directly, so developer listeners
        // run on that handler's thread after this method returns.
        handler.post(new Runnable() {

            @Override
            public void run() {
                // The callback is dropped when no listener is set or get() yields null. The
                // registered listener must implement RewardsListener, or the cast throws
                // ClassCastException.
                if (_developerListener != null && _developerListener.get() != null) {
                    ((RewardsListener) _developerListener.get()).onFailure(error);
                }
            }
        });
    }

    /*
     * OffersListener
     ************************************************************************************/

    final private OffersController.FromOfferController _fromOfferListener = new OffersController.FromOfferController() {

        @Override
        public void onFailure(final ObveFenError error) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    if (_developerListener != null && _developerListener.get() != null) {
                        ((RewardsListener) _developerListener.get()).onFailure(error);
                    }
                }
            });
        }

        @Override
        public void onOfferFetched(final List<Offer> offers) {
            // The cache and updateUserID() are set before posting, so getOffers() called from
            // inside onOffersFetched already sees this list. updateUserID() runs with each cache
            // replacement, and the getters clear the cache when userIsChanged() is true. Both caches
            // share that one owner, so a new user's result also drops the previous user's orders.
            if (userIsChanged()) {
                _latestOrders = new ArrayList<Order>();
            }
            _latestOffers = offers;
            updateUserID();
            handler.post(new Runnable() {

                @Override
                public void run() {
                    if (_developerListener != null && _developerListener.get() != null) {
                        ((RewardsListener) _developerListener.get()).onOffersFetched(Collections.unmodifiableList(offers));
                    }
                }
            });
        }
    };

    /*
     * OrdersListener
     ************************************************************************************/

    final private OrdersController.FromOrderController _fromOrderListener = new OrdersController.FromOrderController() {

        // A placed order is not added to _latestOrders. getOrders() only reflects it after the
        // next fetchOrders() result.
        @Override
        public void onOrdered(final Order order) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    if (_developerListener != null && _developerListener.get() != null) {
                        ((RewardsListener) _developerListener.get()).onOrderPlaced(order);
                    }
                }
            });
        }

        @Override
        public void onOrderFetched(final List<Order> orders) {
            // Same order as onOfferFetched: the cache and user ID are updated before the listener
            // is posted. A new user's orders also drop the previous user's offers.
            if (userIsChanged()) {
                _latestOffers = new ArrayList<Offer>();
            }
            _latestOrders = orders;
            updateUserID();
            handler.post(new Runnable() {

                @Override
                public void run() {
                    if (_developerListener != null && _developerListener.get() != null) {
                        ((RewardsListener) _developerListener.get()).onOrdersFetched(Collections.unmodifiableList(orders));
                    }
                }
            });
        }

        @Override
        public void onFailure(final ObveFenError error) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    if (_developerListener != null && _developerListener.get() != null) {
                        ((RewardsListener) _developerListener.get()).onFailure(error);
                    }
                }
            });
        }
    };

    /*
     * SkillsListener
     ************************************************************************************/

    SkillsController.FromSkillsController _fromSkillsListener = new SkillsController.FromSkillsController() {

        @Override
        public void onFailure(final ObveFenError error) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    if (_developerListener != null && _developerListener.get() != null) {
                        ((RewardsListener) _developerListener.get()).onFailure(error);
                    }
                }
            });
        }

        @Override
        public void onQuestionAnswered(final SkillChallenge skillChallenge) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    if (_developerListener != null && _developerListener.get() != null) {
                        ((RewardsListener) _developerListener.get()).onSkillQuestionAnswered(skillChallenge);
                    }
                }
            });
        }

        // Questions and challenges are not cached; they reach the developer only through the
        // posted callback.
        @Override
        public void onSkillsFetched(final SkillQuestion skillQuestion) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    if (_developerListener != null && _developerListener.get() != null) {
                        ((RewardsListener) _developerListener.get()).onSkillQuestionFetched(skillQuestion);
                    }
                }
            });
        }
    };
}
