/*
 * A reader row of type 2 holding the title, author and publish date exactly as given, nulls
 * included.
 */
package com.milevia.bean;

public class TitleNode extends BaseNode {
    public String title;
    public String author;
    public String publishDate;

    public TitleNode(String title, String author, String publishDate) {
        this.type = 2;
        this.title = title;
        this.author = author;
        this.publishDate = publishDate;
    }
}
