package com.garlalix.defaultapp.json.dto;

import java.util.List;

/**
 * Page context "categoryIDInfo" (read with Gson): the categories whose articles one swipe
 * sequence shows, with the key that filters out duplicates and the sorting of the merged list.
 */
public class SwipeCategoryInfo {

    public List<String> categoryIdArray;

    public String duplicateFilterKey;

    public String sortingKey;

    /** "string" or null: compare as text, otherwise as numbers */
    public String sortingKeyType;

    /** "desc" or anything else for ascending */
    public String sortingOrder;
}
