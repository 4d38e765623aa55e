package com.garlalix.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.GarlalixCruzActivity;
import com.garlalix.defaultapp.customview.PagerWebView;
import com.garlalix.defaultapp.manager.GarlalixAdsManager;
import com.garlalix.host.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/** Pull-down and typed refreshes replace the content with the server's and re-merge the page. */
@RunWith(RobolectricTestRunner.class)
public class RefreshTest {

    @Test
    public void refreshesBringTheServersNewContent() throws Exception {
        // the server serves a copy of the content, which the test changes as an editor would
        Path content = StartApp.copyContent();
        GarlalixCruzActivity activity = (GarlalixCruzActivity) StartApp.launch();
        assertTrue(StartApp.waitFor(() -> StartApp.pageShown(activity)));
        assertTrue(StartApp.html(StartApp.currentPage(activity)).contains("Harbour bridge reopens"));

        // JSON and categories (tab3,tab5) before any timestamp check: the page is merged again
        WebView first = StartApp.currentPage(activity);
        link(first, "http://appsurl/refresh?type=0&tab=tab3,tab5");
        assertTrue(StartApp.waitFor(() -> StartApp.pageShown(activity) && StartApp.currentPage(activity) != first));

        // only the ads changed: a refresh without tabs downloads them again
        Path ads = content.resolve("ads.json");
        Files.writeString(ads, Files.readString(ads).replace("Winter market", "Winter fair"));
        ads.toFile().setLastModified(System.currentTimeMillis() + 60000);
        link(StartApp.currentPage(activity), "http://appsurl/refresh?type=1");
        assertTrue(StartApp.waitFor(() -> GarlalixAdsManager.sAdJson.toString().contains("Winter fair")));

        // pull-down on the page runs its refresh function, which asks for a type 1 refresh
        edit(content, "101", "Harbour bridge reopens", "Harbour bridge closes");
        PagerWebView page = (PagerWebView) StartApp.currentPage(activity);
        page.getJsInterface().setContext("{\"page\":\"home\"}");
        StartApp.waitFor(() -> page.getPullToRefreshLayout().isEnabled());
        int from = StartApp.given(page);
        pull(page.getPullToRefreshLayout());
        assertTrue(StartApp.since(page, from).contains("javascript:oTmpl.pullRefresh();"));
        link(page, "http://appsurl/refresh?type=1&callback=refreshed");
        assertTrue(StartApp.waitFor(() -> html(activity).contains("Harbour bridge closes")));

        // one category (tab 5): the updated category is downloaded again and the page re-merged
        edit(content, "101", "Harbour bridge closes", "Harbour bridge closes for winter");
        link(StartApp.currentPage(activity), "http://appsurl/refresh?type=0&tab=5");
        assertTrue(StartApp.waitFor(() -> html(activity).contains("Harbour bridge closes for winter")));

        // a category refresh that fails with the server down (the cached page is shown again)
        // leaves the next one to finish
        StartApp.stopServer();
        WebView shown = StartApp.currentPage(activity);
        link(shown, "http://appsurl/refresh?type=0&tab=5");
        assertTrue(StartApp.waitFor(() -> StartApp.pageShown(activity) && StartApp.currentPage(activity) != shown));
        StartApp.startServer();
        edit(content, "101", "closes for winter", "closes until spring");
        link(StartApp.currentPage(activity), "http://appsurl/refresh?type=0&tab=5");
        assertTrue(StartApp.waitFor(() -> html(activity).contains("Harbour bridge closes until spring")));

        // type 2: the page is told which content changed
        edit(content, "102", "City club wins", "City club loses");
        from = StartApp.given(StartApp.currentPage(activity));
        link(StartApp.currentPage(activity), "http://appsurl/refresh?type=2");
        assertTrue(StartApp.answerStarting(StartApp.currentPage(activity), from, "javascript:oTmpl.update(")
                .contains("\"102\":\"true\""));

        // total refresh: everything is downloaded again and the page re-merged
        edit(content, "103", "Museum night", "Gallery night");
        link(StartApp.currentPage(activity), "http://appsurl/refresh?type=0");
        assertTrue(StartApp.waitFor(() -> html(activity).contains("Gallery night")));

        // offline, a refresh gives the no-network message
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        link(StartApp.currentPage(activity), "http://appsurl/refresh?type=1");
        String message = activity.getString(R.string.connection_error_msg);
        assertTrue(StartApp.waitFor(() -> {
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            return alert != null && message.equals(String.valueOf(shadowOf(alert).getMessage()));
        }));
    }

    /** Changes a category file and marks it changed a minute later. */
    private static void edit(Path content, String cid, String from, String to) throws Exception {
        File file = content.resolve("categories/" + cid + ".json").toFile();
        String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        assertTrue(json.contains(from));
        Files.write(file.toPath(), json.replace(from, to).getBytes(StandardCharsets.UTF_8));
        file.setLastModified(System.currentTimeMillis() + 60000 * (cid.charAt(2) - '0'));
    }

    /** A downward drag over half the page, as a finger would make it. */
    private static void pull(PullToRefreshLayout layout) {
        long t = SystemClock.uptimeMillis();
        float x = layout.getWidth() / 2f;
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x, 10 + layout.getHeight() / 2f, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, 10 + layout.getHeight() / 2f, 0));
    }

    private static String html(GarlalixCruzActivity activity) {
        WebView page = StartApp.currentPage(activity);
        return page == null || StartApp.html(page) == null ? "" : StartApp.html(page);
    }

    private static void link(WebView page, String url) {
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
    }
}
