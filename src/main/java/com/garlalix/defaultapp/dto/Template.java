package com.garlalix.defaultapp.dto;

/**
 * One HTML template of the active template list. name, type, setting and toolbarSetting come
 * from the list (Gson); data is the downloaded HTML and sectionSetting is read from it.
 */
public class Template {

    public String name;
    /** 1 article, 2 articles, 3 categories, 4 section, 5 favourites, 6 toolbar, 7 search */
    public int type;
    /** the HTML, with the {jsonStr} marker */
    public String data;
    public TemplateSetting setting;
    public SectionSetting sectionSetting;
    public ToolbarSetting toolbarSetting;
}
