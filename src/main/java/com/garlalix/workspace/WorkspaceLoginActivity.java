package com.garlalix.workspace;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.manager.WorkspaceManager;
import com.garlalix.defaultapp.ui.BaseActivity;

/**
 * Workspace login screen, opened by LauncherActivityFactory in workspace mode. The user name and
 * password go to WorkspaceManager, which opens the account's apps and then tells this screen to
 * finish.
 */
public class WorkspaceLoginActivity extends BaseActivity {

    /** Set once the workspace login has been shown: the app content then opens without the progress dialog. */
    public static boolean mFromWSLogin = false;

    private EditText mUserName;
    private EditText mPassword;

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == WorkspaceManager.MSG_WORKSPACE_APPS_DOWNLOADED) {
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.workspacelogin);
        mFromWSLogin = true;

        mUserName = (EditText) findViewById(R.id.ws_uname);
        mPassword = (EditText) findViewById(R.id.ws_pass);
        findViewById(R.id.ws_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WorkspaceManager.getInstance(WorkspaceLoginActivity.this).downloadListOfApps(
                        mUserName.getText().toString().trim(), mPassword.getText().toString().trim(), mHandler);
            }
        });
    }
}
