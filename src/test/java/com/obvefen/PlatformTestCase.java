package com.obvefen;

import android.os.Looper;

import com.obvefen.api.ObveFen;
import com.obvefen.api.ObveFenError;
import com.obvefen.api.identity.IdentityListener;
import com.obvefen.api.identity.IdentityManager;
import com.obvefen.api.identity.UserManager;
import com.obvefen.api.identity.data.SMPUser;
import com.obvefen.api.identity.data.SMPUserCreate;
import com.obvefen.core.Session;
import com.obvefen.platform.PlatformServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app (its Application starts the SDK) against a fresh platform stand-in on the port of
 * the app's own setting.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PlatformTestCase {
    protected PlatformServer platform;
    /** Auth states and failures that reached the identity listener, in order. */
    protected final List<Object> identityEvents = new ArrayList<>();
    protected final IdentityListener identityListener = new IdentityListener() {
        @Override
        public void onFailure(ObveFenError error) {
            identityEvents.add(error);
        }

        @Override
        public void onAuthStateUpdated(IdentityManager.AuthState authState) {
            identityEvents.add(authState);
        }
    };
    /** What reached a test's own listener, in order. */
    protected final List<Object> events = new ArrayList<>();

    @Before
    public void startPlatform() throws Exception {
        // -Dplatform.port moves the platform off the app's setting, so that builds can run side by side.
        String port = System.getProperty("platform.port");
        if (port != null) {
            ObveFen.getInstance().start(RuntimeEnvironment.getApplication(),
                    Session.getSession().getConfig().getAppId(), "http://localhost:" + port);
        }
        platform = PlatformServer.start(URI.create(Session.getSession().getHost()).getPort(), catalogue());
    }

    @After
    public void stopPlatform() {
        platform.stop();
    }

    /** The catalogue the platform starts with; a test class may give its own. */
    protected File catalogue() {
        return PlatformServer.DEFAULT_CATALOGUE;
    }

    /** Runs the main looper until the condition holds, for 10 s at most. */
    public static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("Timed out waiting for " + what);
    }

    /** Waits for the next thing that reaches the test's listener and returns it. */
    protected <T> T next() {
        int before = events.size();
        await("listener", () -> events.size() > before);
        return (T) events.get(before);
    }

    /** Sends a request, which must be accepted, and returns what then reached the listener. */
    protected <T> T answer(BooleanSupplier request) {
        int before = events.size();
        assertTrue(request.getAsBoolean());
        await("listener", () -> events.size() > before);
        return (T) events.get(before);
    }

    /** Creates an anonymous user on the platform and signs it in, as an app does. */
    protected SMPUser signIn() {
        IdentityManager identity = IdentityManager.getInstance();
        identity.setListener(identityListener);
        int before = identityEvents.size();
        identity.createUser(new SMPUserCreate.Builder().build());
        await("sign-in", () -> identityEvents.size() > before);
        assertEquals(IdentityManager.AuthState.Authenticated, identityEvents.get(identityEvents.size() - 1));
        return UserManager.getInstance().getCurrentUser();
    }
}
