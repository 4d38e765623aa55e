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
import com.garlalix.defaultapp.manager.FileSystemJsonManager;
import com.garlalix.host.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 7: more articles for a list, and categories downloaded for offline use. */
@RunWith(RobolectricTestRunner.class)
public class MoreArticlesDownloadTest {

    @Test
    public void moreArticlesAreAppendedAndCategoriesDownloaded() {
        GarlalixCruzActivity activity = (GarlalixCruzActivity) StartApp.launch();
        assertTrue(StartApp.waitFor(() -> StartApp.pageShown(activity)));
        link(StartApp.currentPage(activity), activity.getString(R.string.base_url) + "1234/articles/101?pageName=articles.html");
        assertTrue(StartApp.waitFor(() -> "Articles list page".equals(StartApp.title(StartApp.currentPage(activity)))));
        WebView list = StartApp.currentPage(activity);
        assertFalse(StartApp.html(list).contains("\"n3\""));

        // the list asks for two more: the server's next articles are appended
        link(list, "http://appsurl/fetch?size=2");
        assertTrue(StartApp.waitFor(() -> last(list).startsWith("javascript:oTmpl.onIncrementalFetch([")));
        assertTrue(last(list).contains("\"n2\"") && last(list).contains("\"n4\""));

        // Sport is downloaded whole for offline use and the page is told
        FileSystemJsonManager model = FileSystemJsonManager.getInstance(activity);
        assertEquals(2, model.getArticlesJsonArrayByCatID("102").length());
        link(list, "http://appsurl/download/102");
        assertTrue(StartApp.waitFor(() -> last(list).startsWith("javascript:oTmpl.onCategoriesDownloaded(")));
        assertTrue(last(list).contains("true"));
        assertEquals(3, model.getArticlesJsonArrayByCatID("102").length());

        // offline, the download asks to retry; cancelled, the page hears it failed
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        link(list, "http://appsurl/download/103");
        String message = activity.getString(R.string.connection_error_msg);
        assertTrue(StartApp.waitFor(() -> alert() != null && message.equals(String.valueOf(shadowOf(alert()).getMessage()))));
        alert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(StartApp.waitFor(() -> last(list).equals("javascript:oTmpl.onCategoriesDownloaded(false)")));
        shadowOf(cm).setActiveNetworkInfo(network);
    }

    private static AlertDialog alert() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String last(WebView view) {
        String url = shadowOf(view).getLastLoadedUrl();
        return url == null ? "" : url;
    }

    private static void link(WebView page, String url) {
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
    }
}
