package com.garlalix.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ViewGroup;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.GarlalixCruzActivity;
import com.garlalix.host.RecordingWebView;
import com.garlalix.host.StartApp;
import com.viewpagerindicator.CirclePageIndicator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

/** The first launch downloads settings, templates, timestamp and content and shows the home page. */
@RunWith(RobolectricTestRunner.class)
public class FirstLaunchTest {

    @Test
    public void serverDownShowsNoNetworkMessageThenRetryShowsHomePage() throws Exception {
        // the settings open on the latest category, but no category tells when it was added:
        // the home page stays the one the timestamp gives; they ask for the dot page-count indicator
        Path content = StartApp.copyContent();
        for (String settings : new String[] {"settings/smartphone.json", "settings/tablet.json"}) {
            Path file = content.resolve(settings);
            Files.writeString(file, Files.readString(file).replace("\"contentOnLaunch\": \"all\"", "\"contentOnLaunch\": \"latest\"")
                    .replace("\"countType\": \"0\"", "\"countType\": \"1\""));
        }
        try (Stream<Path> categories = Files.list(content.resolve("categories"))) {
            for (Path file : (Iterable<Path>) categories::iterator) {
                Files.writeString(file, Files.readString(file).replaceAll("\"added\": \"[^\"]*\",", ""));
            }
        }
        GarlalixCruzActivity activity = (GarlalixCruzActivity) StartApp.launchActivity();
        assertTrue(StartApp.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.no_connection_msg),
                Shadows.shadowOf(alert).getMessage().toString());

        StartApp.startServer();
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(StartApp.waitFor(() -> StartApp.pageShown(activity)));
        String html = StartApp.html(StartApp.currentPage(activity));
        assertTrue(html.contains("News"));
        assertEquals("categories", activity.mTemplateType);
        assertNull(GarlalixCruzActivity.mRootLayout.getBackground());
        // the pager has its dot indicator
        ViewGroup pager = (ViewGroup) activity.mPagerFragment.mViewPager.getParent();
        assertTrue(pager.getChildAt(pager.getChildCount() - 1) instanceof CirclePageIndicator);
        // a release build (not debuggable) keeps its web views closed to remote debugging
        assertFalse(RecordingWebView.sContentsDebugging);
    }
}
