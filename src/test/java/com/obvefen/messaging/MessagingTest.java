/*
 * Tests push notifications, the activity feed and the portal page under Robolectric against the
 * test platform. push() delivers a message as a broadcast, idles the main looper, then runs
 * GCMListenerService with the intent that was started and waits until it stops itself. tap() fires
 * the shown notification's content intent and returns the activity it started. hit() checks
 * whether a tracking URL was requested from the platform. The listener records errors and
 * messages, with a null message recorded as "handled".
 */
package com.obvefen.messaging;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.google.android.gms.gcm.GcmListenerService;
import com.google.android.gms.iid.InstanceID;
import com.google.android.gms.iid.InstanceIDListenerService;
import com.obvefen.PlatformTestCase;
import com.obvefen.api.ObveFen;
import com.obvefen.api.ObveFenError;
import com.obvefen.api.message.MessagesListener;
import com.obvefen.api.message.MessagesManager;
import com.obvefen.api.message.feed.data.FeedMessage;
import com.obvefen.api.message.feed.ui.ActivityFeedActivity;
import com.obvefen.api.message.notification.data.NotificationMessage;
import com.obvefen.api.message.notification.service.GCMInstanceIDListenerService;
import com.obvefen.api.message.notification.service.GCMListenerService;
import com.obvefen.api.portal.PortalActivity;
import com.obvefen.platform.MessagingRoutes;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs B13 (push), B14 (activity feed) and B15 (portal). */
public class MessagingTest extends PlatformTestCase {
    private final Application app = RuntimeEnvironment.getApplication();
    private final MessagesManager messages = ObveFen.getInstance().getMessageManager();
    private final List<Object> received = new CopyOnWriteArrayList<>();
    private final MessagesListener listener = new MessagesListener() {
        public void onFailure(ObveFenError error) { received.add(error); }
        // A null message is recorded as "handled"; the full-screen test expects exactly that once
        // the portal has been opened.
        public void onNotificationMessage(NotificationMessage message) { received.add(message == null ? "handled" : message); }
    };
    private Activity current;

    @Before
    public void openActivity() {
        current = Robolectric.buildActivity(Activity.class).setup().get();
        messages.setListener(listener);
    }

    private String track(String id) {
        // Tracking URLs point at the test platform's port, so a request shows up in platform.hits
        // as "GET /track/<id>".
        return "http://localhost:" + platform.getPort() + "/track/" + id;
    }

    /** Delivers a message as the push service does: a broadcast to GcmReceiver, which starts the listener service. */
    private void push(String... data) {
        Intent intent = new Intent(GcmListenerService.ACTION_RECEIVE).putExtra(GcmListenerService.EXTRA_FROM, "zennews-sender");
        // Arguments are taken as key/value pairs; an odd count throws
        // ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < data.length; i += 2) {
            intent.putExtra(data[i], data[i + 1]);
        }
        app.sendBroadcast(intent);
        // Idling the main looper delivers the broadcast, so its receiver has started the listener
        // service before it is read below.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        GCMListenerService service = Robolectric.buildService(GCMListenerService.class, started).create().startCommand(0, 1).get();
        // The service stopping itself marks the message as fully handled.
        await("message handled", () -> shadowOf(service).isStoppedBySelf());
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** Taps the notification shown and returns the activity it started, if any. */
    private Intent tap() throws Exception {
        // Only the first notification is tapped; sending its PendingIntent runs what it was built
        // to open.
        notifications().get(0).contentIntent.send();
        await("tap handled", () -> !received.isEmpty());
        // Null when the tap started no activity, as the deep-link case expects.
        return shadowOf(app).getNextStartedActivity();
    }

    private boolean hit(String id) {
        return platform.hits.contains("GET /track/" + id);
    }

    @Test
    public void tokenRefreshSendsTheDeviceTokenForTheUser() throws Exception {
        String userId = signIn().getID();
        Robolectric.buildService(GCMInstanceIDListenerService.class, new Intent(InstanceIDListenerService.ACTION_TOKEN_REFRESH))
                .create().startCommand(0, 1);
        // The same sender id as the one push() puts in EXTRA_FROM.
        String token = InstanceID.getInstance(app).getToken("zennews-sender", "GCM", null);
        await("token on the platform", () -> token.equals(platform.pushTokens.get(userId)));
    }

    @Test
    public void fullScreenPushNotifiesAndOpensThePortal() throws Exception {
        // Tracking URLs are passed as JSON arrays held in strings.
        push("title", "Breaking", "body", "Big news", "action_type", "full_screen", "url", "https://zennews.example/promo",
                "push_received_tracking_urls", "[\"" + track("rcv") + "\"]", "push_open_tracking_urls", "[\"" + track("open") + "\"]");
        Notification notification = notifications().get(0);
        assertEquals("Breaking", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Big news", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        await("received tracked", () -> hit("rcv"));
        // The open URL is requested only on a tap, never on delivery.
        assertFalse(hit("open"));

        Intent started = tap();
        assertEquals(PortalActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("https://zennews.example/promo", started.getStringExtra(PortalActivity.EXTRA_URL));
        assertEquals("handled", received.get(0));
        await("open tracked", () -> hit("open"));
    }

    @Test
    public void externalLinkOpensAViewAndOtherActionsReachTheListener() throws Exception {
        push("title", "Quiz", "action_type", "external_link", "url", "https://quiz.zennews.example/");
        Intent started = tap();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://quiz.zennews.example/", started.getDataString());

        received.clear();
        push("title", "Topics", "action_type", "deep_link", "url", "zennews://topics");
        // A deep link starts no activity; the listener gets the message with its action URL
        // instead.
        assertNull(tap());
        assertEquals("zennews://topics", ((NotificationMessage) received.get(0)).getActionURL());
    }

    @Test
    public void noNotificationWhilePushIsDisabled() {
        // Push is disabled before delivery, so the message must not produce a notification.
        messages.setPushNotificationEnabled(false);
        push("title", "Breaking", "body", "Big news");
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void portalShowsTheGivenPage() {
        ObveFen.getInstance().presentActivity(ObveFen.ActivityType.PORTAL, "https://zennews.example/portal");
        Intent started = shadowOf(app).getNextStartedActivity();
        PortalActivity portal = Robolectric.buildActivity(PortalActivity.class, started).setup().get();
        // The WebView is the first child of the activity's content view.
        WebView page = (WebView) ((ViewGroup) portal.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://zennews.example/portal", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void feedListsTheUsersMessagesAndATapOpensTheLinkAndLogsClick() {
        String userId = signIn().getID();
        Map<String, Object> own = Map.of("creative_id", "9", "template", Map.of("message", Map.of("header", "Just for you"),
                "action", Map.of("type", "external_link", "url", "https://mine.zennews.example/",
                        "event_meta_data", Map.of("ad_unit_id", "u9", "ad_stat_id", "s9"))));
        // MessagingRoutes.feed returns the list the platform serves for this user; appending to it
        // puts the message last, after the three items already there.
        List<Map<String, Object>> feed = MessagingRoutes.feed(platform, userId);
        feed.add(own);

        messages.startActivityFeedActivity(current);
        Intent started = shadowOf(app).getNextStartedActivity();
        ActivityFeedActivity activity = Robolectric.buildActivity(ActivityFeedActivity.class, started).setup().get();
        ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The adapter filling to the feed's size marks that the feed loaded.
        await("feed shown", () -> list.getAdapter().getCount() == feed.size());
        assertEquals(4, feed.size());
        assertEquals("Morning briefing", ((FeedMessage) list.getAdapter().getItem(0)).getHeader());
        assertEquals("Just for you", ((FeedMessage) list.getAdapter().getItem(3)).getHeader());

        // Clicking row 3 taps the appended message.
        list.getAdapter().getView(3, null, list).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://mine.zennews.example/", view.getDataString());
        // The click is logged as an action named "click" whose payload carries the ad unit id from
        // event_meta_data.
        await("click logged", () -> platform.actions.getOrDefault(userId, List.of()).stream()
                .anyMatch(a -> "click".equals(a.get("name")) && "u9".equals(((Map) a.get("payload")).get("ad_unit_id"))));
    }
}
