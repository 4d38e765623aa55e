/*
 * Runs the workspace flow under a Resources shadow that reports the workspace flag as set. It
 * covers login errors, a one-app and a two-app account, and opening an app through LoadingOverlay
 * into the main activity. It then exercises the workspace menu buttons, the quick access net id
 * popup, switching apps and exiting. Each next screen is built by hand from the intent
 * StartApp.started returns, so the steps must keep this order. They share the application's
 * preferences, popup window and alert dialog records, which is why several waits compare messages
 * instead of only checking that a dialog exists.
 */
package com.garlalix.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.GarlalixCruzActivity;
import com.garlalix.defaultapp.io.PreferencesManager;
import com.garlalix.defaultapp.manager.FileManager;
import com.garlalix.host.StartApp;
import com.garlalix.workspace.AppsListActivity;
import com.garlalix.workspace.LoadingOverlay;
import com.garlalix.workspace.WorkspaceLoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.time.Duration;

/** Workspace login, list of apps, opening one, the workspace menu, navigate and the net id popup. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WorkspaceTest.WorkspaceBuild.class)
public class WorkspaceTest {

    /** A workspace build: R.bool.enable_workspace_app answers true. */
    @Implements(Resources.class)
    public static class WorkspaceBuild extends ShadowResources {
        /**
         * The Resources instance this shadow stands over, needed to call through to its real
         * getBoolean.
         */
        @RealObject Resources mResources;

        @Implementation
        protected boolean getBoolean(int id) {
            // The workspace id answers true without reading resources. Every other id goes through
            // the reflector to the original method, so the rest of the app's booleans keep their
            // real values.
            return id == R.bool.enable_workspace_app || reflector(Original.class, mResources).getBoolean(id);
        }

        @ForType(Resources.class)
        interface Original {
            @Direct
            boolean getBoolean(int id);
        }
    }

    @Test
    public void loginOpenAppMenuNavigateAndNetIdPopup() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Puts net_id 0 into the package's manifest meta-data before launch, since launch reads
        // the app's configuration at start.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putInt("net_id", 0);
        Activity login = StartApp.launch();
        assertTrue(login instanceof WorkspaceLoginActivity);

        // an empty field or a wrong password gets the app's message
        for (String password : new String[] {"", "wrong"}) {
            // Resetting clears the previous attempt's dialog, so the wait at 391 is met only by
            // the dialog this attempt raises.
            ShadowAlertDialog.reset();
            submit(login, "team", password);
            assertTrue(StartApp.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
            assertEquals(login.getString(R.string.invalid_login_msg),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        }
        // a one-app account goes straight to its app, whose net id is kept
        submit(login, "demo", "demo");
        assertEquals(LoadingOverlay.class.getName(), StartApp.started().getComponent().getClassName());
        // The one-app login stores that app's net id in preferences before the loading screen
        // runs.
        assertEquals("1234", PreferencesManager.instance(app).getNetid());
        // the right password of a two-app account lists both
        submit(login, "team", "team");
        AppsListActivity list = Robolectric.buildActivity(AppsListActivity.class, StartApp.started()).setup().get();
        ViewGroup grid = list.findViewById(R.id.appsgridlayout);
        assertEquals(2, grid.getChildCount());
        assertEquals("Sample publication", ((TextView) grid.getChildAt(0).findViewById(R.id.text)).getText().toString());

        // choosing it downloads its two splash images, then opens its content
        grid.getChildAt(0).performClick();
        // Building the overlay runs its work: it downloads the two splash images into
        // WorkspaceImages under the base directory, counted at 410, then starts the content
        // intent.
        Robolectric.buildActivity(LoadingOverlay.class, StartApp.started()).setup();
        Intent content = StartApp.started();
        assertEquals(2, new File(FileManager.getBaseDirectory(app), "WorkspaceImages").list().length);
        GarlalixCruzActivity activity = Robolectric.buildActivity(GarlalixCruzActivity.class, content).setup().get();
        assertTrue(StartApp.waitFor(() -> StartApp.pageShown(activity)));

        // the workspace menu: terms and feedback pages, refresh
        tap(activity, R.id.ws_terms_btn);
        assertEquals(activity.getString(R.string.ws_terms), dialogUrl());
        tap(activity, R.id.ws_feedback_btn);
        assertEquals(activity.getString(R.string.ws_feedback), dialogUrl());
        tap(activity, R.id.ws_refresh_btn);
        // Just after the refresh tap the manager is flagged for a total refresh with the page not
        // rendered. The next line waits for rendering to finish and the page to show again.
        assertTrue(activity.mDownloadManager.isTotalRefresh && !activity.mDownloadManager.mIsPageRendered);
        assertTrue(StartApp.waitFor(() -> activity.mDownloadManager.mIsPageRendered && StartApp.pageShown(activity)));

        // quick access: the typed net id is checked on the server; an unknown one gets the app's message
        WebView page = StartApp.currentPage(activity);
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://appsurl/workspace/quickAccess");
        assertTrue(StartApp.waitFor(() -> shadowOf(app).getLatestPopupWindow() != null));
        View popup = shadowOf(app).getLatestPopupWindow().getContentView();
        ((EditText) popup.findViewById(R.id.net_id_txt)).setText("999");
        popup.findViewById(R.id.net_id_done_btn).performClick();
        // An earlier invalid-login dialog may still be the latest, so the wait requires a non-null
        // message equal to the net id error. A dialog's mere presence could be that older one.
        assertTrue(StartApp.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage() != null
                && activity.getString(R.string.invalid_garlalix_net_id_msg).equals(
                        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString())));

        // navigate switches to the other app: its net id is stored and the app restarts
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://appsurl/workspace/navigate?netid=5678");
        // waitFor(() -> false) never succeeds on its own, so it keeps running pending work until
        // the restart raises SecurityException, which the assertion requires. The finally block
        // clears the security manager whatever happens, so later code is not blocked.
        StartApp.trapExit();
        try {
            assertThrows(SecurityException.class, () -> StartApp.waitFor(() -> false));
        } finally {
            System.setSecurityManager(null);
        }
        assertEquals("5678", PreferencesManager.instance(app).getNetid());
        // The app schedules an alarm with AlarmManager as part of restarting after navigate.
        assertNotNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());

        // the user exits right after asking for quick access: the popup does not show on the closed screen
        PopupWindow shown = shadowOf(app).getLatestPopupWindow();
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://appsurl/workspace/quickAccess");
        // Runs the work posted by the quickAccess link before the exit tap, so exit comes while
        // the request is under way.
        shadowOf(Looper.getMainLooper()).idle();
        tap(activity, R.id.ws_exit_btn);
        assertTrue(activity.isFinishing());
        // Advances the main looper's clock by four seconds, running anything delayed up to then,
        // such as a late popup show.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertSame(shown, shadowOf(app).getLatestPopupWindow());
    }

    /**
     * Fills the user and password fields and clicks submit. The outcome arrives asynchronously, so
     * callers wait for the dialog or the started intent.
     */
    private static void submit(Activity login, String user, String password) {
        ((EditText) login.findViewById(R.id.ws_uname)).setText(user);
        ((EditText) login.findViewById(R.id.ws_pass)).setText(password);
        login.findViewById(R.id.ws_submit).performClick();
    }

    /**
     * Sends an ACTION_DOWN then ACTION_UP at point (1,1) with the same timestamp, as a finger tap
     * would, instead of calling performClick.
     */
    private static void tap(Activity activity, int id) {
        View button = activity.findViewById(id);
        long now = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** The URL the latest dialog's web view loads; the dialog is then closed. */
    private static String dialogUrl() {
        // Assumes the latest dialog holds the ws_webview WebView. Dismissing it before returning
        // leaves the screen clear for the next menu tap.
        Dialog dialog = ShadowDialog.getLatestDialog();
        String url = shadowOf((WebView) dialog.findViewById(R.id.ws_webview)).getLastLoadedUrl();
        dialog.dismiss();
        return url;
    }
}
