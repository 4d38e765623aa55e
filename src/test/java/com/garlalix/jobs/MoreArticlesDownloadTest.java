package com.garlalix.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.WebView;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.GarlalixCruzActivity;
import com.garlalix.defaultapp.manager.FileManager;
import com.garlalix.host.StartApp;
import com.garlalix.model.ModelFactory;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

/** Pages of a list, more articles for a list, and categories downloaded for offline use. */
@RunWith(RobolectricTestRunner.class)
public class MoreArticlesDownloadTest {

    @Test
    public void moreArticlesAreAppendedAndCategoriesDownloaded() throws Exception {
        // a paged articles template that gives no count per page
        Path templates = StartApp.copyContent().resolve("templates");
        Files.writeString(templates.resolve("articlepages.html"),
                Files.readString(templates.resolve("articles.html")).replace("Articles list page", "Paged articles page"));
        Files.writeString(templates.resolve("list.json"), Files.readString(templates.resolve("list.json")).replaceFirst("\\[",
                "[{\"name\": \"articlepages.html\", \"type\": 2, \"setting\": {\"isPaging\": true}},"));
        GarlalixCruzActivity activity = (GarlalixCruzActivity) StartApp.launch();
        assertTrue(StartApp.waitFor(() -> StartApp.pageShown(activity)));
        String content = activity.getString(R.string.base_url) + "1234/";

        // an article the data lacks is fetched with more articles; when that fails the app goes on
        // with its cached data, and the next article still opens
        JSONArray data = ModelFactory.getModelInstance(activity).getJsonArray();
        StartApp.stopServer();
        link(StartApp.currentPage(activity), content + "article/101/n3?pageName=article.html");
        assertTrue(StartApp.waitFor(() -> ModelFactory.getModelInstance(activity).getJsonArray() != data));
        StartApp.startServer();
        link(StartApp.currentPage(activity), content + "article/101/n1?pageName=article.html");
        assertTrue(StartApp.waitFor(() -> "Article page".equals(StartApp.title(StartApp.currentPage(activity)))
                && StartApp.shows(StartApp.currentPage(activity), "Harbour bridge reopens")));

        // the paged list without a count shows its page
        link(StartApp.currentPage(activity), content + "articles/101?pageName=articlepages.html");
        assertTrue(StartApp.waitFor(() -> "Paged articles page".equals(StartApp.title(StartApp.currentPage(activity)))));

        // a paged categories list: each page holds its own categories
        link(StartApp.currentPage(activity), content + "categories/0?pageName=catpages.html");
        assertTrue(StartApp.waitFor(() -> "Categories pages".equals(StartApp.title(StartApp.currentPage(activity)))));
        assertEquals(2, activity.mPagerFragment.mViewPager.getAdapter().getCount());
        String first = StartApp.html(StartApp.currentPage(activity));
        activity.mPagerFragment.mViewPager.setCurrentItem(1);
        assertTrue(StartApp.waitFor(() -> {
            String html = StartApp.html(StartApp.currentPage(activity));
            return html != null && !first.equals(html);
        }));
        String second = StartApp.html(StartApp.currentPage(activity));
        for (String title : new String[] {"News", "Sport", "Culture"}) {
            String key = "\"title\":\"" + title + "\"";
            assertTrue(title, first.contains(key) != second.contains(key));
        }

        link(StartApp.currentPage(activity), content + "articles/101?pageName=articles.html");
        assertTrue(StartApp.waitFor(() -> "Articles list page".equals(StartApp.title(StartApp.currentPage(activity)))));
        WebView list = StartApp.currentPage(activity);
        assertFalse(StartApp.html(list).contains("\"n3\""));

        // the list asks for two more: the server's next articles are appended
        int from = StartApp.given(list);
        link(list, "http://appsurl/fetch?size=2");
        String fetched = StartApp.answerStarting(list, from, "javascript:oTmpl.onIncrementalFetch([");
        assertTrue(fetched.contains("\"n2\"") && fetched.contains("\"n4\""));

        // Sport for offline use: all its articles are saved, not only the settings' first "fetch"
        from = StartApp.given(list);
        link(list, "http://appsurl/download/102");
        assertTrue(StartApp.answerStarting(list, from, "javascript:oTmpl.onCategoriesDownloaded(true,") != null);
        assertTrue(FileManager.getJsonFile(new File(FileManager.getJsonDataDirectory(activity), "102")).contains("\"s3\""));

        // Sport and Culture are downloaded for offline use and the page is given their content
        from = StartApp.given(list);
        link(list, "http://appsurl/download/102,103");
        String downloaded = StartApp.answerStarting(list, from, "javascript:oTmpl.onCategoriesDownloaded(true,");
        assertTrue(downloaded.contains("City club wins the cup") && downloaded.contains("Museum night"));

        // offline, the download asks to retry; cancelled, the page hears it failed
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        int offline = StartApp.given(list);
        link(list, "http://appsurl/download/103");
        String message = activity.getString(R.string.connection_error_msg);
        assertTrue(StartApp.waitFor(() -> alert() != null && message.equals(String.valueOf(shadowOf(alert()).getMessage()))));
        alert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals("javascript:oTmpl.onCategoriesDownloaded(false)",
                StartApp.answerStarting(list, offline, "javascript:oTmpl.onCategoriesDownloaded("));
        shadowOf(cm).setActiveNetworkInfo(network);
    }

    private static AlertDialog alert() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void link(WebView page, String url) {
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
    }
}
