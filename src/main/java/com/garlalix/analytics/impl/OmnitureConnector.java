/*
 * Sends the app's analytics events to the Adobe ADMS measurement library. Each report method
 * builds a Hashtable of context data from getDefaultValues(), adds event-specific keys and sends
 * it through reportEvent, then calls the matching super method. Custom event maps from settings
 * can add events through trackCustomEvents, and can also replace a built-in event. The methods
 * share the inherited previousInfo, previousCustomEvents, sessionInfo and settings. A 30-second
 * countdown started on application pause decides whether the next resume resets the session, or
 * whether the session is reported and measurement stopped.
 */
package com.garlalix.analytics.impl;

import android.app.Activity;

import com.adobe.adms.measurement.ADMS_Measurement;
import com.garlalix.analytics.AnalyticsConnector;
import com.garlalix.analytics.DefaultAnalyticsConnector;
import com.garlalix.analytics.dto.AnalyticsInfo;
import com.garlalix.defaultapp.dto.AnalyticsItem;
import com.garlalix.defaultapp.util.CountDownTimer;
import com.garlalix.defaultapp.util.Utility;

import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;

public class OmnitureConnector extends DefaultAnalyticsConnector {

	/**
	 * Set true only in the countdown's onFinish and cleared on every application pause and resume.
	 * Together with mCountDownTimer, it tells onApplicationResume whether the 30-second window ran
	 * out while the app was away.
	 */
	private boolean isCountDownOver;
	/**
	 * A new timer is created on each application pause. Resume nulls it only when it is still
	 * pending, so a finished timer stays non-null until the next pause replaces it.
	 */
	private CountDownTimer mCountDownTimer;

	/**
	 * Creates a new connector
	 * 
	 * @param context
	 * @param settings
	 * @return
	 */
	public static AnalyticsConnector getInstance(Activity context, AnalyticsItem settings) {
		// Each call builds a new connector, which configures the shared measurement instance
		// again.
		return new OmnitureConnector(context, settings);
	}

	protected OmnitureConnector(Activity activity, AnalyticsItem settings) {
		super(activity, settings);
		// Reads mActivity and settings, so it must follow the super call.
		initOmnitureConnector();
	}

	/**
	 * Initialize Omniture connection
	 */
	private void initOmnitureConnector() {
		// Also runs on every onApplicationResume, because the countdown's onFinish calls
		// stopActivity and the activity must be started again.
		final ADMS_Measurement measurement = ADMS_Measurement.sharedInstance(mActivity);

		// Omniture config
		measurement.configureMeasurement(settings.omniture.trackingRSID, settings.omniture.trackingServer);
		measurement.setSSL(settings.omniture.https);
		measurement.setOfflineTrackingEnabled(true);
		measurement.setLifecycleSessionTimeout(30);
		measurement.startActivity(mActivity);
		// Set persistent context data off the main thread
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Runs in the background, so events sent right after construction may go out
				// before the persistent data is in place.
				measurement.setPersistentContextData(getDefaultValues());
			}
		}).start();
	}

	/**
	 * Every event in this class passes through here. Exceptions from the library are caught and
	 * printed, so a tracking failure never reaches the caller.
	 */
	public void reportEvent(final String eventName, final Hashtable<String, Object> contextData) {
		try {
			final ADMS_Measurement measurement = ADMS_Measurement.sharedInstance(mActivity);
			measurement.trackEvents(eventName, contextData);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * @param contextData
	 * @param event
	 * @return true if any of the events was a "default." event
	 */
	private boolean trackCustomEvents(Hashtable<String, Object> contextData, Map<String, Map<String, String>> event) {
		// Sends one event per entry in the map. Outer keys are event names and inner maps are
		// extra context keys. For example, {"default.GarlalixInstall": {"custom.section": "x"}}
		// sends "GarlalixInstall" with "section" set to getCustomPropertyValue("x", contextData),
		// and returns true.
		Set<String> eventsSet = event.keySet();
		boolean isDefaultEvent = false;

		Iterator<String> it = eventsSet.iterator();
		while (it.hasNext()) {
			String eventName = it.next();
			Map<String, String> customEvent = event.get(eventName);

			Set<String> customEventDataSet = customEvent.keySet();
			// Each event gets its own clone, so keys added for one event do not leak into the next
			// event or into the caller's table.
			@SuppressWarnings("unchecked")
			Hashtable<String, Object> contextDataCopy = (Hashtable<String, Object>) contextData.clone();

			Iterator<String> customEventIterator = customEventDataSet.iterator();
			while (customEventIterator.hasNext()) {
				String key = customEventIterator.next();
				String value = customEvent.get(key);

				if (key.startsWith("custom.")) {
					key = key.replace("custom.", "");
				}

				// Values are resolved against the original contextData, not the copy, so one
				// custom key cannot feed a later one.
				contextDataCopy.put(key, getCustomPropertyValue(value, contextData));
			}

			// A "default." event stands in for the caller's built-in event. Callers skip their own
			// report when this returns true.
			if (eventName.startsWith("default.")) {
				eventName = eventName.replace("default.", "");
				isDefaultEvent = true;
			} else if (eventName.startsWith("custom.")) {
				eventName = eventName.replace("custom.", "");
			}

			reportEvent(eventName, contextDataCopy);
		}

		return isDefaultEvent;
	}

	/**
	 * Time spent is in milliseconds from startTime to now. For example, a start 2500 ms ago stores
	 * 2500.
	 */
	private void addStartAndSpentTimes(Date startTime, Hashtable<String, Object> contextData) {
		contextData.put("GarlalixEventStartTime", Utility.getISO8601(startTime));
		contextData.put("GarlalixEventTimeSpent", (new Date()).getTime() - startTime.getTime());
	}

	/**
	 * Overriden
	 */
	@Override
	public void reportInstallation(String currentVersion) {
		final String event = "GarlalixInstall";
		Hashtable<String, Object> contextData = getDefaultValues();

		// When settings.omniture.events is null, && short-circuits and no install event is sent
		// from here. Otherwise the built-in GarlalixInstall is sent only if no "default." custom
		// event replaced it.
		if (settings.omniture.events != null && !trackCustomEvents(contextData, settings.omniture.events.installEvent))
			reportEvent(event, contextData);

		super.reportInstallation(currentVersion);
	}

	/**
	 * Overriden
	 */
	@Override
	public void reportSessionStatistics(long totalSessionTime, boolean resetSession) {
		super.reportSessionStatistics(totalSessionTime, resetSession);
	}

	@Override
    public void reportLastViewOnQuitToLaunch(AnalyticsInfo analyticsInfo) {
		if (analyticsInfo != null) {
            Hashtable<String, Object> contextData = getDefaultValues();
            contextData.putAll(analyticsInfo.getParams());
            // Only time spent is added here, not the start-time key that addStartAndSpentTimes
            // would also write.
            contextData.put("GarlalixEventTimeSpent", (new Date()).getTime() - analyticsInfo.getStartTime().getTime());
            reportEvent(analyticsInfo.getType(), contextData);
        }
    }

	/**
	 * Overriden
	 */
	@Override
	public void saveAndReportPageDisplayInfo(AnalyticsInfo nowView, Map<String, Map<String, String>> nowCustomEvent) {
		// The previous view is reported before super receives the new one, so previousInfo and
		// previousCustomEvents still describe the page being left.
		if (previousInfo != null) {
			Hashtable<String, Object> contextData = getDefaultValues();
			contextData.putAll(previousInfo.getParams());

			// Custom events are cloned before GarlalixEventTimeSpent is put, so they do not carry
			// it. Only the built-in report gets the time spent.
			if (previousCustomEvents == null || !trackCustomEvents(contextData, previousCustomEvents)) {
				contextData.put("GarlalixEventTimeSpent", (new Date()).getTime() - previousInfo.getStartTime().getTime());
				// Report the previous page view
				reportEvent(previousInfo.getType(), contextData);
			}
		}

		super.saveAndReportPageDisplayInfo(nowView, nowCustomEvent);
	}

	/**
	 * Overriden
	 */
	@Override
	public void reportSectionsView(Date startTime, String categoryId, String categoryTitle) {
		String event = "GarlalixCategoryMenuDisplay";
		
		Hashtable<String, Object> contextData = getDefaultValues();
		addStartAndSpentTimes(startTime, contextData);

		contextData.put("GarlalixEventCategoryId", categoryId);
		contextData.put("GarlalixEventCategoryTitle", categoryTitle);

		reportEvent(event, contextData);

		super.reportSectionsView(startTime, categoryId, categoryTitle);
	}
	
	/**
	 * Overriden
	 */
	@Override
	public void reportGalleryView(Date startTime, String photoUrl, String photoTitle) {
		final String event = "GarlalixPhotoDisplay";
		
		Hashtable<String, Object> contextData = getDefaultValues();
		// Page params go in after the defaults and override keys with the same name. The photo
		// keys set later override both.
		if (previousInfo != null)
			contextData.putAll(previousInfo.getParams());
		addStartAndSpentTimes(startTime, contextData);

		contextData.put("GarlalixEventPhotoURL", photoUrl);
		contextData.put("GarlalixEventPhotoTitle", photoTitle);

		reportEvent(event, contextData);

		super.reportGalleryView(startTime, photoUrl, photoTitle);
	}

	/**
	 * Overriden
	 */
	@Override
	public void reportVideoView(Date startTime, String videoUrl) {
		final String event = "GarlalixVideoDisplay";

		Hashtable<String, Object> contextData = getDefaultValues();
		if (previousInfo != null)
			contextData.putAll(previousInfo.getParams());
		addStartAndSpentTimes(startTime, contextData);

		contextData.put("GarlalixEventVideoURL", videoUrl);

		reportEvent(event, contextData);

		super.reportVideoView(startTime, videoUrl);
	}

	/**
	 * Overriden
	 */
	@Override
	public void reportShare(String platform, Map<String, String> info) {
		Hashtable<String, Object> contextData = getDefaultValues();
		contextData.put("GarlalixEventShareChannel", platform);
		// Later putAll calls win: an info entry can override the channel key, and previousInfo
		// params override both.
		contextData.putAll(info);
		if (previousInfo != null)
			contextData.putAll(previousInfo.getParams());

		// An "event" entry in info chooses the event name. The entry itself stays in the context
		// data.
		if (info.get("event") == null) {
			String event = "GarlalixArticleShare";
			reportEvent(event, contextData);
		} else
			reportEvent(info.get("event"), contextData);		

		super.reportShare(platform, info);
	}

	/**
	 * Overriden
	 */
	@Override
	public void reportFavoriteUpdate(String addOrRemove, String articleId) {
		final String event = "GarlalixFavoriteUpdate";
		// Analytic for favorite
		Hashtable<String, Object> contextData = getDefaultValues();
		if (previousInfo != null)
			contextData.putAll(previousInfo.getParams());
		Utility.addExtaArticleInfo(mActivity, contextData, articleId);
		contextData.put("GarlalixFavoriteOperation", addOrRemove);
		reportEvent(event, contextData);

		super.reportFavoriteUpdate(addOrRemove, articleId);
	}

	/**
	 * Overriden
	 */
	@Override
	public void reportCrashEvent(String stackTrace) {
		final String event = "GarlalixAppCrashEvent";
		Hashtable<String, Object> contextData = getDefaultValues();
		// Concatenating "" turns a null trace into the text "null", because Hashtable.put throws
		// on null values.
		contextData.put("stacktrace", stackTrace + "");

		reportEvent(event, contextData);

		super.reportCrashEvent(stackTrace);
	}

	/**
	 * Overriden
	 */
	@Override
	public void reportAdView(String id, String type) {
		final String event = "GarlalixAdView";
		Hashtable<String, Object> contextData = getDefaultValues();
		contextData.put("GarlalixAdId", id);
		contextData.put("GarlalixAdType", type);

		reportEvent(event, contextData);

		super.reportAdView(id, type);
	}

	/**
	 * Overriden
	 */
	@Override
	public void reportAdClick(Date startTime, String id, String type) {
		final String event = "GarlalixAdClick";
		Hashtable<String, Object> contextData = getDefaultValues();
		contextData.put("GarlalixAdId", id);
		contextData.put("GarlalixAdType", type);
		addStartAndSpentTimes(startTime, contextData);

		reportEvent(event, contextData);
		
		super.reportAdClick(startTime, id, type);
	}

	@Override
	public void reportInterstitialAdView(Date startTime, String url) {
		// This uses the same event name as reportAdView; GarlalixAdActionLink instead of GarlalixAdId
		// tells them apart.
		final String event = "GarlalixAdView";		

		Hashtable<String, Object> contextData = getDefaultValues();
		contextData.put("GarlalixAdActionLink", url);
		addStartAndSpentTimes(startTime, contextData);

		reportEvent(event, contextData);
	    super.reportInterstitialAdView(startTime, url);
    }

	/**
	 * Overriden
	 */
	@Override
	public void reportCustomEvent(Map<String, Map<String, String>> nowCustomEvent) {
		Hashtable<String, Object> contextData = getDefaultValues();
		
		// The return value is ignored, because there is no built-in event to replace here.
		trackCustomEvents(contextData, nowCustomEvent);
				
		super.reportCustomEvent(nowCustomEvent);
	}

	@Override
    public void reportInAppBrowser(Date startTime, Hashtable<String, Object> inAppBrowserData) {
		final String event = "GarlalixInAppBrowserDisplay";
		Hashtable<String, Object> contextData = getDefaultValues();

		if (previousInfo != null)
			contextData.putAll(previousInfo.getParams());

		// The timestamps are written into the caller's inAppBrowserData table itself before it is
		// copied. Super then receives the merged contextData instead of the original table.
		addStartAndSpentTimes(startTime, inAppBrowserData);
		contextData.putAll(inAppBrowserData);

		reportEvent(event, contextData);
		super.reportInAppBrowser(startTime, contextData);
	}

	@Override
    public void reportDocumentViewerEvent(Date startTime, Hashtable<String, Object> docViewerData) {
		final String event = "GarlalixDocumentViewerDisplay";
		Hashtable<String, Object> contextData = getDefaultValues();

		if (previousInfo != null)
			contextData.putAll(previousInfo.getParams());

		// Same pattern as reportInAppBrowser: docViewerData is changed in place, and super gets
		// the merged table.
		addStartAndSpentTimes(startTime, docViewerData);
		contextData.putAll(docViewerData);

		reportEvent(event, contextData);
		super.reportDocumentViewerEvent(startTime, contextData);
    }
	
	/**
	 * Passing nulls reports the page still on screen as the previous view, and then hands nulls to
	 * super.
	 */
	@Override
    public void reportLastPageView() {	    
	    // Report the last viewed page
		saveAndReportPageDisplayInfo(null, null);
    }

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Called from the countdown's onFinish. The time spent here is SessionInfo's sessionTime in
	 * seconds. Super is told to reset the session afterwards.
	 */
	public void reportSessionEvent() {
		final String event = "GarlalixSessionStatistics";
		Hashtable<String, Object> contextData = getDefaultValues();
		contextData.put("GarlalixEventTimeSpent", sessionInfo.sessionTime);

		// Same rule as installation: the built-in event is skipped if events is null, or if a
		// "default." session event replaced it.
		if (settings.omniture.events != null && !trackCustomEvents(contextData, settings.omniture.events.sessionEvent))
			reportEvent(event, contextData);

		super.reportSessionStatistics(sessionInfo.sessionTime, true);
    }

	@Override
	public void onPause() {
		// Parent implementation
		super.onPause();
	}

	@Override
	public void onApplicationResume() {
		initOmnitureConnector();

		// If the timer ran to the end while the app was away, the session is reset. If it is still
		// pending after a short pause, it is cancelled so the session continues.
		if (sessionInfo != null && isCountDownOver && mCountDownTimer != null) {

			resetSession();

		} else if (mCountDownTimer != null) {
			mCountDownTimer.cancel();
			mCountDownTimer = null;
		}

		isCountDownOver = false;
		super.onApplicationResume();
	}

	@Override
	public void onApplicationPause() {
		isCountDownOver = false;

		// 30000 ms in total with 1000 ms ticks. onTick does nothing, so only onFinish matters.
		mCountDownTimer = new CountDownTimer(30000L, 1000L) {
			@Override
			public void onFinish() {
				// Set first, so a resume arriving later sees that the window ended.
				isCountDownOver = true;
				// Report the session and the current page view
				reportSessionEvent();
				// The page stored in preferences is reported as active before measurement stops,
				// so its time spent is counted.
				reportActiveEvent(preferencesManager.getCurrentAnalyticInfo());

				ADMS_Measurement measurement = ADMS_Measurement.sharedInstance();
				measurement.stopActivity();
			}

			@Override
			public void onTick(long millisUntilFinished) {
			}
		};

		mCountDownTimer.start();

		super.onApplicationPause();
	}

	@Override
	public void reportRequestsLog(List<Map<String, String>> requestsLog) {
		final String event = "GarlalixManualQuitEvent";

		Hashtable<String, Object> contextData = getDefaultValues();
		// The failed-requests list is sent as one JSON array string, because context values here
		// are flat.
		contextData.put("FailedRequests", new JSONArray(requestsLog).toString());

		reportEvent(event, contextData);

		// Parent implementation
		super.reportRequestsLog(requestsLog);
	}

	@Override
	public void reportHomeLaunchEvent() {
		final String event = "GarlalixHomeDisplay";
		Hashtable<String, Object> contextData = getDefaultValues();
		
		reportEvent(event, contextData);

		// Parent implementation
		super.reportHomeLaunchEvent();
	}

	@Override
    public void reportBookEvent(String event, Map<String, String> params) {
		Hashtable<String, Object> contextData = getDefaultValues();
		if (previousInfo != null)
			contextData.putAll(previousInfo.getParams());
		contextData.putAll(params);

		reportEvent(event, contextData);

	    super.reportBookEvent(event, params);
    }

	@Override
    public void reportLaunchEvent(String type) {
		final String event = "GarlalixLaunchEvent";
		Hashtable<String, Object> contextData = getDefaultValues();
		contextData.put("GarlalixLaunchType", type);

		if (previousInfo != null)
			contextData.put("GarlalixEventTimeSpent", (new Date()).getTime() - previousInfo.getStartTime().getTime());

		reportEvent(event, contextData);

		// Parent implementation
		super.reportLaunchEvent(type);
    }

	@Override
	public void reportActiveEvent(AnalyticsInfo analyticsInfo) {
		Hashtable<String, Object> contextData = getDefaultValues();
		// Unlike reportLastViewOnQuitToLaunch, there is no null check here, so analyticsInfo must
		// be non-null.
		contextData.putAll(analyticsInfo.getParams());

		addStartAndSpentTimes(analyticsInfo.getStartTime(), contextData);
		reportEvent(analyticsInfo.getType(), contextData);

		super.reportActiveEvent(analyticsInfo);
	}

	@Override
	public void updatePreviousAnalyticInfo() {
		super.updatePreviousAnalyticInfo();
	}

	@Override
	public void resetSession() {
		super.resetSession();
	}
}
