package com.garlalix.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.Gravity;
import android.webkit.WebView;

import com.adobe.adms.measurement.ADMS_Measurement;
import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.GarlalixCruzActivity;
import com.garlalix.defaultapp.customview.PagerWebView;
import com.garlalix.host.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Page, section, document and crash events reach OmnitureConnector (through
 * AnalyticsFactory) and the measurement library, configured from the user settings.
 * The session event is in BackgroundForegroundTest.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    @Test
    public void pageSectionDocumentAndCrashEventsAreTracked() throws Exception {
        // the runtime's own handler of uncaught exceptions, which ends the process
        List<Throwable> ended = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> ended.add(e));
        GarlalixCruzActivity activity = (GarlalixCruzActivity) StartApp.launch();
        assertTrue(StartApp.waitFor(() -> StartApp.pageShown(activity)));
        ADMS_Measurement measurement = ADMS_Measurement.sharedInstance();
        Map<String, ?> events = measurement.trackedEvents;
        String content = activity.getString(R.string.base_url) + "1234/";
        PagerWebView home = (PagerWebView) StartApp.currentPage(activity);

        // a document opened and closed before any page view is recorded is reported too
        String document = content + "docs/sample.pdf";
        viewDocument(activity, home, document);
        assertEquals(document, measurement.trackedEvents.get("GarlalixDocumentViewerDisplay")
                .get("GarlalixEventDocumentViewerURL"));
        events.remove("GarlalixDocumentViewerDisplay");

        // the section drawer opened and closed reports a section menu view
        link(home, content + "sections/0");
        assertTrue(StartApp.waitFor(() -> drawn() && GarlalixCruzActivity.mRootLayout.isDrawerOpen(Gravity.START)));
        GarlalixCruzActivity.mRootLayout.closeDrawer(Gravity.START);
        assertTrue(StartApp.waitFor(() -> drawn() && events.containsKey("GarlalixCategoryMenuDisplay")));

        // the home page gives its context (twice, by mistake: the second is ignored); its view is
        // reported when the next page replaces it
        home.getJsInterface().setContext("{}");
        home.getJsInterface().setContext("{}");
        assertEquals("samplepublication", measurement.reportSuiteIDs);
        assertFalse(events.containsKey("GarlalixCategoryDisplay"));
        link(home, content + "articles/101?pageName=articles.html");
        assertTrue(StartApp.waitFor(() -> StartApp.currentPage(activity) != home));
        PagerWebView articles = (PagerWebView) StartApp.currentPage(activity);
        articles.getJsInterface().appsurlFinish();
        assertTrue(StartApp.waitFor(() -> StartApp.pageShown(activity)));
        articles.getJsInterface().setContext("{}");
        assertTrue(StartApp.waitFor(() -> events.containsKey("GarlalixCategoryDisplay")));
        assertNotNull(measurement.trackedEvents.get("GarlalixCategoryDisplay").get("GarlalixEventTimeSpent"));

        // a document opened from the page and closed reports the document view
        viewDocument(activity, articles, document);
        assertEquals(document, measurement.trackedEvents.get("GarlalixDocumentViewerDisplay")
                .get("GarlalixEventDocumentViewerURL"));

        // an uncaught exception on any thread reports a crash event and tells the user
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("worker failed");
        });
        worker.start();
        worker.join();
        assertTrue(StartApp.waitFor(() -> events.containsKey("GarlalixAppCrashEvent")));
        assertTrue(measurement.trackedEvents.get("GarlalixAppCrashEvent").get("stacktrace").toString()
                .contains("worker failed"));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // on the main thread, whose looper has then ended, it is reported and the process ends
        Throwable failure = new IllegalStateException("main failed");
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Looper.getMainLooper().getThread(), failure);
        assertTrue(measurement.trackedEvents.get("GarlalixAppCrashEvent").get("stacktrace").toString()
                .contains("main failed"));
        assertEquals(List.of(failure), ended);
    }

    /** Opens the document from the page and closes its viewer. */
    private static void viewDocument(Activity activity, WebView page, String document) {
        ShadowActivity shadow = shadowOf(activity);
        while (shadow.getNextStartedActivityForResult() != null) {
            // the host's list still holds the launcher's start
        }
        link(page, document);
        assertTrue(StartApp.waitFor(() -> shadow.peekNextStartedActivityForResult() != null));
        ShadowActivity.IntentForResult viewer = shadow.getNextStartedActivityForResult();
        assertEquals(3, viewer.requestCode);
        shadow.receiveResult(viewer.intent, Activity.RESULT_OK, null);
    }

    /** Robolectric draws no frames: the drawer's slide advances when it is drawn. */
    private static boolean drawn() {
        GarlalixCruzActivity.mRootLayout.computeScroll();
        return true;
    }

    private static void link(WebView page, String url) {
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
    }
}
