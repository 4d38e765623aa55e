package com.garlalix.ads;

import com.garlalix.analytics.AnalyticsFactory;
import com.garlalix.defaultapp.util.Log;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Date;

/**
 * Ad listener for AdMob banners and interstitials. It reports ad views and clicks to analytics with
 * the ad unit id and the ad type ("Banner" or "Interstitial"), and keeps isAdLoaded set while an ad
 * is open over the app.
 */
public class AdmobListener extends AdListener {
	private static final String TAG = "AdmobListener";

	/**
	 * True while an ad is open over the app; BaseApplication then ignores going to background.
	 */
	public static boolean isAdLoaded = false;

	private InterstitialAd mInterstitialAd;
	private String mUnitId;
	private String mAdType;
	private Date mViewTime;

	/**
	 * @param interstitialAd the interstitial this listener watches, or null for a banner
	 */
	public AdmobListener(InterstitialAd interstitialAd, String unitId, String adType) {
		mInterstitialAd = interstitialAd;
		mUnitId = unitId;
		mAdType = adType;
	}

	/**
	 * A banner is in view as soon as it is loaded; an interstitial only when it opens.
	 */
	@Override
	public void onAdLoaded() {
		Log.d(TAG, mAdType + " ad loaded: " + mUnitId);
		if (mInterstitialAd == null)
			reportAdView();
	}

	@Override
	public void onAdFailedToLoad(int errorCode) {
		Log.d(TAG, mAdType + " ad failed to load: " + mUnitId + ", error code " + errorCode);
	}

	@Override
	public void onAdOpened() {
		isAdLoaded = true;
		if (mInterstitialAd != null)
			reportAdView();
	}

	@Override
	public void onAdClosed() {
		isAdLoaded = false;
	}

	/**
	 * A click on the ad takes the user out of the app.
	 */
	@Override
	public void onAdLeftApplication() {
		AnalyticsFactory.getAnalyticsInstance().reportAdClick(mViewTime, mUnitId, mAdType);
	}

	private void reportAdView() {
		mViewTime = new Date();
		AnalyticsFactory.getAnalyticsInstance().reportAdView(mUnitId, mAdType);
	}
}
