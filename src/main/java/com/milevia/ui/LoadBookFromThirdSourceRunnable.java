/*
 * Loads a book's chapter directory and forces the chosen chapter to be fetched again from a given
 * third-party source, then hands either the text or an error to the activity. It refills the
 * activity's shared mAllChapters list without volume entries, then fills a missing chapter id or
 * name on the passed ReadBookInfo from that list before downloading. Directory and missing-id
 * failures always post a ThirdSource error runnable; download outcomes are posted only while
 * activity.isCanceled is false. The fetch calls here are synchronous, and every UI step is posted
 * with runOnUiThread.
 */
package com.milevia.ui;

import android.text.TextUtils;

import com.api.bb.BaseBook;
import com.api.client.BookContent3RdSource;
import com.api.client.ClientUserData;
import com.api.client.StaticsLogService;
import com.api.content.BookContentFetcherCollection;
import com.api.content.Chapter;
import com.api.exception.BookOffLineException;
import com.api.exception.ChapterContentSyncException;
import com.api.exception.DirectoryNotFoundException;
import com.api.exception.UIException;
import com.milevia.base.model.ReadBookInfo;

import java.io.FileNotFoundException;
import java.util.List;

class LoadBookFromThirdSourceRunnable implements Runnable {

    final XWNovelReadActivity activity;
    final ReadBookInfo info;
    final BookContent3RdSource source;

    LoadBookFromThirdSourceRunnable(XWNovelReadActivity activity, ReadBookInfo info, BookContent3RdSource source) {
        this.activity = activity;
        this.info = info;
        this.source = source;
    }

    @Override
    public void run() {
        BaseBook book = BaseBook.createFromReadInfo(info);
        try {
            // 获取目录
            List<Chapter> cs
                    = BookContentFetcherCollection.getContentFetcher(book).getDirectoryFromPrimaryCacheSync(book);
            // The clear and refill run under the list's own lock, so other code synchronized on it
            // never sees a half-rebuilt list; volumes are dropped so indexes count only chapters.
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
            // A null or volume-only directory leaves the list empty and is turned into
            // DirectoryNotFoundException, which the catch below sends down the same error path.
            if (activity.mAllChapters.isEmpty()) {
                throw new DirectoryNotFoundException("");
            }
        } catch (DirectoryNotFoundException e) {
            e.printStackTrace();
            activity.runOnUiThread(new ThirdSourceDirectoryErrorRunnable(this));
            return;
        } catch (UIException e) {
            // A UIException is only logged and the method goes on with whatever mAllChapters
            // holds, so each step below checks the list for emptiness first.
            e.printStackTrace();
        }
        // 预处理章节索引
        if (TextUtils.isEmpty(info.chapterId) && !activity.mAllChapters.isEmpty()) {
            // With no saved chapter id, the book opens at the first chapter from offset 0; for
            // example, chapters [c1, c2] give c1's id and name.
            info.chapterId = activity.mAllChapters.get(0).getId();
            info.chapterName = activity.mAllChapters.get(0).getName();
            info.readOffset = 0;
        }
        if (TextUtils.isEmpty(info.chapterName)
                && !activity.mAllChapters.isEmpty()
                && !TextUtils.isEmpty(info.chapterId)) {
            // A probe Chapter carrying only the id is matched through contains and indexOf, which
            // depend on Chapter.equals; if nothing matches, the probe itself stays in c and its
            // fields are copied back.
            Chapter c = new Chapter();
            c.setId(info.chapterId);
            try {
                if (activity.mAllChapters.contains(c)) {
                    c = activity.mAllChapters.get(activity.mAllChapters.indexOf(c));
                }
                if (c != null) {
                    info.chapterName = c.name;
                    info.chapterId = c.id;
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure during the lookup falls back to the first chapter at offset 0; the
                // enclosing condition already ensured that the list is not empty.
                info.chapterId = activity.mAllChapters.get(0).getId();
                info.chapterName = activity.mAllChapters.get(0).getName();
                info.readOffset = 0;
            }
        }
        // The id can still be empty here when the directory gave no chapters after a logged
        // UIException, or when the first chapter itself has no id.
        if (TextUtils.isEmpty(info.chapterId)) {
            activity.runOnUiThread(new ThirdSourceChapterIdErrorRunnable(this));
            return;
        }
        // 下载章节
        try {
            // 强制从网络重新加载
            BookContentFetcherCollection.getChapterContentFromNetSyncBySource(source, book, info.chapterId);
            // A canceled load posts nothing. The posted task checks isFinishing again because the
            // activity may close before it runs.
            if (!activity.isCanceled) {
                activity.runOnUiThread(() -> {
                    if (activity.isFinishing()) {
                        return;
                    }
                    activity.dismissLoading();
                    activity.handleGetText(info);
                });
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            if (!activity.isCanceled) {
                activity.runOnUiThread(new ThirdSourceFileNotFoundRunnable(this));
            }
            // Only this branch resets isCanceled, and it does so whether or not the load was
            // canceled.
            activity.isCanceled = false;
        } catch (UIException e) {
            e.printStackTrace();
            if (!activity.isCanceled) {
                activity.runOnUiThread(new ThirdSourceUiExceptionRunnable(this, e));
            }
        } catch (ChapterContentSyncException e) {
            e.printStackTrace();
            if (!activity.isCanceled) {
                activity.runOnUiThread(new ThirdSourceReportErrorRunnable(this, info));
            }
        } catch (BookOffLineException e) {
            e.printStackTrace();
            // The offline event is sent to the statistics log even when the load was canceled.
            StaticsLogService.sendLog(ClientUserData.instanceForBookOffline(e.getBookId()));
            if (!activity.isCanceled) {
                activity.runOnUiThread(new ThirdSourceOffLineRunnable(this, e, book));
            }
        }
    }
}
