package com.milevia.store;

/**
 * A site tile of the category page: its name, background drawable and source type.
 */
public class WMSite {
    public int coverId;
    public String name;
    public int srcType;
}
