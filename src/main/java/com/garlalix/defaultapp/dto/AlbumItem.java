package com.garlalix.defaultapp.dto;

/**
 * One photo of an album.
 */
public class AlbumItem {

    public String url;
    public String title;
    public String caption;
}
