package com.garlalix.defaultapp.dto;

import org.json.JSONObject;

import java.util.List;

/**
 * Settings of a page or of the section menu, as the template declares them (Gson target).
 */
public class SectionSetting {

    /** the settings object itself; set by the code that parses it, not by Gson */
    public transient JSONObject jsonObject = new JSONObject();
    /** "true"/"false" */
    public String fetchData;
    /** "true"/"false" */
    public String ignoreCategory;
    public boolean fetchJson;
    public boolean articlePaging = true;
    public String pageAnimation;
    public List<String> hashValues;
    public RefreshDto refresh;
    public Orientation orientation;
    public Device tablet;
    public Device smartphone;

    public static class Orientation {
        /** "portrait" and/or "landscape" */
        public List<String> allowedOrientations;
    }

    public static class Device {
        public Size portrait;
        public Size landscape;
    }

    public static class Size {
        /** numbers as text; "-1" fills the parent */
        public String width;
        public String height;
    }
}
