package com.obvefen.api.reward;

import com.obvefen.api.ObveFenError;
import com.obvefen.api.reward.data.offer.Offer;
import com.obvefen.api.reward.data.order.Order;
import com.obvefen.api.reward.data.skill.SkillChallenge;
import com.obvefen.api.reward.data.skill.SkillQuestion;
import com.obvefen.core.base.BaseManager;

import java.util.List;

/**
 * A {@link RewardsManager} generated class.  After calling any one of the {@link RewardsManager} methods
 * control will be passed back through this listener interface.
 */
public interface RewardsListener extends BaseManager.DeveloperListener {

    /**
     * Called when the list of current {@link Offer Offers} have been fetched.
     *
     * @param offers the list of current offers
     */
    public void onOffersFetched(List<Offer> offers);

    /**
     * Called when the list of the user's orders have been fetched.
     *
     * @param orders the list of orders currently in the system for this user
     */
    public void onOrdersFetched(List<Order> orders);

    /**
     * Called when an order has been successfully placed.
     *
     * @param order the confirmation for the placed order
     */
    public void onOrderPlaced(Order order);

    /**
     * Called when a skill question has been fetched.
     *
     * @param question the fetched SkillQuestion
     */
    public void onSkillQuestionFetched(SkillQuestion question);

    /**
     * Called after a question was answered and sent back for the user's response.
     *
     * @param challenge the result of the challenge
     */
    public void onSkillQuestionAnswered(SkillChallenge challenge);

    /**
     * Called when an error occurs executing the asynchronous method.
     *
     * @param error any errors encountered
     */
    public void onFailure(ObveFenError error);
}
