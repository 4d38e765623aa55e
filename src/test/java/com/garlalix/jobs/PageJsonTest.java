/*
 * Drives the launched app's current page by handing it app links, as the page's own script would,
 * and checks the javascript: answers loaded back into that page. Each ask takes a mark with
 * StartApp.given, sends the link and then finds a reply that starts with the callback name after
 * that mark. Earlier answers therefore cannot satisfy a later check, so the requests are made one
 * after another in a single test. The routes covered are article, skeleton, category, settings,
 * status, ads, favorites and device JSON, the page key/value store, and a publish that reaches the
 * menu web view.
 */
package com.garlalix.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.garlalix.defaultapp.GarlalixCruzActivity;
import com.garlalix.host.StartApp;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** JSON and device info for pages, the page key/value store and publish/subscribe. */
@RunWith(RobolectricTestRunner.class)
public class PageJsonTest {

    @Test
    public void pagesGetTheirJsonThroughTheCallbackTheyName() throws Exception {
        GarlalixCruzActivity activity = (GarlalixCruzActivity) StartApp.launch();
        assertTrue(StartApp.waitFor(() -> StartApp.pageShown(activity)));
        WebView page = StartApp.currentPage(activity);

        // four articles of News: two are cached, the other two are fetched from the server
        String articles = ask(page, "http://appsurl/getjson/articles/101?cnt=4&callback=gotArticles", "gotArticles(");
        // The reply is "javascript:gotArticles([...])", so cutting off the prefix and the last ")"
        // leaves the JSON array itself.
        JSONArray list = new JSONArray(articles.substring("javascript:gotArticles(".length(), articles.length() - 1));
        assertEquals(4, list.length());
        assertEquals("n4", list.getJSONObject(3).getString("item_id"));
        // the cache now holds more than two: two are given
        articles = ask(page, "http://appsurl/getjson/articles/101?cnt=2&callback=gotTwo", "gotTwo(");
        // Asking for cnt=2 returns exactly two, although four are cached after the first request.
        assertEquals(2, new JSONArray(articles.substring("javascript:gotTwo(".length(), articles.length() - 1)).length());

        // These routes name their callback with cb instead of callback. The prefixes also fix the
        // shape of each answer: "gotStatus([" needs an array and "gotDevice({" needs an object.
        assertTrue(ask(page, "http://appsurl/getJson/skeleton?cb=gotSkeleton", "gotSkeleton(").contains("\"Sport\""));
        assertTrue(ask(page, "http://appsurl/getJson/jsonObject/103?cb=gotCat", "gotCat(").contains("\"c1\""));
        assertTrue(ask(page, "http://appsurl/getJson/settings/?cb=gotSettings", "gotSettings(").contains("maxArticles"));
        assertTrue(ask(page, "http://appsurl/getJson/statusObject/?cb=gotStatus", "gotStatus([").endsWith("])"));
        assertTrue(ask(page, "http://appsurl/getJson/ads/?cb=gotAds", "gotAds(").length() > 20);
        assertTrue(ask(page, "http://appsurl/getJson/favorites/?cb=gotFavs", "gotFavs(") != null);
        assertTrue(ask(page, "http://appsurl/deviceinfo?callback=gotDevice", "gotDevice({").endsWith("})"));
        // a request that names no callback is not answered
        int from = StartApp.given(page);
        // This link names no callback; the link after it does, and its answer marks the point by
        // which a reply to this one would have shown.
        link(page, "http://appsurl/getJson/skeleton");
        link(page, "http://appsurl/deviceinfo?callback=last");
        assertTrue(StartApp.answerStarting(page, from, "javascript:last(") != null);
        assertTrue(StartApp.since(page, from).stream().noneMatch(u -> u.startsWith("javascript:null(")));

        // page values: stored by addhash, returned by gethash; an unknown key gives ""
        assertEquals("javascript:added(1)", ask(page, "http://appsurl/addhash?key=issue&value=42&callback=added", "added("));
        // The stored value comes back quoted as a script string literal.
        assertEquals("javascript:gotHash('42')", ask(page, "http://appsurl/gethash?key=issue&callback=gotHash", "gotHash("));
        assertEquals("javascript:gotNone('')", ask(page, "http://appsurl/gethash?key=other&callback=gotNone", "gotNone("));

        // a publish reaches the section menu, which subscribed to the event
        from = StartApp.given(activity.mLefteMenu);
        // The json parameter is percent-encoded; the menu gets it decoded as {"cid":102}. The mark
        // was taken on mLefteMenu because the answer is loaded there and not in the page.
        link(page, "http://appsurl/publish?event=catChanged&json=%7B%22cid%22%3A102%7D&callback=published");
        assertEquals("javascript:oTmpl.onCatChanged({\"cid\":102})",
                StartApp.answerStarting(activity.mLefteMenu, from, "javascript:oTmpl.onCatChanged("));
    }

    /**
     * Fails with the URL as its message when no answer to the callback appears, and returns the
     * first one that does.
     */
    private static String ask(WebView page, String url, String callback) {
        int from = StartApp.given(page);
        link(page, url);
        String answer = StartApp.answerStarting(page, from, "javascript:" + callback);
        assertTrue(url, answer != null);
        return answer;
    }

    /**
     * Calls the client's override hook directly, as a link tapped in the page would, without
     * loading the URL.
     */
    private static void link(WebView page, String url) {
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
    }
}
