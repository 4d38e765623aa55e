/*
 * Builds LauncherActivityFactory repeatedly with a chosen net_id in the package meta-data and
 * checks which screen it starts, or which dialog it shows. A stale marker file in the FileManager
 * base directory shows whether a launch wiped cached data. The steps share one PreferencesManager
 * and one package info, so their order matters. Each launch compares the stored app version and
 * master net id left by the previous one, and the first-launch flag is reset by hand where a wipe
 * must set it again. WorkspaceLauncher differs only in reporting enable_workspace_app as true.
 */
package com.garlalix.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.GarlalixCruzActivity;
import com.garlalix.defaultapp.LauncherActivityFactory;
import com.garlalix.defaultapp.io.PreferencesManager;
import com.garlalix.defaultapp.manager.FileManager;
import com.garlalix.workspace.WorkspaceLoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/** LauncherActivityFactory routes on net_id and enable_workspace_app and wipes stale data. */
@RunWith(RobolectricTestRunner.class)
public class LaunchRoutingTest {

    /** The launcher with the workspace app enabled (R.bool.enable_workspace_app answers true). */
    public static class WorkspaceLauncher extends LauncherActivityFactory {
        /**
         * Built on the first call and then reused, so every getResources call returns the same
         * object.
         */
        private Resources mResources;

        @Override
        public Resources getResources() {
            final Resources base = super.getResources();
            if (mResources == null) {
                mResources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                    @Override
                    public boolean getBoolean(int id) {
                        // Forces only that one flag to true; every other id is answered by the
                        // real resources.
                        return id == R.bool.enable_workspace_app || base.getBoolean(id);
                    }
                };
            }
            return mResources;
        }
    }

    private final Application mApp = RuntimeEnvironment.getApplication();

    private LauncherActivityFactory launch(Class<? extends LauncherActivityFactory> type, int netId) {
        // Written into the shadow package info before the activity is built, so the launch reads
        // this value.
        shadowOf(mApp.getPackageManager()).getInternalMutablePackageInfo(mApp.getPackageName())
                .applicationInfo.metaData.putInt("net_id", netId);
        // setup() runs the lifecycle and returns the instance even when the launcher has already
        // finished itself.
        return Robolectric.buildActivity(type).setup().get();
    }

    private String started() {
        Intent next = shadowOf(mApp).getNextStartedActivity();
        // Takes the next queued intent, and returns null when the launch started nothing.
        return next == null ? null : next.getComponent().getClassName();
    }

    private void assertDialogClosesLauncher(LauncherActivityFactory launcher, int message) {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mApp.getString(message), shadowOf(alert).getMessage().toString());
        assertNull(started());
        assertFalse(launcher.isFinishing());
        // The launcher must start nothing and stay open until the positive button is pressed;
        // idling the main looper runs the posted close.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void routesEachBranchAndCleansUpOnVersionOrNetIdChange() throws Exception {
        PreferencesManager prefs = PreferencesManager.instance(mApp);
        // The marker's presence after a launch shows whether the cached files were wiped.
        File stale = new File(FileManager.getBaseDirectory(mApp), "stale");

        // main screen; first run: no stored version, so the cached files are wiped
        assertTrue(stale.getParentFile().mkdirs() | stale.createNewFile());
        assertTrue(launch(LauncherActivityFactory.class, 1234).isFinishing());
        assertEquals(GarlalixCruzActivity.class.getName(), started());
        assertFalse(stale.exists());
        assertEquals("1234", prefs.getMasterNetId());
        // The app version is taken from the package versionName.
        assertEquals("1.0", prefs.getAppVersion());
        assertTrue(prefs.isFirstLaunch());

        // same version and master net id: data kept
        prefs.setFirstLaunch(false);
        assertTrue(stale.getParentFile().mkdirs() | stale.createNewFile());
        launch(LauncherActivityFactory.class, 1234);
        assertEquals(GarlalixCruzActivity.class.getName(), started());
        assertTrue(stale.exists());
        assertFalse(prefs.isFirstLaunch());

        // master net id changed: wiped, both ids now the new one
        launch(LauncherActivityFactory.class, 5678);
        assertFalse(stale.exists());
        assertEquals("5678", prefs.getMasterNetId());
        assertEquals("5678", prefs.getNetid());
        assertEquals(GarlalixCruzActivity.class.getName(), started());

        // app version changed: wiped
        prefs.setFirstLaunch(false);
        assertTrue(stale.getParentFile().mkdirs() | stale.createNewFile());
        // Changes only the version on the same mutable package info; net_id stays 5678.
        shadowOf(mApp.getPackageManager()).getInternalMutablePackageInfo(mApp.getPackageName()).versionName = "2.0";
        launch(LauncherActivityFactory.class, 5678);
        assertFalse(stale.exists());
        assertEquals("2.0", prefs.getAppVersion());
        assertTrue(prefs.isFirstLaunch());
        assertEquals(GarlalixCruzActivity.class.getName(), started());

        // workspace app, no net id: the workspace login, with the single-app login dropped
        prefs.setSingleAppInAccount(true);
        prefs.setWorkspaceUname("ann");
        // A net_id of 0 counts as no net id.
        assertTrue(launch(WorkspaceLauncher.class, 0).isFinishing());
        assertEquals(WorkspaceLoginActivity.class.getName(), started());
        assertFalse(prefs.hasSingleAppInGarlalixViewer());
        assertNull(prefs.getWorkspaceUname());

        // workspace app with a net id, then no workspace app and no net id: a dialog each
        assertDialogClosesLauncher(launch(WorkspaceLauncher.class, 1234), R.string.disable_viewer_setting_msg);
        assertDialogClosesLauncher(launch(LauncherActivityFactory.class, 0), R.string.net_id_not_available_msg);
    }
}
