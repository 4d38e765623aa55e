package com.garlalix.defaultapp.dto;

import com.garlalix.analytics.dto.AnalyticsInfo;

import org.json.JSONArray;

/**
 * One page of a pager: the merged HTML (or a URL to load) and the data it was built from.
 */
public class WebviewDto {

    /** the merged HTML, or a URL (http, https, file) that the web view loads itself */
    public String mergedTemplateData;
    /** the JSON text merged into the template */
    public String jsonData;
    public JSONArray jsonArray;
    public String templateName;
    /** 1 article, 2 articles, 3 categories, 5 favourites, 6 interstitial ad, 7 search, 8 tagged favourites */
    public int templateType;
    /** the in-app URL of the page */
    public String url;
    /** the URL the pages were opened for (the frame's tag), when it is not url */
    public String sourceUrl;
    public AnalyticsInfo analyticsInfo = new AnalyticsInfo();

    public String getSourceUrl() {
        return sourceUrl != null ? sourceUrl : url;
    }
}
