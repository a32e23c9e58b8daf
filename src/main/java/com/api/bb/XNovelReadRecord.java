/*
 * Stores a reading-history entry for one book as an ORMLite row in table xw_readed, keyed by
 * bookId. createFromReadInfo copies a ReadBookInfo snapshot into a new record, and the chainable
 * setters adjust the last-read time and first line afterward. Equality and hashing ignore the case
 * of the book id, and getReadTime exposes lastReadTime through IReaded.
 */
package com.api.bb;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.milevia.base.model.ReadBookInfo;

import java.io.Serializable;
import java.util.Locale;

@DatabaseTable(tableName = "xw_readed")
public class XNovelReadRecord implements IReaded, Serializable {
    /**
     * Primary key of the table; it starts as the empty string rather than null.
     */
    @DatabaseField(id = true)
    public String bookId = "";

    @DatabaseField
    public String name;
    @DatabaseField
    public String author;
    @DatabaseField
    public String category;
    @DatabaseField
    public String dirId;
    @DatabaseField
    public String cover;
    @DatabaseField
    public int chapter_count;
    @DatabaseField
    public String brief;
    @DatabaseField
    public boolean isFinished = true;
    @DatabaseField
    public int offset = 0;
    @DatabaseField
    public String downloadUrl;
    @DatabaseField
    public int words;
    @DatabaseField
    public String tagList;
    /**
     * Private and set only by createFromReadInfo; read it through getLastReadChapterId.
     */
    @DatabaseField
    private String mLastReadChapterId;
    @DatabaseField
    private long lastReadTime;
    @DatabaseField
    private String firstLine;

    public String getLastReadChapterId() {
        return mLastReadChapterId;
    }

    @Override
    public boolean equals(Object obj) {
        // A record whose bookId is null equals only itself, because the id check below fails for
        // any other object; ids "AB1" and "ab1" compare equal.
        if (obj == this) return true;
        if (obj == null) return false;
        if (obj instanceof XNovelReadRecord) {
            XNovelReadRecord anotherBook = (XNovelReadRecord) obj;
            return bookId != null && bookId.equalsIgnoreCase(anotherBook.bookId);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Case-folded like equals(), so records that are equal hash alike.
        return bookId != null ? bookId.toLowerCase(Locale.ROOT).hashCode() : 0;
    }

    /**
     * Copies the snapshot field by field; category and tagList are not copied and stay null.
     */
    public static XNovelReadRecord createFromReadInfo(ReadBookInfo info) {
        XNovelReadRecord record = new XNovelReadRecord();
        record.chapter_count = info.chapter_count;
        record.dirId = info.dirId;
        record.bookId = info.book_id;
        record.author = info.author;
        record.brief = info.brief;
        record.cover = info.cover;
        record.mLastReadChapterId = info.chapterId;
        record.name = info.name;
        record.words = info.words;
        // The source's readOffset is stored in this record's offset column.
        record.offset = info.readOffset;
        record.lastReadTime = info.lastReadTime;
        record.firstLine = info.firstLine;
        record.downloadUrl = info.downloadUrl;
        record.isFinished = info.isFinished;
        return record;
    }

    public long getLastReadTime() {
        return lastReadTime;
    }

    /**
     * Returns this so calls can be chained, as in setLastReadTime(t).setFirstLine(s).
     */
    public XNovelReadRecord setLastReadTime(long lastReadTime) {
        this.lastReadTime = lastReadTime;
        return this;
    }

    public String getFirstLine() {
        return firstLine;
    }

    public XNovelReadRecord setFirstLine(String firstLine) {
        this.firstLine = firstLine;
        return this;
    }

    /**
     * Gives the same value as getLastReadTime, exposed through IReaded.
     */
    @Override
    public long getReadTime() {
        return lastReadTime;
    }
}
