/*
 * Routes a web view's JavaScript alerts into a modal dialog of the given activity and writes
 * console messages to the app log with their source and line.
 */
package com.garlalix.defaultapp.io;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.garlalix.defaultapp.util.Log;

/**
 * WebChromeClient of the app's web views (pages, section menu, dialogs). JavaScript alerts are
 * shown as dialogs of the activity and console messages go to the log.
 */
public class WebViewChromeHelper extends WebChromeClient {
    private static final String TAG = WebViewChromeHelper.class.getSimpleName();
    private Activity mActivity;

    public WebViewChromeHelper(Activity activity) {
        mActivity = activity;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        // The dialog can't be cancelled, so OK is the only way out and the page's JsResult always
        // gets confirmed; until then the page's alert call stays blocked.
        new AlertDialog.Builder(mActivity).setMessage(message).setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                }).show();
        // True tells WebView the alert is handled here, so it shows no dialog of its own.
        return true;
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        Log.d(TAG, consoleMessage.message() + " (" + consoleMessage.sourceId() + ":" + consoleMessage.lineNumber() + ")");
        // True marks the message as handled by this log line.
        return true;
    }
}
