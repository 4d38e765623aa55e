/*
 * Chooses the first screen from the integer "net_id" in the app's manifest meta-data and from the
 * enable_workspace_app resource flag, then finishes itself. With the flag on, a zero id opens
 * WorkspaceLoginActivity, and a nonzero id shows a message whose OK button closes the activity.
 * With the flag off, a zero id shows a different message, and a nonzero id runs preLaunchCleanup
 * before opening GarlalixCruzActivity.
 */
package com.garlalix.defaultapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.io.PreferencesManager;
import com.garlalix.defaultapp.manager.FileManager;
import com.garlalix.defaultapp.ui.BaseActivity;
import com.garlalix.defaultapp.util.Log;
import com.garlalix.localization.Localization;
import com.garlalix.localization.LocalizationFactory;
import com.garlalix.workspace.WorkspaceLoginActivity;

public class LauncherActivityFactory extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Done before any branch runs, so the Log calls inside preLaunchCleanup come after this
        // setup.
        Log.setBuildConfig(this);
        Localization localization = LocalizationFactory.getInstance(LauncherActivityFactory.this);
        ApplicationInfo lApplicationInfo;
        try {
            lApplicationInfo = getPackageManager().getApplicationInfo(
                    getPackageName(), PackageManager.GET_META_DATA);
            // Bundle.getInt returns 0 when the key is absent or not an int, so a missing id takes
            // the same branches as an explicit zero.
            int netIdInt = lApplicationInfo.metaData.getInt("net_id");
            if (netIdInt == 0
                    && getResources().getBoolean(R.bool.enable_workspace_app)) {
                // When hasSingleAppInGarlalixViewer reports true, the single-app flag is set to
                // false and the stored workspace user name and password are set to null before the
                // login screen opens.
                if (PreferencesManager.instance(LauncherActivityFactory.this).hasSingleAppInGarlalixViewer()) {
                    PreferencesManager.instance(LauncherActivityFactory.this).setSingleAppInAccount(false);
                    PreferencesManager.instance(LauncherActivityFactory.this).setWorkspaceUname(null);
                    PreferencesManager.instance(LauncherActivityFactory.this).setWorkspacePass(null);
                }

                Intent lWorkspaceLoginIntent = new Intent(this, WorkspaceLoginActivity.class);
                startActivity(lWorkspaceLoginIntent);
                finish();

            } else if (netIdInt != 0
                    && getResources().getBoolean(R.bool.enable_workspace_app)) {
                // Workspace mode is reached only with a zero id, so a nonzero id gets this message
                // instead, and the activity stays open until OK is pressed.
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setMessage(LocalizationFactory.getInstance(LauncherActivityFactory.this).getString(R.string.disable_viewer_setting_msg));
                alert.setPositiveButton(localization.getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                                LauncherActivityFactory.this.finish();
                            }
                        });
                AlertDialog alertDialog = alert.create();
                alertDialog.show();
            } else if (netIdInt == 0) {
                // Reached only with the workspace flag off and a zero id, so neither screen is
                // opened; OK dismisses the message and finishes the activity.
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setMessage(LocalizationFactory.getInstance(LauncherActivityFactory.this).getString(R.string.net_id_not_available_msg));
                alert.setPositiveButton(localization.getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                                LauncherActivityFactory.this.finish();
                            }
                        });
                AlertDialog alertDialog = alert.create();
                alertDialog.show();
            } else {
                // Cleanup runs before GarlalixCruzActivity starts, so that activity sees the reset
                // files and preferences.
                preLaunchCleanup(netIdInt);
                Intent lGarlalixCruzActivityIntent = new Intent(this, GarlalixCruzActivity.class);
                startActivity(lGarlalixCruzActivityIntent);
                finish();
            }
        } catch (PackageManager.NameNotFoundException e) {
            // A failed lookup of the app's own package is only printed; the activity then neither
            // navigates nor finishes.
            e.printStackTrace();
        }

    }

    /**
     * Resets stored files and preferences when the installed version name or the master net id
     * differs from what PreferencesManager recorded. Example: with netId 42, a recorded master id
     * of "42" and an unchanged version, nothing is touched; a recorded "17" wipes the base
     * directory and the preferences, then stores "42" as both net id and master id. Any exception,
     * including a failing package lookup, is printed and the cleanup stops where it failed.
     */
    private void preLaunchCleanup(int netId) {
        try {
            PreferencesManager preferencesManager = PreferencesManager
                    .instance(LauncherActivityFactory.this);
            // Retrieve data from default preference
            final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
            // Values kept in the default SharedPreferences are copied into PreferencesManager
            // first, but only when both ids are present, so the comparisons below see them; a
            // missing APP_VERSION is copied as an empty string.
            if (settings.contains("net_id") && settings.contains("master_net_id")) {
                preferencesManager.setNetid(settings.getString(
                        "net_id", ""));
                preferencesManager.setMasterNetId(settings.getString(
                        "master_net_id", ""));
                preferencesManager.setAppVersion(settings
                        .getString(PreferencesManager.APP_VERSION, ""));
            }
            boolean isSameVersion = preferencesManager
                    .isSameAppVersion(getPackageManager().getPackageInfo(
                            getPackageName(), 0).versionName);
            boolean isSameMasterNetId = preferencesManager
                    .isSameMasterNetId(Integer.toString(netId));
            Log.d("AppLaunch", ">>> Version updated " + isSameVersion + " master netId changed : " + isSameMasterNetId);
            // A mismatch in either check triggers the reset; existing data is kept only when both
            // checks pass.
            if (!(isSameMasterNetId && isSameVersion)) {
                FileManager.deleteBaseDirectory(LauncherActivityFactory.this);
                preferencesManager.clearData();
                // Version, first-launch flag and ids are written after clearData so the reset
                // cannot erase them, and a later launch with the same id and version then skips
                // this block.
                preferencesManager
                        .setAppVersion(getPackageManager().getPackageInfo(
                                getPackageName(), 0).versionName);
                preferencesManager.setFirstLaunch(true);
                preferencesManager.setNetid(netId + "");
                preferencesManager.setMasterNetId(netId + "");

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
