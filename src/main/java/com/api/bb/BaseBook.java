package com.api.bb;

import com.milevia.base.model.ReadBookInfo;

import java.io.Serializable;

/**
 * The light handle of a book that the content fetchers and the download service work with: the
 * prefixed id picks the fetcher, dirId and chapterCount are the metadata page-count sites need.
 */
public class BaseBook implements Serializable {
    /** The full prefixed id, e.g. "3__/123/". */
    public String bookId;
    public String dirId;
    public String name;
    public int chapterCount;

    public String getId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public String getDirId() {
        return dirId;
    }

    public String getName() {
        return name;
    }

    public int getChapterCount() {
        return chapterCount;
    }

    public static BaseBook createFromReadInfo(ReadBookInfo info) {
        BaseBook book = new BaseBook();
        book.bookId = info.book_id;
        book.dirId = info.dirId;
        book.name = info.name;
        book.chapterCount = info.chapter_count;
        return book;
    }

    public static BaseBook createBaseBook(BBNovel novel) {
        BaseBook book = new BaseBook();
        book.bookId = novel.id;
        book.dirId = novel.dirId;
        book.name = novel.title;
        book.chapterCount = novel.chapter_count;
        return book;
    }

    /** Books are the same book when their ids are equal. */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof BaseBook)) {
            return false;
        }
        BaseBook b = (BaseBook) o;
        return bookId != null ? bookId.equals(b.bookId) : b.bookId == null;
    }

    @Override
    public int hashCode() {
        return bookId != null ? bookId.hashCode() : 0;
    }
}
