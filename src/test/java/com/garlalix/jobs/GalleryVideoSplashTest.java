/*
 * Launches the app, checks the splash background, then sends appsurl links straight to the page's
 * web view client, as a tap would. Each link should make the main activity start another screen.
 * start() takes that intent from the activity's shadow and builds the screen from it with
 * Robolectric, so the screen gets exactly the extras the link produced. What the screens report is
 * read from the measurement singleton's trackedEvents map, keyed first by event name and then by
 * field.
 */
package com.garlalix.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.VideoView;

import com.adobe.adms.measurement.ADMS_Measurement;
import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.GarlalixCruzActivity;
import com.garlalix.defaultapp.customview.PagerWebView;
import com.garlalix.defaultapp.ui.AlbumsActivity;
import com.garlalix.defaultapp.ui.VideoActivity;
import com.garlalix.host.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.URLEncoder;

/** The splash image at start, a gallery link opens the photo gallery, a video link the video screen. */
@RunWith(RobolectricTestRunner.class)
public class GalleryVideoSplashTest {

    @Test
    public void splashThenGalleryAndVideoFromPageLinks() throws Exception {
        GarlalixCruzActivity activity = (GarlalixCruzActivity) StartApp.launch();
        // Read right after launch, before the wait for the page; once the home page shows,
        // FirstLaunchTest finds this background null.
        Drawable splash = GarlalixCruzActivity.mRootLayout.getBackground();
        assertEquals(R.drawable.default_launcher, shadowOf(splash).getCreatedFromResId());
        assertTrue(StartApp.waitFor(() -> StartApp.pageShown(activity)));
        PagerWebView page = (PagerWebView) StartApp.currentPage(activity);
        // Gives the bridge an empty JSON context, as the page's script would answer, before any
        // link is sent.
        page.getJsInterface().setContext("{}");
        // Photo and video URLs sit under the same base_url content path that the app downloads
        // from.
        String docs = activity.getString(R.string.base_url) + "1234/docs/";
        ADMS_Measurement measurement = ADMS_Measurement.sharedInstance();

        // a gallery link opens its photos at the given index; Back closes it and reports the photo
        String photos = "[{\"url\":\"" + docs + "splash_portrait.png\",\"title\":\"Portrait\",\"caption\":\"Tall\"},"
                + "{\"url\":\"" + docs + "splash_landscape.png\",\"title\":\"Landscape\",\"caption\":\"Wide\"}]";
        // images is a URL-encoded JSON array of two photos, and index=1 picks the second, so the
        // pager must open on item 1 and Back must report Landscape.
        link(page, "http://appsurl/imageviewer?index=1&images=" + URLEncoder.encode(photos, "UTF-8"));
        AlbumsActivity gallery = start(AlbumsActivity.class, activity);
        ViewPager pager = gallery.findViewById(R.id.albumViewPager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        gallery.findViewById(R.id.album_back_btn).performClick();
        assertTrue(gallery.isFinishing());
        // Closing must also clear the gallery's static instance.
        assertNull(AlbumsActivity.getInstance());
        assertEquals("Landscape", measurement.trackedEvents.get("GarlalixPhotoDisplay").get("GarlalixEventPhotoTitle"));

        // a gallery link without photos opens an empty gallery that closes without a report
        measurement.trackedEvents.clear();
        // There is no images parameter, so the adapter holds 0 photos; onBackPressed must finish
        // it just as the back button did above.
        link(page, "http://appsurl/imageviewer?share=true");
        AlbumsActivity empty = start(AlbumsActivity.class, activity);
        assertEquals(0, ((ViewPager) empty.findViewById(R.id.albumViewPager)).getAdapter().getCount());
        empty.onBackPressed();
        assertTrue(empty.isFinishing());
        assertFalse(measurement.trackedEvents.containsKey("GarlalixPhotoDisplay"));

        // a video link opens the video screen on the file it names
        String clip = docs + "clip.mp4";
        link(page, "http://appsurl/videoviewer?link=" + clip);
        VideoActivity video = start(VideoActivity.class, activity);
        assertEquals(clip, shadowOf((VideoView) video.findViewById(R.id.surface_view)).getVideoURIString());
        video.finish();
        // Checked after finish(), under the same URL that the video view was given.
        assertEquals(clip, measurement.trackedEvents.get("GarlalixVideoDisplay").get("GarlalixEventVideoURL"));
    }

    /** Starts the screen the page link asked for, as Android does. */
    private static <T extends android.app.Activity> T start(Class<T> type, GarlalixCruzActivity from) {
        // Each call removes the next queued intent, so calls pair with links in order. If the link
        // started nothing, next is null and the test fails on getComponent.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        // setup() runs create, start and resume, so findViewById finds the layout's views.
        return Robolectric.buildActivity(type, next).setup().get();
    }

    private static void link(WebView page, String url) {
        // The client's boolean answer is ignored here; only what the link starts is checked.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
    }
}
