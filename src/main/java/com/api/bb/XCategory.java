/*
 * Category record with a source type, name and order whose entries arrive as JSON strings in
 * categoryList and become BBCategoryItem objects only after load() runs.
 */
package com.api.bb;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class XCategory implements Serializable {
    public int source_type;
    public String name;

    public int order;
    private List<String> categoryList = new ArrayList<>();
    private List<BBCategoryItem> dataList = new ArrayList<>();
    public boolean offLine;

    public XCategory() {
    }

    public XCategory(int source_type, String name) {
        this.source_type = source_type;
        this.name = name;
    }

    /**
     * Parses each pending string into dataList and then empties categoryList, under this object's
     * lock, so a second call adds nothing unless categoryList was refilled.
     */
    public void load() {
        synchronized (this) {
            Gson gson = new Gson();
            for (String it : categoryList) {
                dataList.add(gson.fromJson(it, BBCategoryItem.class));
            }
            categoryList.clear();
        }
    }

    /**
     * Returns the live list itself, which stays empty until load() has run.
     */
    public List<BBCategoryItem> getData() {
        return dataList;
    }


}
