package com.garlalix.defaultapp.dto;

import java.util.List;
import java.util.Map;

/**
 * The user settings of the publication, made by Gson from the settings JSON: the JSON keys are
 * these field names. Flags are mostly the texts "true"/"false", as the server sends them.
 */
public class UserSettings {

    /** "landscape", "portrait" or "" for both */
    public String orientation;
    /** "true"/"false" */
    public String isPushNotificationEnabled;
    public InAppBilling inAppBilling;
    public InAppPurchase inAppPurchase;
    /** "none" (download the settings again on relaunch) or an http://appsurl/refresh link */
    public String quitToLaunchRefresh;
    /** "true": the template resources are cached after the first page */
    public String enableCaching;
    /** the pages are asked for their context when shown */
    public Boolean invokeGetContext;
    public InterstitialAdDto interstitialAd;
    public AdMob adMob;
    public Transitions transitions;
    public AppsurlFinishTimeout appsurlFinishTimeout;
    public PageCountInfo pageCountInfo;
    public int offScreenPageLimit;
    /** articles per category (a number as text) */
    public String maxArticles;
    /** articles per category in the first download (a number as text) */
    public String fetch;
    /** category ids (or "skeleton") whose images are preloaded */
    public List<String> preloadImages;
    /** null, "none", "latest", "all" or a list of category ids (texts) */
    public Object contentOnLaunch;
    /** template used when there is no content */
    public String noContentTemplate;
    /** URL of the localized texts (a JSON object) */
    public String localizationUrl;
    public boolean NotificationStoreRequired;
    /** period of the notification polling, ms */
    public long NotificationServiceCallInterval;
    public AnalyticsItem analytics;

    public static class InAppBilling {
        /** "true"/"false" */
        public String enabled;
    }

    public static class InAppPurchase {
        /** "true"/"false" */
        public String enabled;
        public ProductIds productIds;
        public SecretKey secretKey;
    }

    public static class ProductIds {
        public List<String> android;
    }

    public static class SecretKey {
        /** the base64 public key of the store */
        public String android;
    }

    public static class AdMob {
        public String unitId;
        /** numbers as text */
        public String width;
        public String height;
        public String adBackgroundColor;
        /** ms before the first banner */
        public int initialDelay;
        /** ms between banners */
        public int refreshDelay;
    }

    public static class Transitions {
        /** name of the page transition */
        public String defaultTransition;
        /** transition name to its settings (e.g. "duration") */
        public Map<String, Object> config;
    }

    public static class AppsurlFinishTimeout {
        /** "true"/"false" */
        public String enabled;
        /** seconds, as text */
        public String timeoutInSec;
    }

    public static class PageCountInfo {
        /** "1": count pages per category */
        public String countType;
    }
}
