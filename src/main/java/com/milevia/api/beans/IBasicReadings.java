package com.milevia.api.beans;

/** What the shelf shows and sorts an item by. */
public interface IBasicReadings {
    String getName();

    String getCover();

    int getCoverResourceId();

    String getBrief();

    long getDate();

    int getSort();

    String getPinYinHeadChar();
}
