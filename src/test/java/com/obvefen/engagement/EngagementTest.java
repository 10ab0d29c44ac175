/*
 * Exercises SMS verification, user tags, the inbox, points transactions and referrals against the
 * test platform, each test signing in and then driving one manager whose listener records what it
 * hears. All five listeners feed on(), which appends a {kind, value} pair to one shared list.
 * next() waits for an entry past the seen cursor, advances the cursor and asserts the entry's
 * kind, so a test must read callbacks in exactly the order they arrive. A failure callback shows
 * up as a mismatched kind whose assertion message is the error's own text.
 */
package com.obvefen.engagement;

import com.obvefen.PlatformTestCase;
import com.obvefen.api.ObveFen;
import com.obvefen.api.ObveFenError;
import com.obvefen.api.identity.data.SMSVerification;
import com.obvefen.api.identity.sms.SMSVerificationListener;
import com.obvefen.api.identity.sms.SMSVerificationManager;
import com.obvefen.api.identity.tag.UserTagsListener;
import com.obvefen.api.identity.tag.UserTagsManager;
import com.obvefen.api.inbox.InboxListener;
import com.obvefen.api.inbox.InboxManager;
import com.obvefen.api.inbox.data.InboxMessage;
import com.obvefen.api.inbox.data.NewInboxMessage;
import com.obvefen.api.referral.data.Referral;
import com.obvefen.api.referral.data.ReferralError;
import com.obvefen.api.transaction.TransactionsListener;
import com.obvefen.api.transaction.TransactionsManager;
import com.obvefen.api.transaction.data.Transaction;
import com.obvefen.core.referral.ReferralsController;
import com.obvefen.core.referral.data.CoreReferral;
import com.obvefen.core.referral.data.CoreReferralRequest;
import com.obvefen.net.http.HttpResponse;

import org.junit.Test;

import java.time.Instant;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Jobs B4 (SMS verification), B5 (tags), B6 (inbox), B7 (points transactions) and B8 (referrals). */
public class EngagementTest extends PlatformTestCase {
    /** What reached the listeners, in order: {kind, value}. Referrals answer on the worker thread. */
    private final List<Object[]> callbacks = new CopyOnWriteArrayList<>();
    /**
     * Index of the first recorded callback that next() has not consumed yet; it only grows, so
     * each callback is read once and in order.
     */
    private int seen;

    private void on(String kind, Object value) {
        callbacks.add(new Object[]{kind, value});
    }

    /** Waits for the next callback and checks that it is of the kind expected (a failure shows its message). */
    private <T> T next(String kind) {
        // The kind doubles as the label of the wait, so a timeout names the callback that never
        // came.
        await(kind, () -> callbacks.size() > seen);
        Object[] event = callbacks.get(seen++);
        Object value = event[1];
        // If the value is an ObveFenError, the assertion message becomes the error's message, so
        // an unexpected "failure" where "sent" was awaited reports why; otherwise the message is
        // just the expected kind.
        assertEquals(value instanceof ObveFenError ? ((ObveFenError) value).getMessage() : kind, kind, event[0]);
        // The cast is unchecked; a wrong T surfaces as a ClassCastException at the caller's
        // assignment, not here.
        return (T) value;
    }

    /**
     * The sent, checked and fetched callbacks all carry an SMSVerification, so the recorded kind
     * is the only thing that tells them apart.
     */
    private final SMSVerificationListener smsListener = new SMSVerificationListener() {
        public void onSMSVerificationMessageSent(SMSVerification v) { on("sent", v); }
        public void onSMSVerificationCodeChecked(SMSVerification v) { on("checked", v); }
        public void onSMSVerificationFetched(SMSVerification v) { on("fetched", v); }
        public void onFailure(ObveFenError e) { on("failure", e); }
    };
    private final UserTagsListener tagsListener = new UserTagsListener() {
        public void onUserTagsFetched(Map tags) { on("fetched", tags); }
        public void onUserTagsUpdated(Map tags) { on("updated", tags); }
        public void onFailure(ObveFenError e) { on("failure", e); }
    };
    private final InboxListener inboxListener = new InboxListener() {
        public void onInboxMessagesFetched(List<InboxMessage> messages) { on("fetched", messages); }
        public void onInboxMessagesStateUpdated(List<InboxMessage> messages) { on("updated", messages); }
        public void onInboxMessageCreated(InboxMessage message) { on("created", message); }
        public void onFailure(ObveFenError e) { on("failure", e); }
    };
    private final TransactionsListener transactionsListener = new TransactionsListener() {
        // The kind embeds hasMore, so next("page, more: true") checks both that a page arrived and
        // that the platform reported another one.
        public void onTransactionsFetched(List<Transaction> transactions, boolean hasMore) { on("page, more: " + hasMore, transactions); }
        public void onFailure(ObveFenError e) { on("failure", e); }
    };
    /**
     * A listener on ReferralsController itself; its answers come on the worker thread, which is
     * why callbacks is a CopyOnWriteArrayList.
     */
    private final ReferralsController.FromReferralsController referralsListener = new ReferralsController.FromReferralsController() {
        public void onReferralsFetched(List<Referral> referrals) { on("fetched", referrals); }
        // The three arguments are packed into one array, so next("sent") yields [referrals,
        // per-referral errors, overall error] together.
        public void onReferralsSent(List<Referral> referrals, List<ReferralError> errors, ObveFenError error) {
            on("sent", new Object[]{referrals, errors, error});
        }
        public void onFailure(ObveFenError e) { on("failure", e); }
    };

    @Test
    public void smsCodeIsValidOnlyWhenItIsTheOneSent() {
        signIn();
        List<String> log = new CopyOnWriteArrayList<>();
        // Captures every message logged to the "platform" logger; the test reads the sent code
        // from the logged SMS text.
        Handler sms = new Handler() {
            public void publish(LogRecord record) { log.add(record.getMessage()); }
            public void flush() { }
            public void close() { }
        };
        Logger.getLogger("platform").addHandler(sms);
        SMSVerificationManager verification = SMSVerificationManager.getInstance();
        verification.setListener(smsListener);
        // The finally block removes the handler so later tests do not keep collecting log lines
        // into this list.
        try {
            assertTrue(verification.sendSMSVerificationMessage("+15550123"));
            SMSVerification sent = next("sent");
            assertEquals(SMSVerification.SMSVerificationStatus.PENDING, sent.getStatus());
            String text = log.stream().filter(line -> line.startsWith("SMS to +15550123")).findFirst().get();
            // The code is the last six characters of the logged line: a line ending in "482913"
            // gives "482913".
            String code = text.substring(text.length() - 6);

            // Chooses a wrong code that always differs from the real one: if the sent code is
            // "123456", "654321" is checked instead.
            verification.checkSMSVerificationCode(code.equals("123456") ? "654321" : "123456");
            SMSVerification wrong = next("checked");
            assertEquals(SMSVerification.SMSVerificationStatus.INVALID, wrong.getStatus());
            assertFalse(wrong.isValid());
            verification.checkSMSVerificationCode(code);
            assertTrue(((SMSVerification) next("checked")).isValid());
            verification.fetchSMSVerification();
            SMSVerification fetched = next("fetched");
            assertEquals(SMSVerification.SMSVerificationStatus.VALID, fetched.getStatus());
            // The fetch returns the same verification as the send, matched by id, now VALID after
            // the correct check.
            assertEquals(sent.getId(), fetched.getId());
        } finally {
            Logger.getLogger("platform").removeHandler(sms);
        }
    }

    @Test
    public void tagsAreUpdatedWithATimeToLiveAndFetched() {
        signIn();
        UserTagsManager tags = UserTagsManager.getInstance();
        tags.setListener(tagsListener);
        // This first update carries no time to live.
        assertTrue(tags.updateUserTags(Arrays.asList("sports", "science")));
        assertEquals(Set.of("sports", "science"), ((Map) next("updated")).keySet());
        tags.updateUserTags(Arrays.asList("breaking"), 3600);
        Map updated = next("updated");
        // The ttl reached the platform with its tag alone: the platform's expiry is an hour away.
        long expiresIn = Instant.parse((String) updated.get("breaking")).getEpochSecond() - Instant.now().getEpochSecond();
        // The window 3590 < expiresIn <= 3600 allows up to ten seconds between the platform
        // stamping the expiry and this check; the failure message shows the actual number.
        assertTrue(String.valueOf(expiresIn), expiresIn > 3590 && expiresIn <= 3600);
        // The earlier tag carries no expiry in this answer, so the ttl was applied only to the tag
        // it came with.
        assertNull(updated.get("sports"));

        tags.fetchUserTags();
        // The fetch returns all three tags, so the second update added to the tags instead of
        // replacing them.
        assertEquals(Set.of("sports", "science", "breaking"), ((Map) next("fetched")).keySet());
    }

    @Test
    public void inboxMessagesAreReadAndDeleted() {
        // Obtained before signIn; the test relies on this same instance serving the user signed in
        // afterwards.
        InboxManager inbox = ObveFen.getInstance().getInboxManager();
        signIn();
        inbox.setListener(inboxListener);
        inbox.createInboxMessage(new NewInboxMessage("Welcome", "Pick your topics"));
        InboxMessage welcome = next("created");
        assertEquals("Pick your topics", welcome.getBody());
        assertEquals(InboxMessage.STATE_TYPES.NEW, welcome.getState());
        inbox.createInboxMessage(new NewInboxMessage("Breaking", "Markets open"));
        InboxMessage breaking = next("created");
        // Not fetched yet: the updated message stands only by its id and state, with no body.
        inbox.updateInboxMessageState(breaking.getID(), InboxMessage.STATE_TYPES.READ);
        List<InboxMessage> marked = next("updated");
        assertNull(marked.stream().filter(m -> m.getID().equals(breaking.getID())).findFirst().get().getBody());

        inbox.fetchInboxMessages();
        // The fetch both reports the two messages and keeps them in getInboxMessages.
        assertEquals(2, ((List<?>) next("fetched")).size());
        assertEquals(2, inbox.getInboxMessages().size());
        // This overload takes the message object rather than its id.
        inbox.updateInboxMessageState(welcome, InboxMessage.STATE_TYPES.READ);
        next("updated");
        inbox.updateInboxMessagesState(Arrays.asList(breaking.getID()), InboxMessage.STATE_TYPES.DELETED);
        // Deleting by a list holding one id reports exactly one updated message.
        assertEquals(1, ((List<?>) next("updated")).size());

        inbox.fetchInboxMessages();
        List<InboxMessage> left = next("fetched");
        // The deleted message is gone from the fetch, and the remaining one keeps the READ state
        // set above.
        assertEquals(1, left.size());
        assertEquals(welcome.getID(), left.get(0).getID());
        assertEquals(InboxMessage.STATE_TYPES.READ, left.get(0).getState());
    }

    @Test
    public void transactionsComeInPagesNewestFirst() {
        // platform.users is keyed by user id; addTransaction attaches each entry to that user's
        // map.
        Map<String, Object> user = platform.users.get(signIn().getID());
        platform.addTransaction(user, 50, "Check-in at Cafe", "achievement", "achievement", "place-1");
        platform.addTransaction(user, 20, "Receipt", "receipt", "sponsor", "receipt-1");
        platform.addTransaction(user, -30, "Gift card", "digital", "used", "order-1");
        TransactionsManager transactions = ObveFen.getInstance().getTransactionsManager();
        transactions.setListener(transactionsListener);

        // The first call is only consumed; a second fetchTransactions with the same arguments
        // starts the list over instead of paging on, so the cache still holds two entries.
        transactions.fetchTransactions(null, null, 2);
        next("page, more: true");
        transactions.fetchTransactions(null, null, 2);
        List<Transaction> first = next("page, more: true");
        assertEquals(2, transactions.getTransactions().size());
        // Newest first: the -30 gift card leads the page, with the receipt second.
        assertEquals(Transaction.TransactionKind.DEBIT, first.get(0).getTransaction());
        // The balance after the debit is 50 + 20 - 30 = 40.
        assertEquals(40, first.get(0).getBalance());
        assertEquals(Transaction.TransactionPointsType.RECEIPT, first.get(1).getType());
        // Continues from the cursor of the last fetch: the third entry comes with hasMore false,
        // and the cache grows from 2 to 3.
        transactions.fetchMoreTransactions();
        List<Transaction> last = next("page, more: false");
        assertEquals("Check-in at Cafe", last.get(0).getDescription());
        assertEquals(3, transactions.getTransactions().size());

        // Dates in the query: the older entry is out of range, and the limit still reaches the platform.
        platform.addTransaction(user, 10, "Reading streak", "achievement", "achievement", "streak-1").put("date", "2024-01-05T00:00:00Z");
        // The window spans one hour either side of now, so the three entries added above are
        // inside it and the dated one is not.
        long now = System.currentTimeMillis();
        transactions.fetchTransactions(new Date(now - 3600000), new Date(now + 3600000), 2);
        // Three entries fall in range and the limit is 2, so the first page still reports more.
        assertEquals("Gift card", ((List<Transaction>) next("page, more: true")).get(0).getDescription());

        // Another user's list starts from their own first page, not from the cursor left above.
        platform.addTransaction(platform.users.get(signIn().getID()), 5, "Welcome", "achievement", "achievement", "welcome-1");
        // Called without a fresh fetchTransactions; the new user's first page comes back with
        // hasMore false and replaces the cache, leaving one entry.
        transactions.fetchMoreTransactions();
        assertEquals("Welcome", ((List<Transaction>) next("page, more: false")).get(0).getDescription());
        assertEquals(1, transactions.getTransactions().size());
    }

    @Test
    public void referralWithoutEmailOrPhoneIsRefused() {
        signIn();
        // The controller is built directly with the listener rather than through an api manager.
        ReferralsController referrals = new ReferralsController(referralsListener);
        // The first referral has an email; the second has only a source, with no email or phone.
        referrals.sendReferrals(new CoreReferralRequest.Builder().referrer("reader").referrals(Arrays.asList(
                new CoreReferral.Builder().referee("Ann").email("ann@example.com").build(),
                new CoreReferral.Builder().referee("Bob").source("share").build())).build());
        // The accepted referral, the refused one and a non-null overall error all arrive in a
        // single sent callback.
        Object[] sent = next("sent");
        Referral ann = ((List<Referral>) sent[0]).get(0);
        assertEquals(Referral.ReferralStatus.PENDING, ann.getStatus());
        ReferralError refused = ((List<ReferralError>) sent[1]).get(0);
        assertEquals("Bob", refused.getReferral().getReferee());
        assertEquals("referee_unreachable", refused.getError().getCode());
        assertNotNull(sent[2]);

        referrals.fetchReferrals();
        List<Referral> all = next("fetched");
        // Only the accepted referral was stored, so the fetch lists one.
        assertEquals(1, all.size());
        // A fetch by id also answers through onReferralsFetched, as a list of one.
        referrals.fetchReferralWithID(ann.getID());
        assertEquals("ann@example.com", ((List<Referral>) next("fetched")).get(0).getEmail());

        // An answer whose "errors" is null reports its referrals as sent, with no error.
        referrals.onComplete(ReferralsController.REFERRAL_KINDS.CREATE_REFERRALS, new HttpResponse(200,
                "{\"referrals\": [{\"id\": \"r-9\", \"referee\": \"Cy\", \"status\": \"pending\"}], \"errors\": null}"),
                null, 200, null, null);
        Object[] plain = next("sent");
        assertEquals("Cy", ((List<Referral>) plain[0]).get(0).getReferee());
        // A null "errors" yields a null error list and a null overall error, not empty ones.
        assertNull(plain[1]);
        assertNull(plain[2]);
    }
}
