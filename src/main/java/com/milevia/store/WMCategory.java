package com.milevia.store;

/**
 * A category tile: the title shown, the category name the source lists books under, and the
 * cover drawable.
 */
public class WMCategory {
    public int srcType;
    public String title;
    public String categoryName;
    public int cover;

    public WMCategory(int srcType, String title, int coverRes) {
        this(srcType, title, title, coverRes);
    }

    public WMCategory(int srcType, String title, String categoryName, int coverRes) {
        this.srcType = srcType;
        this.title = title;
        this.categoryName = categoryName;
        this.cover = coverRes;
    }
}
