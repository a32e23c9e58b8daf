package com.milevia.bean;

/**
 * A body row: for type 0 uri holds the text, for 1 and 5 the image URL with its size w x h.
 */
public class CommonNode extends BaseNode {
    public String uri;
    public int w;
    public int h;
}
