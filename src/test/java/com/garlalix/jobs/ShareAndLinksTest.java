/*
 * Drives one launched main activity through the page's appsurl links and checks what leaves the
 * app. Each request goes to the page's WebViewClient, and started pops the next activity the
 * application starts so its intent can be inspected. Share, email and document links arrive as
 * choosers wrapping the real intent. The calendar link writes to the calendar provider and answers
 * the page through a javascript: callback. Scan results are fed back as activity results. The
 * steps share state and must keep their order, since each started call consumes one intent and the
 * plain-text QR case relies on an alert dialog already existing.
 */
package com.garlalix.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.GarlalixCruzActivity;
import com.garlalix.defaultapp.customview.PagerWebView;
import com.garlalix.defaultapp.share.LinkedInShareActivity;
import com.garlalix.host.StartApp;
import com.google.zxing.integration.android.IntentIntegrator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.nio.file.Files;

/**
 * Share, email, LinkedIn share screen, calendar event, documents, QR reader and external
 * links, through the page's appsurl links.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareAndLinksTest {

    /**
     * The document links point at the local HTTP server whose port is read from the
     * stub.server.port system property, under the 1234 content path.
     */
    private static final String BASE = "http://localhost:" + System.getProperty("stub.server.port") + "/1234/";

    /**
     * Polls through StartApp.waitFor with a condition that also becomes true once the deadline
     * passes, so the wait is bounded; started(3000) gives up after about three seconds. It then
     * pops the intent, returning null if none arrived, and the caller's next dereference fails.
     */
    private static Intent started(long millis) {
        Application app = RuntimeEnvironment.getApplication();
        long end = System.currentTimeMillis() + millis;
        StartApp.waitFor(() -> System.currentTimeMillis() > end || shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Reads the latest alert dialog's message; with no alert dialog shown yet this throws, which
     * is why the check at 262 tests for a dialog first.
     */
    private static String alertMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Depth-first search in child order that returns the first WebView found, the view itself
     * included, or null when the tree holds none.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = findWebView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void shareEmailCalendarDocumentsQrAndExternalLinks() throws Exception {
        GarlalixCruzActivity activity = (GarlalixCruzActivity) StartApp.launch();
        assertTrue(StartApp.waitFor(() -> StartApp.pageShown(activity)));
        PagerWebView page = (PagerWebView) StartApp.currentPage(activity);
        page.getJsInterface().setContext("{}");
        android.webkit.WebViewClient client = shadowOf(page).getWebViewClient();
        String link = BASE + "article/101/n1";
        Application app = RuntimeEnvironment.getApplication();

        // share link and share trigger: the system share sheet with the URL
        client.shouldOverrideUrlLoading(page, "http://appsurl/nativesharepopup?shareMesg=Harbour%20bridge&shareLink="
                + link);
        // The share request reaches the application as a chooser; the ACTION_SEND intent inside
        // carries the message, a newline, then the link.
        Intent chooser = started(3000);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Harbour bridge\n" + link, share.getStringExtra(Intent.EXTRA_TEXT));
        // The stored share URL is what the trigger/showShare link replays; having no shareMesg,
        // its text is the link alone.
        page.getJsInterface().setMshareMenu("http://appsurl/nativesharepopup?shareLink=" + link);
        client.shouldOverrideUrlLoading(page, "http://appsurl/trigger/showShare");
        share = started(3000).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(link, share.getStringExtra(Intent.EXTRA_TEXT));

        // email
        client.shouldOverrideUrlLoading(page, "http://appsurl/email?mailto:editor@example.com");
        Intent mail = started(3000).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:editor@example.com", mail.getDataString());

        // calendar: the event goes to the calendar provider and the page is answered
        int from = StartApp.given(page);
        client.shouldOverrideUrlLoading(page, "http://appsurl/addToCal?startDate=2026-02-01%2010%3A00"
                + "&endDate=2026-02-01%2011%3A30&title=Herons%20%26%20egrets&callback=onCal");
        assertEquals("javascript:onCal(true)", StartApp.answerStarting(page, from, "javascript:onCal("));
        ShadowContentResolver.InsertStatement insert = shadowOf(activity.getContentResolver()).getInsertStatements().get(0);
        assertEquals(CalendarContract.Events.CONTENT_URI, insert.getUri());
        assertEquals("Herons & egrets", insert.getContentValues().getAsString(CalendarContract.Events.TITLE));
        // From 10:00 to 11:30 is 90 minutes, 90 × 60 × 1000 = 5,400,000 ms, so only the difference
        // is checked, not the absolute times.
        assertEquals(90 * 60 * 1000L, insert.getContentValues().getAsLong(CalendarContract.Events.DTEND)
                - insert.getContentValues().getAsLong(CalendarContract.Events.DTSTART));

        // a document link downloads the file from the stand-in and opens it; with no viewer, the message
        client.shouldOverrideUrlLoading(page, BASE + "docs/sample.pdf");
        // A longer wait because the file is downloaded before the view intent is started. The
        // wrapped intent's data path points at the saved copy, which is compared byte for byte
        // with the source file.
        Intent view = started(20000).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", view.getType());
        assertArrayEquals(Files.readAllBytes(new File("stubs/content/docs/sample.pdf").toPath()),
                Files.readAllBytes(new File(view.getData().getPath()).toPath()));
        // With checkActivities on, Robolectric refuses to start an activity that nothing resolves.
        // The same link then finds no PDF viewer, and the app shows no_pdf_app_available_msg.
        // Turning it off at 264 lets the later scan and browser intents start again.
        shadowOf(app).checkActivities(true);
        client.shouldOverrideUrlLoading(page, BASE + "docs/sample.pdf");
        assertTrue(StartApp.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && alertMessage().equals(activity.getString(R.string.no_pdf_app_available_msg))));
        shadowOf(app).checkActivities(false);

        // QR reader: the scan starts; a URL, a vCard and other text are handled
        ResolveInfo scanner = new ResolveInfo();
        scanner.activityInfo = new ActivityInfo();
        scanner.activityInfo.packageName = "com.google.zxing.client.android";
        scanner.activityInfo.name = "CaptureActivity";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT), scanner);
        client.shouldOverrideUrlLoading(page, "http://appsurl/QRReader?callback=onScan");
        assertEquals("com.google.zxing.client.android.SCAN", started(3000).getAction());
        // Results come back under IntentIntegrator.REQUEST_CODE, as from a finished scan. A URL
        // result starts LinkedInShareActivity, and that intent is kept to build the screen at 292.
        shadowOf(activity).callOnActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "https://www.example.org/offer").putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
        Intent external = started(3000);
        assertEquals(LinkedInShareActivity.class.getName(), external.getComponent().getClassName());
        shadowOf(activity).callOnActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "BEGIN:VCARD\nFN:Ann Editor\nEND:VCARD"));
        // A vCard result is offered as a text/x-vcard file whose path is the intent's data.
        Intent card = started(3000);
        assertEquals("text/x-vcard", card.getType());
        File cardFile = new File(card.getData().getPath());
        assertTrue(StartApp.waitFor(() -> cardFile.length() > 0)); // FileManager.saveFile writes in the background
        assertTrue(new String(Files.readAllBytes(cardFile.toPath())).contains("Ann Editor"));
        shadowOf(activity).callOnActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "just some text"));
        // The wait's own result is ignored and the assertion below decides. alertMessage does not
        // throw while waiting because the no-PDF alert already exists.
        StartApp.waitFor(() -> alertMessage().equals(activity.getString(R.string.qr_not_supporting_msg)));
        assertEquals(activity.getString(R.string.qr_not_supporting_msg), alertMessage());

        // the LinkedIn share screen (in-app browser) loads its URL
        LinkedInShareActivity screen = Robolectric.buildActivity(LinkedInShareActivity.class, external).setup().get();
        // The screen's WebView is found by walking the decor view rather than by id; its last
        // loaded URL must be the scanned one.
        assertEquals("https://www.example.org/offer", shadowOf(findWebView(screen.getWindow().getDecorView())).getLastLoadedUrl());

        // an external link opens outside the app
        client.shouldOverrideUrlLoading(page, "https://www.example.org/away?external=true");
        Intent browser = started(3000);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.example.org/away?external=true", browser.getDataString());
    }
}
