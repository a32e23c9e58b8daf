/*
 * Holds a tale's header as a history row whose id is the primary key, so saving the same tale
 * again replaces its row instead of adding one. copyFrom fills the header from a BBTale, and
 * BBTale.createFromRecord builds a BBTale back from a record.
 */
package com.milevia.bean;

import com.api.bb.IReaded;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.List;

/**
 * A read tale in the local history (xw_tale_record): the tale's header and when it was read. It
 * carries no body, so the reader loads that from the cache or from Bmob.
 */
@DatabaseTable(tableName = "xw_tale_record")
public class BBTaleRecord implements INodeableRead, IReaded {
    @DatabaseField(id = true)
    public String id;
    @DatabaseField
    public String title;
    @DatabaseField
    public String author;
    @DatabaseField
    public String publishDate;
    @DatabaseField
    public String coverUrl;
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public ArrayList<String> tagList = new ArrayList<>();
    /**
     * copyFrom leaves this untouched, so whoever records a reading sets it before saving.
     */
    @DatabaseField
    public long readTime;

    public BBTaleRecord() {
    }

    /**
     * Copies the header fields only; if tale.tagList is null, the record keeps its current list,
     * which starts empty.
     */
    public void copyFrom(BBTale tale) {
        id = tale.id;
        title = tale.title;
        author = tale.author;
        publishDate = tale.publishDate;
        coverUrl = tale.coverUrl;
        if (tale.tagList != null) {
            // A new list, so later edits to the tale's tags do not change this record.
            tagList = new ArrayList<>(tale.tagList);
        }
    }

    @Override
    public long getReadTime() {
        return readTime;
    }

    @Override
    public List<CommonNode> getContent() {
        // Returns null, not an empty list, so BBTale.loaded-style checks must handle null.
        return null;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getAuthor() {
        return author;
    }

    @Override
    public String getPublishDate() {
        return publishDate;
    }

    @Override
    public List<String> getTagList() {
        return tagList;
    }
}
