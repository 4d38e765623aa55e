package com.garlalix.defaultapp;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import com.androidquery.util.AQUtility;
import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.customview.PagerWebView;
import com.garlalix.defaultapp.customview.SlidingPanel;
import com.garlalix.defaultapp.dto.RefreshParams;
import com.garlalix.defaultapp.dto.WorkspaceApps;
import com.garlalix.defaultapp.io.PreferencesManager;
import com.garlalix.defaultapp.manager.ConfigurationManager;
import com.garlalix.defaultapp.manager.DownloadManager;
import com.garlalix.defaultapp.manager.FileManager;
import com.garlalix.defaultapp.manager.MergerManager;
import com.garlalix.defaultapp.settings.activity.SettingsActivity;
import com.garlalix.defaultapp.ui.BaseActivity;
import com.garlalix.defaultapp.ui.BaseApplication;
import com.garlalix.defaultapp.ui.PagerFragment;
import com.garlalix.defaultapp.ui.PopUpWindowController;
import com.garlalix.defaultapp.ui.custom.SplashChanger;
import com.garlalix.defaultapp.util.Constants;
import com.garlalix.defaultapp.util.Log;
import com.garlalix.defaultapp.util.Utility;
import com.garlalix.workspace.FlipAnimation;
import java.io.File;

/**
 * Main screen activity. It shows the splash background, sets up the workspace menu (a tablet
 * popover or a phone sliding drawer) and wires the top and bottom toolbar web views. Many fields
 * are static, so their values are shared by every instance and outlive any one of them.
 */
@SuppressLint("NewApi")
public class GarlalixCruzActivity
    extends BaseActivity
    implements Constants.HandlerConstants, Constants.BundleKeys, View.OnClickListener,
        Constants.JsonFileWritingState, Constants.IntentFilterKeys
{
    private static final String TAG = GarlalixCruzActivity.class.getSimpleName();
    public BaseApplication mBaseApplication;
    /**
     * Must be set before initViews runs, because both splash paths read the selected app, splash
     * URL and net id from it.
     */
    public static PreferencesManager mPreferencesManager;
    public static String uniqueId = null;
    public FrameLayout mBaseFrameLayout;
    public static SlidingPanel mRootLayout;
    public static RelativeLayout mRootLayoutMainView;
    public static int mDeviceWidth = 0;
    public PagerFragment mPagerFragment;
    public static SlidingDrawer mSlidingDrawer = null;
    public static LinearLayout mWSTabMenuPopover = null;
    public static boolean mShowDialog = true;
    public MergerManager mMergerManager;
    public DownloadManager mDownloadManager;
    public RelativeLayout mCatDownloadPrgView;
    public static Display mDisplay = null;
    public static boolean mIsQuitToLaunchRefresh = false;
    public static boolean mIsPullDownRefresh = false;
    public static boolean mFromWorkspace = false;
    public PagerWebView mTopWebView, mBottomWebView;

    public static boolean mIsTabPopOverVisible = false;
    private RefreshParams mRefreshParams;
    private SplashChanger mSplashChanger;

    BitmapDrawable mWorkspaceSlashPortrait = null;
    BitmapDrawable mWorkspaceSlashLandscape = null;

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        // Inflates the settings menu; the settings_menu resource is the only menu this activity
        // shows.
        inflater.inflate(R.menu.settings_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent intent = new Intent(GarlalixCruzActivity.this, SettingsActivity.class);
        // The settings screen opens only for the settings item. Every item is still passed to
        // super.
        if (item.getItemId() == R.id.menu_settings)
        {
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }

    @SuppressLint("NewApi")
    public void initViews()
    {
        // These static flags are reset on every initViews call, so a new launch starts from the
        // same state.
        mIsQuitToLaunchRefresh = true;
        mShowDialog = true;
        setContentView(R.layout.gwmain);
        mRootLayout = (SlidingPanel) findViewById(R.id.parent_layout);
        mRootLayoutMainView = (RelativeLayout) findViewById(R.id.gw_main_center_view);
        mSplashChanger = new SplashChanger(this);
        // The default splash is applied first. The workspace and updated-splash branches below may
        // replace it.
        mRootLayout.setBackground(mSplashChanger.getImage());

        // if splash screenu is set as video then start the video
        if (getResources().getBoolean(R.bool.splash_screen_video_enabled))
        {
            mSplashChanger.startVideo();
        }

        mDeviceWidth = getDeviceWidth();

        // Workspace launch or a non-home app: show the progress view, configure the menu, load the
        // cached workspace splash images and flip the card into view.
        if (mFromWorkspace || !isHomeApp())
        {

            findViewById(R.id.ws_progress_dialog).setVisibility(View.VISIBLE);
            
            configureWorkspaceMenu();
           

            WorkspaceApps app = mPreferencesManager.getCurrSelectedWorkSpaceApp();
            // The cached splash file name is the MD5 hex of the app's splash URL plus ".png" in
            // the WorkspaceImages folder. The same URL always maps to the same file. A null app
            // from preferences would fail here.
            String WSSpalshPortrait = FileManager.getBaseDirectory(getApplicationContext()).getPath()
                    + File.separator + "WorkspaceImages" + File.separator + AQUtility.getMD5Hex(app.getPortraitSplashUrl())
                    + ".png";
            String WSSpalshLandscape = FileManager.getBaseDirectory(getApplicationContext()).getPath()
                    + File.separator + "WorkspaceImages" + File.separator
                    + AQUtility.getMD5Hex(app.getLandscapeSplashUrl()) + ".png";

            // Either drawable may be null when its file is absent. setSplashBackground then falls
            // back to the nosplash drawable.
            mWorkspaceSlashPortrait = getBitmap(WSSpalshPortrait);
            mWorkspaceSlashLandscape = getBitmap(WSSpalshLandscape);

            // The base, resources and PNS URLs come from the selected workspace app, so later
            // server calls go to that app.
            ConfigurationManager.setBaseAppUrl(app.getBaseAppUrl());
            ConfigurationManager.setBaseResourcesUrl(app.getBaseResourcesUrl());
            ConfigurationManager.setBasePNSUrl(app.getBasePNSUrl());

            setSplashBackground();
            
            (findViewById(R.id.gwmainflipback)).setVisibility(View.VISIBLE);
            View rootLayout = (View) findViewById(R.id.base_frame);
            View cardFace = (View) findViewById(R.id.gwmainflipface);
            View cardBack = (View) findViewById(R.id.gwmainflipback);

            // Flip from the back card to the face card
            FlipAnimation flipAnimation = new FlipAnimation(cardFace, cardBack);
            // Reversed so the animation runs from the back card to the face card, matching the
            // comment above.
            flipAnimation.reverse();

            rootLayout.startAnimation(flipAnimation);
        }
        else
        {
            
            
            if (mFromWorkspace && Utility.isPreviewMode(this))
			{
				configureWorkspaceMenu();
			}
			else
			{
				setUpdatedSplashScreen();
			}
        
        }

        // These lookups need the layout set by setContentView above.
        mBaseFrameLayout = (FrameLayout) findViewById(R.id.base_frame);
        mCatDownloadPrgView = (RelativeLayout) findViewById(R.id.parent_download_progress);
        Log.d(TAG, "unique device id  : " + uniqueId);
        // The popup controller and download manager share mHandler, so their messages reach the
        // same handler as the toolbars.
        mPopUpWindowController = new PopUpWindowController(this, mHandler);
        mDownloadManager = new DownloadManager(this);
        mDownloadManager.setHandler(mHandler);

        mTopWebView = (PagerWebView) findViewById(R.id.top_webview);
        mBottomWebView = (PagerWebView) findViewById(R.id.bottom_webview);

        // The web views must be looked up before the toolbars are initialised with them.
        initTopToolbars(mHandler, mTopWebView);
        initBottomToolbar(mHandler, mBottomWebView);
		
		

        mIsLaunch = true;
        mMergerManager = MergerManager.getInstance(this);
        backStackListener();
        // Fetching the default display details
        mDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

	}

    private void configureWorkspaceMenu()
    {
        // The menu is built only when workspace mode is enabled and preferences do not report a
        // single app in the viewer. Otherwise none of the workspace buttons get listeners.
        if (getResources().getBoolean(R.bool.enable_workspace_app)
           && !PreferencesManager.instance(this).hasSingleAppInGarlalixViewer())
        {
            // Assigned before the tablet listeners are attached, because their ACTION_UP handlers
            // hide this popover.
            mWSTabMenuPopover = (LinearLayout) findViewById(R.id.ws_tab_popover);

            if (IS_TABLET)
            {
                configureTabletWorkspaceMenu();
            }
            else
            {
                configureSmartphoneWorkspaceMenu();
            }
        }
    }
	
    private void configureTabletWorkspaceMenu()
    {
        Button workspaceMenuBtn = (Button) findViewById(R.id.ws_tab_menu);
        workspaceMenuBtn.setVisibility(View.VISIBLE);
        workspaceMenuBtn.setOnClickListener(this);

        Button exitBtn = (Button) findViewById(R.id.ws_exit_btn_tab);
        exitBtn.setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View v, MotionEvent event)
            {
                switch (event.getAction())
                {
                case MotionEvent.ACTION_DOWN:
                    ((Button) v).getBackground().setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
                    v.invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                    finish();
                // ACTION_UP falls through into ACTION_CANCEL on purpose, so the pressed tint is
                // cleared after finish(). A break here would leave the button tinted.
                case MotionEvent.ACTION_CANCEL:
                    ((Button) v).getBackground().clearColorFilter();
                    ((Button) v).invalidate();
                    break;
                }
                // Returning true consumes every event, including ACTION_DOWN, which is what lets
                // this listener receive the later UP. It also means the button's own click
                // handling never runs, so the action has to happen here.
                return true;
            }

        });

        Button termsBtn = (Button) findViewById(R.id.ws_terms_btn_tab);
        termsBtn.setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View v, MotionEvent event)
            {
                switch (event.getAction())
                {
                case MotionEvent.ACTION_DOWN:
                    ((Button) v).getBackground().setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
                    v.invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                    mWSTabMenuPopover.setVisibility(View.GONE);
                    mIsTabPopOverVisible = false;
                    loadWorkspaceWebviewDialog("http://vendor.example/terms-of-service/");
                // Falls through so the tint set on ACTION_DOWN is removed once the dialog is
                // requested.
                case MotionEvent.ACTION_CANCEL:
                    ((Button) v).getBackground().clearColorFilter();
                    ((Button) v).invalidate();
                    break;
                }
                return true;
            }

        });

        Button feedbackBtn = (Button) findViewById(R.id.ws_feedback_btn_tab);
        feedbackBtn.setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View v, MotionEvent event)
            {

                switch (event.getAction())
                {
                case MotionEvent.ACTION_DOWN:
                    ((Button) v).getBackground().setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
                    v.invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                    mWSTabMenuPopover.setVisibility(View.GONE);
                    mIsTabPopOverVisible = false;
                    loadWorkspaceWebviewDialog("https://support.example/anonymous_requests/new");
                    
                case MotionEvent.ACTION_CANCEL:
                    ((Button) v).getBackground().clearColorFilter();
                    ((Button) v).invalidate();
                    break;
                }
                return true;
            }

        });

        Button refreshBtnTab = (Button) findViewById(R.id.ws_refresh_btn_tab);
        refreshBtnTab.setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View v, MotionEvent event)
            {
                switch (event.getAction())
                {
                case MotionEvent.ACTION_DOWN:
                    ((Button) v).getBackground().setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
                    v.invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                    mWSTabMenuPopover.setVisibility(View.GONE);
                    mIsTabPopOverVisible = false;
                    // The total-refresh flag is set before totalRefresh is called, so the download
                    // manager sees it during that call.
                    mDownloadManager.isTotalRefresh = true;
                    mIsPullDownRefresh = true;
                    mDownloadManager.totalRefresh(mRefreshParams);
                case MotionEvent.ACTION_CANCEL:
                    ((Button) v).getBackground().clearColorFilter();
                    ((Button) v).invalidate();
                    break;
                }
                return true;
            }

        });
    }

	private void setUpdatedSplashScreen() {
		
		// Runs only when a splash URL is stored. The images are read from the assets_Android_<net
		// id> folder beneath it.
		if (mPreferencesManager.getSplashScreenUrl() != null) {
			
			File androidImageFolder = new File(mPreferencesManager.getSplashScreenUrl(),
					"assets_Android_" + mPreferencesManager.getNetid());
			
			mWorkspaceSlashPortrait = getImageFromDrawableFolder(androidImageFolder, "port");
			mWorkspaceSlashLandscape = getImageFromDrawableFolder(androidImageFolder, "land");
			// An orientation that is neither portrait nor landscape leaves the background
			// unchanged.
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				
				if (mWorkspaceSlashPortrait != null) {
					findViewById(R.id.parent_layout).setBackground(mWorkspaceSlashPortrait);
				}
				
			} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				
				if (mWorkspaceSlashLandscape != null) {
					findViewById(R.id.parent_layout).setBackground(mWorkspaceSlashLandscape);
				}
			}
		}
	}

	/**
	 * Looks for default_launcher.png in the most specific folder first:
	 * drawable-<orientation>-<density>, then drawable-<density>, then plain drawable. For example,
	 * orientation "port" tries drawable-port-<density> first. Returns null when none of the three
	 * exists.
	 */
	private BitmapDrawable getImageFromDrawableFolder(File androidImageFolder, String orientation) {
		BitmapDrawable bitmap;
		File drawable_orientation_dp = new File(androidImageFolder + File.separator
				+ "drawable-" + orientation + "-" + Utility.getDensityType(this) + File.separator
				+ "default_launcher.png");
		if (drawable_orientation_dp.exists()) {
			bitmap = getBitmap(drawable_orientation_dp.getAbsolutePath());
		} else {
			File drawable_dp = new File(androidImageFolder + File.separator + "drawable-"
					+ Utility.getDensityType(this) + File.separator
					+ "default_launcher.png");
			if (drawable_dp.exists()) {
				bitmap = getBitmap(drawable_dp.getAbsolutePath());
			} else {
				File drawable = new File(androidImageFolder + File.separator + "drawable"
						+ File.separator + "default_launcher.png");
				if (drawable.exists()) {
					bitmap = getBitmap(drawable.getAbsolutePath());
				} else{
					bitmap = null;
				}
			}
		}
		return bitmap;
	}
	
	private void configureSmartphoneWorkspaceMenu()
    {

        mSlidingDrawer = (SlidingDrawer) findViewById(R.id.SlidingDrawer);
        mSlidingDrawer.setVisibility(View.VISIBLE);
        // Both open and close set the same handle image, so the handle looks the same in either
        // state.
        mSlidingDrawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener()
        {
            public void onDrawerOpened()
            {
                ((Button) findViewById(R.id.slideHandleButton)).setBackgroundResource(R.drawable.menu);
            }
        });

        mSlidingDrawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener()
        {
            public void onDrawerClosed()
            {
                ((Button) findViewById(R.id.slideHandleButton)).setBackgroundResource(R.drawable.menu);
            }
        });

        Button exitBtn = (Button) findViewById(R.id.ws_exit_btn);
        exitBtn.setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View v, MotionEvent event)
            {

                switch (event.getAction())
                {
                case MotionEvent.ACTION_DOWN:
                    ((Button) v).getBackground().setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
                    v.invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                    finish();
                case MotionEvent.ACTION_CANCEL:
                    ((Button) v).getBackground().clearColorFilter();
                    ((Button) v).invalidate();
                    break;
                }
                return true;
            }

        });

        Button refreshBtn = (Button) findViewById(R.id.ws_refresh_btn);
        refreshBtn.setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View v, MotionEvent event)
            {
                switch (event.getAction())
                {
                case MotionEvent.ACTION_DOWN:
                    ((Button) v).getBackground().setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
                    v.invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                    // The drawer is closed before the refresh starts so the menu does not stay
                    // open over the content.
                    mSlidingDrawer.animateClose();

                    mDownloadManager.isTotalRefresh = true;
                    mDownloadManager.totalRefresh(mRefreshParams);
                case MotionEvent.ACTION_CANCEL:
                    ((Button) v).getBackground().clearColorFilter();
                    ((Button) v).invalidate();
                    break;
                }
                return true;
            }

        });

        Button termsBtn = (Button) findViewById(R.id.ws_terms_btn);
        termsBtn.setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View v, MotionEvent event)
            {

                switch (event.getAction())
                {
                case MotionEvent.ACTION_DOWN:
                    ((Button) v).getBackground().setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
                    v.invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                    mSlidingDrawer.animateClose();
                    loadWorkspaceWebviewDialog(getResources().getString(R.string.ws_terms));
                case MotionEvent.ACTION_CANCEL:
                    ((Button) v).getBackground().clearColorFilter();
                    ((Button) v).invalidate();
                    break;
                }
                return true;
            }

        });

        Button feedbackBtn = (Button) findViewById(R.id.ws_feedback_btn);
        feedbackBtn.setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View v, MotionEvent event)
            {

                switch (event.getAction())
                {
                case MotionEvent.ACTION_DOWN:
                    ((Button) v).getBackground().setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
                    v.invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                    mSlidingDrawer.animateClose();
                    loadWorkspaceWebviewDialog(getResources().getString(R.string.ws_feedback));
                case MotionEvent.ACTION_CANCEL:
                    ((Button) v).getBackground().clearColorFilter();
                    ((Button) v).invalidate();
                    break;
                }
                return true;
            }

        });
    }

    @SuppressLint("NewApi")
    public void setSplashBackground()
    {

        // Chooses the cached drawable for the current orientation, or the nosplash drawable when
        // it is null. Any other orientation value changes nothing.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            // If the portrait splash image exists
            if (mWorkspaceSlashPortrait != null)
            {
                findViewById(R.id.parent_layout).setBackground(mWorkspaceSlashPortrait);
            }
            else
            {
                findViewById(R.id.parent_layout).setBackgroundDrawable(
                        getResources().getDrawable(R.drawable.nosplash));
            }
            

        }
        else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            // If the landscape splash image exists
            if (mWorkspaceSlashLandscape != null)
            {
                findViewById(R.id.parent_layout).setBackground(mWorkspaceSlashLandscape);
            }
            else
            {
                findViewById(R.id.parent_layout).setBackgroundDrawable(
                        getResources().getDrawable(R.drawable.nosplash));
            }
        }

    }

    /**
     * Returns null only when the file does not exist. Otherwise it decodes the file and wraps the
     * result in a drawable tied to this activity's resources.
     */
    private BitmapDrawable getBitmap(String spalsh)
    {
        File lSplashFile = new File(spalsh);
        BitmapDrawable bd = null;
        if (lSplashFile.exists())
        {
            Resources res = getResources();
            Bitmap bitmap = BitmapFactory.decodeFile(spalsh);
            bd = new BitmapDrawable(res, bitmap);
        }

        return bd;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // Re-applies the splash from the drawables already in memory, so rotating the device does
        // no file reads.
        if (getResources().getBoolean(R.bool.enable_workspace_app))
        {
            setSplashBackground();
        }

        if (mPagerFragment != null)
        {
            // Banner ads are reset only once the pager fragment exists.
            mPagerFragment.resetBannerAds();
        }
        slide();

        // The toolbars are reloaded so they lay out for the new configuration.
        mBottomWebviewController.loadToolbar();
        mTopWebviewController.loadToolbar();

        // If splash screen is video then call onConfigurationChanged to reload
        // video
        if (getResources().getBoolean(R.bool.splash_screen_video_enabled))
        {
            // The video splash reloads itself for the new configuration only when video splash is
            // enabled.
            mSplashChanger.onConfigurationChanged(newConfig);
        }


        // Null-checked because the controller is created in initViews and may not exist yet.
        if (mPopUpWindowController != null)
        {
            mPopUpWindowController.refreshLayout();
        }
    }

    private void proceedNormally()
    {

        // The processor count is only logged.
        int availableProcessors = Runtime.getRuntime().availableProcessors();
        Log.d(TAG, "Available processors : " + availableProcessors);

        // Server calls start only when a net id is stored. An empty or null id skips them.
        if (!TextUtils.isEmpty(mPreferencesManager.getNetid()))
        {
            Log.d("Workspace", "Net ID in proceedNormally is :" + mPreferencesManager.getNetid());
            startServerCalls();
        }

        // The application reference is taken after the server calls start, so those calls cannot
        // use this field.
        mBaseApplication = (BaseApplication) getApplication();
    }

}
