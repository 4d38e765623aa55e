/*
 * Launches the app several times over a copied content tree. Between launches it edits the files
 * the server serves and sets their modification times, which decides what the timestamp check
 * counts as updated. Each launch closes the previous activity, then waits until the new page shows
 * the expected text. The order matters: the setting that asks for a refresh on relaunch is written
 * first, then stamped and unstamped edits are made. A relaunch picks up the stamped ones, and the
 * next relaunch finds nothing new. Last, launches with the server stopped and then with no network
 * must show the same cached HTML.
 */
package com.garlalix.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.garlalix.defaultapp.GarlalixCruzActivity;
import com.garlalix.defaultapp.io.TimeStampChecker;
import com.garlalix.defaultapp.manager.GarlalixAdsManager;
import com.garlalix.host.StartApp;
import com.garlalix.model.ModelFactory;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;

/** A relaunch restores the cache, downloads again what the timestamp marks updated, opens offline. */
@RunWith(RobolectricTestRunner.class)
public class RelaunchTest {

    /**
     * Writing the file changes its modification time, so the time is set afterwards. Passing the
     * file's own earlier lastModified keeps an edit unstamped.
     */
    private static void edit(File file, String from, String to, long time) throws Exception {
        FileUtils.writeStringToFile(file,
                FileUtils.readFileToString(file, StandardCharsets.UTF_8).replace(from, to), StandardCharsets.UTF_8);
        file.setLastModified(time);
    }

    /**
     * Closing first leaves one running activity, and the returned one has shown its page with the
     * given text.
     */
    private static GarlalixCruzActivity launch(String text) {
        StartApp.close();
        GarlalixCruzActivity activity = (GarlalixCruzActivity) StartApp.launch();
        assertTrue(StartApp.waitFor(() -> StartApp.pageShown(activity)
                && StartApp.shows(StartApp.currentPage(activity), text)));
        return activity;
    }

    @Test
    public void relaunchRestoresCacheRefetchesUpdatedTabsAndOpensOffline() throws Exception {
        // Edits to this copy change what the server returns, and the test's own content stays
        // untouched.
        File content = StartApp.copyContent().toFile();
        // the publication asks for a type 1 refresh (timestamp check) when the app is launched again
        edit(new File(content, "settings/smartphone.json"), "\"quitToLaunchRefresh\": \"none\"",
                "\"quitToLaunchRefresh\": \"http://appsurl/refresh?type=1\"", System.currentTimeMillis());
        // This first launch already reads the changed setting, so later launches ask for the type
        // 1 refresh.
        launch("Harbour bridge reopens");

        // on the server: ads (tab 2), templates (tab 4) and category 101 (tab 5) updated; 102 edited unstamped
        long later = System.currentTimeMillis() + 120000;
        // Category 102 keeps its old time (line below), so the timestamp check is not expected to
        // see its edit.
        File sport = new File(content, "categories/102.json");
        File template = new File(content, "templates/categories.html");
        edit(new File(content, "categories/101.json"), "Harbour bridge reopens", "Harbour bridge closes", later);
        edit(sport, "\"title\": \"", "\"title\": \"Unstamped ", sport.lastModified());
        // The template edit is the one the second launch can show directly: the new heading
        // appears only if templates were downloaded again.
        edit(template, "<h1>Categories</h1>", "<h1>Sections</h1>", later);
        edit(new File(content, "ads.json"), "Winter market", "Winter fair", later);

        // The new heading alone shows the template tab was refetched; category 101 and the ads are
        // checked separately in the model and the ad JSON.
        GarlalixCruzActivity second = launch("<h1>Sections</h1>");
        assertTrue(StartApp.waitFor(() -> ModelFactory.getModelInstance(second).getJsonArray().toString()
                .contains("Harbour bridge closes")));
        assertTrue(StartApp.waitFor(() -> GarlalixAdsManager.sAdJson.toString().contains("Winter fair")));

        // nothing stamped since: the next launch finds nothing updated and shows the cached content
        GarlalixCruzActivity third = launch("Harbour bridge closes");
        // No file got a newer time after the second launch, so the checker reports an empty list
        // of updated items.
        assertEquals(0, TimeStampChecker.instance(third).getUpdatedJsonArray().length());
        String html = StartApp.html(StartApp.currentPage(third));
        assertTrue(html.contains("<h1>Sections</h1>"));
        // The unstamped edit to 102 never reached the cache across both refreshing launches.
        assertFalse(html.contains("Unstamped"));

        // server down: the cached pages still open, also with no network
        StartApp.stopServer();
        StartApp.close();
        GarlalixCruzActivity serverDown = (GarlalixCruzActivity) StartApp.launchActivity();
        assertTrue(StartApp.waitFor(() -> StartApp.pageShown(serverDown)));
        // Equal to the third launch's HTML, so the page is built from the cache while the server
        // is stopped.
        assertEquals(html, StartApp.html(StartApp.currentPage(serverDown)));
        StartApp.close();
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see no connection at all.
        shadowOf(network).setActiveNetworkInfo(null);
        GarlalixCruzActivity offline = (GarlalixCruzActivity) StartApp.launchActivity();
        assertTrue(StartApp.waitFor(() -> StartApp.pageShown(offline)));
        assertEquals(html, StartApp.html(StartApp.currentPage(offline)));
    }
}
