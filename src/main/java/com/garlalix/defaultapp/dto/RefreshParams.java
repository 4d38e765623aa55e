package com.garlalix.defaultapp.dto;

/**
 * The query of a refresh link (http://appsurl/refresh?type=..&tab=..&msg=..&x=..&y=..&callback=..),
 * made by Gson from its parameter map.
 */
public class RefreshParams {

    /** 0, 1 or 2 */
    public int type;
    /** the tabs to refresh, e.g. "tab3,tab5" or "3,5" */
    public String tab;
    /** text of the refresh dialog */
    public String msg;
    /** position of the refresh dialog; "-1" keeps the previous one */
    public String x = "-1";
    public String y = "-1";
    public String callback;
}
