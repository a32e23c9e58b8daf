/*
 * A reader row of type 4 holding tags; a null list becomes an empty one.
 */
package com.milevia.bean;

import java.util.ArrayList;
import java.util.List;

public class TagListNode extends BaseNode {
    public List<String> tagList;

    public TagListNode(List<String> tagList) {
        this.type = 4;
        this.tagList = tagList != null ? tagList : new ArrayList<String>();
    }
}
