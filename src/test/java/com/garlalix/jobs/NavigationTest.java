package com.garlalix.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.garlalix.defaultapp.GarlalixCruzActivity;
import com.garlalix.host.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.time.Duration;

/** Links open pages in new frames with the set transition; swipe, Back and Home. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    private GarlalixCruzActivity mActivity;
    private String mBase;

    /** Taps a link in the web view as the page would, then waits for that page to show. */
    private void tap(WebView webView, String url, String text) {
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
        assertShown(url, text);
    }

    /** Waits for the page of the URL: its template (by the path) with the text shows. */
    private void assertShown(String url, String text) {
        String title = url.contains("/article/") ? "Article page"
                : url.contains("/articles/") ? "Articles list page" : "Categories page";
        assertTrue(url, StartApp.waitFor(() -> StartApp.pageShown(mActivity)
                && title.equals(StartApp.title(StartApp.currentPage(mActivity)))
                && StartApp.shows(StartApp.currentPage(mActivity), text)));
        // the user reads the page a moment before the next tap
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private void assertStack(int entries) {
        assertTrue(StartApp.waitFor(() -> mActivity.getSupportFragmentManager().getBackStackEntryCount() == entries));
    }

    private void back(String url, String text) {
        int entries = mActivity.getSupportFragmentManager().getBackStackEntryCount();
        mActivity.onBackPressed();
        assertStack(entries - 1);
        assertShown(url, text);
    }

    @Test
    public void linksOpenPagesSwipeBackAndHome() throws Exception {
        mActivity = (GarlalixCruzActivity) StartApp.launch();
        assertTrue(StartApp.waitFor(() -> StartApp.pageShown(mActivity)));
        String home = mActivity.mSourceUrl;
        mBase = home.substring(0, home.indexOf("categories/"));

        // category page -> articles list -> article, each in a new frame, with the settings' slideLeft
        String news = mBase + "articles/101?pageName=articles.html";
        tap(StartApp.currentPage(mActivity), news, "Harbour bridge reopens");
        assertEquals("articles", mActivity.mTemplateType);
        Field transition = GarlalixCruzActivity.class.getDeclaredField("defaultTransition");
        transition.setAccessible(true);
        assertEquals("SlideTransition", transition.get(mActivity).getClass().getSimpleName());
        // a page of the same group replaces the one below it in the back stack (reflective clean-up)
        String sport = mBase + "articles/102?pageName=articles.html";
        tap(StartApp.currentPage(mActivity), sport, "City club wins the cup");
        assertStack(2);
        String article = mBase + "article/102/s1?pageName=article.html";
        tap(StartApp.currentPage(mActivity), article, "City club wins the cup");
        assertEquals("article", mActivity.mTemplateType);

        // swipe to the next article
        assertTrue(mActivity.mPagerFragment.mViewPager.getAdapter().getCount() > 1);
        mActivity.mPagerFragment.mViewPager.setCurrentItem(1);
        assertTrue(StartApp.waitFor(() -> StartApp.shows(StartApp.currentPage(mActivity), "Marathon route published")));

        // an article linked from an article: four deep, the clean-up drops the article below
        tap(StartApp.currentPage(mActivity), mBase + "article/101/n1?pageName=article.html", "Harbour bridge reopens");
        assertStack(3);

        // Back through the stack to the home page
        back(sport, "City club wins the cup");
        back(home, "<h1>Categories</h1>");
        assertStack(1);

        // Home from three pages deep
        tap(StartApp.currentPage(mActivity), news, "Harbour bridge reopens");
        tap(StartApp.currentPage(mActivity), sport, "City club wins the cup");
        tap(StartApp.currentPage(mActivity), article, "City club wins the cup");
        tap(mActivity.mTopWebView, home, "<h1>Categories</h1>");
        assertStack(1);
        assertEquals("categories", mActivity.mTemplateType);

        // an article the data lacks opens its address: a cleartext page gets no files, and the bridge
        // only on the app's own content server
        String own = mBase + "article/103/zz?pageName=article.html";
        shadowOf(StartApp.currentPage(mActivity)).getWebViewClient().shouldOverrideUrlLoading(StartApp.currentPage(mActivity), own);
        assertTrue(StartApp.waitFor(() -> StartApp.currentPage(mActivity) != null && String.valueOf(
                shadowOf(StartApp.currentPage(mActivity)).getLastLoadedUrl()).startsWith(mBase + "article/103/zz")));
        assertNotNull(shadowOf(StartApp.currentPage(mActivity)).getJavascriptInterface("GarlalixAndroid"));
        assertFalse(StartApp.currentPage(mActivity).getSettings().getAllowFileAccess());
        // a page of another host that names the app's server in its link is no longer external
        String other = own.replace("//localhost:", "//127.0.0.1:") + "&from=" + mBase;
        shadowOf(StartApp.currentPage(mActivity)).getWebViewClient().shouldOverrideUrlLoading(StartApp.currentPage(mActivity), other);
        assertTrue(StartApp.waitFor(() -> StartApp.currentPage(mActivity) != null && String.valueOf(
                shadowOf(StartApp.currentPage(mActivity)).getLastLoadedUrl()).startsWith(other.substring(0, other.indexOf('?')))));
        assertNull(shadowOf(StartApp.currentPage(mActivity)).getJavascriptInterface("GarlalixAndroid"));
        assertFalse(StartApp.currentPage(mActivity).getSettings().getAllowFileAccess());

        // a page reports an error whose message holds a percent sign, encoded for the link's two decodings
        WebView page = StartApp.currentPage(mActivity);
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://appsurl/error?msg=Only%252050%2525%2520loaded");
        assertEquals("Only 50% loaded", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
