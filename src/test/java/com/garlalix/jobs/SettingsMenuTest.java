/*
 * Launches the main activity through StartApp, waits for its page, then drives the options menu.
 * Selecting Up must start no activity, while performing the menu_settings action must start
 * SettingsActivity. That intent then builds the settings screen, and its preference fragment's
 * version_name and package_name summaries are checked against "1.0" and the package name.
 */
package com.garlalix.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.view.Menu;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.GarlalixCruzActivity;
import com.garlalix.defaultapp.settings.activity.SettingsActivity;
import com.garlalix.host.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The options menu's Settings item opens the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsMenuTest {

    @Test
    public void settingsItemOpensSettingsScreen() {
        GarlalixCruzActivity activity = (GarlalixCruzActivity) StartApp.launch();
        assertTrue(StartApp.waitFor(() -> StartApp.pageShown(activity)));
        Menu menu = shadowOf(activity).getOptionsMenu();

        // Up (not a settings item) opens nothing
        activity.onOptionsItemSelected(menu.add(Menu.NONE, android.R.id.home, 0, "Up"));
        // Robolectric's getNextStartedActivity removes the intent it returns. A null here
        // therefore means Up started nothing, and the read at 136 can only see the intent started
        // by the settings action.
        assertNull(shadowOf(activity).getNextStartedActivity());

        menu.performIdentifierAction(R.id.menu_settings, 0);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
        // Draining the main looper runs work the new activity posted, such as attaching its
        // fragment; without it findFragmentById could still return null.
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        assertEquals("1.0", fragment.findPreference("version_name").getSummary());
        assertEquals(settings.getPackageName(), fragment.findPreference("package_name").getSummary());
    }
}
