package com.garlalix.defaultapp.dto;

/**
 * Pull-to-refresh settings of a page (SectionSetting.refresh).
 */
public class RefreshDto {

    public PullDown pullDown = new PullDown();
    public PullUp pullUp = new PullUp();

    public static class PullDown {
        public boolean enabled;
        public String bgColor;
        public String fontColor;
        /** header height in pixels; 0 keeps the layout's */
        public int height;
        /** the oTmpl function run on a pull-down */
        public String callback;
    }

    public static class PullUp {
        public boolean enabled;
        /** the oTmpl function run at the bottom of the page */
        public String callback;
    }
}
