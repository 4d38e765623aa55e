package com.garlalix.analytics;

import android.app.Activity;

import com.garlalix.analytics.impl.OmnitureConnector;
import com.garlalix.defaultapp.dto.AnalyticsItem;
import com.garlalix.defaultapp.dto.UserSettings;
import com.garlalix.defaultapp.manager.UserSettingManager;
import com.garlalix.defaultapp.ui.BaseApplication;

/**
 * Gives the analytics connector named by the user settings: OmnitureConnector when the settings
 * hold Omniture settings, otherwise the DefaultAnalyticsConnector, which sends nothing. It never
 * returns null.
 */
public class AnalyticsFactory {

	private static AnalyticsConnector sAnalyticsConnector;

	/**
	 * The connector is built for the current activity once the user settings are known and kept
	 * until destroy(). Before the settings are known, a DefaultAnalyticsConnector that is not kept
	 * is returned.
	 */
	public static synchronized AnalyticsConnector getAnalyticsInstance() {
		if (sAnalyticsConnector != null)
			return sAnalyticsConnector;

		Activity activity = ((BaseApplication) BaseApplication.mAppContext).getActivity();
		UserSettings userSettings = UserSettingManager.getInstance(activity).getUserSettings();
		if (userSettings == null)
			return new DefaultAnalyticsConnector(activity, null);

		AnalyticsItem settings = userSettings.analytics;
		if (settings != null && settings.omniture != null)
			sAnalyticsConnector = OmnitureConnector.getInstance(activity, settings);
		else
			sAnalyticsConnector = new DefaultAnalyticsConnector(activity, settings);
		return sAnalyticsConnector;
	}

	/**
	 * Drops the connector; the next getAnalyticsInstance() builds a new one.
	 */
	public static synchronized void destroy() {
		sAnalyticsConnector = null;
	}
}
