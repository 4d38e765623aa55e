/*
 * Sends search links, built from base_url, "1234/search/" and a term, to the current page and
 * waits for the search template to replace it. One term must show only matching articles. A term
 * with no match gives an empty data array and the decoded term. Without a network the app raises
 * its search alert instead, and the page shown before stays.
 */
package com.garlalix.jobs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.webkit.WebView;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.GarlalixCruzActivity;
import com.garlalix.host.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** A search link shows the search page with the server's matching articles. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Test
    public void searchShowsMatchingArticlesAndNeedsTheNetwork() {
        GarlalixCruzActivity activity = (GarlalixCruzActivity) StartApp.launch();
        assertTrue(StartApp.waitFor(() -> StartApp.pageShown(activity)));
        // The term is appended to this path as its last segment.
        String search = activity.getString(R.string.base_url) + "1234/search/";

        link(StartApp.currentPage(activity), search + "LIBRARY");
        // The title test tells when the search page has replaced the categories page.
        assertTrue(StartApp.waitFor(() -> "Search page".equals(StartApp.title(StartApp.currentPage(activity)))));
        String html = StartApp.html(StartApp.currentPage(activity));
        assertTrue(html.contains("New library hours"));
        // A home-page article that does not match is left out, so the list is filtered and not the
        // full content.
        assertFalse(html.contains("Harbour bridge reopens"));

        // a term nothing matches gives the page an empty list, and the term as typed
        link(StartApp.currentPage(activity), search + "zebra%20crossing");
        // The empty list is checked by the exact script line the page carries.
        assertTrue(StartApp.waitFor(() -> StartApp.shows(StartApp.currentPage(activity), "var data = [];")));
        // The %20 in the link arrives as a space in the term given to the page.
        assertTrue(StartApp.html(StartApp.currentPage(activity)).contains("\"searchterm\":\"zebra crossing\""));

        // offline, the app gives its search message instead
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        link(StartApp.currentPage(activity), search + "bridge");
        String message = activity.getString(R.string.network_required_on_search_msg);
        assertTrue(StartApp.waitFor(() -> message.equals(alertMessage())));
        // The offline search leaves the earlier empty-result page in place.
        assertTrue(StartApp.html(StartApp.currentPage(activity)).contains("var data = [];"));
    }

    /**
     * Gives null when there is no dialog or no message, so the polling comparison simply keeps
     * waiting.
     */
    private static String alertMessage() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence message = alert == null ? null : shadowOf(alert).getMessage();
        return message == null ? null : message.toString();
    }

    private static void link(WebView page, String url) {
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
    }
}
