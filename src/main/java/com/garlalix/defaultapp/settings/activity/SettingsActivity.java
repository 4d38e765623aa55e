/*
 * Puts a preference fragment into the activity's content area. The fragment inflates the
 * preference XML, then looks up this app's own package and writes its package name, version name
 * and version code into the summaries of three preferences. When that lookup fails, the
 * preferences keep the summaries the XML gave them.
 */
package com.garlalix.defaultapp.settings.activity;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.ui.BaseActivity;
import com.garlalix.defaultapp.util.Utility;

/**
 * Settings screen of the options menu: the preview mode switch (default SharedPreferences
 * "preview_mode", read by Utility.isPreviewMode) and the application's package and version.
 */
public class SettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utility.setActivity(SettingsActivity.class);
        // replace, not add: when the activity is recreated, for example on rotation, the restored
        // fragment is swapped out instead of a second one being stacked on top of it.
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new SettingsFragment()).commit();
    }

    /**
     * The preferences of R.xml.about_settings, with the package details filled in.
     */
    public static class SettingsFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // This must come before findPreference, because until the XML is inflated every lookup
            // below returns null.
            addPreferencesFromResource(R.xml.about_settings);
            try {
                PackageInfo info = getActivity().getPackageManager()
                        .getPackageInfo(getActivity().getPackageName(), 0);
                findPreference("package_name").setSummary(info.packageName);
                findPreference("version_name").setSummary(info.versionName);
                // versionCode is an int, so it is turned into text for the summary.
                findPreference("version_code").setSummary(String.valueOf(info.versionCode));
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
    }
}
