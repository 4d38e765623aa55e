package com.garlalix.defaultapp.dto;

/**
 * Paging and display settings of a template (from the active template list).
 */
public class TemplateSetting {

    public boolean isPaging;
    public int portraitObjCount;
    public int landScapeObjCount;
    /** records per page without paging */
    public int objCount;
    public boolean hideToolbar;
    public boolean allowRightPanning;
    public boolean displayAd = true;
}
