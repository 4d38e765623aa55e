/*
 * Base activity for the app's screens. On create it makes a ShareHelper, classifies the device as
 * tablet or phone from its physical screen diagonal, and registers itself with BaseApplication.
 * Pause, stop, post-resume and destroy are forwarded to BaseApplication, which counts them to
 * decide whether the app is in the foreground. It also builds the top and bottom
 * ToolBarControllers for a PagerWebView when asked; the casts to BaseApplication require the app's
 * Application class to be BaseApplication.
 */
package com.garlalix.defaultapp.ui;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.customview.PagerWebView;
import com.garlalix.defaultapp.io.PreferencesManager;
import com.garlalix.defaultapp.io.ToolBarController;
import com.garlalix.defaultapp.util.Log;

public class BaseActivity extends FragmentActivity{
	// This tag identifies the log entries
    private static final String TAG = BaseActivity.class.getSimpleName();
    private static final String STATE = "state";
    /**
     * Static and rewritten by every onCreate, so it holds the result of the most recently created
     * activity; the same value is saved through PreferencesManager.
     */
    public static boolean IS_TABLET = false;
    public static final String TOP = "top";
    public static final String BOTTOM = "bottom";
	public ToolBarController mTopWebviewController;
	public ToolBarController mBottomWebviewController;
	public ShareHelper shareHelper;
	protected boolean mIsLaunch;
	protected PopUpWindowController mPopUpWindowController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(savedInstanceState != null) {
            Log.d(TAG, STATE + " : " + savedInstanceState.getBoolean(STATE));
        }
        shareHelper = new ShareHelper();

        // The resource string must parse as a double, or parseDouble throws NumberFormatException.
        double minTabletSize = Double.parseDouble(getResources().getString(R.string.min_tablet_size));//Get min device tablet size from string resources
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Each axis in inches is pixels divided by dpi; for example, a 1080 x 1920 screen at 480
        // dpi gives sqrt(2.25² + 4²) = sqrt(21.06) ≈ 4.59 inches.
        double x = Math.pow(dm.widthPixels/dm.xdpi,2);
        double y = Math.pow(dm.heightPixels/dm.ydpi,2);
        double screenInches = Math.sqrt(x+y); // Get screen in inches
        Log.d(TAG, "Screen inches for this device: " + screenInches);
        // Strictly greater, so a screen exactly at the threshold counts as a phone.
        if(screenInches > minTabletSize){
            IS_TABLET = true;
            PreferencesManager.instance(this).setTablet(true);
        }else{
            IS_TABLET = false;
            PreferencesManager.instance(this).setTablet(false);
        }
        ((BaseApplication) this.getApplication()).setActivity(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ((BaseApplication) this.getApplication()).onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        ((BaseApplication) this.getApplication()).onStop();
    }

    @Override
    protected void onPostResume() {
        // Resume is reported here, after onPostResume, while pause and stop come from onPause and
        // onStop; BaseApplication compares these counts 500 ms later.
        super.onPostResume();
        ((BaseApplication) this.getApplication()).onResume();
    }

    public void initTopToolbars(Handler mWebHandler, PagerWebView webview){
        // The top controller is created once and kept, and only its web view is swapped; the
        // bottom controller below is replaced on every call.
        if(mTopWebviewController==null){
            this.mTopWebviewController = new ToolBarController(this,webview,mWebHandler,TOP);
        }
        this.mTopWebviewController.setWebView(webview);
    }
    public void initBottomToolbar(Handler mWebHandler, PagerWebView webview){
    	this.mBottomWebviewController = new ToolBarController(this,webview,mWebHandler,BOTTOM);
        this.mBottomWebviewController.setWebView(webview);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Lets BaseApplication update the stored analytics info each time an activity is
        // destroyed.
        super.onDestroy();
        ((BaseApplication) this.getApplication()).onActivityClose();
    }
}
