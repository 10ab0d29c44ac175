/*
 * Tests LoyaltyCardsManager against the PlatformServer started for each test. Every test first
 * signs in a new anonymous user. Each manager call goes through answer, which asserts that the
 * call was accepted and returns the first callback that followed it. The listener adds each
 * callback to events, so a test reads a success value and an ObveFenError the same way.
 */
package com.obvefen.commerce;

import com.obvefen.PlatformTestCase;
import com.obvefen.api.ObveFen;
import com.obvefen.api.ObveFenError;
import com.obvefen.api.loyaltycard.LoyaltyCardsListener;
import com.obvefen.api.loyaltycard.LoyaltyCardsManager;
import com.obvefen.api.loyaltycard.data.LoyaltyCard;
import com.obvefen.api.loyaltycard.data.LoyaltyCardTransaction;
import com.obvefen.api.loyaltycard.data.Retailer;

import org.junit.Before;
import org.junit.Test;

import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** B9: retailers, linking, linked cards, unlinking and card transactions against the stand-in. */
public class LoyaltyCardsTest extends PlatformTestCase {
    private final LoyaltyCardsListener listener = new LoyaltyCardsListener() {
        public void onFailure(ObveFenError error) { events.add(error); }
        public void onRetailersFetched(List<Retailer> retailers) { events.add(retailers); }
        public void onLoyaltyCardLinked(String cardID) { events.add(cardID); }
        // Unlinking reports no value, so the fixed string "unlinked" marks it in events.
        public void onLoyaltyCardUnlinked() { events.add("unlinked"); }
        public void onLoyaltyCardsFetched(List<LoyaltyCard> cards) { events.add(cards); }
        public void onLoyaltyCardTransactionsFetched(List<LoyaltyCardTransaction> list) { events.add(list); }
    };
    private LoyaltyCardsManager cards;

    @Before
    public void setUp() {
        // Signs in first, so the card calls run as a signed-in user.
        signIn();
        cards = ObveFen.getInstance().getLoyaltyCardsManager();
        cards.setListener(listener);
    }


    private String linkedRetailers() {
        // Returns name:linked pairs joined by commas in the platform's order, e.g. "Green
        // Grocer:true,Book Nook:false" once r1 is linked.
        List<Retailer> retailers = answer(() -> cards.fetchRetailers("H3B"));
        return retailers.stream().map(r -> r.getName() + ":" + r.isLinked()).collect(Collectors.joining(","));
    }

    @Test
    public void linksListsAndUnlinksACard() {
        assertEquals("Green Grocer:false,Book Nook:false", linkedRetailers());
        // r1 is the retailer that the later list shows as Green Grocer; the card ID comes from
        // onLoyaltyCardLinked.
        String id = answer(() -> cards.linkLoyaltyCard("6001112", "r1"));
        List<LoyaltyCard> linked = answer(cards::fetchLinkedCards);
        assertEquals(1, linked.size());
        assertEquals(id, linked.get(0).getID());
        assertEquals("6001112", linked.get(0).getCardNumber());
        assertEquals("Green Grocer", linked.get(0).getRetailer().getName());
        assertTrue(linked.get(0).isLinked());
        assertEquals("Green Grocer:true,Book Nook:false", linkedRetailers());

        assertEquals("unlinked", answer(() -> cards.unlinkLoyaltyCard(id)));
        // After unlinking, fetching the linked cards returns an empty list rather than a failure.
        assertEquals(0, ((List<?>) answer(cards::fetchLinkedCards)).size());
    }

    @Test
    public void unknownRetailerIsRefused() {
        ObveFenError error = answer(() -> cards.linkLoyaltyCard("6001112", "nowhere"));
        // Checks both the code and the message, which names the unknown retailer ID.
        assertEquals("retailer_not_found", error.getCode());
        assertEquals("Unknown retailer nowhere", error.getMessage());
    }

    @Test
    public void transactionsOfLinkedCardsAreFetched() {
        answer(() -> cards.linkLoyaltyCard("6001112", "r1"));
        List<LoyaltyCardTransaction> fetched = answer(() -> cards.fetchCardTransactions(5, 1));
        // The limit and page arguments reach the query string as limit=5&page=1.
        assertTrue(platform.hits.stream().anyMatch(h -> h.endsWith("/loyalty_transactions?limit=5&page=1")));
        LoyaltyCardTransaction apples = fetched.stream().filter(t -> t.getName().equals("Apples")).findFirst().get();
        // Prices are compared within 0.001, since 4.99 has no exact double.
        assertEquals(4.99, apples.getPrice(), 0.001);
        assertEquals(2, apples.getQuantity());
        assertEquals(10, apples.getPoints());
        LoyaltyCardTransaction bonus = fetched.stream().filter(t -> t.getName().equals("Welcome bonus")).findFirst().get();
        assertEquals(0, bonus.getPrice(), 0);

        answer(() -> cards.fetchCardTransactions(0, 2));
        // With limit 0 the query holds only page=2, so no limit is sent.
        assertTrue(platform.hits.stream().anyMatch(h -> h.endsWith("/loyalty_transactions?page=2")));
    }

    @Test
    public void aNewUsersFetchDropsThePreviousUsersCards() {
        answer(() -> cards.linkLoyaltyCard("6001112", "r1"));
        assertEquals(1, ((List<?>) answer(cards::fetchLinkedCards)).size());
        // The second signIn makes a new anonymous user; that user's first fetch must leave none of
        // the first user's cards in getLoyaltyCards.
        signIn();
        answer(() -> cards.fetchRetailers("H3B"));
        assertTrue(cards.getLoyaltyCards().isEmpty());
    }
}
