/*
 * Builds the long-press menu for one shelf book from the XWorkFavBook in its Bundle and the
 * XWFrameActivity given through setFrameActivity. initData turns the favourite into a BaseBook,
 * asks the frame for its download state once, and sets the download label and action from that
 * answer. Every option first dismisses the dialog, then hands the work to the frame, the pay
 * check, the shelf sync service or a background file delete. setFrameActivity must be called
 * before the dialog builds its views, because without a frame the dialog wires no options.
 */
package com.ft.core.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.api.bb.BaseBook;
import com.api.bb.XWorkFavBook;
import com.api.content.BookContentFetcherCollection;
import com.api.content.ShelfDataSyncService;
import com.api.utils.FileHelper;
import com.download.RemoteDownloadState;
import com.milevia.ppdata.PayUtil;
import com.milevia.ui.XWFrameActivity;
import com.milevia.ui.XWNovelDetailActivity;
import com.milevia.widget.XMViewUtil;
import com.milevia.xw.ui.util.ToastUtil;
import com.wmxx.reads.R;

import java.io.File;

/**
 * What a long press on a shelf book offers: its details, caching it for offline reading (or
 * stopping that while it runs), clearing its cached chapters, and removing it from the shelf.
 */
public class FavReadsManageDialog extends BaseDialog {
    /**
     * Bundle keys written by newInstance and read back in initData.
     */
    private static final String KEY_BOOK = "book";
    private static final String KEY_NAME = "name";

    /**
     * Held only in this field, not in the Bundle, so it is gone when the dialog is recreated.
     */
    private XWFrameActivity mFrame;

    public FavReadsManageDialog() {
    }

    /**
     * bookName is the title shown; the flag is false from the shelf and changes nothing here.
     */
    public static FavReadsManageDialog newInstance(Context ctx, String bookName, boolean flag, XWorkFavBook book) {
        // Only the book and its name go into the Bundle; the flag is not stored.
        FavReadsManageDialog dialog = new FavReadsManageDialog();
        Bundle b = new Bundle();
        b.putSerializable(KEY_BOOK, book);
        b.putString(KEY_NAME, bookName);
        dialog.setParams(b);
        return dialog;
    }

    /**
     * Returns this so the call can be chained onto newInstance.
     */
    public FavReadsManageDialog setFrameActivity(XWFrameActivity frame) {
        mFrame = frame;
        return this;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.core_fav_manage_dialog;
    }

    @Override
    protected void initData(Bundle b) {
        // A missing Bundle or book gives null, and with either the book or the frame missing the
        // method returns before any listener is set.
        final XWorkFavBook fav = b == null ? null : (XWorkFavBook) b.getSerializable(KEY_BOOK);
        // After a restore the frame is not known, and the dialog offers nothing.
        if (fav == null || mFrame == null) {
            return;
        }
        XMViewUtil.setText((TextView) findViewById(R.id.txt_core_book_name), "《" + b.getString(KEY_NAME) + "》");
        // The download and cache calls take a BaseBook, so id, name, directory id and chapter
        // count are copied over from the favourite.
        final BaseBook book = new BaseBook();
        book.bookId = fav.getBookId();
        book.name = fav.getName();
        book.dirId = fav.dirId;
        book.chapterCount = fav.chapter_count;

        // Read once while the dialog is built, so the label and the action stay fixed while it is
        // open even if the download ends meanwhile.
        RemoteDownloadState state = mFrame.getDownloadState(book.getId());
        final boolean downloading = state != null && state.isDownloading();
        TextView txtDownload = (TextView) findViewById(R.id.txt_core_download);
        txtDownload.setText(downloading ? R.string.core_fav_stop_download : R.string.core_fav_download);

        findViewById(R.id.txt_core_detail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                mFrame.startActivity(XWNovelDetailActivity.Instance(mFrame.getApplicationContext(), fav));
            }
        });
        txtDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // Three outcomes: a running download is cancelled; otherwise a paid book starts
                // downloading with a toast; otherwise the VIP upgrade dialog opens instead.
                if (downloading) {
                    mFrame.deleteDownloadTask(book.getId());
                } else if (PayUtil.isPayed(book.getId())) {
                    mFrame.startDownloadBook(book);
                    ToastUtil.showToast(getString(R.string.core_fav_download_started));
                } else {
                    XWFrameActivity.doShowUpgradeVIPDialog(mFrame);
                }
            }
        });
        findViewById(R.id.txt_core_clear_cache).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // The folder delete runs off the main thread, since a book's cache can hold many
                // chapter files.
                mFrame.runOnBackgroundThread(new Runnable() {
                    @Override
                    public void run() {
                        // 章节与目录缓存都在书的缓存目录下，删除后阅读时重新获取
                        FileHelper.deleteDir(new File(BookContentFetcherCollection.getCacheRootPath(book)));
                    }
                });
                // The toast is shown at once, not after the background delete has finished.
                ToastUtil.showToast(getString(R.string.core_fav_cache_cleared));
            }
        });
        findViewById(R.id.txt_core_remove).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // The book is removed through the shelf sync service and the success toast follows
                // right away, with no result checked.
                ShelfDataSyncService.deleteBook(fav);
                ToastUtil.showToast("《" + fav.getName() + "》" + "从书架移除成功");
            }
        });
        findViewById(R.id.txt_core_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
