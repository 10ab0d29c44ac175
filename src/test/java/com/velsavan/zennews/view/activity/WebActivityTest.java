/*
 * Runs WebActivity against pages from a local HTTP server started for each test. It covers the
 * parsed reading view and its switch to the web view, the like toggle stored in Realm, sharing,
 * home navigation and a start without an article. Articles point at the server's pages and are
 * opened through open(), while the platform's recorded actions show which reads and saves were
 * reported.
 */
package com.velsavan.zennews.view.activity;

import android.content.Intent;
import android.support.v7.view.menu.ActionMenuItemView;
import android.view.View;

import com.obvefen.PlatformTestCase;
import com.sun.net.httpserver.HttpServer;
import com.velsavan.zennews.R;
import com.velsavan.zennews.model.Article;
import com.velsavan.zennews.model.LikedArticle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.time.Duration;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import io.realm.Realm;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A4-A7: an article served on loopback is read, liked, shared and left. */
public class WebActivityTest extends PlatformTestCase {
    /**
     * Serves every path with a small HTML page built from the path's name; stopped after each
     * test.
     */
    private HttpServer pages;
    private Article first;
    private Article second;

    @Before
    public void servePages() throws Exception {
        // Port 0 lets the system choose a free port, which article() reads back.
        pages = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        pages.createContext("/", exchange -> {
            // A path of "/one" gives the name "one".
            String name = exchange.getRequestURI().getPath().substring(1);
            // The page has an h1 and two paragraphs, the second nested in a div; the parsed view
            // is expected to keep both paragraphs and leave out the heading.
            byte[] page = ("<html><head><title>Page " + name + "</title></head><body><h1>Menu</h1>"
                    + "<p>First of " + name + ".</p><div><p>Second of " + name + ".</p></div></body></html>")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            // The exact byte length is sent as the content length, since the body is written in
            // one piece.
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        pages.start();
        first = article("one");
        second = article("two");
    }

    @After
    public void stopPages() {
        pages.stop(0);
    }

    /** Titles are unique per test, since the liked articles' store lives as long as the process. */
    private Article article(String page) {
        // The URL is the server's page for the given name, so "one" is served at "/one".
        return new Article("Loopback", "A. Writer", "Story " + page + " " + UUID.randomUUID(), "About " + page,
                "http://localhost:" + pages.getAddress().getPort() + "/" + page, null, "2024-05-01T10:00:00Z");
    }

    private WebActivity open(Article article) {
        // The Article travels as the "article" extra; without it the activity closes.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class).putExtra("article", article);
        WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        // The action bar builds its menu on a later frame.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        return web;
    }

    /**
     * True when any recorded action of any user carries the given name.
     */
    private boolean logged(String action) {
        return platform.actions.values().stream().flatMap(List::stream).anyMatch(a -> action.equals(a.get("name")));
    }

    private static ActionMenuItemView like(WebActivity web) {
        return web.findViewById(R.id.menu_action_like);
    }

    private static int icon(WebActivity web) {
        // The resource ID the like item's icon drawable was created from.
        return shadowOf(like(web).getItemData().getIcon()).getCreatedFromResId();
    }

    private static LikedArticle liked(Article article) {
        // Looks the article up by its unique title; findFirst gives null once it is unliked.
        return Realm.getDefaultInstance().where(LikedArticle.class).equalTo("title", article.getTitle()).findFirst();
    }

    @Test
    public void readShowsParsedPageSwitchesViewsAndShowsTutorialOnce() {
        WebActivity web = open(first);
        // The "fast_load" fragment is expected on the first open and absent on the second.
        assertNotNull(web.getSupportFragmentManager().findFragmentByTag("fast_load"));
        // The parsed page arrives asynchronously, so the test waits for the title to fill.
        await("the parsed page", () -> web.parsedTitleTextview.getText().length() > 0);
        assertEquals("Page one", web.parsedTitleTextview.getText().toString());
        // Each paragraph becomes its text followed by a blank line, and the h1 text is left out.
        assertEquals("First of one.\n\nSecond of one.\n\n", web.parsedBodyTextview.getText().toString());
        assertEquals("\"About one\"", web.descriptionTextview.getText().toString());
        assertEquals("A. Writer", web.authorTextview.getText().toString());
        assertEquals(View.VISIBLE, web.parsedLayout.getVisibility());
        assertEquals(View.GONE, web.contentWebView.getVisibility());
        // The web view loads the URL even while hidden behind the parsed view.
        assertEquals(first.getUrl(), shadowOf(web.contentWebView).getLastLoadedUrl());
        await("read_news on the platform", () -> logged("read_news"));

        // Each tap swaps the two views and switches the button's icon between off and on.
        web.fastLoadButton.performClick();
        assertEquals(View.VISIBLE, web.contentWebView.getVisibility());
        assertEquals(View.GONE, web.parsedLayout.getVisibility());
        assertEquals(R.drawable.ic_fast_load_off, shadowOf(web.fastLoadButton.getDrawable()).getCreatedFromResId());
        web.fastLoadButton.performClick();
        assertEquals(View.VISIBLE, web.parsedLayout.getVisibility());
        assertEquals(R.drawable.ic_fast_load_on, shadowOf(web.fastLoadButton.getDrawable()).getCreatedFromResId());

        WebActivity next = open(second);
        assertNull(next.getSupportFragmentManager().findFragmentByTag("fast_load"));
        await("the second page", () -> "Page two".equals(next.parsedTitleTextview.getText().toString()));
    }

    @Test
    public void likeStoresArticleReopeningShowsItAndUnlikeRemovesIt() {
        WebActivity web = open(first);
        assertEquals(R.drawable.ic_bookmark, icon(web));
        like(web).performClick();
        // Liking completes asynchronously; the icon and the stored row follow.
        await("liked", () -> web.isLiked);
        assertEquals(R.drawable.ic_bookmark_liked, icon(web));
        assertEquals(first.getUrl(), liked(first).realmGet$url());
        await("save_news on the platform", () -> logged("save_news"));

        // Reopening reads the liked state from the store, while a different article opens unliked.
        WebActivity again = open(first);
        assertTrue(again.isLiked);
        assertEquals(R.drawable.ic_bookmark_liked, icon(again));
        assertFalse(open(second).isLiked);

        // A second tap on the same item unlikes the article and deletes its row.
        like(again).performClick();
        await("unliked", () -> !again.isLiked);
        assertEquals(R.drawable.ic_bookmark, icon(again));
        assertNull(liked(first));
    }

    @Test
    public void shareSendsTitleAndUrl() {
        WebActivity web = open(first);
        shadowOf(web).clickMenuItem(R.id.menu_action_share);

        // Sharing starts a chooser titled with the article title, wrapping a plain-text send
        // intent.
        Intent chooser = shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(first.getTitle(), chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        // The shared text is a fixed prefix, then the title and the URL.
        assertEquals("Shared from ZenNews: " + first.getTitle() + " " + first.getUrl(),
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void homeStartsMainFromTaskRootAndGoesBackOtherwise() {
        WebActivity root = open(first);
        // As the task root, home starts MainActivity before finishing.
        shadowOf(root).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(), shadowOf(root).getNextStartedActivity().getComponent().getClassName());
        assertTrue(root.isFinishing());

        WebActivity above = open(second);
        // When it is not the task root, home only finishes and starts nothing.
        shadowOf(above).setIsTaskRoot(false);
        shadowOf(above).clickMenuItem(android.R.id.home);
        assertNull(shadowOf(above).getNextStartedActivity());
        assertTrue(above.isFinishing());
    }

    @Test
    public void startedWithoutArticleCloses() {
        // Built with no article extra, it finishes at once.
        WebActivity web = Robolectric.buildActivity(WebActivity.class).setup().get();
        assertTrue(web.isFinishing());
    }
}
