/*
 * Wraps an AdMob interstitial that starts loading when the DTO carries a unit id, then decides
 * when to show it by counting page views and swipes. reportPageView and reportSwipe raise the
 * counters, and one second later the counters are compared with the DTO's thresholds;
 * showTemplateAds skips that comparison. Showing either displays the loaded ad, marks it to show
 * once loading ends, or, with no ad object, opens NativeAdsActivity with an HTML page.
 * resetCounters re-arms the first-ad swipe threshold.
 */
package com.garlalix.ads;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import com.garlalix.defaultapp.dto.InterstitialAdDto;
import com.garlalix.defaultapp.io.ArticleHTMLJSONMerger;
import com.garlalix.defaultapp.ui.NativeAdsActivity;
import com.garlalix.defaultapp.util.Log;
import com.garlalix.defaultapp.util.Utility;
import com.google.android.gms.ads.AdRequest;

public class InterstitialAd {

	private InterstitialAdDto mDto;
	private Activity mActivity;
	private int mSwipeCount = 0;
	private int mViewCount = 0;
	/**
	 * While true, reaching the firstDisplayCounterArticle swipe count also triggers an ad; the
	 * counter check clears it after any triggered showing.
	 */
	private boolean mFirstAdShow = true;
	/**
	 * Set when a showing was requested before loading finished; the listener's onAdLoaded shows
	 * the ad and clears the flag.
	 */
	private boolean mShowAdImmediately = false;
	/**
	 * Stays null when the DTO is null or has an empty unitId, and until init's UI-thread runnable
	 * has run; showings then fall back to handleAdUnavailability.
	 */
	private com.google.android.gms.ads.InterstitialAd mInterstitialAd;

	public InterstitialAd(Activity aActivity, InterstitialAdDto aInterstitialDto) {
		mActivity = aActivity;
		mDto = aInterstitialDto;
		init();
	}

	public InterstitialAdDto getDto() {
		return mDto;
	}

	public void showTemplateAds() {
		// new Handler() binds to the calling thread's Looper, so this must be called from a thread
		// that has one.
		Handler lHandler = new Handler();
		lHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							if (mInterstitialAd == null)
								handleAdUnavailability();
							else
								showAd();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

				});
			}
		}, 1000);
	}

	public void reportPageView() {
		mViewCount++;
		Handler lHandler = new Handler();
		lHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							checkAndDisplayInterstitialAd();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
		}, 1000); // 1 second later
	}

	/**
	 * Method to initialize interstitial ad
	 */
	private void init() {
		if (mDto != null && !TextUtils.isEmpty(mDto.unitId)) {
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					mInterstitialAd = new com.google.android.gms.ads.InterstitialAd(mActivity);
					mInterstitialAd.setAdUnitId(mDto.unitId);
					mInterstitialAd.setAdListener(getInterstitialListener());
					AdRequest adRequest = new AdRequest.Builder()
							.build();
					mInterstitialAd.loadAd(adRequest);
					Log.d("Interstitial", "Initializing Admob interstitial ad " + mDto.unitId);
				}
			});
		}
	}

	/**
	 * This method is used to return logging listener
	 */
	private AdmobListener getInterstitialListener() {
		return new AdmobListener(mInterstitialAd, mDto.unitId, "Interstitial") {

			@Override
			public void onAdLoaded() {
				// Shows here only if a showing was requested earlier; otherwise the loaded ad
				// waits for the next showAd call.
				if (mInterstitialAd.isLoaded() && mShowAdImmediately) {
					mInterstitialAd.show();
					mShowAdImmediately = false;
				}
				super.onAdLoaded();
			}

		};
	}

	/**
	 * Method to reset the first-ad flag and swipe counter
	 */
	public void resetCounters() {
		mFirstAdShow = true;
		mSwipeCount = 0;
	}

	/**
	 * Private method to check whether ad has to display. This is called after
	 * every page view. To display interstitial ad, number of page views or
	 * swipes must match the configuration in interstitial
	 */
	private void checkAndDisplayInterstitialAd() {
		// enableInline disables this path entirely. Example: with displayCounter 5, the fifth view
		// since the last showing triggers it; with firstDisplayCounterArticle 2, exactly two
		// swipes before the first showing also trigger it.
		if (!mDto.enableInline
				&& (mViewCount == mDto.displayCounter || (mFirstAdShow && mSwipeCount == mDto.firstDisplayCounterArticle))) {
			Log.d("Interstial Ad", "Conditions satisfied. Going to display the ad. " + mViewCount + ", " + mSwipeCount);
			if (mInterstitialAd == null)
				handleAdUnavailability();
			else
				showAd();
			// Clearing all counters makes the next ad need a full new run of views or swipes.
			mFirstAdShow = false;
			mSwipeCount = 0;
			mViewCount = 0;
		}
	}

	/**
	 * Method to call the show method of interstitial if ad is loaded
	 */
	private void showAd() {
		try {
			if (mInterstitialAd.isLoaded()) {
				mInterstitialAd.show();
			} else {
				// Not loaded yet, so the show is deferred to the listener.
				mShowAdImmediately = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Method to handle ad unavailability when ad has to display
	 */
	private void handleAdUnavailability() {
		Intent lAdsIntent = new Intent(mActivity, NativeAdsActivity.class);
		// Offline, an inline message page is shown instead of the template.
		if (Utility.isNetworkAvailable(mActivity))
			lAdsIntent.putExtra("ADPAGE", ArticleHTMLJSONMerger.mInterstitialTemplate);
		else
			lAdsIntent
					.putExtra(
							"ADPAGE",
							"<html><body style='background:black'><head> <meta name='viewport' content='initial-scale=1.0, maximum-scale=1.0, user-scalable=0'/></head> <div style='position: absolute; width:90%;  left:50%; top: 48%; margin-left: -45%; font-size:larger; color:white; text-align:center;'> No Internet Connection. Content can't be downloaded.</div></body>");
		mActivity.startActivity(lAdsIntent);
		mSwipeCount = 0;
	}

	/**
	 * Method to increment the swipe count
	 */
	public void reportSwipe() {
		mSwipeCount++;
	}

}
