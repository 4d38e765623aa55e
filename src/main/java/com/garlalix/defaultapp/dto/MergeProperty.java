package com.garlalix.defaultapp.dto;

/**
 * Options of an article pages merge.
 */
public class MergeProperty {

    /** the pages are for the main web view */
    public boolean isMainWebview;
}
