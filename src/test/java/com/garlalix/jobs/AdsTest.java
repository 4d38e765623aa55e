/*
 * Tests the ad paths under Robolectric, acting as the page script by calling the JavaScript
 * bridge's setContext directly. The single test edits a copied settings file, launches the app
 * through StartApp, and checks three things: that a banner AdView appears, that swipes and a
 * page's interstitial request start NativeAdsActivity, and that this screen shows the ad page from
 * its intent. copyContent sets the content server's folder, so it runs before launch starts the
 * server.
 */
package com.garlalix.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.garlalix.defaultapp.GarlalixCruzActivity;
import com.garlalix.defaultapp.io.AdsWebviewClient;
import com.garlalix.defaultapp.io.JavaScriptInterface;
import com.garlalix.defaultapp.ui.NativeAdsActivity;
import com.garlalix.host.StartApp;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

/** The banner through the ads stand-in; counted and template interstitials open the native ads screen. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    @Test
    public void bannerSwipedAndTemplateInterstitials() throws Exception {
        // interstitials counted (not inline): the first after two swipes; displayCounter -1 leaves the rest to templates
        Path settings = StartApp.copyContent().resolve("settings/smartphone.json");
        // String.replace matches the settings text literally; if the file's spacing or key order
        // differs, nothing changes and the app runs with the shipped settings.
        Files.writeString(settings, Files.readString(settings).replace(
                "{\"enableInline\": true, \"displayCounter\": 3,", "{\"enableInline\": false, \"displayCounter\": -1,"));
        GarlalixCruzActivity activity = (GarlalixCruzActivity) StartApp.launch();
        assertTrue(StartApp.waitFor(() -> StartApp.pageShown(activity)));
        context(activity, "{\"page\":1}");
        // The banner is searched from the decor view, so it is found wherever in the window the
        // app attached it.
        assertTrue(StartApp.waitFor(() -> find(activity.getWindow().getDecorView()) != null));

        WebView home = StartApp.currentPage(activity);
        // Following an article link through home's WebViewClient adds a second pager page; the
        // wait ends only once a web view other than home is current and shown.
        shadowOf(home).getWebViewClient().shouldOverrideUrlLoading(home,
                activity.getString(com.garlalix.android.lib.R.string.base_url) + "1234/article/101/n1?pageName=article.html");
        assertTrue(StartApp.waitFor(() -> StartApp.pageShown(activity) && StartApp.currentPage(activity) != home));
        assertEquals(2, activity.mPagerFragment.mViewPager.getAdapter().getCount());
        // Swiping to page 1 and back to 0 makes the two swipes the count needs before the next
        // setContext starts the interstitial.
        activity.mPagerFragment.mViewPager.setCurrentItem(1);
        activity.mPagerFragment.mViewPager.setCurrentItem(0);
        context(activity, "{\"page\":1}");
        // started() consumes the intent, so the later getNextStartedActivity check sees only what
        // comes after it.
        Intent ad = StartApp.started();
        assertEquals(NativeAdsActivity.class.getName(), ad.getComponent().getClassName());
        // the article's template does not turn the banner off: it shows
        assertTrue(StartApp.waitFor(() -> find(activity.mCurrentFrame) != null));

        // a page asking for an interstitial gets the template ad; the same page asking again gets none
        activity.mPagerFragment.mViewPager.setCurrentItem(1);
        context(activity, "{\"show_interstitial_ad\":true}");
        ad = StartApp.started();
        context(activity, "{\"show_interstitial_ad\":true}");
        // Two seconds of idle give a repeated request time to start anything before the queue is
        // checked empty.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // The ad screen is built from the captured intent; its content view's first child must be
        // the ad web view.
        NativeAdsActivity screen = Robolectric.buildActivity(NativeAdsActivity.class, ad).setup().get();
        WebView adPage = (WebView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(shadowOf(adPage).getWebViewClient() instanceof AdsWebviewClient);
        assertEquals(ad.getStringExtra(NativeAdsActivity.ADPAGE), StartApp.html(adPage));
    }

    /** What the current page's script tells the app once shown (GarlalixAndroid.setContext). */
    private static void context(GarlalixCruzActivity activity, String context) {
        // The bridge is looked up on whichever page is current now, so the context goes to that
        // page's interface.
        WebView page = StartApp.currentPage(activity);
        ((JavaScriptInterface) shadowOf(page).getJavascriptInterface("GarlalixAndroid")).setContext(context);
    }

    /**
     * Returns the first AdView in a depth-first walk, checking view itself before its children, or
     * null if there is none.
     */
    private static View find(View view) {
        if (view instanceof AdView) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
