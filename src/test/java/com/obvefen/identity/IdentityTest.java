/*
 * Checks logged actions, signing out and back in with a saved token, a refused secret, and user
 * updates against the test platform. signIn, identityListener and identityEvents come from the
 * base class; userListener adds each set of changed attribute names to updates and each error to
 * userFailures. The tests poll these lists with await, since answers come back asynchronously.
 */
package com.obvefen.identity;

import com.obvefen.PlatformTestCase;
import com.obvefen.api.ObveFen;
import com.obvefen.api.ObveFenError;
import com.obvefen.api.identity.IdentityManager;
import com.obvefen.api.identity.UserListener;
import com.obvefen.api.identity.UserManager;
import com.obvefen.api.identity.data.SMPUser;
import com.obvefen.api.identity.data.SMPUserUpdate;
import com.obvefen.core.identity.util.OauthWrapper;

import org.junit.Test;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Jobs B1 (logged actions), B2 (identity) and B3 (the user). */
public class IdentityTest extends PlatformTestCase {
    private final List<Set<String>> updates = new ArrayList<>();
    private final List<ObveFenError> userFailures = new ArrayList<>();
    private final UserListener userListener = new UserListener() {
        @Override
        public void onUserUpdated(SMPUser user, Set<String> attributes) {
            updates.add(attributes);
        }

        @Override
        public void onFailure(ObveFenError error) {
            userFailures.add(error);
        }
    };

    @Test
    public void loggedActionReachesThePlatformWithNameAndCount() {
        SMPUser user = signIn();
        ObveFen.getInstance().logAction("read_news");
        // The platform records actions per user id, so this waits until the user's first action
        // arrives.
        await("the action", () -> platform.actions.containsKey(user.getID()));
        Map<String, Object> action = platform.actions.get(user.getID()).get(0);
        assertEquals("read_news", action.get("name"));
        // The count is compared as the Double 1.0, so an Integer 1 here would fail the equality.
        assertEquals(1.0, action.get("count"));
    }

    @Test
    public void signUpSignOutAndSignInAgainWithTheToken() {
        SMPUser user = signIn();
        UserManager users = UserManager.getInstance();
        users.setListener(userListener);
        users.fetchUser();
        await("/me", () -> !updates.isEmpty());
        assertEquals(user.getID(), users.getCurrentUser().getID());
        // The access token is kept now, because logging out clears it.
        String token = OauthWrapper.OauthToken.getToken().access_token;

        IdentityManager identity = IdentityManager.getInstance();
        identity.logOutUser();
        await("log-out", () -> identityEvents.contains(IdentityManager.AuthState.LoggedOut));
        assertNull(OauthWrapper.OauthToken.getToken());
        assertNull(users.getCurrentUser());

        identityEvents.clear();
        // A null return here means the call was accepted; the outcome is then reported through
        // identityEvents.
        assertNull(identity.authenticateWithToken(token));
        await("sign-in with the token", () -> !identityEvents.isEmpty());
        assertEquals(IdentityManager.AuthState.Authenticated, identityEvents.get(0));
        assertEquals(user.getID(), users.getCurrentUser().getID());
    }

    @Test
    public void wrongSecretFailsWithThePlatformsError() {
        IdentityManager identity = IdentityManager.getInstance();
        identity.setListener(identityListener);
        identity.authenticateUser("reader-7", "not-the-secret");
        // A refusal gives two events, the Failed state and then the error, so this waits for both.
        await("the refusal", () -> identityEvents.size() >= 2);
        assertEquals(IdentityManager.AuthState.Failed, identityEvents.get(0));
        ObveFenError error = (ObveFenError) identityEvents.get(1);
        assertEquals("invalid_credentials", error.getCode());
        assertEquals("The uid and secret do not match", error.getMessage());
    }

    @Test
    public void updateReportsExactlyTheChangedFields() {
        signIn();
        UserManager users = UserManager.getInstance();
        users.setListener(userListener);
        assertTrue(users.updateUser(new SMPUserUpdate.Builder().firstName("Ada").zipCode("10115").build()));
        await("the update", () -> !updates.isEmpty());
        // Exactly the two fields set, named by their platform keys, first_name and zip.
        assertEquals(new HashSet<>(List.of("first_name", "zip")), updates.get(0));
        assertEquals("Ada", users.getCurrentUser().getFirstName());
        assertEquals("Ada", platform.users.get(users.getCurrentUser().getID()).get("first_name"));

        // A null update is refused at once with false.
        assertFalse(users.updateUser(null));
        users.fetchUser();
        await("the fetch", () -> updates.size() > 1);
        // Only one PUT reached the platform, so the null update sent no request.
        assertEquals(1, platform.hits.stream().filter(hit -> hit.startsWith("PUT")).count());
        assertTrue(userFailures.isEmpty());
    }
}
