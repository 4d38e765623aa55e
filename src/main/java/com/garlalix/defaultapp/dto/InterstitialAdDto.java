package com.garlalix.defaultapp.dto;

/**
 * Interstitial ad settings (UserSettings.interstitialAd).
 */
public class InterstitialAdDto {

    /** AdMob ad unit id; without it the native ads screen is shown */
    public String unitId;
    /** HTML of the ad page inserted between articles; null uses the interstitialad.html template */
    public String adPage;
    /** ad pages are inserted between the article pages */
    public boolean enableInline;
    /** pages between two ads; -1 leaves the ads to the templates */
    public int displayCounter;
    /** swipes before the first ad */
    public int firstDisplayCounterArticle;
}
