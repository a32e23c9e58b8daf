package com.api.bb;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A tale channel: its name and the tags whose tales it lists. Stored through Gson as a list.
 */
public class CategoryTag implements Serializable {
    public String name;
    public List<String> tagList = new ArrayList<>();

    public CategoryTag(String name) {
        this.name = name;
    }
}
