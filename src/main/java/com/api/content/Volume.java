/*
 * Holds a volume's id, name and chapters, set only through setters; nothing shown here reads them
 * back.
 */
package com.api.content;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** A named group of chapters in a JSON directory. */
public class Volume implements Serializable {
    private String id;
    private String name;
    private List<Chapter> chapters = new ArrayList<>();

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Keeps the caller's list itself, not a copy; null replaces the empty default.
     */
    public void setChapters(List<Chapter> chapters) {
        this.chapters = chapters;
    }
}
