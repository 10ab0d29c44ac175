/*
 * Shows one news article passed in the launching Intent, either as the full page in a WebView or
 * as a plain text version parsed from the same URL, switchable by a floating button. onCreate
 * binds views, reads the article, starts loading the page and starts a background thread that
 * fetches the HTML with Jsoup; a Handler then puts the parsed title and paragraphs into the text
 * views on the main thread. The liked state is read from Realm at start, toggled by an
 * asynchronous Realm transaction from the menu, and mirrored in the first menu item's icon.
 */
package com.velsavan.zennews.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.obvefen.api.ObveFen;
import com.velsavan.zennews.R;
import com.velsavan.zennews.model.Article;
import com.velsavan.zennews.model.LikedArticle;
import com.velsavan.zennews.util.SharedPreferencesUtil;
import com.velsavan.zennews.view.fragment.InfoFragment;

import io.realm.Realm;

import java.io.IOException;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class WebActivity extends BaseSwipeBackActivity {
    Article article;

    @BindView(R.id.content_webview)
    WebView contentWebView;
    @BindView(R.id.content_parsed_layout)
    ScrollView parsedLayout;

    @BindView(R.id.content_parsed_description_textview)
    TextView descriptionTextview;
    @BindView(R.id.content_parsed_imageview)
    ImageView parsedImageview;

    @BindView(R.id.content_parsed_title_textview)
    TextView parsedTitleTextview;
    @BindView(R.id.content_parsed_author_textview)
    TextView authorTextview;
    @BindView(R.id.content_parsed_date_textview)
    TextView dateTextView;
    @BindView(R.id.content_parsed_body_textview)
    TextView parsedBodyTextview;

    @BindView(R.id.fast_load_button)
    FloatingActionButton fastLoadButton;

    private Menu menu;

    String currentURL = "";
    String parsedTitle = "";
    String parsedBody = "";

    Boolean isLiked = false;
    /**
     * Read when the activity object is built, defaulting to true; the button later flips only this
     * in-memory value, never the stored preference.
     */
    Boolean fastLoad = SharedPreferencesUtil.getSharedPreferenceBoolean(
            "FAST_WEB_LOAD",true);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_web);
        // Binding must come before renderParsedContent, which touches parsedLayout, contentWebView
        // and fastLoadButton.
        ButterKnife.bind(this);

        renderParsedContent(fastLoad);

        article = (Article) getIntent().getSerializableExtra("article");

        if(article != null) {
            currentURL = article.getUrl();
            updateIsLikedArticle();
        } else {
            // Without an article there is no URL to load, so the activity closes and the rest of
            // setup is skipped.
            finish();
            return;
        }

        contentWebView.setWebViewClient(new WebViewClient());
        contentWebView.getSettings().setJavaScriptEnabled(true);
        contentWebView.loadUrl(currentURL);

        descriptionTextview.setText("\"" + article.getDescription() + "\"");
        Glide.with(this)
                .load(article.getUrlToImage())
                .into(parsedImageview);
        authorTextview.setText(article.getAuthor());
        dateTextView.setText(article.getPublishedAt());

        // runnable and handler are field initializers, so both exist before onCreate runs even
        // though they are declared below it.
        new Thread(runnable).start();

        if(isTaskRoot()) {
            mSwipeBackLayout.setEdgeDp(0);
        }

        fastLoadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fastLoad = !fastLoad;

                renderParsedContent(fastLoad);
            }
        });

        Boolean showFastLoadTutorial = SharedPreferencesUtil.getSharedPreferenceBoolean(
                "SHOW_FAST_LOAD_TUTORIAL",true);

        if(showFastLoadTutorial) {
            InfoFragment fastLoadTutorial = new InfoFragment();

            Bundle args = new Bundle();
            args.putString("type", InfoFragment.TYPE_FAST_LOAD);
            fastLoadTutorial.setArguments(args);

            fastLoadTutorial.show(getSupportFragmentManager(), "fast_load");

            // Cleared right after the first display, so the tutorial dialog appears only while the
            // stored flag is still true.
            SharedPreferencesUtil.setSharedPreferenceBoolean(
                    "SHOW_FAST_LOAD_TUTORIAL",false);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.detail_menu,menu);
        // Kept so updateLikedIcon can change the icon later; it assumes the like action is item 0
        // of detail_menu.
        this.menu = menu;
        updateLikedIcon();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                // With no activity below this one in the task, going back would leave the app, so
                // MainActivity is opened instead and this one finishes.
                if (isTaskRoot()){
                    startNewMainActivity();
                } else {
                    onBackPressed();
                }
                break;
            case R.id.menu_action_like:
                saveArticle();
                break;
            case R.id.menu_action_share:
                share();
                break;
            default:
                retValue = super.onOptionsItemSelected(item);
        }

        return retValue;
    }

    private void renderParsedContent(boolean renderParsed) {
        if(renderParsed) {
            parsedLayout.setVisibility(View.VISIBLE);
            contentWebView.setVisibility(View.GONE);
            fastLoadButton.setImageResource(R.drawable.ic_fast_load_on);
        } else {
            contentWebView.setVisibility(View.VISIBLE);
            parsedLayout.setVisibility(View.GONE);
            fastLoadButton.setImageResource(R.drawable.ic_fast_load_off);
        }
    }

    Runnable runnable = new Runnable() {

        @Override
        public void run() {
            // Runs off the main thread because Jsoup.connect(...).get() performs a blocking
            // network request.
            Connection conn = Jsoup.connect(currentURL);
            Document doc = null;
            try {
                doc = conn.get();
                parsedTitle = doc.title();
                Elements pElements = doc.select("p");
                for (Element element: pElements) {
                    // Every p element's text is appended followed by a blank line; a page with
                    // paragraphs A and B gives a body of A, blank line, B, blank line.
                    parsedBody += element.text() + "\n\n";
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Sent whether or not the fetch failed; after an IOException the title and body stay
            // as they were, empty on a first run, and the handler still shows them and logs the
            // read action.
            handler.sendEmptyMessage(0);
        }
    };

    /**
     * Created without a Looper argument while the activity is constructed, so it is tied to the
     * main thread and may update views there.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            parsedTitleTextview.setText(parsedTitle);
            parsedBodyTextview.setText(parsedBody);
            ObveFen.getInstance().logAction("read_news");
        }
    };

    private void share() {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");

        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share));
        // The shared text is the share_from string, the article title and its URL, separated by
        // single spaces.
        shareIntent.putExtra(Intent.EXTRA_TEXT,
                getString(R.string.share_from) + " " + article.getTitle() + " " + currentURL);

        startActivity(Intent.createChooser(shareIntent, article.getTitle()));
    }

    private void saveArticle() {
        final Realm realm = Realm.getDefaultInstance();

        // The like or unlike runs on a Realm background thread; isLiked is read there and flipped
        // only after the transaction succeeds.
        realm.executeTransactionAsync(new Realm.Transaction() {
            @Override
            public void execute(Realm bgRealm) {
                if(!isLiked) {
                    bgRealm.copyToRealm(article.toLikedArticle());
                    ObveFen.getInstance().logAction("save_news");
                } else {
                    // Liked articles are matched by title alone, so articles sharing a title map
                    // to the same record.
                    LikedArticle toDeleteArticle = bgRealm.where(LikedArticle.class)
                            .equalTo("title", article.getTitle()).findFirst();
                    toDeleteArticle.deleteFromRealm();
                }
            }
        }, new Realm.Transaction.OnSuccess() {
            @Override
            public void onSuccess() {
                // The Realm opened in saveArticle is closed in both the success and error
                // callbacks, since the asynchronous call returns before either runs.
                realm.close();
                isLiked = !isLiked;
                updateLikedIcon();
            }
        }, new Realm.Transaction.OnError() {
            @Override
            public void onError(Throwable error) {
                realm.close();
            }
        });

    }

    private void startNewMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    private void updateIsLikedArticle() {
        Realm realm = Realm.getDefaultInstance();
        LikedArticle likedArticle = realm.where(LikedArticle.class)
                .equalTo("title", article.getTitle()).findFirst();
        // Only whether a match exists is used afterwards, so the result is not read after closing.
        realm.close();

        if(likedArticle != null) {
            isLiked = true;
        } else {
            isLiked = false;
        }
    }

    private void updateLikedIcon() {
        // Requires menu to be set by onCreateOptionsMenu first.
        if(isLiked) {
            menu.getItem(0).setIcon(R.drawable.ic_bookmark_liked);
        } else {
            menu.getItem(0).setIcon(R.drawable.ic_bookmark);
        }
    }
}
