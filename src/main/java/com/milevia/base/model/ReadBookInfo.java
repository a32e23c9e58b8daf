/*
 * Holds what the reader needs to open a book. A catalogue BBNovel gives the book from its start; a
 * shelf XWorkFavBook gives its last read chapter and offset. BookView reads chapterId to find the
 * cached chapter and rewrites readOffset on every page change. Clone therefore gives a snapshot
 * that those writes leave alone.
 */
package com.milevia.base.model;

import com.api.bb.BBNovel;
import com.api.bb.XWorkFavBook;

import java.io.Serializable;

/**
 * The book being read and the place in it: the reader's start extra and saved state.
 */
public class ReadBookInfo implements Serializable {
    public String book_id;
    public String name;
    public String author;
    public String brief;
    public String cover;
    public String category;
    public String downloadUrl;
    public String dirId;
    public int chapter_count;
    public int words;
    public boolean isFinished;
    /**
     * These default to "" rather than null, so a BBNovel-built instance has no chapter yet. The
     * XWorkFavBook constructor overwrites them with whatever the shelf row holds.
     */
    public String chapterId = "";
    public String chapterName = "";
    /** Same unit as BookView.getOffset(). */
    public int readOffset;
    /**
     * Only Clone copies this; neither constructor sets it.
     */
    public String firstLine;
    public long lastReadTime;
    public long lastUpdateTime;

    /**
     * Used by Clone, which sets every field itself.
     */
    private ReadBookInfo() {
    }

    /** The book from its start: no chapter yet, offset 0. */
    public ReadBookInfo(BBNovel book) {
        book_id = book.id;
        name = book.title;
        author = book.author;
        brief = book.brief;
        cover = book.cover;
        category = book.category;
        downloadUrl = book.downloadUrl;
        dirId = book.dirId;
        chapter_count = book.chapter_count;
        words = book.words;
        isFinished = book.isFinished;
        lastUpdateTime = book.lastUpdateTime;
    }

    /** A shelf book, at the chapter and offset it was last read. */
    public ReadBookInfo(XWorkFavBook book) {
        book_id = book.getBookId();
        name = book.getName();
        author = book.getAuthorName();
        brief = book.getBrief();
        cover = book.getCover();
        category = book.category;
        downloadUrl = book.downloadUrl;
        dirId = book.dirId;
        chapter_count = book.chapter_count;
        words = book.getWords();
        isFinished = book.isFinished;
        chapterId = book.getLastReadChapterId();
        chapterName = book.getLastReadChapterName();
        readOffset = book.getReadOffset();
        lastReadTime = book.getLastReadTime();
        // The shelf getter returns a boxed Long that may be null. Null is mapped to 0 instead of
        // failing on unboxing.
        lastUpdateTime = book.getLastUpdateTime() != null ? book.getLastUpdateTime() : 0L;
    }

    public String getId() {
        return book_id;
    }

    /** An independent copy, field by field. */
    public static ReadBookInfo Clone(ReadBookInfo o) {
        // Every field is a String or a primitive. A field-by-field copy therefore fully detaches
        // the two: a later readOffset change on one leaves the other as it was.
        ReadBookInfo c = new ReadBookInfo();
        c.book_id = o.book_id;
        c.name = o.name;
        c.author = o.author;
        c.brief = o.brief;
        c.cover = o.cover;
        c.category = o.category;
        c.downloadUrl = o.downloadUrl;
        c.dirId = o.dirId;
        c.chapter_count = o.chapter_count;
        c.words = o.words;
        c.isFinished = o.isFinished;
        c.chapterId = o.chapterId;
        c.chapterName = o.chapterName;
        c.readOffset = o.readOffset;
        c.firstLine = o.firstLine;
        c.lastReadTime = o.lastReadTime;
        c.lastUpdateTime = o.lastUpdateTime;
        return c;
    }
}
