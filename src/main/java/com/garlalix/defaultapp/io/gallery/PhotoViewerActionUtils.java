/*
 * Connects a photo viewer to its AlbumsActivity. Feature flags, next, prev and back go straight to
 * that activity, and both share methods pass a parameter map to a new ShareHelper. navigateTo
 * sends a URL either into the main activity's in-app webview message path or to its external link
 * handler, then syncs back-stack state onto the albums activity. One JsonDataProvider, built on
 * the same activity, is exposed to the viewer.
 */
package com.garlalix.defaultapp.io.gallery;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.garlalix.defaultapp.GarlalixCruzActivity;
import com.garlalix.defaultapp.dto.AlbumItem;
import com.garlalix.defaultapp.io.WebViewHelper;
import com.garlalix.defaultapp.manager.ConfigurationManager;
import com.garlalix.defaultapp.manager.FileSystemJsonManager;
import com.garlalix.defaultapp.ui.AlbumsActivity;
import com.garlalix.defaultapp.ui.ShareHelper;
import com.garlalix.defaultapp.util.Log;
import com.garlalix.defaultapp.util.Utility;

import java.util.Map;

public class PhotoViewerActionUtils {

    private AlbumsActivity mActivity;

    private JsonDataProvider mJsonProvider;

    public PhotoViewerActionUtils(AlbumsActivity activity) {
        mActivity = activity;
        mJsonProvider = new JsonDataProvider(mActivity);
    }

    public JsonDataProvider getJsonProvider() {
        return mJsonProvider;
    }

    public boolean isShareEnabled () {
        return mActivity.isShareEnabled();
    }

    public boolean isDefaultShowCaptionEnabled() {
        return mActivity.isDefaultShowCaptionEnabled();
    }

    public boolean isAlbumViewEnabled(){
        return mActivity.isAlbumViewEnabled();
    }

    public void share(Map<String, String> paramMap) {
        ShareHelper shareHelper = new ShareHelper();
        shareHelper.share(paramMap, mActivity);
    }

    /**
     * Starts from the activity's share parameters and sets the image URL. The message is the title
     * if present, otherwise the caption; if both are empty, any existing `shareMesg` is left as it
     * was.
     */
    public void share(AlbumItem albumItem) {
        Map<String, String> shareParams = mActivity.getShareParams();
        shareParams.put("shareImage", albumItem.url);

        if(!TextUtils.isEmpty(albumItem.title)) {
            shareParams.put("shareMesg", albumItem.title);
        } else if (!TextUtils.isEmpty(albumItem.caption)) {
            shareParams.put("shareMesg", albumItem.caption);
        }
        ShareHelper shareHelper = new ShareHelper();
        shareHelper.share(shareParams, mActivity);
    }

    public void navigateTo(String url)
    {
        Log.d("URL", url);
        // The main activity comes from the manager's weak reference, not from mActivity.
        FileSystemJsonManager fsm = FileSystemJsonManager.getInstance(mActivity);
        // The cast fails unless the manager's activity is a GarlalixCruzActivity.
        GarlalixCruzActivity mainActivity = (GarlalixCruzActivity) fsm.mActivity.get();
        // URLs starting with the app's base URL stay in the app; every other URL goes to the
        // external link handler.
        if(url.startsWith(ConfigurationManager.getBaseAppUrl(mainActivity))) {

                // The parsed URL parameters travel as a webview-helper message, marked as not a
                // video redirect and carrying the original URL, and are processed synchronously.
                Bundle bundle = Utility.parseUrl(mainActivity, url);
                Message msg = new Message();
                // fragment transaction message
                msg.what = WebViewHelper.WEBVIEW_HELPER_MSG;
                bundle.putBoolean("video_redirect", false);
                bundle.putString("url_from_webviewHelper", url);
                msg.setData(bundle);
                mainActivity.processWebviewHelperMsg(msg, null);
        } else {
            mainActivity.handleExternalLinks(url);
        }

        // Records the baseline back-stack depth only while the field is still zero, so later
        // navigations keep the first value. An empty stack leaves it at zero, and it is read again
        // next time.
        if (mainActivity.mGalleryInitialBackStackCount == 0) {
            mainActivity.mGalleryInitialBackStackCount = mainActivity.getSupportFragmentManager().getBackStackEntryCount();

        }

        // The albums activity gets the current depth after navigation and is marked foreground.
        mActivity.setBackStackCount(mainActivity.getSupportFragmentManager().getBackStackEntryCount());
        mActivity.setIsForeground(true);
    }

    public void next() {
        mActivity.next();
    }

    public void prev() {
        mActivity.prev();
    }

    public void goBack() {
        mActivity.handleBack();
    }

}
