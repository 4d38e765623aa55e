package com.garlalix.defaultapp.dto;

import org.json.JSONObject;

/**
 * Settings of a toolbar template (Gson target).
 */
public class ToolbarSetting {

    /** the settings object itself; set by the code that parses it, not by Gson */
    public transient JSONObject jsonObject;
    public Device tablet;
    public Device smartphone;

    public static class Device {
        /** "top" or "bottom" */
        public String position;
        /** "block" shows the toolbar */
        public String display;
    }
}
