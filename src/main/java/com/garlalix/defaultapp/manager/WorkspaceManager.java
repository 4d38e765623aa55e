/*
 * Runs the workspace login from the form to the next screen. downloadListOfApps builds a
 * form-encoded POST, runs it as an HttpTask on the thread pool, and its callback passes the
 * response to onAppsDownloaded. That method parses the reply as a JSONArray and shows an alert on
 * a missing, unparseable or empty reply. Otherwise it saves the credentials and the one-app flag
 * in PreferencesManager before starting the next activity. In the one-app case it also saves the
 * app and its network id, which UrlManager.getNetId then returns ahead of the manifest meta-data.
 */
package com.garlalix.defaultapp.manager;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.dto.WorkspaceApps;
import com.garlalix.defaultapp.io.PreferencesManager;
import com.garlalix.defaultapp.net.HttpTask;
import com.garlalix.defaultapp.util.Log;
import com.garlalix.defaultapp.util.Utility;
import com.garlalix.workspace.AppsListActivity;
import com.garlalix.workspace.LoadingOverlay;
import com.google.gson.Gson;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Workspace login: posts the user name and password to the content server's workspace_login path
 * and gets back the JSON array of the user's apps (WorkspaceApps). An account with one app opens
 * it through LoadingOverlay, otherwise AppsListActivity lists the apps.
 */
public class WorkspaceManager {

    private static final String TAG = WorkspaceManager.class.getSimpleName();
    /** Sent to the caller's handler once the apps are shown, so the caller can finish. */
    public static final int MSG_WORKSPACE_APPS_DOWNLOADED = 981;
    /** Intent extra of AppsListActivity: the JSON array of the account's apps. */
    public static final String APPS_JSON = "APPS_JSON";

    private static WorkspaceManager sWorkspaceManager;
    /**
     * Weak, so the static instance does not keep a finished activity in memory; onAppsDownloaded
     * reads it again when the reply comes and drops the reply if it is gone.
     */
    private WeakReference<Activity> mActivity;

    private WorkspaceManager(Activity activity) {
        mActivity = new WeakReference<Activity>(activity);
    }

    /**
     * Unlike UrlManager, each call replaces the held activity with the given one, so a reply goes
     * to whichever activity asked last.
     */
    public static WorkspaceManager getInstance(Activity activity) {
        if (sWorkspaceManager == null) {
            sWorkspaceManager = new WorkspaceManager(activity);
        } else {
            sWorkspaceManager.mActivity = new WeakReference<Activity>(activity);
        }
        return sWorkspaceManager;
    }

    /**
     * Logs in and shows the list of apps. On success the credentials are saved and
     * MSG_WORKSPACE_APPS_DOWNLOADED goes to the handler (when given); on failure an alert tells
     * why.
     */
    public void downloadListOfApps(final String userName, final String password, final Handler handler) {
        Activity activity = mActivity.get();
        HttpTask.HttpRequest request = new HttpTask.HttpRequest();
        // The login URL is the configured base app URL followed by the workspace_login string
        // resource.
        request.url = ConfigurationManager.getBaseAppUrl(activity) + activity.getString(R.string.workspace_login);
        request.method = 1;
        List<NameValuePair> values = new ArrayList<NameValuePair>(2);
        values.add(new BasicNameValuePair("username", userName));
        values.add(new BasicNameValuePair("password", password));
        try {
            request.entity = new UrlEncodedFormEntity(values);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Request id 0 is not read by the callback, which carries the credentials along so they
        // are saved only after the server accepts them.
        HttpTask loginTask = new HttpTask(0, new HttpTask.HttpCallback() {
            @Override
            public void callback(int requestId, HttpTask.HttpResponse response) {
                onAppsDownloaded(userName, password, response, handler);
            }
        }, Utility.getUserAgent(activity), null, activity);
        loginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }

    private void onAppsDownloaded(String userName, String password, HttpTask.HttpResponse response, Handler handler) {
        Activity activity = mActivity.get();
        if (activity == null) {
            return;
        }
        // A null response is treated as a connection failure rather than a refused login.
        if (response == null) {
            Utility.displayAlert(activity, R.string.login_error_title, R.string.connection_error_msg, R.string.ok, null);
            return;
        }
        JSONArray apps;
        try {
            // Any body that does not parse as a JSON array counts as a refused login; the body is
            // logged to help tell why.
            apps = new JSONArray(response.response);
        } catch (JSONException e) {
            Log.d(TAG, "Login refused: " + response.response);
            Utility.displayAlert(activity, R.string.login_error_title, R.string.invalid_login_msg, R.string.ok, null);
            return;
        }
        // An empty array means the account has no apps; nothing is saved and the handler gets no
        // message.
        if (apps.length() == 0) {
            Utility.displayAlert(activity, R.string.login_error_title, R.string.login_error_no_access, R.string.ok, null);
            return;
        }

        PreferencesManager preferencesManager = PreferencesManager.instance(activity);
        preferencesManager.setWorkspaceUname(userName);
        preferencesManager.setWorkspacePass(password);
        preferencesManager.setSingleAppInAccount(apps.length() == 1);

        // For example, a one-element array opens LoadingOverlay with that object under APP_JSON,
        // while two or more elements pass the whole array to AppsListActivity under APPS_JSON.
        if (apps.length() == 1) {
            String appJson = apps.optJSONObject(0).toString();
            WorkspaceApps app = new Gson().fromJson(appJson, WorkspaceApps.class);
            preferencesManager.setCurrSelectedWorkSpaceApp(app);
            // Once the net id is stored, UrlManager.getNetId returns it, so later user settings
            // URLs point at this app.
            preferencesManager.setNetid(app.getNetworkId());
            Intent loadingIntent = new Intent(activity, LoadingOverlay.class);
            loadingIntent.putExtra("APP_JSON", appJson);
            activity.startActivity(loadingIntent);
        } else {
            Intent appsListIntent = new Intent(activity, AppsListActivity.class);
            appsListIntent.putExtra(APPS_JSON, apps.toString());
            activity.startActivity(appsListIntent);
        }
        // The handler is messaged only on success, after the next activity has been started.
        if (handler != null) {
            handler.sendEmptyMessage(MSG_WORKSPACE_APPS_DOWNLOADED);
        }
    }
}
