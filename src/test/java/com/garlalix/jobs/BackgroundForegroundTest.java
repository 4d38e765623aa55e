package com.garlalix.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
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
 * Going to the background and back calls the page's foreground callback and reports the launch;
 * 30 s in the background report the session; the kill
 * timer of R.integer.kill_app_in_background_in_millisec is cancelled by a return in time, and left
 * to run out it finishes the app and exits the process (System.exit is trapped here).
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundForegroundTest {

    @Test
    public void backgroundAndBackCallsThePageReportsTheSessionAndKillsAfterTheDelay() throws Exception {
        GarlalixCruzActivity activity = (GarlalixCruzActivity) StartApp.launch();
        assertTrue(StartApp.waitFor(() -> StartApp.pageShown(activity) && !GarlalixCruzActivity.mIsFirstLaunch));
        ActivityController<?> app = StartApp.controller();
        ADMS_Measurement measurement = ADMS_Measurement.sharedInstance();
        Field killTimer = BaseApplication.class.getDeclaredField("mAppKillingCountDownTimer");
        killTimer.setAccessible(true);
        int delay = activity.getResources().getInteger(R.integer.kill_app_in_background_in_millisec) / 1000;
        assertTrue(delay > 60);
        StartApp.trapExit();
        try {
            // a short trip to the background: the countdown starts, and the return cancels it; the
            // page is told and the session goes on
            app.pause().stop();
            idle(5);
            assertNotNull(killTimer.get(activity.getApplication()));
            int from = StartApp.given(StartApp.currentPage(activity));
            app.restart().resume();
            idle(1);
            assertNull(killTimer.get(activity.getApplication()));
            assertTrue(StartApp.since(StartApp.currentPage(activity), from)
                    .contains(activity.getString(R.string.js_callback_background_to_forground)));
            assertEquals("BToFLaunch", measurement.trackedEvents.get("GarlalixLaunchEvent").get("GarlalixLaunchType"));
            assertFalse(measurement.trackedEvents.containsKey("GarlalixSessionStatistics"));

            // 30 s in the background: the session is reported and measurement stops; back before the
            // delay, the app still runs after it
            app.pause().stop();
            idle(31);
            assertTrue(measurement.trackedEvents.containsKey("GarlalixSessionStatistics"));
            assertFalse(measurement.activityStarted);
            app.restart().resume();
            idle(delay + 1);
            assertTrue(measurement.activityStarted);
            assertFalse(activity.isFinishing());

            // left in the background past the delay: the app finishes and the process exits
            app.pause().stop();
            idle(delay - 1);
            assertFalse(activity.isFinishing());
            assertThrows(SecurityException.class, () -> idle(2));
            assertTrue(activity.isFinishing());
        } finally {
            System.setSecurityManager(null);
        }
    }

    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }
}
