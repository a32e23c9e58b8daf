/*
 * Opens a book for reading. It refreshes the book's local cache record, loads the chapter
 * directory into the activity's shared mAllChapters, settles which chapter to open, makes sure
 * that chapter's content is cached, then hands off to the activity on the UI thread. The passed
 * info becomes activity.readingBookInfo first, and every later chapter id, name and offset fix is
 * written through that field. Directory and missing-id failures always post an error runnable;
 * download outcomes are posted only while activity.isCanceled is false.
 */
package com.milevia.ui;

import android.text.TextUtils;

import com.api.bb.BBNovel;
import com.api.bb.BaseBook;
import com.api.client.ClientUserData;
import com.api.client.StaticsLogService;
import com.api.content.BaseBookContentFetcher;
import com.api.content.BookContentFetcherCollection;
import com.api.content.Chapter;
import com.api.exception.BookOffLineException;
import com.api.exception.ChapterContentSyncException;
import com.api.exception.DirectoryNotFoundException;
import com.api.exception.UIException;
import com.milevia.base.model.ReadBookInfo;

import java.io.FileNotFoundException;
import java.util.List;

class LoadBookRunnable implements Runnable {

    final XWNovelReadActivity activity;
    final ReadBookInfo info;

    LoadBookRunnable(XWNovelReadActivity activity, ReadBookInfo info) {
        this.activity = activity;
        this.info = info;
    }

    @Override
    public void run() {
        BaseBook book = BaseBook.createFromReadInfo(info);
        BaseBookContentFetcher contentFetcher = BookContentFetcherCollection.getContentFetcher(book);
        BBNovel cacheBook = XApp.getInstance().getDBHelper().getCacheBook(info.getId());
        // When the book is in the cache DB and has a content fetcher, a book flagged as updated
        // but not finished has its cache directory cleared before the record is handled.
        if (cacheBook != null && contentFetcher != null) {
            if (cacheBook.isUpdate() && !cacheBook.isFinished) {
                contentFetcher.clearCacheDir(book);
            }
            // The flag is reset on this in-memory copy before it is handed to
            // SyncCacheBookRunnable, so the background save writes the reset flag.
            cacheBook.resetUpdateFlag();
            activity.runOnBackgroundThread(new SyncCacheBookRunnable(this, cacheBook));
        }
        // This is set before any error path can run, because LoadBookReportErrorRunnable and the
        // success task read readingBookInfo rather than info.
        activity.readingBookInfo = info;
        // A second BaseBook built from the same info is used for the directory and content calls;
        // the first one serves only the cache-record step.
        BaseBook contentBook = BaseBook.createFromReadInfo(info);
        try {
            // 获取目录
            List<Chapter> cs
                    = BookContentFetcherCollection.getContentFetcher(contentBook).getDirectoryFromPrimaryCacheSync(contentBook);
            // The list is cleared and refilled under its own lock, leaving out volume entries so
            // that list indexes count only chapters.
            synchronized (activity.mAllChapters) {
                activity.mAllChapters.clear();
                if (cs != null) {
                    for (Chapter c : cs) {
                        if (!c.isVolume()) {
                            activity.mAllChapters.add(c);
                        }
                    }
                }
            }
            // A null or volume-only directory becomes DirectoryNotFoundException, which is caught
            // just below and reported through LoadBookDirectoryErrorRunnable.
            if (activity.mAllChapters.isEmpty()) {
                throw new DirectoryNotFoundException("");
            }
        } catch (DirectoryNotFoundException e) {
            e.printStackTrace();
            activity.runOnUiThread(new LoadBookDirectoryErrorRunnable(this));
            return;
        } catch (UIException e) {
            // A UIException is only logged; the steps below check mAllChapters for emptiness
            // before using it.
            e.printStackTrace();
        }
        // 预处理章节索引
        if (TextUtils.isEmpty(activity.readingBookInfo.chapterId) && !activity.mAllChapters.isEmpty()) {
            // With no saved chapter id, reading starts at the first chapter from offset 0; for
            // example, chapters [c1, c2] give c1.
            activity.readingBookInfo.chapterId = activity.mAllChapters.get(0).getId();
            activity.readingBookInfo.chapterName = activity.mAllChapters.get(0).getName();
            activity.readingBookInfo.readOffset = 0;
        }
        if (TextUtils.isEmpty(activity.readingBookInfo.chapterName)
                && !activity.mAllChapters.isEmpty()
                && !TextUtils.isEmpty(activity.readingBookInfo.chapterId)) {
            // A probe that carries only the id is matched through Chapter.equals; if nothing
            // matches, the probe stays in c and its fields are copied back.
            Chapter c = new Chapter();
            c.setId(activity.readingBookInfo.chapterId);
            try {
                if (activity.mAllChapters.contains(c)) {
                    c = activity.mAllChapters.get(activity.mAllChapters.indexOf(c));
                }
                if (c != null) {
                    activity.readingBookInfo.chapterName = c.name;
                    activity.readingBookInfo.chapterId = c.id;
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure during the lookup falls back to the first chapter at offset 0; the
                // list is known to be non-empty here.
                activity.readingBookInfo.chapterId = activity.mAllChapters.get(0).getId();
                activity.readingBookInfo.chapterName = activity.mAllChapters.get(0).getName();
                activity.readingBookInfo.readOffset = 0;
            }
        }
        // The id is still empty if the directory yielded nothing after a logged UIException, or if
        // the first chapter has no id.
        if (TextUtils.isEmpty(activity.readingBookInfo.chapterId)) {
            activity.runOnUiThread(new LoadBookChapterIdErrorRunnable(this));
            return;
        }
        // 下载章节
        try {
            // The network is contacted only when the chapter is not already cached, so a cached
            // chapter opens without a download.
            if (!BookContentFetcherCollection.hasCached(
                    contentBook,
                    activity.readingBookInfo.chapterId)) {
                BookContentFetcherCollection.getChapterContentFromNetSync(contentBook, activity.readingBookInfo.chapterId);
            }
            if (!activity.isCanceled) {
                // This task dismisses loading before it checks isFinishing, so the indicator is
                // hidden even while the activity is closing.
                activity.runOnUiThread(() -> {
                    activity.dismissLoading();
                    if (activity.isFinishing()) {
                        return;
                    }
                    activity.handleGetText(activity.readingBookInfo);
                });
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            if (!activity.isCanceled) {
                activity.runOnUiThread(new LoadBookFileNotFoundRunnable(this));
            }
            // Only this branch clears isCanceled, and it does so whether or not the load was
            // canceled.
            activity.isCanceled = false;
        } catch (UIException e) {
            e.printStackTrace();
            if (!activity.isCanceled) {
                activity.runOnUiThread(new LoadBookUiExceptionRunnable(this, e));
            }
        } catch (ChapterContentSyncException e) {
            e.printStackTrace();
            if (!activity.isCanceled) {
                activity.runOnUiThread(new LoadBookReportErrorRunnable(this));
            }
        } catch (BookOffLineException e) {
            e.printStackTrace();
            // The offline event is logged even when the load was canceled.
            StaticsLogService.sendLog(ClientUserData.instanceForBookOffline(e.getBookId()));
            if (!activity.isCanceled) {
                activity.runOnUiThread(new LoadBookOffLineRunnable(this, e, contentBook));
            }
        }
    }
}
