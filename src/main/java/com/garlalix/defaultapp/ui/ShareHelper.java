package com.garlalix.defaultapp.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.garlalix.android.lib.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Opens the system share sheet for a page's share request, or the email apps for a mailto link.
 */
public class ShareHelper {
    private static final String MAILTO = "mailto:";
    private static final String SHARE_MESG = "shareMesg";
    private static final String SHARE_LINK = "shareLink";
    private static final String SHARE_IMAGE = "shareImage";

    /**
     * The url is a share url (its query holds shareMesg, shareLink, shareImage) or carries a mailto
     * link.
     */
    public void share(String url, Activity activity) {
        int mailto = url.indexOf(MAILTO);
        if (mailto >= 0) {
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url.substring(mailto)));
            activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share)));
            return;
        }
        Uri uri = Uri.parse(url);
        Map<String, String> params = new HashMap<String, String>();
        for (String key : uri.getQueryParameterNames()) {
            params.put(key, uri.getQueryParameter(key));
        }
        share(params, activity);
    }

    /**
     * Shares the message, link and image url of the map as plain text.
     */
    public void share(Map<String, String> params, Activity activity) {
        StringBuilder text = new StringBuilder();
        for (String key : new String[] { SHARE_MESG, SHARE_LINK, SHARE_IMAGE }) {
            String value = params.get(key);
            if (!TextUtils.isEmpty(value)) {
                if (text.length() > 0) {
                    text.append("\n");
                }
                text.append(value);
            }
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text.toString());
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share)));
    }
}
