package com.garlalix.workspace;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.dto.WorkspaceApps;
import com.garlalix.defaultapp.io.PreferencesManager;
import com.garlalix.defaultapp.manager.WorkspaceManager;
import com.garlalix.defaultapp.ui.BaseActivity;
import com.garlalix.defaultapp.util.Log;
import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the apps of the workspace account (WorkspaceManager.APPS_JSON extra, a JSON array of
 * WorkspaceApps, each shown by its "name"). Choosing one makes it the current app and opens
 * LoadingOverlay, which downloads its splash images and starts GarlalixCruzActivity.
 */
public class AppsListActivity extends BaseActivity {

    private static final String TAG = AppsListActivity.class.getSimpleName();

    /** Net id of the app last chosen in this list. */
    public static String mAppsListNetID = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.listofapps);

        ((TextView) findViewById(R.id.account_id)).setText(
                PreferencesManager.instance(this).getWorkspaceUname());
        findViewById(R.id.logout_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logout();
            }
        });

        ViewGroup grid = (ViewGroup) findViewById(R.id.appsgridlayout);
        try {
            JSONArray apps = new JSONArray(getIntent().getStringExtra(WorkspaceManager.APPS_JSON));
            for (int i = 0; i < apps.length(); i++) {
                final JSONObject app = apps.getJSONObject(i);
                View item = getLayoutInflater().inflate(R.layout.grid_item, grid, false);
                ((TextView) item.findViewById(R.id.text)).setText(app.optString("name"));
                item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openApp(app.toString());
                    }
                });
                grid.addView(item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Makes the chosen app the current one and opens it through LoadingOverlay.
     */
    private void openApp(String appJson) {
        WorkspaceApps app = new Gson().fromJson(appJson, WorkspaceApps.class);
        Log.d(TAG, "Opening app " + app.getNetworkId());
        mAppsListNetID = app.getNetworkId();
        PreferencesManager preferencesManager = PreferencesManager.instance(this);
        preferencesManager.setCurrSelectedWorkSpaceApp(app);
        preferencesManager.setNetid(app.getNetworkId());

        Intent loadingIntent = new Intent(this, LoadingOverlay.class);
        loadingIntent.putExtra("APP_JSON", appJson);
        startActivity(loadingIntent);
    }

    /**
     * Forgets the saved credentials and goes back to the login screen.
     */
    private void logout() {
        PreferencesManager preferencesManager = PreferencesManager.instance(this);
        preferencesManager.setWorkspaceUname(null);
        preferencesManager.setWorkspacePass(null);
        startActivity(new Intent(this, WorkspaceLoginActivity.class));
        finish();
    }
}
