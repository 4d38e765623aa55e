package com.garlalix.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.adobe.adms.measurement.ADMS_Measurement;
import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.GarlalixCruzActivity;
import com.garlalix.defaultapp.ui.BaseApplication;
import com.garlalix.host.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;

/**
 * Job 20 (with the session event of job 16): going to the background and back calls the page's
 * foreground callback and reports the launch; 30 s in the background report the session; the kill
 * timer follows R.integer.kill_app_in_background_in_millisec, which is 0, so nothing is scheduled.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundForegroundTest {

    @Test
    public void backgroundAndBackCallsThePageAndReportsTheSession() throws Exception {
        GarlalixCruzActivity activity = (GarlalixCruzActivity) StartApp.launch();
        assertTrue(StartApp.waitFor(() -> StartApp.pageShown(activity) && !GarlalixCruzActivity.mIsFirstLaunch));
        ActivityController<?> app = StartApp.controller();
        ADMS_Measurement measurement = ADMS_Measurement.sharedInstance();
        Field killTimer = BaseApplication.class.getDeclaredField("mAppKillingCountDownTimer");
        killTimer.setAccessible(true);

        // a short trip to the background: back within 30 s, the page is told and the session goes on
        app.pause().stop();
        idle(5);
        assertNull(killTimer.get(activity.getApplication()));
        app.restart().resume();
        idle(1);
        assertEquals(activity.getString(R.string.js_callback_background_to_forground),
                shadowOf(StartApp.currentPage(activity)).getLastLoadedUrl());
        assertEquals("BToFLaunch", measurement.trackedEvents.get("GarlalixLaunchEvent").get("GarlalixLaunchType"));
        assertFalse(measurement.trackedEvents.containsKey("GarlalixSessionStatistics"));

        // 30 s in the background: the session is reported and measurement stops; no kill is scheduled
        app.pause().stop();
        idle(31);
        assertTrue(measurement.trackedEvents.containsKey("GarlalixSessionStatistics"));
        assertFalse(measurement.activityStarted);
        assertNull(killTimer.get(activity.getApplication()));
        idle(600);
        assertFalse(activity.isFinishing());

        app.restart().resume();
        idle(1);
        assertTrue(measurement.activityStarted);
    }

    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }
}
