/*
 * Holds the base URLs and splash image URLs of one publication, read only through getters; Gson
 * fills the private fields by name from the workspace login answer, and nothing in this class sets
 * them.
 */
package com.garlalix.defaultapp.dto;

/**
 * One publication of a workspace account (Gson target of the workspace login answer).
 */
public class WorkspaceApps {

    private String networkId;
    private String portraitSplashUrl;
    private String landscapeSplashUrl;
    private String baseAppUrl;
    private String baseResourcesUrl;
    private String basePNSUrl;

    public String getNetworkId() {
        return networkId;
    }

    public String getPortraitSplashUrl() {
        return portraitSplashUrl;
    }

    public String getLandscapeSplashUrl() {
        return landscapeSplashUrl;
    }

    public String getBaseAppUrl() {
        return baseAppUrl;
    }

    public String getBaseResourcesUrl() {
        return baseResourcesUrl;
    }

    public String getBasePNSUrl() {
        return basePNSUrl;
    }
}
