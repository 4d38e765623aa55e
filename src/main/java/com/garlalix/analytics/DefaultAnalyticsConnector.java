package com.garlalix.analytics;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;

import com.garlalix.analytics.dto.AnalyticsInfo;
import com.garlalix.analytics.dto.SessionInfo;
import com.garlalix.defaultapp.GarlalixCruzActivity;
import com.garlalix.defaultapp.dto.AnalyticsItem;
import com.garlalix.defaultapp.io.PreferencesManager;

import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Base analytics connector. It keeps the bookkeeping shared by all connectors (the page view being
 * shown, its custom events and the session) and sends nothing: each report method is a hook that a
 * real connector such as OmnitureConnector overrides and then calls through super.
 */
public class DefaultAnalyticsConnector implements AnalyticsConnector {

	protected Activity mActivity;
	protected AnalyticsItem settings;
	protected PreferencesManager preferencesManager;

	// The page view shown now, reported when the next one replaces it
	protected AnalyticsInfo previousInfo;
	protected Map<String, Map<String, String>> previousCustomEvents;

	// Length of the session as last reported by the activity
	protected SessionInfo sessionInfo;

	protected DefaultAnalyticsConnector(Activity activity, AnalyticsItem settings) {
		mActivity = activity;
		this.settings = settings;
		preferencesManager = PreferencesManager.instance(activity);
	}

	/**
	 * Returns a new table of the device and app values sent with every event. Callers add their
	 * own values to it. Values not known yet (net id, unique id) are left out, as a Hashtable takes
	 * no null.
	 */
	public Hashtable<String, Object> getDefaultValues() {
		Hashtable<String, Object> values = new Hashtable<String, Object>();
		if (GarlalixCruzActivity.mNetID != null)
			values.put(GARLALIX_EVENT_NET_ID, GarlalixCruzActivity.mNetID);
		if (GarlalixCruzActivity.uniqueId != null)
			values.put(GARLALIX_EVENT_UNIQUE_ID, GarlalixCruzActivity.uniqueId);
		values.put(GARLALIX_EVENT_DEVICE_TYPE, GARLALIX_DEVICE_TYPE);
		values.put(GARLALIX_EVENT_ORIENTATION,
				mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape"
						: "portrait");
		values.put(GARLALIX_DEVICE_LOCALE, Locale.getDefault().toString());
		values.put(GARLALIX_EVENT_OS_VERSION, Build.VERSION.RELEASE);
		values.put(GARLALIX_PACKAGE_NAME, mActivity.getPackageName());
		try {
			PackageInfo packageInfo = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0);
			if (packageInfo.versionName != null)
				values.put(GARLALIX_VERSION_STRING, packageInfo.versionName);
			values.put(GARLALIX_VERSION_CODE, String.valueOf(packageInfo.versionCode));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return values;
	}

	/**
	 * Value of one custom event property. "default.<key>" stands for the value of that key in the
	 * event's context data (empty when it has none); any other value is sent as it is.
	 */
	public Object getCustomPropertyValue(String value, Hashtable<String, Object> contextData) {
		if (value != null && value.startsWith("default.")) {
			Object defaultValue = contextData.get(value.substring("default.".length()));
			return defaultValue == null ? "" : defaultValue;
		}
		return value == null ? "" : value;
	}

	/**
	 * Starts a new session: the activity counts the session time from now.
	 */
	@Override
	public void resetSession() {
		sessionInfo = new SessionInfo(0);
		if (mActivity instanceof GarlalixCruzActivity)
			((GarlalixCruzActivity) mActivity).resetSessionTime(System.currentTimeMillis());
	}

	@Override
	public void onPause() {
	}

	/**
	 * The page now shown and its custom events become the ones reported when the next page
	 * replaces it; (null, null) clears them.
	 */
	@Override
	public void saveAndReportPageDisplayInfo(AnalyticsInfo aPreviousInfo, Map<String, Map<String, String>> aTrackingFields) {
		previousInfo = aPreviousInfo;
		previousCustomEvents = aTrackingFields;
	}

	@Override
	public void onResume() {
	}

	@Override
	public void onApplicationPause() {
	}

	@Override
	public void onApplicationResume() {
	}

	/**
	 * Takes the page shown from the one the activity stored, e.g. after another screen closed.
	 */
	@Override
	public void updatePreviousAnalyticInfo() {
		previousInfo = preferencesManager.getCurrentAnalyticInfo();
	}

	@Override
	public void reportLastPageView() {
		saveAndReportPageDisplayInfo(null, null);
	}

	@Override
	public void reportLastViewOnQuitToLaunch(AnalyticsInfo aAnalyticsInfo) {
	}

	@Override
	public void reportInstallation(String aKey) {
	}

	@Override
	public void reportCrashEvent(String aEventString) {
	}

	/**
	 * Keeps the session length; with resetSession the session is over and a new one starts.
	 */
	@Override
	public void reportSessionStatistics(long totalSessionTime, boolean resetSession) {
		sessionInfo = new SessionInfo(totalSessionTime);
		if (resetSession)
			resetSession();
	}

	@Override
	public void reportLaunchEvent(String aEventType) {
	}

	@Override
	public void reportHomeLaunchEvent() {
	}

	@Override
	public void reportCustomEvent(Map<String, Map<String, String>> aCustomEventList) {
	}

	@Override
	public void reportActiveEvent(AnalyticsInfo eventInfo) {
	}

	@Override
	public void reportSectionsView(Date startDate, String aTag, String aTitle) {
	}

	@Override
	public void reportGalleryView(Date aStartDate, String aPhotoUrl, String aPhotoTitle) {
	}

	@Override
	public void reportVideoView(Date startTime, String aVideoId) {
	}

	@Override
	public void reportInAppBrowser(Date startTime, Hashtable<String, Object> map) {
	}

	@Override
	public void reportDocumentViewerEvent(Date startTime, Hashtable<String, Object> map) {
	}

	@Override
	public void reportRequestsLog(List<Map<String, String>> aRequestList) {
	}

	@Override
	public void reportBookEvent(String aOperation, Map<String, String> aFields) {
	}

	@Override
	public void reportShare(String aOperation, Map<String, String> aFields) {
	}

	@Override
	public void reportAdView(String aAdId, String aAdType) {
	}

	@Override
	public void reportAdClick(Date startTime, String aAdId, String aAdType) {
	}

	@Override
	public void reportFavoriteUpdate(String aOperation, String aArticleId) {
	}

	@Override
	public void reportInterstitialAdView(Date aStartTime, String aAction) {
	}
}
