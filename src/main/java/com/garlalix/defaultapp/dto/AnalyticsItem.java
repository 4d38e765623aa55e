package com.garlalix.defaultapp.dto;

import java.util.Map;

/**
 * Analytics settings (UserSettings.analytics).
 */
public class AnalyticsItem {

    public Omniture omniture;

    public static class Omniture {
        public String trackingRSID;
        public String trackingServer;
        public boolean https;
        public Events events;
    }

    public static class Events {
        /** custom events: event name to its context data */
        public Map<String, Map<String, String>> installEvent;
        public Map<String, Map<String, String>> sessionEvent;
    }
}
