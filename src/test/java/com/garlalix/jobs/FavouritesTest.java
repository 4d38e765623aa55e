package com.garlalix.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.webkit.WebView;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.GarlalixCruzActivity;
import com.garlalix.defaultapp.customview.PagerWebView;
import com.garlalix.defaultapp.io.FavoriteHtmlJsonManager;
import com.garlalix.host.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Favourites (add, delete, is-favourite, list page) and tags, through the page's appsurl links. */
@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {

    private static final String APPSURL = "http://appsurl/";

    /** Sends a link to the web view's client as a tap would, and returns what the page is told back. */
    static String tap(WebView page, String link, String callback) {
        int from = StartApp.given(page);
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link);
        if (callback == null) {
            long end = System.currentTimeMillis() + 1500;
            StartApp.waitFor(() -> System.currentTimeMillis() > end);
            return null;
        }
        String prefix = "javascript:" + callback + "(";
        String js = StartApp.answerStarting(page, from, prefix);
        assertTrue(link, js != null);
        return js.substring(prefix.length(), js.length() - 1);
    }

    static String serverFavourites() throws Exception {
        URL url = new URL("http://localhost:" + System.getProperty("stub.server.port") + "/favourites/1234/"
                + GarlalixCruzActivity.uniqueId);
        try (InputStream in = url.openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void favouritesAndTagsFromThePage() throws Exception {
        GarlalixCruzActivity activity = (GarlalixCruzActivity) StartApp.launch();
        assertTrue(StartApp.waitFor(() -> StartApp.pageShown(activity)));
        WebView page = StartApp.currentPage(activity);
        // the page answers the app's js_get_context through the bridge, as its script would
        ((PagerWebView) page).getJsInterface().setContext("{}");
        FavoriteHtmlJsonManager favourites = FavoriteHtmlJsonManager.getInstance(activity);

        // add two items: kept on the stand-in and in the favourites cache, the page is answered
        assertEquals("{\"item\":\"n1\",\"result\":true}", tap(page, APPSURL + "addFav?item_id=n1&callback=added1", "added1"));
        assertEquals("{\"item\":\"s2\",\"result\":true}", tap(page, APPSURL + "addFav?item_id=s2&callback=added2", "added2"));
        assertTrue(serverFavourites().contains("\"n1\"") && serverFavourites().contains("\"s2\""));
        assertTrue(favourites.isFavoriteExists("n1") && favourites.isFavoriteExists("s2"));
        // an item the server does not know: the page is answered once
        int from = StartApp.given(page);
        tap(page, APPSURL + "addFav?item_id=zz9&callback=added3", null);
        assertEquals(1, StartApp.since(page, from).stream().filter(u -> u.startsWith("javascript:added3(")).count());
        assertEquals("{\"item\":\"n1\",\"result\":true}", tap(page, APPSURL + "isFav?item_id=n1&callback=is1", "is1"));
        assertEquals("{\"item\":\"c2\",\"result\":false}", tap(page, APPSURL + "isFav?item_id=c2&callback=is2", "is2"));

        // delete: removed on the stand-in and in the cache; an item that is no favourite answers false
        assertEquals("{\"item\":\"s2\",\"result\":true}", tap(page, APPSURL + "delFav?item_id=s2&callback=del1", "del1"));
        assertFalse(serverFavourites().contains("\"s2\"") || favourites.isFavoriteExists("s2"));
        assertEquals("{\"item\":\"s2\",\"result\":false}", tap(page, APPSURL + "delFav?item_id=s2&callback=del2", "del2"));
        // delFav without an item asks the page to remove its favourite (no item id)
        from = StartApp.given(page);
        tap(page, APPSURL + "delFav", null);
        assertTrue(StartApp.since(page, from).contains(activity.getString(R.string.js_remove_favorite, GarlalixCruzActivity.uniqueId)));

        // tags
        tap(page, APPSURL + "fav/addTag?item_id=n1&tag=trips&callback=t0", null);
        assertEquals("[\"trips\"]", tap(page, APPSURL + "fav/tags?callback=t1", "t1"));
        assertEquals("{\"tag\":\"books\",\"result\":true}",
                tap(page, APPSURL + "fav/renameTag?tag=trips&new_tag=books&callback=t2", "t2"));
        assertEquals("[\"books\"]", tap(page, APPSURL + "fav/tags?item_id=n1&callback=t3", "t3"));
        assertTrue(tap(page, APPSURL + "fav/getItems?tag=books&callback=t4", "t4").contains("Harbour bridge reopens"));
        assertEquals("{\"item\":\"n1\",\"tag\":\"books\",\"result\":true}",
                tap(page, APPSURL + "fav/removeTag?item_id=n1&tag=books&callback=t5", "t5"));
        assertEquals("[]", tap(page, APPSURL + "fav/getItems?tag=books&callback=t6", "t6"));
        assertEquals("{\"tag\":\"books\",\"result\":true}", tap(page, APPSURL + "fav/deleteTag?tag=books&callback=t7", "t7"));
        assertEquals("{\"tag\":\"books\",\"result\":false}", tap(page, APPSURL + "fav/deleteTag?tag=books&callback=t8", "t8"));

        // appsurl/fav tells the page to add its favourite and shows the app's message
        from = StartApp.given(page);
        tap(page, APPSURL + "fav", null);
        assertTrue(StartApp.since(page, from).contains(activity.getString(R.string.js_add_favorite, GarlalixCruzActivity.uniqueId)));
        assertEquals(activity.getString(R.string.post_added_to_fav_msg),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // the favourites link shows the favourites page merged from its template
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page,
                "http://localhost:" + System.getProperty("stub.server.port") + "/1234/favorites?pageName=favorites.html");
        assertTrue(StartApp.waitFor(() -> "Favourites page".equals(StartApp.title(StartApp.currentPage(activity)))));
        String html = StartApp.html(StartApp.currentPage(activity));
        assertTrue(html.contains("Harbour bridge reopens") && !html.contains("Marathon route published"));

        // the items of a tag while the server is down: the list page shows with no items
        page = StartApp.currentPage(activity);
        StartApp.stopServer();
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page,
                "http://localhost:" + System.getProperty("stub.server.port") + "/1234/articles/0?items=n1&pageName=articles.html");
        assertTrue(StartApp.waitFor(() -> "Articles list page".equals(StartApp.title(StartApp.currentPage(activity)))
                && StartApp.shows(StartApp.currentPage(activity), "var data = [];")));
        StartApp.startServer();

        // offline: the cached favourites answer, adding shows the app's message
        page = StartApp.currentPage(activity);
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals("{\"item\":\"n1\",\"result\":true}", tap(page, APPSURL + "isFav?item_id=n1&callback=off1", "off1"));
        tap(page, APPSURL + "addFav?item_id=n2&callback=off2", null);
        assertEquals(activity.getString(R.string.article_to_fav_offline_msg),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
