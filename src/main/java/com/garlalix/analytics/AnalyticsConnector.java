package com.garlalix.analytics;

import com.garlalix.analytics.dto.AnalyticsInfo;

import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Analytics connector provides all the report methods which can be used to
 * invoke analytics reporting or configuring it.
 * 
 */
public interface AnalyticsConnector {

	// Garlalix server related events
	public static final String LOG_LIST = "FailedRequests";

	// Key for the stack trace in the crash log
	public static final String GARLALIX_EXCEPTION_STACKTRACE = "stacktrace";

	/**
	 * Interface fields are implicitly public static final compile-time constants. The compiler
	 * copies their values into every class that reads them, so changing a value means recompiling
	 * those classes too.
	 */
	public static final String GARLALIX_EVENT_NET_ID = "GarlalixEventNetId";

	public static final String GARLALIX_INSTALL = "GarlalixInstall";
	public static final String GARLALIX_APP_LAUNCH_EVENT = "GarlalixLaunchEvent";
	/**
	 * Unlike the other constants, these two values have no Garlalix prefix, so a match on that prefix
	 * would miss them.
	 */
	public static final String GARLALIX_APP_QUIT_TO_LAUNCH = "QuitToLaunch";
	public static final String GARLALIX_APP_BACKGROUND_TO_FORGROUND_LAUNCH = "BToFLaunch";
	public static final String GARLALIX_APP_LAUNCH_TYPE = "GarlalixLaunchType";
	public static final String GARLALIX_MANUAL_QUIT_EVENT = "GarlalixManualQuitEvent";
	public static final String GARLALIX_APP_CRASH_EVENT = "GarlalixAppCrashEvent";

	/**
	 * The key sent is "GarlalixEventLaunchSource", which shares nothing with the constant's name.
	 */
	public static final String GARLALIX_PUSH_REPORT_TITLE = "GarlalixEventLaunchSource";
	public static final String GARLALIX_PUSH_REPORT_VALUE = "Notification";
	public static final String GARLALIX_EVENT_PUSH_NOTIFICATION = "GarlalixEventPushNotification";

	public static final String GARLALIX_SESSION_STATISTICS = "GarlalixSessionStatistics";

	public static final String GARLALIX_EVENT_OPERATION = "GarlalixEventOperation";
	public static final String GARLALIX_EVENT_DEVICE_TYPE = "GarlalixEventDeviceType";
	/**
	 * The key string is "GarlalixEventIDFA" and does not follow the constant's name. Anything
	 * matching on the value must use this exact text.
	 */
	public static final String GARLALIX_EVENT_GAID = "GarlalixEventIDFA";
	/**
	 * This holds a value, not a key. The same goes for GARLALIX_PUSH_REPORT_VALUE; the other
	 * constants are key or event names.
	 */
	public static final String GARLALIX_DEVICE_TYPE = "android";
	public static final String GARLALIX_EVENT_UNIQUE_ID = "GarlalixEventUniqueId";
	public static final String GARLALIX_EVENT_ORIENTATION = "GarlalixEventOrientation";
	public static final String GARLALIX_DEVICE_LOCALE = "GarlalixDeviceLocale";
	public static final String GARLALIX_EVENT_OS_VERSION = "GarlalixEventOSVersion";
	public static final String GARLALIX_VERSION_STRING = "GarlalixVersionString";
	/**
	 * The key string says VersionNumber while the constant name says VERSION_CODE.
	 */
	public static final String GARLALIX_VERSION_CODE = "GarlalixVersionNumber";
	public static final String GARLALIX_PACKAGE_NAME = "GarlalixPackageName";

	// all ads related events
	public static final String GARLALIX_AD_VIEW = "GarlalixAdView";
	public static final String GARLALIX_AD_CLICK = "GarlalixAdClick";
	public static final String GARLALIX_EVENT_START_TIME = "GarlalixEventStartTime";
	public static final String GARLALIX_EVENT_TIME_SPENT = "GarlalixEventTimeSpent";
	public static final String GARLALIX_AD_ID = "GarlalixAdId";
	public static final String GARLALIX_AD_TYPE = "GarlalixAdType";
	// for inbook ad click --- template html
	public static final String GARLALIX_AD_ACTION_LINK = "GarlalixAdActionLink";
	// for slot ad click and inbook ad view --- center image only
	public static final String GARLALIX_AD_IMAGE = "GarlalixAdImage";

	public static final String GARLALIX_EVENT_CATEGORY_ID = "GarlalixEventCategoryId";
	public static final String GARLALIX_EVENT_CATEGORY_TITLE = "GarlalixEventCategoryTitle";

	public static final String GARLALIX_EVENT_ARTICLE_ID = "GarlalixEventArticleId";
	public static final String GARLALIX_EVENT_ARTICLE_TITLE = "GarlalixEventArticleTitle";
	// Search related tracking
	public static final String GARLALIX_SEARCH = "GarlalixSearchDisplay";
	public static final String GARLALIX_SEARCH_TERM = "GarlalixSearchTerm";

	// Books related tracking
	public static final String GARLALIX_BOOK_ADD = "GarlalixBookAdd";
	public static final String GARLALIX_BOOK_RENAME = "GarlalixBookRename";
	public static final String GARLALIX_BOOK_UPDATE = "GarlalixBookUpdate";
	public static final String GARLALIX_BOOK_DELETE = "GarlalixBookDelete";
	public static final String GARLALIX_BOOK_VIEW = "GarlalixBookView";
	/**
	 * The key string leaves out Book: it is "GarlalixEventItemIds".
	 */
	public static final String GARLALIX_EVENT_BOOK_ITEM_IDS = "GarlalixEventItemIds";
	public static final String GARLALIX_EVENT_BOOK_NAMES = "GarlalixEventBookNames";

	// Favorite tracking
	public static final String GARLALIX_FAVORITE_UPDATE = "GarlalixFavoriteUpdate";
	public static final String GARLALIX_FAVORITE_OPERATION = "GarlalixFavoriteOperation";

	public static final String GARLALIX_EVENT_SHARE_CHANNEL = "GarlalixEventShareChannel";
	/**
	 * This key lacks the Event part that its neighbour GARLALIX_EVENT_SHARE_CHANNEL has.
	 */
	public static final String GARLALIX_EVENT_SHARE_GUID = "GarlalixShareGUID";

	public static final String GARLALIX_LOCATION_LATITUDE = "GarlalixLocationLatitude";
	public static final String GARLALIX_LOCATION_LONGITUDE = "GarlalixLocationLongitude";
	public static final String GARLALIX_LOCATION_COUNTRY = "GarlalixLocationCountry";

	public static final String GARLALIX_EVENT_DOCUMENT_VIEWER_URL = "GarlalixEventDocumentViewerURL";
	public static final String GARLALIX_EVENT_IN_APP_BROWSER_URL = "GarlalixEventInAppBrowserURL";
	public static final String GARLALIX_EVENT_VIDEO_URL = "GarlalixEventVideoURL";
	public static final String GARLALIX_EVENT_PHOTO_URL = "GarlalixEventPhotoURL";
	public static final String GARLALIX_EVENT_PHOTO_TITLE = "GarlalixEventPhotoTitle";

	public static final String GARLALIX_HOME_DISPLAY = "GarlalixHomeDisplay";
	public static final String GARLALIX_CATEGORY_MENU_DISPLAY = "GarlalixCategoryMenuDisplay";
	public static final String GARLALIX_CATEGORY_DISPLAY = "GarlalixCategoryDisplay";
	public static final String GARLALIX_ARTICLES_DISPLAY = "GarlalixArticlesDisplay";
	public static final String GARLALIX_ARTICLE_DISPLAY = "GarlalixArticleDisplay";
	public static final String GARLALIX_ARTICLE_SHARE = "GarlalixArticleShare";
	public static final String GARLALIX_VIDEO_DISPLAY = "GarlalixVideoDisplay";
	public static final String GARLALIX_PHOTO_DISPLAY = "GarlalixPhotoDisplay";
	public static final String GARLALIX_IN_APP_BROWSER_DISPLAY = "GarlalixInAppBrowserDisplay";
	public static final String GARLALIX_DOCUMENT_VIEWER_DISPLAY = "GarlalixDocumentViewerDisplay";

	// Reset the session tracking to ensure the session happened only once or
	// its duration is captured correctly
	void resetSession();

	/**
	 * This is separate from onApplicationPause, which covers the whole application going to the
	 * background.
	 */
	void onPause();

	// Used to track currently showing activity and its duration
	void saveAndReportPageDisplayInfo(AnalyticsInfo aPreviousInfo, Map<String, Map<String, String>> aTrackingFields);

	/**
	 * Counterpart of onPause, separate from onApplicationResume.
	 */
	void onResume();

	// Pause will be called when the application goes to background mode.
	void onApplicationPause();

	// Resume will be called when the application comes back to foreground mode
	// from back ground mode
	void onApplicationResume();

	// For background to forground tracking
	void updatePreviousAnalyticInfo();

	// Last view will be reported either on home click or quit
	void reportLastPageView();

	// Last view will be reported when the application is quitted its effect
	void reportLastViewOnQuitToLaunch(AnalyticsInfo aAnalyticsInfo);

	// Report the installation with the given key
	void reportInstallation(String aKey);

	// Report the possible crash event
	void reportCrashEvent(String aEventString);

	// Report the session statistics
	void reportSessionStatistics(long totalSessionTime, boolean resetSession);

	// Report the app launch event with the specific type of its origin point
	void reportLaunchEvent(String aEventType);

	// Report reporting home page tab click
	void reportHomeLaunchEvent();

	// Customer analytics event with the modifiable string containing multiple
	// of <string, string> hash table
	void reportCustomEvent(Map<String, Map<String, String>> aCustomEventList);

	// Report the currently active event traced from the start
	void reportActiveEvent(AnalyticsInfo eventInfo);

	// Report about the section page with selected section
	void reportSectionsView(Date startDate, String aTag, String aTitle);

	// Report about the gallery page with the selected photo
	void reportGalleryView(Date aStartDate, String aPhotoUrl, String aPhotoTitle);

	// Report about the video being displayed
	void reportVideoView(Date startTime, String aVideoId);

	// Report reporting in app browser tab click
	void reportInAppBrowser(Date startTime, Hashtable<String, Object> map);

	// Report the document viewer event
	void reportDocumentViewerEvent(Date startTime, Hashtable<String, Object> map);

	// Report about the gap between two calls and failed urls in between
	void reportRequestsLog(List<Map<String, String>> aRequestList);

	// Report on book related activities such as add, delete and used during the
	// user action
	void reportBookEvent(String aOperation, Map<String, String> aFields);

	// Report the share operation initiated call
	void reportShare(String aOperation, Map<String, String> aFields);

	// Report about the ad view with its ad id and type
	void reportAdView(String aAdId, String aAdType);

	// Report about the ad click event occurred and timestamp of it
	void reportAdClick(Date startTime, String aAdId, String aAdType);

	// Report about the favorite update history
	void reportFavoriteUpdate(String aOperation, String aArticleId);

	/**
	 * Takes a start time like the other timed reports, plus the ad action. Unlike reportAdView and
	 * reportAdClick, it has no image URL.
	 */
	void reportInterstitialAdView(Date aStartTime, String aAction);
}
