/*
 * Stand-in for Adobe's measurement library ADMS_Measurement (com.adobe.adms.measurement), which no
 * registry serves. It sends nothing: it keeps what it is given (configuration, the persistent
 * context data, the last tracked event with its context data, and each event name tracked with
 * its latest context data) in fields.
 */
package com.adobe.adms.measurement;

import android.content.Context;

import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

public class ADMS_Measurement {
    private static ADMS_Measurement sInstance;

    public String reportSuiteIDs;
    public String trackingServer;
    public boolean ssl;
    public boolean offlineTrackingEnabled;
    public int lifecycleSessionTimeout;
    public boolean activityStarted;
    public volatile Hashtable<String, Object> persistentContextData;
    public String lastTrackedEvent;
    public Hashtable<String, Object> lastTrackedContextData;
    public final Map<String, Hashtable<String, Object>> trackedEvents = new LinkedHashMap<String, Hashtable<String, Object>>();

    private ADMS_Measurement() {
    }

    public static synchronized ADMS_Measurement sharedInstance() {
        if (sInstance == null) {
            sInstance = new ADMS_Measurement();
        }
        return sInstance;
    }

    public static ADMS_Measurement sharedInstance(Context context) {
        return sharedInstance();
    }

    public void configureMeasurement(String reportSuiteIDs, String trackingServer) {
        this.reportSuiteIDs = reportSuiteIDs;
        this.trackingServer = trackingServer;
    }

    public void setSSL(boolean ssl) {
        this.ssl = ssl;
    }

    public void setOfflineTrackingEnabled(boolean enabled) {
        offlineTrackingEnabled = enabled;
    }

    public void setLifecycleSessionTimeout(int seconds) {
        lifecycleSessionTimeout = seconds;
    }

    public void startActivity(Context context) {
        activityStarted = true;
    }

    public void stopActivity() {
        activityStarted = false;
    }

    public void setPersistentContextData(Hashtable<String, Object> contextData) {
        persistentContextData = contextData;
    }

    public synchronized void trackEvents(String events, Hashtable<String, Object> contextData) {
        lastTrackedEvent = events;
        lastTrackedContextData = contextData;
        trackedEvents.put(events, contextData);
    }
}
