/*
 * Robolectric tests that launch the app's launcher activity, take its WebView and that view's
 * shadow, then drive the activity the way the framework would. They do this through its
 * WebViewClient and WebChromeClient callbacks, back-key events and freshly built options menus,
 * checking loaded URLs, started intents, toasts, dialogs and log lines. The helpers pageStarted,
 * select, share and sharedText build on each other, so a share test runs select, then the dialog,
 * then reads the chooser. The interstitial stub answers on the main looper, so any check of ad
 * effects must idle the looper first.
 */
package com.privetor.rssnewyorkpost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.ProgressBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Installs the dialog-order shadow in every test of the class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RSSNewYorkPostActivityTest.AndroidDialogOrder.class)
public class RSSNewYorkPostActivityTest {

    static final String START = "file:///android_asset/sections.html";
    /**
     * Links starting with this prefix are loaded inside the WebView with a tamano size parameter;
     * the article's own address follows url=.
     */
    static final String ARTICLE = "http://www.rss-reader.example/m/rss/usa/nypost/news/detalle.aspx?url=";
    /**
     * Ends in a space, so the expected share texts below concatenate it unchanged.
     */
    static final String STORE = "Download app in https://play.google.com/store/apps/details?id=com.privetor.rssnewyorkpost ";

    /** Has showDialog create the dialog before preparing it, as Android does. */
    @Implements(Activity.class)
    public static class AndroidDialogOrder extends ShadowActivity {
        /**
         * The activity instance this shadow stands behind, which the reflector call below needs.
         */
        @RealObject Activity real;

        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            // The @Direct reflector call runs Activity's own showDialog instead of
            // ShadowActivity's, so onCreateDialog runs before onPrepareDialog, as on a device.
            return reflector(DirectShowDialog.class, real).showDialog(id, args);
        }
    }

    @ForType(Activity.class)
    interface DirectShowDialog {
        @Direct
        boolean showDialog(int id, Bundle args);
    }

    /**
     * These fields are refilled by start() before each test, since JUnit makes a new instance per
     * test.
     */
    RSSNewYorkPostActivity activity;
    WebView web;
    ShadowWebView shadowWeb;
    /**
     * One back key-down event, reused by every test that presses back.
     */
    KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

    /** Starts the manifest's launcher activity as Android would. */
    @Before
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Resolving the launcher through the package manager makes the test depend on the
        // manifest, and the cast below throws if the launcher is another class.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs the lifecycle through resume, so onCreate has already loaded the first page
        // and wired the WebView clients.
        activity = (RSSNewYorkPostActivity) Robolectric.buildActivity(launcher, launch).setup().get();
        web = activity.findViewById(R.id.webview01);
        shadowWeb = shadowOf(web);
    }

    private void pageStarted(String url) {
        // Calls the activity's own WebViewClient as if the WebView had begun loading url; the
        // favicon is null.
        shadowWeb.getWebViewClient().onPageStarted(web, url, null);
    }

    private boolean select(int id) {
        // A fresh menu each call lets onCreateOptionsMenu inflate real items, so findItem finds
        // ids the menu defines.
        Menu menu = new PopupMenu(activity, web).getMenu();
        activity.onCreateOptionsMenu(menu);
        return activity.onOptionsItemSelected(menu.findItem(id));
    }

    private String sharedText() {
        // Idling runs anything the activity posted before the started intent is read; reading it
        // also removes it from the queue.
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals("Share with", chooser.getStringExtra(Intent.EXTRA_TITLE));
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * Opens the share dialog, types text into its view with id 0, then clicks the given button.
     */
    private void share(String text, int button) {
        select(R.id.share);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(0)).setText(text);
        dialog.getButton(button).performClick();
    }

    @Test
    public void launcherOpensSectionsInWebView() {
        System.out.println("Started " + activity.getClass().getName() + ", showing " + shadowWeb.getLastLoadedUrl());
        assertEquals(START, shadowWeb.getLastLoadedUrl());
        // 2 is the text size an activity gets before any size has been saved.
        assertEquals(2, activity.tamanoEstilo);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());
    }

    @Test
    public void progressBarFollowsLoadingAndHidesAt100() {
        ProgressBar bar = activity.findViewById(R.id.progressBar1);
        shadowWeb.getWebChromeClient().onProgressChanged(web, 40);
        assertEquals(40, bar.getProgress());
        assertEquals(View.VISIBLE, bar.getVisibility());
        shadowWeb.getWebChromeClient().onProgressChanged(web, 100);
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void linkRules() {
        // Trace: a nypost.com link is handed to an outside ACTION_VIEW; Facebook returns false so
        // the WebView loads it; an article gets &tamano=2 appended; an article that already has
        // tamano and an unknown host are swallowed, neither loaded nor started.
        assertTrue(shadowWeb.getWebViewClient().shouldOverrideUrlLoading(web, "http://nypost.com/a"));
        Intent outside = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " http://nypost.com/a", outside.getAction() + " " + outside.getDataString());
        assertFalse(shadowWeb.getWebViewClient().shouldOverrideUrlLoading(web, "https://m.facebook.com/NYPost"));
        assertTrue(shadowWeb.getWebViewClient().shouldOverrideUrlLoading(web, ARTICLE + "a"));
        assertEquals(ARTICLE + "a&tamano=2", shadowWeb.getLastLoadedUrl());
        assertTrue(shadowWeb.getWebViewClient().shouldOverrideUrlLoading(web, ARTICLE + "b&tamano=4"));
        assertTrue(shadowWeb.getWebViewClient().shouldOverrideUrlLoading(web, "http://other.example/"));
        assertEquals(ARTICLE + "a&tamano=2", shadowWeb.getLastLoadedUrl());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void pageStartOnlineIsCurrentOfflineShowsErrorPage() {
        // Online, the started URL becomes _urlTemporal. Offline, a toast appears, error.html loads
        // and _urlTemporal keeps the last good page. Starting error.html itself adds no second
        // toast.
        pageStarted(ARTICLE + "a");
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        pageStarted(ARTICLE + "b");
        assertEquals("Unable to connect. Make sure you have coverage.", ShadowToast.getTextOfLatestToast());
        assertEquals("file:///android_asset/error.html", shadowWeb.getLastLoadedUrl());
        assertEquals(ARTICLE + "a", activity._urlTemporal);
        pageStarted("file:///android_asset/error.html");
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void backStepsThroughHistoryElseDefault() {
        // With no history, goBack is not called but contadorPubli still counts the press; with
        // history the key is consumed and goBack runs once.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(0, shadowWeb.getGoBackInvocations());
        assertEquals(1, activity.contadorPubli);
        shadowWeb.setCanGoBack(true);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowWeb.getGoBackInvocations());
    }

    @Test
    public void everyFourthPageStartOrBackShowsAnInterstitial() {
        shadowWeb.setCanGoBack(true);
        // Odd events start pages and even events press back, so page starts and backs count alike.
        // After event 3, 3/4 gives 0; after event 4, one ad; after event 8, two.
        for (int event = 1; event <= 8; event++) {
            if (event % 2 == 0) {
                activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
            } else {
                pageStarted(ARTICLE + event);
            }
            // The stub reports loaded only after the looper runs, and only then does the
            // interstitial get shown and logged.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(event / 4, activity.contadorAnuncios);
            assertEquals(event / 4, ShadowLog.getLogsForTag("InterstitialAd").size());
        }
    }

    @Test
    public void socialMenuItemsLoadTheirPages() {
        int[] items = {R.id.twitter, R.id.facebook, R.id.googleplus, R.id.instagram};
        String[] pages = {"https://twitter.com/nypost", "https://facebook.com/NYPost",
                "https://plus.google.com/+nypost/posts", "http://instagram.com/nypost"};
        for (int i = 0; i < items.length; i++) {
            assertTrue(select(items[i]));
            assertEquals(pages[i], shadowWeb.getLastLoadedUrl());
        }
    }

    @Test
    public void textSizeChangesOnArticlesWithinOneToFiveAndIsSaved() {
        // On the start page the size change reloads nothing.
        select(R.id.aumentar);
        assertEquals(START, shadowWeb.getLastLoadedUrl());
        pageStarted(ARTICLE + "a&tamano=2");
        // From 2, four increases give 3, 4, 5, 5: the size stops at 5. Five decreases then give 4,
        // 3, 2, 1, 1.
        for (int i = 0; i < 4; i++) {
            select(R.id.aumentar);
        }
        assertEquals(ARTICLE + "a&tamano=5", shadowWeb.getLastLoadedUrl());
        for (int i = 0; i < 5; i++) {
            select(R.id.reducir);
        }
        assertEquals(ARTICLE + "a&tamano=1", shadowWeb.getLastLoadedUrl());
        activity.finish();
        // A new activity reads 1, so the last size outlives the instance that set it.
        assertEquals(1, Robolectric.buildActivity(RSSNewYorkPostActivity.class).setup().get().tamanoEstilo);
    }

    @Test
    public void shareArticleAsksTextThenSharesItsLinkAndTheStoreLink() {
        // The shared link is the url parameter with &tamano removed and _amp.html turned into
        // .shtml. Empty text still leaves the leading space. The negative button starts nothing.
        // Off an article, the chooser holds only STORE.
        pageStarted(ARTICLE + "https://nypost.com/story_amp.html&tamano=2");
        share("Look", AlertDialog.BUTTON_POSITIVE);
        assertEquals("Look https://nypost.com/story.shtml \r\n\r\n" + STORE, sharedText());
        pageStarted(ARTICLE + "https://nypost.com/other_amp.html");
        share("", AlertDialog.BUTTON_POSITIVE);
        assertEquals(" https://nypost.com/other.shtml \r\n\r\n" + STORE, sharedText());
        share("Look", AlertDialog.BUTTON_NEGATIVE);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        pageStarted("https://twitter.com/nypost");
        select(R.id.share);
        assertEquals(STORE, sharedText());
    }

    @Test
    public void quitFinishesAndUnknownItemLoadsStartPage() {
        select(R.id.twitter);
        // Id 1 matches no menu item, so the activity falls back to loading the start page without
        // finishing.
        activity.onOptionsItemSelected(new RoboMenuItem(1));
        assertEquals(START, shadowWeb.getLastLoadedUrl());
        assertFalse(activity.isFinishing());
        select(R.id.quit);
        assertTrue(activity.isFinishing());
    }
}
