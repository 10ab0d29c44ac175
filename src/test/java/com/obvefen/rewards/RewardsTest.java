/*
 * Checks the rewards manager against the test platform: the offer catalogue, orders that spend the
 * signed-in user's points, and skill questions answered right and wrong. Every listener callback,
 * failures included, lands in the inherited events list, so answer() can return an offer list, an
 * order or an error. The server-side user record read in setUp shows the points the platform
 * keeps, and the platform's ledger shows the debits.
 */
package com.obvefen.rewards;

import com.obvefen.PlatformTestCase;
import com.obvefen.api.ObveFen;
import com.obvefen.api.ObveFenError;
import com.obvefen.api.identity.UserManager;
import com.obvefen.api.reward.RewardsListener;
import com.obvefen.api.reward.RewardsManager;
import com.obvefen.api.reward.data.offer.Offer;
import com.obvefen.api.reward.data.order.Order;
import com.obvefen.api.reward.data.skill.SkillChallenge;
import com.obvefen.api.reward.data.skill.SkillQuestion;
import com.obvefen.platform.PlatformServer;

import org.junit.Before;
import org.junit.Test;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** B12: offers, orders paid with the user's points, and skill questions against the stand-in. */
public class RewardsTest extends PlatformTestCase {
    /**
     * Errors share the events list with results, so a refused order comes back from answer() as an
     * ObveFenError.
     */
    private final RewardsListener listener = new RewardsListener() {
        public void onOffersFetched(List<Offer> offers) { events.add(offers); }
        public void onOrdersFetched(List<Order> orders) { events.add(orders); }
        public void onOrderPlaced(Order order) { events.add(order); }
        public void onSkillQuestionFetched(SkillQuestion question) { events.add(question); }
        public void onSkillQuestionAnswered(SkillChallenge challenge) { events.add(challenge); }
        public void onFailure(ObveFenError error) { events.add(error); }
    };
    private RewardsManager rewards;
    /**
     * The platform's record for the signed-in user, read live, so points() sees each change the
     * platform makes.
     */
    private Map<String, Object> user;

    @Before
    public void setUp() {
        user = platform.users.get(signIn().getID());
        rewards = ObveFen.getInstance().getRewardsManager();
        rewards.setListener(listener);
    }


    private int points() {
        // Read through Number so that whichever numeric type the record holds converts.
        return ((Number) user.get("available_points")).intValue();
    }

    @Test
    public void offersAreTheCatalogues() {
        List<Offer> offers = answer(() -> rewards.fetchOffers());
        assertEquals(3, offers.size());
        assertEquals("o2", offers.get(1).getID());
        // The fetched list is also kept by the manager.
        assertEquals(offers, rewards.getOffers());
    }

    @Test
    public void orderWithinThePointsSpendsThemAndIsListed() {
        platform.addTransaction(user, 2000, "Welcome bonus", "bonus", "test", null);
        Order order = answer(() -> rewards.placeOrder(RewardsManager.orderRequestBuilder("o2", 1).build()));
        // 2000 points were granted and 500 remain, so one o2 cost 1500, the amount of the debit
        // below; the order's user, the platform record and, after a wait, the client's current
        // user all agree.
        assertEquals(500, order.getUser().getAvailablePoints());
        assertEquals(500, points());
        await("user's points", () -> UserManager.getInstance().getCurrentUser().getAvailablePoints() == 500);
        List<Map<String, Object>> ledger = platform.ledger.get(user.get("id"));
        // The entry at index 1 is taken to be the order's debit.
        assertEquals("debit", ledger.get(1).get("transaction"));
        assertEquals(1500, ledger.get(1).get("points"));

        List<Order> orders = answer(() -> rewards.fetchOrders());
        assertEquals(1, orders.size());

        // The next user's offers do not come with the orders above.
        signIn();
        answer(() -> rewards.fetchOffers());
        assertTrue(rewards.getOrders().isEmpty());
    }

    @Test
    public void orderBeyondThePointsIsRefused() {
        platform.addTransaction(user, 1000, "Welcome bonus", "bonus", "test", null);
        ObveFenError error = answer(() -> rewards.placeOrder(RewardsManager.orderRequestBuilder("o1", 3).build()));
        assertEquals("insufficient_points", error.getCode());
        // Three o1 come to 1500, 500 each, against 1000 points; the points stay untouched and no
        // order is listed.
        assertEquals("Coffee voucher needs 1500 points, 1000 available", error.getMessage());
        assertEquals(1000, points());
        assertEquals(0, ((List<?>) answer(() -> rewards.fetchOrders())).size());
    }

    @Test
    public void skillAnswersAreJudged() {
        SkillQuestion question = answer(() -> rewards.fetchSkillQuestion());
        // The platform's record of the same question gives its text and its right answer.
        Map<String, Object> asked = PlatformServer.find(platform.catalogueList("skill_questions"), question.getID());
        assertEquals(asked.get("text"), question.getText());
        String right = (String) asked.get("answer");
        // Any choice other than the right answer serves as the wrong one; get() fails if there is
        // none.
        String wrong = question.getChoices().stream().filter(c -> !c.equals(right)).findFirst().get();

        SkillChallenge judged = answer(() -> rewards.answerSkillQuestion(question.getOfferID(), question.getID(), right));
        assertTrue(judged.isCorrect());
        assertEquals(question.getID(), judged.getQuestion().getID());
        judged = answer(() -> rewards.answerSkillQuestion(question.getOfferID(), question.getID(), wrong));
        assertFalse(judged.isCorrect());
    }
}
