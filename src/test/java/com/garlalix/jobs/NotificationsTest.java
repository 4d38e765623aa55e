package com.garlalix.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.garlalix.defaultapp.GarlalixCruzActivity;
import com.garlalix.defaultapp.manager.NotificationManager.NotificationDataManager;
import com.garlalix.defaultapp.manager.NotificationManager.NotificationManager;
import com.garlalix.host.StartApp;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

/** Notifications fetched from the stand-in, listed for a page, marked read; the badge follows. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    @Test
    public void listMarkReadAndBadge() throws Exception {
        // the stand-in serves a copy of the content, so that a notification can be published later
        Path content = StartApp.copyContent();
        GarlalixCruzActivity activity = (GarlalixCruzActivity) StartApp.launch();
        assertTrue(StartApp.waitFor(() -> StartApp.pageShown(activity)
                && NotificationManager.getInstance(activity).isNotificationDataExist()));
        WebView page = StartApp.currentPage(activity);

        JSONArray list = new JSONArray(StartApp.ask(page, "notifications/getjson?callback=list"));
        assertEquals(3, list.length());
        assertEquals("[3,2,1]", ids(list, "id"));
        assertEquals("[false,false,false]", ids(list, "read"));
        int from = StartApp.given(page);
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page,
                "http://appsurl/notifications/toggleReadStatus?id=2");
        // a link without its query is not acted on
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://appsurl/notifications/getjson");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(StartApp.since(page, from).stream().allMatch(u -> u.startsWith("javascript:oTmpl.setBadge(")));
        list = new JSONArray(StartApp.ask(page, "notifications/getjson?callback=again"));
        assertEquals("[false,true,false]", ids(list, "read"));

        // a new notification on the server: the next fetch sets the main page's badge to 1
        JSONArray published = new JSONArray(Files.readString(content.resolve("notifications.json")));
        published.put(new JSONObject("{\"id\":4,\"aps\":{\"alert\":\"New\"},\"date\":\"2026-02-01 09:00:00\"}"));
        Files.writeString(content.resolve("notifications.json"), published.toString());
        from = StartApp.given(page);
        NotificationDataManager.getInstance(activity).downloadNotifications();
        assertTrue(StartApp.answerStarting(page, from, "javascript:oTmpl.setBadge(1)") != null);

        // the app opened again (after the badge load 2 s into the first): the next fetch sets the
        // new main page's badge
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        StartApp.close();
        GarlalixCruzActivity again = (GarlalixCruzActivity) StartApp.launch();
        assertTrue(StartApp.waitFor(() -> StartApp.pageShown(again)));
        WebView page2 = StartApp.currentPage(again);
        published.put(new JSONObject("{\"id\":5,\"aps\":{\"alert\":\"Newer\"},\"date\":\"2026-02-02 09:00:00\"}"));
        Files.writeString(content.resolve("notifications.json"), published.toString());
        from = StartApp.given(page2);
        NotificationDataManager.getInstance(again).downloadNotifications();
        assertTrue(StartApp.answerStarting(page2, from, "javascript:oTmpl.setBadge(2)") != null);

        // the server's list emptied (handled as a fetch does), then a full list of 100: all count
        // as new; once read, the same 100 again leave the badge at 0
        NotificationManager manager = NotificationManager.getInstance(again);
        manager.updateAllNotification("[]");
        JSONArray hundred = new JSONArray();
        for (int id = 100; id > 0; id--) {
            hundred.put(new JSONObject().put("id", id).put("aps", new JSONObject().put("alert", "Note " + id)));
        }
        Files.writeString(content.resolve("notifications.json"), hundred.toString());
        from = StartApp.given(page2);
        NotificationDataManager.getInstance(again).downloadNotifications();
        assertTrue(StartApp.answerStarting(page2, from, "javascript:oTmpl.setBadge(100)") != null);
        assertEquals(100, new JSONArray(StartApp.ask(page2, "notifications/getjson?resetCounter=true&callback=seen")).length());
        manager.updateAllNotification(hundred.toString());
        from = StartApp.given(page2);
        NotificationDataManager.getInstance(again).loadBadgeCount();
        assertEquals("javascript:oTmpl.setBadge(0)", StartApp.answerStarting(page2, from, "javascript:oTmpl.setBadge("));
    }

    private static String ids(JSONArray list, String key) {
        JSONArray values = new JSONArray();
        for (int i = 0; i < list.length(); i++) {
            values.put(list.optJSONObject(i).opt(key));
        }
        return values.toString();
    }
}
