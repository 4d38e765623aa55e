package com.garlalix.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.GarlalixCruzActivity;
import com.garlalix.defaultapp.io.JavaScriptInterface;
import com.garlalix.defaultapp.io.TimeStampChecker;
import com.garlalix.defaultapp.share.LinkedInShareActivity;
import com.garlalix.defaultapp.util.Constants;
import com.garlalix.host.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A garlalix: link opens its page at launch and through onNewIntent; a push message refreshes. */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkPushTest {

    @Test
    public void deepLinksOpenTheirPagesAndPushRefreshes() {
        String content = "garlalix:" + base().substring("http:".length()) + "1234/";
        GarlalixCruzActivity activity = StartApp.start(GarlalixCruzActivity.class,
                view(content + "articles/101?pageName=articles.html"));
        assertTrue(StartApp.waitFor(() -> StartApp.pageShown(activity) && "articles".equals(activity.mTemplateType)));
        assertTrue(StartApp.html(StartApp.currentPage(activity)).contains("Harbour bridge reopens"));

        // a link while the app runs comes through onNewIntent
        StartApp.controller().newIntent(view(content + "article/101/n2?pageName=article.html"));
        assertTrue(StartApp.waitFor(() -> "article".equals(activity.mTemplateType) && StartApp.pageShown(activity)
                && StartApp.shows(StartApp.currentPage(activity), "New library hours")));

        // a link to an article the data lacks opens its address on the content server: the page's
        // bridge shows it as soon as it is loaded, long before the fallback timer, and gives its context
        Object frame = activity.mCurrentFrame;
        long sent = SystemClock.uptimeMillis();
        StartApp.controller().newIntent(view(content + "article/107/r2?pageName=article.html"));
        assertTrue(StartApp.waitFor(() -> StartApp.currentPage(activity) != null && String.valueOf(
                shadowOf(StartApp.currentPage(activity)).getLastLoadedUrl()).startsWith(base() + "1234/article/107/r2")));
        JavaScriptInterface bridge = (JavaScriptInterface) shadowOf(StartApp.currentPage(activity)).getJavascriptInterface("GarlalixAndroid");
        assertNotNull(bridge);
        bridge.appsurlFinish();
        assertTrue(StartApp.waitFor(() -> activity.mCurrentFrame != frame && StartApp.pageShown(activity)));
        assertTrue(SystemClock.uptimeMillis() - sent < 5000);
        int told = StartApp.given(activity.mTopWebView);
        bridge.setContext("{\"page\":\"r2\"}");
        assertNotNull(StartApp.answerStarting(activity.mTopWebView, told, "javascript:oTmpl.setContext({\"page\":\"r2\"})"));

        // a link to somewhere outside the content opens in the in-app browser, the page stays
        shadowOf(activity).clearNextStartedActivities();
        String outside = "garlalix://localhost:1/elsewhere";
        StartApp.controller().newIntent(view(outside));
        StartApp.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(LinkedInShareActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals("http://localhost:1/elsewhere", browser.getStringExtra(Constants.BundleKeys.EXTERNAL_WEBVIEW_URL));
        assertEquals("article", activity.mTemplateType);

        // a link to the publication names no page: the page stays and its links open their pages
        StartApp.controller().newIntent(view(content));
        shadowOf(StartApp.currentPage(activity)).getWebViewClient().shouldOverrideUrlLoading(StartApp.currentPage(activity),
                base() + "1234/categories/0?pageName=catpages.html");
        assertTrue(StartApp.waitFor(() -> "Categories pages".equals(StartApp.title(StartApp.currentPage(activity)))));

        // each push message downloads the timestamp again and checks it for updated content
        TimeStampChecker checker = TimeStampChecker.instance(activity);
        for (int push = 0; push < 2; push++) {
            Object before = checker.getUpdatedJsonArray();
            StartApp.controller().newIntent(new Intent().putExtra("PUSH_MESSAGE", true));
            assertTrue(StartApp.waitFor(() -> checker.getUpdatedJsonArray() != before));
            long settled = System.currentTimeMillis() + 1500;
            StartApp.waitFor(() -> System.currentTimeMillis() > settled);
        }
    }

    private static String base() {
        return org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.base_url);
    }

    private static Intent view(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }
}
