package com.garlalix.analytics.dto;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * What an analytics page-display event reports: its type, when the page was shown and its
 * parameters. Stored as Gson JSON by PreferencesManager.
 */
public class AnalyticsInfo {

    private String type;
    private Date startTime;
    private Map<String, String> params = new HashMap<String, String>();

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    /**
     * @return the parameters themselves, not a copy
     */
    public Map<String, String> getParams() {
        return params;
    }

    public String getParam(String key) {
        return params.get(key);
    }

    public void setParam(String key, String value) {
        params.put(key, value);
    }
}
