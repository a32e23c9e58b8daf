/*
 * An ORMLite row of table wm_bookmark. BookView.addBookMark fills every field but id from the open
 * book and the current page. BookView.bookMarksOnPage then matches rows to a page by chapterId and
 * offset.
 */
package com.milevia.base.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * One saved reading position. XWorksDBHelper keeps the rows and queries them by bookId,
 * chapterId, offset and time.
 */
@DatabaseTable(tableName = "wm_bookmark")
public class BookMarkInfo implements Serializable {
    /**
     * ORMLite assigns the id on insert, so callers leave it unset.
     */
    @DatabaseField(generatedId = true)
    private long id;
    @DatabaseField(index = true)
    private String bookId;
    @DatabaseField
    private String chapterId;
    /**
     * A char index into the chapter text as shown, in the same unit as BookView.getOffset(). It is
     * taken from the first char of the marked page.
     */
    @DatabaseField
    private int offset;
    @DatabaseField
    public String dirId;
    @DatabaseField
    private String chapterName;
    @DatabaseField
    private int chapter_count;
    /**
     * The trimmed text of the page's first line when the mark was saved.
     */
    @DatabaseField
    private String firstLine;
    /**
     * Milliseconds since the epoch, set from System.currentTimeMillis() by addBookMark.
     */
    @DatabaseField
    private long time;

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public String getChapterId() {
        return chapterId;
    }

    public void setChapterId(String chapterId) {
        this.chapterId = chapterId;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public String getChapterName() {
        return chapterName;
    }

    public void setChapterName(String chapterName) {
        this.chapterName = chapterName;
    }

    public int getChapter_count() {
        return chapter_count;
    }

    public void setChapter_count(int chapter_count) {
        this.chapter_count = chapter_count;
    }

    public String getFirstLine() {
        return firstLine;
    }

    public void setFirstLine(String firstLine) {
        this.firstLine = firstLine;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
