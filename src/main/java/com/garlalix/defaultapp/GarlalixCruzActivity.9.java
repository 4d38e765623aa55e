package com.garlalix.defaultapp;
import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.animation.fragment.Transition;
import com.garlalix.defaultapp.animation.fragment.TransitionFactory;
import com.garlalix.defaultapp.animation.fragment.TransitionListener;
import com.garlalix.defaultapp.customview.SlidingPanel;
import com.garlalix.defaultapp.dto.MergeProperty;
import com.garlalix.defaultapp.dto.Template;
import com.garlalix.defaultapp.dto.UserSettings;
import com.garlalix.defaultapp.dto.WebviewDto;
import com.garlalix.defaultapp.io.ArticleHTMLJSONMerger;
import com.garlalix.defaultapp.manager.FileSystemJsonManager;
import com.garlalix.defaultapp.manager.MergerManager;
import com.garlalix.defaultapp.manager.TemplateManager;
import com.garlalix.defaultapp.manager.UserSettingManager;
import com.garlalix.defaultapp.ui.BaseActivity;
import com.garlalix.defaultapp.ui.PagerFragment;
import com.garlalix.defaultapp.util.Constants;
import com.garlalix.defaultapp.util.Log;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.douglascrockford.JSONArray;
import org.json.douglascrockford.JSONException;

/**
 * GarlalixCruzActivity
 * 
 * Activity that hosts the PagerFragment. It coordinates merging, deeplinking,
 * menu popups and the page transitions of the app
 * 
 */
@SuppressLint("NewApi")
public class GarlalixCruzActivity extends BaseActivity  implements Constants.HandlerConstants, Constants.BundleKeys, View.OnClickListener, Constants.JsonFileWritingState, Constants.IntentFilterKeys {

	private static final String TAG = GarlalixCruzActivity.class.getSimpleName();

    public static boolean sConsumeEvent = true;
	public static boolean mIsDeeplinking = false;
	private String mTemplateName;
	public int mSelectedPage;
	public String mTemplateType = null;
	private String mTargetTag;

	public static SlidingPanel mRootLayout;
	public boolean mHideToolbar = false;

	private boolean mShouldAnimate = false;

    public FrameLayout mPreviousFrame;
	public FrameLayout mCurrentFrame;

    private Fragment fragmentToRemove = null;
    private Transition defaultTransition;


    public PagerFragment mPagerFragment;
    public MergerManager mMergerManager;

	private Map<String, String> mDeeplinkParams;
	private String mVideoUrl;
	private boolean mIsAnimationRunning;

    public static boolean sDisplayedSearch;

	private boolean mHandleVieoRedirect;
	public String mSourceUrl;

    public String mCategoriesJsonID;
    public String mArticleJsonID;
    private String mPageName;
    public static boolean mShouldDisplayDialog = true;

    public void processWebviewHelperMsg(final Message msg, MergerManager.MergeListener mergeListener) {

        // Reflects the page shown before this message is handled: true only when its templateType
        // is 7.
        sDisplayedSearch = mPagerFragment!=null && mPagerFragment.getCurDto() != null && mPagerFragment.getCurDto().templateType == 7;

        mShouldAnimate = true;
        ArticleHTMLJSONMerger.sPreviousJsonId = null;
        mShouldDisplayDialog = true;

		Bundle value = msg.getData();
		mHandleVieoRedirect = value.getBoolean("video_redirect");
		mVideoUrl = value.getString("Video_URL");
		MergeProperty mergeProperty = getMergeProperty(value);

		mSourceUrl = value.getString("url_from_webviewHelper");

        extractJsonId(value);
        extractUrlParamsFromBundle(value);

		// Boolean.valueOf(String) gives true only for "true", ignoring case; null or any other
		// value gives false.
		mHideToolbar = Boolean.valueOf(value.getString("hideToolbar"));

		// A listener passed by the caller takes precedence over the one built from the bundle.
		if (mergeListener == null) {
			mergeListener = getMergeListener(value);
		}
        // dismiss any existing pop ups
		if(mPopUpWindowController != null){
		    mPopUpWindowController.dismissPopUp();
        }

		if (!mIsDeeplinking) {

            if(mTemplateType !=null ){
                // scroll to the article if it is already shown, otherwise merge its pages
                if (mTemplateType.equalsIgnoreCase("article")) {
                    int position = mPagerFragment.getUrlPosition(mSourceUrl);

                    // Scrolls in place only when the current page has templateType 1 and the url
                    // is already in the pager, where -1 means not found. No animation is used
                    // then.
                    if (mPagerFragment.getCurDto() != null && mPagerFragment.getCurDto().templateType == 1 && position != -1) {
                        mShouldAnimate = false;
                        mPagerFragment.scrollTo(position);
                    }else if(mCategoriesJsonID != null){

                        if(!PagerFragment.mIsFavoritesFragment) {
                            // Integer.valueOf throws NumberFormatException if the jsonId is not
                            // numeric.
                            mSelectedPage = FileSystemJsonManager.getInstance(GarlalixCruzActivity.this).getArticlePosition(Integer.valueOf(mCategoriesJsonID), mArticleJsonID);
                        } else {
                            mSelectedPage = FileSystemJsonManager.getInstance(GarlalixCruzActivity.this).getfavoriteArticlePosition(mArticleJsonID);
                        }

                        mMergerManager.createArticlePages(mArticleJsonID, mCategoriesJsonID, 0,
                                mergeListener, new MergerManager.MergeAllPagesListener() {
                                    @Override
                                    public void onMergingcomplete(int templateType, List<WebviewDto> items) {
                                        display(items, false, 1);
                                    }
                                }, mSourceUrl, mPageName, PagerFragment.mIsFavoritesFragment, mergeProperty);

                    }else{
                        // Clears the flag when there is no category id to merge from.
                        sConsumeEvent = false;
                    }
                } else if (mTemplateType.equalsIgnoreCase("articles")) {
                    mMergerManager.createArticlesPages(value.getString("jsonId"), mArticleJsonID, mergeListener, 0, 0, mPageName, mSourceUrl);
                } else if (mTemplateType.equalsIgnoreCase("categories")) {
                    mMergerManager.createCatPages(mPageName, mergeListener, value.getString("jsonId"), mSourceUrl);
                }
            }
		} else {
			// Deep link flow

			if (mTemplateType.equalsIgnoreCase("articles")) {

				addBookDeeplinkParams(value.getString("jsonId"), mArticleJsonID, mSourceUrl);

				mMergerManager.createArticlesPages(value.getString("jsonId"), mArticleJsonID, mergeListener, 0, 0, mPageName, mSourceUrl);
			} else if (mTemplateType.equalsIgnoreCase("article")) {

				// Passes "-1" as the category id, where the normal flow passes mCategoriesJsonID.
				mMergerManager.createArticlePages(mArticleJsonID, "-1", 0, mergeListener, new MergerManager.MergeAllPagesListener() {
					@Override
					public void onMergingcomplete(int templateType, List<WebviewDto> items) {
						display(items, false, 1);
					}
				}, mSourceUrl, mPageName, PagerFragment.mIsFavoritesFragment, mergeProperty);

			}
		}
	}

    /**
     * Only isMainWebview is carried over; Bundle.getBoolean gives false when the key is absent.
     */
    private MergeProperty getMergeProperty (Bundle value) {
    	
    	MergeProperty mergeProperty = new MergeProperty();
    	
    	mergeProperty.isMainWebview = value.getBoolean("isMainWebView");
    	
    	return mergeProperty;
    }

	private void addBookDeeplinkParams(String categoryId, String bookNamesJson, String url) {

		try {
			// Deep link params are added only for category "0". The "items" query value is parsed
			// as a JSON array and joined with commas; for example [3,7] becomes "3,7".
			if (categoryId.equals("0")) {

				Uri u = Uri.parse(url);
				String idJson = u.getQueryParameter("items");

				mDeeplinkParams.put("GarlalixEventBookNames", bookNamesJson == null ? "" : bookNamesJson);
				mDeeplinkParams.put("GarlalixEventItemIds", new JSONArray(idJson).join(","));
            }

        } catch (JSONException e) {
            e.printStackTrace();
		}

	}

	private void handleSections(Bundle value) {
		value.getString("jsonId");
		value.getString("pageName");
		String templateType = value.getString("templateType");
		value.getString("article_jsonId");

        if(templateType.equals("sections")){
		}

	}


    private void extractUrlParamsFromBundle(Bundle value){
        mCategoriesJsonID = value.getString("jsonId");
        mPageName = value.getString("pageName");
        mTemplateType = value.getString("templateType");
        mArticleJsonID = value.getString("article_jsonId");
        mHideToolbar = Boolean.valueOf(value.getString("hideToolbar"));

        // Recomputes the page name only when it is empty, the type is neither favorites nor
        // article, and the category id is set and is not "-1".
        if(TextUtils.isEmpty(mPageName) && !"favorites".equals(mTemplateType) && !"article".equals(mTemplateType) && !TextUtils.isEmpty(mCategoriesJsonID) && !mCategoriesJsonID.equals("-1")){
            //Means no proper intent url . So recalculate
            mPageName = FileSystemJsonManager.getInstance(GarlalixCruzActivity.this).getZerothTemplate(Integer.valueOf(mCategoriesJsonID),mTemplateType,null,mArticleJsonID);
        }

    }

	private MergerManager.MergeListener getMergeListener(final Bundle value) {

		final long startTime = System.currentTimeMillis();

		final MergerManager.MergeListener mergeListener = new MergerManager.MergeListener() {

			@Override
			public void onMergeFinished(int templateType, List<WebviewDto> webOptions) {


				// Results that arrive while the activity is finishing are dropped.
				if (!isFinishing()) {

					Log.d(TAG, "Total Merging time taken for url : " + mSourceUrl + " is : " + (System.currentTimeMillis() - startTime) + " ms");

					// mSourceUrl is read when merging finishes, not when the listener is made, so
					// the cache key is whatever the latest message set. The cast needs webOptions
					// to be an ArrayList.
					mMergerManager.mAllMergedTemplates.put(mSourceUrl, new ArrayList<WebviewDto>((ArrayList<WebviewDto>) webOptions));

					boolean loadSearchUrl = false;

                    mTemplateName = TemplateManager.getTemplateNameByTemplateType(templateType);

					// Only template types 1, 2 and 3 are displayed; any other type is ignored.
					switch (templateType) {
						case 1:

							display(webOptions, loadSearchUrl, templateType);

							break;
						case 2:

							display(webOptions, loadSearchUrl, templateType);

							break;
						case 3:

							display(webOptions, loadSearchUrl, templateType);
							break;

						default:

							break;
					}
				}

			}

			@Override
			public void onMergeFaild(String message) {

			}
		};

		return mergeListener;
	}

    private void display(List<WebviewDto> webOptions, boolean loadSearchUrl, int templateType) {

        // webOptions must not be empty, since the first item is read unguarded.
        setCurrentAnalyticInfo(webOptions.get(0));

        String prevUrl = (mPagerFragment != null && mPagerFragment.getCurDto() != null) ? mPagerFragment.getCurDto().getSourceUrl() : "";
        mTemplateName = TemplateManager.getTemplateNameByTemplateType(templateType);

        FrameLayout frame = createFragment(webOptions, loadSearchUrl);

        handleFragments(frame, mSourceUrl, prevUrl);

        // Rotates frames after handleFragments, so mPreviousFrame is the frame that was shown
        // before this display.
        mPreviousFrame = mCurrentFrame;
        mCurrentFrame = frame;
    }

    public void closeSections(final boolean animate, int delay) {

		mRootLayout.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (animate && mRootLayout.isDrawerOpen(Gravity.START)) {
					mRootLayout.closeDrawer(Gravity.START);
				} else if (mRootLayout.isDrawerOpen(Gravity.START)) {
					mRootLayout.closeDrawer(Gravity.START);
				}
			}

		}, delay);
    }

    
    private void startFrameSwitchingAnimation(boolean isBack) {
        
        WebviewDto currentDto = null;

        if (isBack) {
            
            mPreviousFrame = mCurrentFrame;
            // On back, the frame to show is the container child whose tag equals the target back
            // stack entry's name.
            mCurrentFrame = (FrameLayout) mRootLayout.findViewWithTag(getTargetStackEntry().getName());
            // Read before mPagerFragment is reassigned, so on back this is the outgoing page's
            // dto. Going forward it is the incoming page's dto.
            currentDto = mPagerFragment.getCurDto();
            
        }
        
        mPagerFragment = (PagerFragment) getSupportFragmentManager().findFragmentById(mCurrentFrame.getId());
        
        if (!isBack) {
        	currentDto = mPagerFragment.getCurDto();
            
        }
        
        if (mShouldAnimate) {
            startAnimation(mCurrentFrame, mPreviousFrame, currentDto, isBack);
        } else {
            setPostAnimateProperties(isBack);
        }
    }

    private void startAnimation(View in, View out, WebviewDto currDto, boolean isBack){
        //get default transition settings & store it.
        if(defaultTransition == null){
            UserSettings userSettings = UserSettingManager.getInstance(this).getUserSettings();
            defaultTransition = TransitionFactory.getTransition(userSettings.transitions.defaultTransition);
            defaultTransition.init(userSettings.transitions.config.get(userSettings.transitions.defaultTransition),getTransitionListener());
        }
        mIsAnimationRunning = true;

        closeSections(false, 50);

        if(currDto != null){

            Template template = TemplateManager.getInstance(this).getTemplateBy(currDto.templateType, currDto.templateName);

            if(template != null && template.sectionSetting.pageAnimation != null){
                //if Template has a specific transition config.
                Transition transition = TransitionFactory.getTransition(template.sectionSetting.pageAnimation);
                transition.init(null, getTransitionListener());
                transition.animate(in,out,isBack,GarlalixCruzActivity.this,mRootLayout);
            }else{
                defaultTransition.animate(in, out, isBack,GarlalixCruzActivity.this,mRootLayout);
            }
        }else{
            defaultTransition.animate(in, out, isBack,GarlalixCruzActivity.this,mRootLayout);
        }
    }

	/**
	 * Both callbacks bring the top and bottom webview controllers above the animating frames. The
	 * end callback also finishes the page switch.
	 */
	private TransitionListener getTransitionListener(){
	return new TransitionListener() {

		@Override
		public void onTransitionStart(View in, View out, boolean isBack) {
			mTopWebviewController.bringToFront();
			mBottomWebviewController.bringToFront();
		}

		@Override
		public void onTransitionEnd(View in, View out, boolean isBack) {
			setPostAnimateProperties(isBack);
		}
	};
	}

    /**
     * Shared end step for animated and non-animated switches. It clears mShouldAnimate and
     * sConsumeEvent, then pops or prunes the back stack on the next loop.
     */
    private void setPostAnimateProperties(final boolean isBack){

        mShouldAnimate = false;
        sConsumeEvent = false;

        mTopWebviewController.bringToFront();
        mBottomWebviewController.bringToFront();

        // Posted, so it runs after updateOtherPages, invokeContextAfterDelay and the
        // mIsAnimationRunning reset below.
        mCurrentFrame.post(new Runnable() {

            @Override
            public void run() {

                if (isBack) {

                    if (mTargetTag == null) {
                        getSupportFragmentManager().popBackStackImmediate();
                    } else {
                        // Flag 1 is POP_BACK_STACK_INCLUSIVE, so the entry named mTargetTag is
                        // popped too.
                        getSupportFragmentManager().popBackStackImmediate(mTargetTag, 1);
                    }

                    mPagerFragment = (PagerFragment) getSupportFragmentManager().findFragmentById(mCurrentFrame.getId());

                    removeOldViews();
                } else {
                    if (fragmentToRemove != null) {

                        RelativeLayout framesContainer = (RelativeLayout) findViewById(R.id.frames_container);

                        @SuppressWarnings("unchecked")
                        ArrayList<FragmentManager.BackStackEntry> mBackStack = (ArrayList<FragmentManager.BackStackEntry>) getValueFromField(null,getSupportFragmentManager(),"mBackStack");


                        // Runs only when there are at least three entries, and drops the entry
                        // just below the new top. With 4 entries, index 2 is removed.
                        if (getSupportFragmentManager().getBackStackEntryCount() - 2 > 0) {
                            removeBackStackEntry(mBackStack, getSupportFragmentManager().getBackStackEntryCount() - 2);
                        }
                        fragmentToRemove = null;

                        // Waits 20 ms before pruning frames whose tags no longer match a back
                        // stack entry.
                        framesContainer.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                removeOldViews();
                            }
                        }, 20L);
                    }
                }

                // Resets only a downward offset left on the frame.
                if (mCurrentFrame.getTranslationY() > 0) {
                    mCurrentFrame.setTranslationY(0);
                }

                closeSections(true, 150);

            }
        });

        if (!isBack && mPagerFragment != null) {
            mPagerFragment.updateOtherPages();
        }

        invokeContextAfterDelay();

        mIsAnimationRunning = false;


    }

	/**
	 * Keeps only container children whose tag is the name of a current back stack entry.
	 */
	private void removeOldViews() {

		RelativeLayout framesContainer = (RelativeLayout) findViewById(R.id.frames_container);

		Map<String, String> map = new HashMap<String, String>();

		for (int i = 0; i < getSupportFragmentManager().getBackStackEntryCount(); i++) {

			FragmentManager.BackStackEntry stackEntryAt = getSupportFragmentManager().getBackStackEntryAt(i);
			map.put((String) stackEntryAt.getName(), "");

		}

		for (int i = 0; i < framesContainer.getChildCount(); i++) {
			View childAt = framesContainer.getChildAt(i);

			if (map.get(childAt.getTag()) == null) {

				framesContainer.removeView(childAt);

			}
		}

	}

    /**
     * With no target tag and more than one entry, returns the second-from-top entry. Otherwise it
     * walks down from the top and returns the entry just below the one named mTargetTag, ignoring
     * case. For names A, B, C, D with target C it returns B. Without a match it returns the bottom
     * entry, or null on an empty stack.
     */
    private FragmentManager.BackStackEntry getTargetStackEntry() {

        FragmentManager.BackStackEntry targetEntry = null;
        FragmentManager.BackStackEntry targetState = null;

        if (getSupportFragmentManager().getBackStackEntryCount() > 1 && mTargetTag == null) {

            targetEntry = getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 2);
            return targetEntry;
		}

        for (int i = getSupportFragmentManager().getBackStackEntryCount() - 1; i > -1; i--) {

            targetEntry = getSupportFragmentManager().getBackStackEntryAt(i);

			if (targetState != null && targetState.getName().equalsIgnoreCase(mTargetTag)) {
				return targetEntry;
			}

			targetState = targetEntry;
        }

        return targetEntry;
    }
    
    private void removeBackStackEntry(List<FragmentManager.BackStackEntry> mBackStack, int index) {
    	
        final FragmentManager fm = getSupportFragmentManager();
        
        // Falls back to a plain popBackStack when the stack has at most two entries or when index
        // is the top entry; only deeper entries are spliced out by hand. For example, with size 3
        // and index 2 the stack is popped.
        if (mBackStack.size() - 1 <= 1 || mBackStack.size() - 1 == index) {
            Log.i(TAG, "Invoked popBackStack on manager");
            fm.popBackStack();
        } else if (mBackStack.size() <= index || index < 0) {
            Log.i(TAG, "Fragment index invalid: " + index);
        } else {
            synchronized (fm) {

                List<Fragment> fmActiveFragments = (List<Fragment>) getOrderedFragments();

                if (index >= 0 && index < fmActiveFragments.size() && fmActiveFragments.get(index) != null) {

                    int backStackSize = mBackStack.size();

                    // Sets mIndex to i - 1 on each fragment and back stack entry from index
                    // upward. With index 1 and size 4, positions 1, 2 and 3 get 0, 1 and 2.
                    for (int i = index; i < backStackSize; i++) {

                        int newIndex = i - 1;

                       	Log.i(TAG, "Reseting mIndex of " + i + " to " + newIndex);

                        Fragment tmpFr = fmActiveFragments.get(i);
                        FragmentManager.BackStackEntry tmpBse = mBackStack.get(i);

                        if (tmpFr != null) {
                            setValueToField(Fragment.class, fmActiveFragments.get(i), "mIndex", newIndex);
                            if (tmpBse != null) {
                                setValueToField(null, mBackStack.get(i), "mIndex", newIndex);
                            } else {
                                Log.d(TAG, "BackStackEntry for index " + i + " is null");
                            }
                        } else {
                            Log.d(TAG, "Fragment for index " + i + " is null");
                        }
                    }

                    //remove from mBackStack List<BackStackEntry>
                    FragmentManager.BackStackEntry toRemove = mBackStack.remove(index);
                    int toRemoveIndex = index;

                    //hand the removed entry's "removed" list over to the mHead and mTail ops of the next entry
                    Object mhead = getValueFromField(null, toRemove, "mHead");
                    Object mTail = getValueFromField(null, mhead, "removed");
                    // The check above keeps index below size - 1 before the removal, so
                    // mBackStack.get(index) now returns the entry that came after the removed one.
                    Object headFromTail = getValueFromField(null, mBackStack.get(toRemoveIndex), "mHead");
                    // The next entry's head and tail ops take over the removed entry's "removed"
                    // list.
                    setValueToField(null, headFromTail, "removed", mTail);
                    Object tailFromTail = getValueFromField(null, mBackStack.get(toRemoveIndex), "mTail");
                    setValueToField(null, tailFromTail, "removed", mTail);

                    Log.i(TAG, "Fragments 'removed' list set to next backstack record");
                    //Move fragment to end of list and move backstack entry to a free index

                    Fragment toRemove2 = fmActiveFragments.get(index);

                    // Any reflection failure in this block is only printed; steps that already ran
                    // stay applied.
                    try {

                        Method destroyMethod = Fragment.class.getDeclaredMethod("performDestroy");
                        destroyMethod.setAccessible(true);
                        destroyMethod.invoke(toRemove2);

                        Log.i(TAG, "Invoked performDestory on fragment");

                        // free backstack index and move to the last
                        List<Integer> mAvailBackStackIndices = (List<Integer>) getValueFromField(fm.getClass(),fm,"mAvailBackStackIndices");
                        List<FragmentManager.BackStackEntry> mBackStackIndices = (List<FragmentManager.BackStackEntry>) getValueFromField(fm.getClass(),fm,"mBackStackIndices");

                        // Picks where the record and fragment go. By default this is the last slot
                        // of mBackStackIndices. If free indices exist, it is the last free index
                        // minus one, capped at the last slot. With 5 slots and last free index 3,
                        // toIndex is 2.
                        int toIndex = mBackStackIndices.size() - 1;
                        if (mAvailBackStackIndices != null && mAvailBackStackIndices.size() > 0) {
                            toIndex = mAvailBackStackIndices.get(mAvailBackStackIndices.size() - 1);
                            toIndex = Math.min(mBackStackIndices.size() - 1, toIndex - 1);
                        } else if (mBackStackIndices.size() < fmActiveFragments.size()) {
                            toIndex = mBackStackIndices.size() - 1;
                        }

                        // Removes before adding, so toIndex is applied to the list after it has
                        // shrunk by one.
                        fmActiveFragments.remove(index);
                        fmActiveFragments.add(toIndex, toRemove2);

                        setValueToField(Fragment.class, toRemove2, "mIndex", toIndex);

                        Log.i(TAG, "Moved the fragment to the back of the list");

                        toRemove2.onDetach();

                        mBackStackIndices.remove(index);
                        mBackStackIndices.add(toIndex, toRemove);

                        Log.i(TAG, "Moved the backstack record to the back of the list");

                        Method freeBackStackMethod = fm.getClass().getDeclaredMethod("freeBackStackIndex", int.class);
                        freeBackStackMethod.setAccessible(true);
                        // Frees the slot where the removed record was just placed.
                        freeBackStackMethod.invoke(fm, toIndex);

                        Log.i(TAG, "Freed backstack index");

                        setValueToField(Fragment.class, toRemove2, "mAdded", true);

                        Method detachFragmentMethod = fm.getClass().getDeclaredMethod("detachFragment", Fragment.class, int.class, int.class);
                        detachFragmentMethod.invoke(fm, toRemove2, 0, 0);

                        Log.i(TAG, "Fragment detached");

                        Method makeInactiveMethod = fm.getClass().getDeclaredMethod("makeInactive", Fragment.class);
                        makeInactiveMethod.setAccessible(true);
                        makeInactiveMethod.invoke(fm, toRemove2);

                        Log.i(TAG, "Fragment made inactive");

                        // Clears the fragment's links to the activity and its manager after it has
                        // been made inactive.
                        setValueToField(Fragment.class, toRemove2, "mActivity", null);
                        setValueToField(Fragment.class, toRemove2, "mFragmentManager", null);


                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                } else {
                    Log.d(TAG, "Index " + index + " not valid");
                }
            }

        }
    }

}
