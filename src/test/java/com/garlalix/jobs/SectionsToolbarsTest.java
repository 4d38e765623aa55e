package com.garlalix.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Gravity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.GarlalixCruzActivity;
import com.garlalix.defaultapp.util.Utility;
import com.garlalix.host.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** Section drawer, popovers and the top and bottom toolbars, driven from a page. */
@RunWith(RobolectricTestRunner.class)
public class SectionsToolbarsTest {

    @Test
    public void drawerPopoverAndToolbarsFollowThePage() {
        GarlalixCruzActivity activity = (GarlalixCruzActivity) StartApp.launch();
        assertTrue(StartApp.waitFor(() -> StartApp.pageShown(activity)));
        WebView page = StartApp.currentPage(activity);
        String content = activity.getString(R.string.base_url) + "1234/";

        // toolbars are loaded from their templates and shown
        assertTrue(StartApp.html(activity.mTopWebView).contains("Top toolbar"));
        assertTrue(StartApp.html(activity.mBottomWebView).contains("Bottom toolbar"));
        assertEquals(View.VISIBLE, activity.mBottomWebView.getVisibility());

        // a section link opens the drawer with the section menu merged from the skeleton
        link(page, content + "sections/0");
        assertTrue(StartApp.waitFor(() -> drawerOpen()));
        String menu = StartApp.html(activity.mLefteMenu);
        assertTrue(menu.contains("Section menu") && menu.contains("\"News\"") && !menu.contains("{jsonStr}"));
        GarlalixCruzActivity.mRootLayout.closeDrawer(Gravity.START);
        assertTrue(StartApp.waitFor(() -> !drawerOpen()));
        // the page registers new section settings: the menu takes their width
        String size = "{\"portrait\":{\"width\":\"400\",\"height\":\"-1\"},\"landscape\":{\"width\":\"400\",\"height\":\"-1\"}}";
        link(page, "http://appsurl/update?callback=cb&registerSettings=" + URLEncoder.encode("[{\"sections\":true,"
                + "\"tablet\":" + size + ",\"smartphone\":" + size + "}]", StandardCharsets.UTF_8));
        assertTrue(StartApp.waitFor(() -> activity.mLefteMenu.getLayoutParams().width == Utility.convertDpToPx(400, activity)));
        // settings that merge the category's own data: a category the data lacks still opens the menu
        String size300 = size.replace("400", "300");
        link(page, "http://appsurl/update?callback=cb&registerSettings=" + URLEncoder.encode("[{\"sections\":true,"
                + "\"fetchData\":\"true\",\"ignoreCategory\":\"false\",\"tablet\":" + size300 + ",\"smartphone\":" + size300 + "}]",
                StandardCharsets.UTF_8));
        assertTrue(StartApp.waitFor(() -> activity.mLefteMenu.getLayoutParams().width == Utility.convertDpToPx(300, activity)));
        link(page, content + "sections/104");
        assertTrue(StartApp.waitFor(() -> drawerOpen()));
        GarlalixCruzActivity.mRootLayout.closeDrawer(Gravity.START);
        assertTrue(StartApp.waitFor(() -> !drawerOpen()));

        // a popover opens over the page with its merged page; a link followed in it closes it
        link(page, "http://appsurl/popover/" + content + "articles/101?pageName=articles.html");
        ViewGroup popover = activity.findViewById(R.id.popup_window_container);
        assertTrue(StartApp.waitFor(() -> popover.getVisibility() == View.VISIBLE));
        WebView popoverPage = (WebView) popover.getChildAt(0);
        assertTrue(StartApp.html(popoverPage).contains("Harbour bridge reopens"));
        link(popoverPage, content + "article/101/n1?pageName=article.html");
        assertTrue(StartApp.waitFor(() -> popover.getVisibility() == View.GONE));

        // the page hides the top toolbar, then its registered settings hide the bottom one;
        // settings that are not JSON are ignored
        link(page, "http://appsurl/toggle_top_toolbar");
        assertTrue(StartApp.waitFor(() -> activity.mTopWebView.getVisibility() == View.GONE));
        link(page, "http://appsurl/update?registerSettings=not%20json%20toolbar&callback=cb");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.mBottomWebView.getVisibility());
        link(page, "http://appsurl/update?callback=cb&registerSettings="
                + "%5B%7B%22toolbar%22%3Atrue%2C%22smartphone%22%3A%7B%22position%22%3A%22bottom%22%2C"
                + "%22display%22%3A%22none%22%7D%2C%22tablet%22%3A%7B%22position%22%3A%22bottom%22%2C"
                + "%22display%22%3A%22none%22%7D%7D%5D");
        assertTrue(StartApp.waitFor(() -> activity.mBottomWebView.getVisibility() == View.GONE));
    }

    /** Lets the drawer's slide run frame by frame, as the display would. */
    private static boolean drawerOpen() {
        GarlalixCruzActivity.mRootLayout.computeScroll();
        return GarlalixCruzActivity.mRootLayout.isDrawerOpen(Gravity.START);
    }

    private static void link(WebView page, String url) {
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
    }
}
