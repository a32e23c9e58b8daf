/*
 * Runs the novel reading screen: it takes a ReadBookInfo from the launch intent or from saved
 * state, makes sure the book's metadata is known, and then opens the current chapter in a
 * BookView. When the metadata is missing, doOpenBook fetches it from the book's content fetcher or
 * from a Bmob table. Each path copies dirId, chapter_count and name into readingBookInfo before
 * openChapterBook starts the background LoadBookRunnable. Chapter flips, bookmark jumps and source
 * changes download missing chapter text on a worker thread, then hand a ReadBookInfo to
 * handleGetText on the UI thread. Loads share several pieces of state: readingBookInfo holds the
 * current position, isCanceled is set when the user cancels a loading dialog, isOpenChapterOk
 * records a successful open, and the static flipChapterFlag blocks overlapping chapter flips. The
 * activity also handles banner and interstitial ads, the wake lock, the saved flip type for
 * auto-read, and the add-to-shelf prompt shown on close.
 */
package com.milevia.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.QueryListener;

import com.api.BookContentTipDialogUtil;
import com.api.bb.BBNovel;
import com.api.bb.BaseBook;
import com.api.bb.UserAppState;
import com.api.bb.XNovelReadRecord;
import com.api.bb.XWorkFavBook;
import com.api.client.BookContent3RdSource;
import com.api.client.ClientUserData;
import com.api.client.StaticsLogService;
import com.api.content.BaseBookContentFetcher;
import com.api.content.BookContentFetcherCollection;
import com.api.content.Chapter;
import com.api.content.ShelfDataSyncService;
import com.api.exception.BookOffLineException;
import com.api.exception.ChapterContentSyncException;
import com.api.exception.UIException;
import com.download.LocalDownloadManagerService;
import com.download.RemoteDownloadState;
import com.ft.core.XMessage;
import com.ft.core.activity.BaseAppCompatActivity;
import com.ft.core.dialog.ChangeSourceDialog;
import com.ft.core.dialog.ConfirmDialog;
import com.google.android.gms.ads.MobileAds;
import com.google.gson.Gson;
import com.milevia.base.Tools;
import com.milevia.base.model.BookMarkInfo;
import com.milevia.base.model.ReadBookInfo;
import com.milevia.base.model.setting.FlipType;
import com.milevia.base.model.setting.SettingInfoV1;
import com.milevia.base.view.BookView;
import com.milevia.firebase.AccountSyncService;
import com.milevia.ppdata.PayUtil;
import com.milevia.reader.kikat.StatusBarCompat;
import com.milevia.widget.XMViewUtil;
import com.milevia.xw.ui.util.ToastUtil;
import com.milevia.xw.ui.view.readmenu.ReadContextMenu;
import com.milevia.xw.ui.view.readmenu.ReadThemeName;
import com.umeng.analytics.MobclickAgent;
import com.wmxx.reads.R;

import java.io.FileNotFoundException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.mx.ad.InterAdCallBack;
import org.mx.ad.XFBanner;

import xiaofei.library.hermeseventbus.HermesEventBus;

/**
 * Also receives download progress callbacks from LocalDownloadManagerService. It registers for
 * them in onCreate and unregisters in onDestroy, and it only forwards events for the book being
 * read.
 */
public class XWNovelReadActivity extends BaseAppCompatActivity implements LocalDownloadManagerService.LocalDownloadCallBack {
  /**
   * Kinds of open failure passed to showOpenReadContentErrorTipDialog; only Type_USER_CANCEL
   * changes that dialog's text and buttons. toString gives the numeric code as a string, so
   * TYPE_NOT_DIR prints as "2".
   */
  public enum OpenErrorType {
    Type_Unkown(0), Type_USER_CANCEL(1), TYPE_NOT_DIR(2), TYPE_NOT_CONTENT(3);
    private int mType = 0;

    private OpenErrorType(int mType) {
      this.mType = mType;
    }

    @Override
    public String toString() {
      return "" + this.mType;
    }

    public int getType() {
      return mType;
    }
  }

  /**
   * Both the launch intent extra and the saved-instance bundle use this key, so receiveMessage and
   * onRestore read the same Serializable ReadBookInfo.
   */
  private static final String READ_START_KEY = "ft_read_start_key";
  private BookView bookView = null;
  /**
   * Passed to BookView each time content is opened; previousChapter stores its argument here and
   * nextChapter clears it.
   */
  private boolean isReachedEnd = false;
  /**
   * Overwritten from the app setting in initSetting; keeps 3 if reading the setting throws.
   */
  private int customTotalCacheNum = 3;
  private int cacheNumber = 1;
  /**
   * Screen density, read once in onCreate.
   */
  private float scale = 0;

  /**
   * Replaced whenever setKeepScreenOn runs, released in onPause, acquired again in onResume and
   * dropped for good in onDestroy.
   */
  private PowerManager.WakeLock mWakeLock = null;
  /**
   * Set by onNewIntent so that the next onResume shows the banner again for the newly opened book.
   */
  private boolean resetBannerViewFlag = false;

  /**
   * Chapter directory of the open book; its order defines which chapter counts as next or
   * previous, and it is package-visible so the loader runnable can fill it.
   */
  List<Chapter> mAllChapters = new ArrayList<>();
  /**
   * Current book and reading position. doOpenBook assigns it before any loading starts, and
   * handleGetText replaces it whenever new content is shown.
   */
  ReadBookInfo readingBookInfo;

  private String content = "";
  private SettingInfoV1 setting = null;

  @Override
  protected boolean isBaseFeatureEnabled() {
    return false;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    try {
      // A failing ad SDK start is only printed, so the reader still opens without ads.
      MobileAds.initialize(this, getResources().getString(R.string.ft_ad_app_id));
    } catch (Exception e) {
      e.printStackTrace();
    }
    // Download callbacks may arrive from now on; the handlers check isFinishing and a null
    // contextMenu because the menu is only found a few lines later.
    LocalDownloadManagerService.register(this);
    scale = getResources().getDisplayMetrics().density;

    // Applies fullscreen, brightness and the wake lock before the layout is inflated.
    initSetting(true);
    setContentView(R.layout.fr_read_main);
    StatusBarCompat.compat(this, Color.BLACK);
    contextMenu = findViewById(R.id.ft_read_main_menu);
    // The menu needs the activity reference before it can show book or download state.
    contextMenu.init(this);
    FrameLayout f_container = findViewById(R.id.f_container);
    // vAdRoot must be looked up before initAdmobAD, which sets its visibility and layout listener.
    vAdRoot = findViewById(R.id.ad_container);
    initAdmobAD();
    // 创建阅读页面
    bookView = new BookView(this);
    // Inserted at index 0 so the menu and ad views already in the container draw on top of the
    // page.
    f_container.addView(bookView, 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

    // 获取intent参数，启动阅读
    handleReadBookAction(savedInstanceState);
  }

  /**
   * Set to true by doCancelReadLoading. Background loaders check it to drop their result, and each
   * new load resets it to false before showing its loading dialog.
   */
  boolean isCanceled = false;

  @Override
  public void onDownloadStateChanged(final String bookId, final int done, final int total) {
    // Download callbacks may come from a worker thread, so UI updates are posted to the main
    // thread.
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // Progress is shown only inside the context menu, so events are ignored while the menu is
        // hidden or the activity is closing.
        if (isFinishing() || contextMenu == null || !contextMenu.isShowing()) {
          return;
        }
        // Events for other books being downloaded at the same time are ignored.
        if (readingBookInfo != null && readingBookInfo.book_id != null && readingBookInfo.book_id.equals(bookId)) {
          contextMenu.updateBookDownloadStateUI(done, total);
        }
      }
    });
  }

  @Override
  public void onDownloadStateFinished(final String bookId, final boolean allFinished) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (isFinishing() || contextMenu == null || !contextMenu.isShowing()) {
          return;
        }
        if (readingBookInfo != null && readingBookInfo.book_id != null && readingBookInfo.book_id.equals(bookId)) {
          contextMenu.updateBookDownloadFinishedUI();
        }
      }
    });
  }

  @Override
  public void onDownloadDeleted(final String bookId) {
    // A deleted download resets the menu the same way a finished one does, through
    // updateBookDownloadFinishedUI.
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (isFinishing() || contextMenu == null || !contextMenu.isShowing()) {
          return;
        }
        if (readingBookInfo != null && readingBookInfo.book_id != null && readingBookInfo.book_id.equals(bookId)) {
          contextMenu.updateBookDownloadFinishedUI();
        }
      }
    });
  }

  /**
   * 主界面打开过程中，当新的阅读吧时候，会调用该方法
   */
  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // setIntent is needed because receiveMessage reads getIntent(); without it the previous book's
    // extra would be opened again.
    setIntent(intent);
    resetBannerViewFlag = true;
    // Passing null forces the intent path rather than a restore.
    handleReadBookAction(null);
  }

  /**
   * 获取intent参数，启动阅读
   *
   * @param savedInstanceState
   */
  private void handleReadBookAction(Bundle savedInstanceState) {
    // A fresh launch or new intent reads the intent extra; a recreated activity reads the bundle
    // instead.
    if (savedInstanceState == null) {
      this.receiveMessage();
    } else {
      this.onRestore(savedInstanceState);
    }
  }

  // 保存状态
  @Override
  protected void onSaveInstanceState(Bundle bundle) {
    try {
      // Stores BookView's live offset so the restored activity reopens at the same place; if
      // readingBookInfo or bookView is null the exception is swallowed and nothing is saved.
      readingBookInfo.readOffset = bookView.getOffset();
      bundle.putSerializable(READ_START_KEY, readingBookInfo);
    } catch (Exception e) {
      e.printStackTrace();
    }
    super.onSaveInstanceState(bundle);
  }

  private void receiveMessage() {
    try {
      // A missing extra casts to null, and doOpenBook returns at once on null without showing
      // anything.
      doOpenBook((ReadBookInfo) getIntent().getSerializableExtra(READ_START_KEY));
    } catch (Exception e) {
      e.printStackTrace();
      // Only unexpected errors during the open reach this analytics event.
      MobclickAgent.onEvent(getApplicationContext(), "evt_read_unknown_error");
    }
  }

  // 启动后，如果是通过实例启动，实例为空
  private void onRestore(Bundle savedInstanceState) {
    if (savedInstanceState != null) {
      try {
        doOpenBook((ReadBookInfo) savedInstanceState.getSerializable(READ_START_KEY));
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  @Override
  public void onResume() {
    // The flag makes this a one-shot re-show after onNewIntent.
    if (resetBannerViewFlag) {
      resetBannerViewFlag = false;
      showBannerAdView();
    }
    if (null != mAdView) mAdView.onResume();
    // Takes back the lock released in onPause; setKeepScreenOn decides whether it is a
    // bright-screen or a partial lock.
    if (mWakeLock != null && !mWakeLock.isHeld()) mWakeLock.acquire();
    // Auto-read was paused in onPause, so it continues here.
    if(null != bookView && bookView.isAutoReadMode()){
      bookView.resumeAutoReading();
    }
    super.onResume();
  }

  /**
   * Looks up the book by id in the given Bmob table, trying the network first and the cache
   * second. Only the first result row is parsed with Gson. On success the book is stamped, its
   * update flag is reset, it is written to the local DB on a worker thread, and its directory data
   * is copied into readingBookInfo before openChapterBook. Any error, empty result or parse
   * failure ends in a TYPE_NOT_CONTENT dialog.
   */
  private void loadBookFromBmobStep2(final String bookTableName) {
    BmobQuery<BBNovel> query = new BmobQuery<>(bookTableName);
    query.addWhereEqualTo("id", readingBookInfo.book_id);
    query.setCachePolicy(BmobQuery.CachePolicy.NETWORK_ELSE_CACHE);// 先从网络获取数据，如果失败，再从缓存获取。
    query.findObjectsByTable(new QueryListener<JSONArray>() {
      @Override
      public void done(final JSONArray results, final BmobException e) {
        // The listener may run off the main thread, so all handling is posted to the UI thread and
        // dropped if the activity is finishing.
        XWNovelReadActivity.this.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            if (isFinishing()) {
              return;
            }
            if (e == null && results != null && results.length() > 0) {
              dismissLoading();
              BBNovel book = null;

              try {
                // Both catch blocks leave book null, which leads to the no-content dialog below.
                book = new Gson().fromJson(results.getJSONObject(0).toString(), BBNovel.class);
              } catch (JSONException e1) {
                e1.printStackTrace();
              } catch (Exception e1) {
                e1.printStackTrace();
              }
              if (book != null) {
                book.lastCacheTime = System.currentTimeMillis();
                book.resetUpdateFlag();
                final BBNovel book1 = book;
                // The DB write runs on a worker thread so the UI can open the book without waiting
                // for it.
                runOnBackgroundThread(new Runnable() {
                  @Override
                  public void run() {
                    XApp.getInstance().getDBHelper().syncCacheBook(book1);
                  }
                });
                readingBookInfo.dirId = book.dirId;
                readingBookInfo.chapter_count = book.chapter_count;
                readingBookInfo.name = book.getName();
                openChapterBook(readingBookInfo);
              } else {
                // 没有章节数据
                showOpenErrorDialog(OpenErrorType.TYPE_NOT_CONTENT, getResources().getString(R.string.ft_hint_get_chapter_content_err));
              }

            } else {
              dismissLoading();
              // The analytics event carries the book type and Bmob error code; an empty result
              // with no exception shows the dialog without logging.
              if (e != null) {
                Map<String, String> mapValues = new HashMap<>();
                mapValues.put("bookType", "" + BookContentFetcherCollection.getBookType(readingBookInfo.book_id));
                mapValues.put("code", "" + e.getErrorCode());
                MobclickAgent.onEvent(XWNovelReadActivity.this, "evt_read_get_book_detail_error", mapValues);
              }
              showOpenErrorDialog(OpenErrorType.TYPE_NOT_CONTENT, getResources().getString(R.string.ft_hint_get_chapter_content_err));
            }
          }
        });
      }
    });
  }

  /**
   * Fallback for book types 4 and 5 when the Bmob lookup finds nothing or throws. It first
   * refreshes the locally cached copy, clearing the fetcher's cache directory when that copy is
   * flagged as updated and not finished. It then posts XMessage 271 with the book id through
   * EventBus. The book is fetched again from the fetcher: success caches it and opens it, and
   * failure shows a toast and closes the reader.
   */
  private void loadBookFromWebStep2(final BaseBookContentFetcher fetcher) {
    runOnBackgroundThread(new Runnable() {
      @Override
      public void run() {
        BBNovel book = XApp.getInstance().getDBHelper().getCacheBook(readingBookInfo.getId());
        // The null check only guards the cache cleanup; a null fetcher makes getBook below throw,
        // which is caught and ends in the toast-and-finish branch.
        if (book != null && fetcher != null) {
          if (book.isUpdate() && !book.isFinished) {
            fetcher.clearCacheDir(BaseBook.createBaseBook(book));
          }
          book.resetUpdateFlag();
          final BBNovel book1 = book;
          // The DB sync and EventBus post go to another background task so this one can go on to
          // the network fetch.
          runOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
              XApp.getInstance().getDBHelper().syncCacheBook(book1);
              XMessage msg = XMessage.obtain();
              msg.what = 271;
              msg.obj = readingBookInfo.getId();
              msg.arg1 = 0;
              EventBus.getDefault().post(msg);
            }
          });
        }
        // Drops the cached copy so that only a fresh fetch counts as the result.
        book = null;
        try {
          book = fetcher.getBook(readingBookInfo.book_id, readingBookInfo.dirId);
        } catch (UIException e) {
          e.printStackTrace();
        } catch (Exception e) {
          e.printStackTrace();
        }
        if (book != null) {
          book.lastCacheTime = System.currentTimeMillis();
          book.resetUpdateFlag();
          // Already on a worker thread, so the DB write is done inline here, unlike the Bmob
          // paths.
          XApp.getInstance().getDBHelper().syncCacheBook(book);
          final BBNovel book1 = book;
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              if (isFinishing()) {
                return;
              }
              readingBookInfo.dirId = book1.dirId;
              readingBookInfo.chapter_count = book1.chapter_count;
              readingBookInfo.name = book1.getName();
              openChapterBook(readingBookInfo);
            }
          });

        } else {
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              if (isFinishing()) {
                return;
              }
              dismissLoading();
              ToastUtil.showToast(getResources().getString(R.string.ft_hint_get_book_info_error));
              // Without book metadata there is nothing to show, so the reader closes after the
              // toast.
              XWNovelReadActivity.this.finish();
            }
          });
        }
      }
    });
  }

  /**
   * Chooses one of three ways to open a book. If BookContentFetcherCollection already accepts the
   * metadata, the chapter opens directly. Book types other than 4 and 5 refresh the cached copy
   * and fetch from the fetcher on a worker thread, falling back to the Bmob table. Types 4 and 5
   * query Bmob first, cache then network, and fall back to loadBookFromWebStep2.
   */
  private void doOpenBook(ReadBookInfo xbookInfo) {
    // Cleared before any early return so that doClose will not save history for a book that never
    // opened.
    isOpenChapterOk = false;
    if (xbookInfo == null) {
      logRead("doOpenBook 0000 xbookInfo == null: isOpenChapterOk:" + isOpenChapterOk);
      return;
    }
    logRead("doOpenBook 0000 xbookInfo != null: isOpenChapterOk:" + isOpenChapterOk);
    if (xbookInfo == null) {
      return;
    }
    readingBookInfo = xbookInfo;
    // bookType, the table name and the fetcher are all derived from the book id before any network
    // access.
    final BaseBook baseBook = BaseBook.createFromReadInfo(readingBookInfo);

    int bookType = BookContentFetcherCollection.getBookType(readingBookInfo.getId());
    final String bookTableNmae = BookContentFetcherCollection.getTableName(bookType);
    final BaseBookContentFetcher fetcher = BookContentFetcherCollection.getContentFetcher(baseBook);

    if (BookContentFetcherCollection.checkBookMetaValided(baseBook)) {
      openChapterBook(readingBookInfo);
    } else {
      isCanceled = false;
      // Cancelling the dialog runs doCancelReadLoading, which flags isCanceled and offers to
      // reopen or leave.
      showLoading(XApp.getInstance().getResources().getString(R.string.ft_hint_loading), true, new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          doCancelReadLoading();
        }
      });

      if (bookType != 4 && bookType != 5) {
        runOnBackgroundThread(new Runnable() {
          @Override
          public void run() {
            BBNovel cacheBook = XApp.getInstance().getDBHelper().getCacheBook(xbookInfo.getId());
            if (cacheBook != null && fetcher != null) {
              // A cached book flagged as updated and not finished has its stale chapter cache
              // cleared before the fresh metadata is fetched.
              if (cacheBook.isUpdate() && !cacheBook.isFinished) {
                fetcher.clearCacheDir(baseBook);
              }
              cacheBook.resetUpdateFlag();
              runOnBackgroundThread(new Runnable() {
                @Override
                public void run() {
                  XApp.getInstance().getDBHelper().syncCacheBook(cacheBook);
                  XMessage msg = XMessage.obtain();
                  msg.what = 271;
                  msg.obj = xbookInfo.getId();
                  msg.arg1 = 0;
                  EventBus.getDefault().post(msg);
                }
              });
            }
            BBNovel book2 = null;
            try {
              book2 = fetcher.getBook(baseBook.bookId, baseBook.dirId);
            } catch (Exception e) {
              e.printStackTrace();
            }
            // When the fetcher gives nothing, the Bmob query is started from the UI thread; its
            // own callback hops back to the UI thread later.
            if (book2 == null) {
              XWNovelReadActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  loadBookFromBmobStep2(bookTableNmae);
                }
              });

            } else {
              // Here the cache is cleared on any update flag, without the isFinished check used
              // for the cached copy above.
              if (book2.isUpdate()) {
                fetcher.clearCacheDir(baseBook);
              }
              book2.lastCacheTime = System.currentTimeMillis();
              book2.resetUpdateFlag();
              XApp.getInstance().getDBHelper().syncCacheBook(book2);// 放到数据库缓存
              final BBNovel book3 = book2;
              runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  if (isFinishing()) {
                    return;
                  }
                  // Only this branch also overwrites book_id from the fetched book, so later
                  // lookups use the id the fetcher returned.
                  readingBookInfo.book_id = book3.id;
                  readingBookInfo.dirId = book3.dirId;
                  readingBookInfo.chapter_count = book3.chapter_count;
                  readingBookInfo.name = book3.getName();
                  openChapterBook(readingBookInfo);// 打开书籍
                }
              });

            }

          }
        });
      } else {
        boolean hasException = false;
        try {
          BmobQuery<BBNovel> query = new BmobQuery<>(bookTableNmae);
          query.addWhereEqualTo("id", baseBook.bookId);
          query.setCachePolicy(BmobQuery.CachePolicy.CACHE_THEN_NETWORK);
          query.findObjectsByTable(new QueryListener<JSONArray>() {
            @Override
            public void done(final JSONArray results, final BmobException e) {
              // The Bmob callback parses on whatever thread it runs on; only the open step is
              // posted to the UI thread.
              BBNovel book1 = null;
              if (e == null && results != null && results.length() > 0) {
                // optJSONObject returns null rather than throwing on a bad row, and toString on
                // that null would land in the outer catch only if thrown during setup; here it
                // would throw inside the listener.
                book1 = new Gson().fromJson(results.optJSONObject(0).toString(), BBNovel.class);
              } else {
                if (e != null) {
                  Map<String, String> mapValues = new HashMap<>();
                  mapValues.put("bookType", "" + BookContentFetcherCollection.getBookType(baseBook.bookId));
                  mapValues.put("code", "" + e.getErrorCode());
                  MobclickAgent.onEvent(XApp.getInstance().getApplicationContext(), "evt_read_get_book_detail_error", mapValues);
                }
              }
              if (book1 != null) {
                if (book1.isUpdate()) {
                  fetcher.clearCacheDir(baseBook);
                }
                book1.lastCacheTime = System.currentTimeMillis();
                book1.resetUpdateFlag();
                final BBNovel book2 = book1;
                runOnBackgroundThread(new Runnable() {
                  @Override
                  public void run() {
                    XApp.getInstance().getDBHelper().syncCacheBook(book2);
                  }
                });
                XWNovelReadActivity.this.runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                    if (isFinishing()) {
                      return;
                    }
                    readingBookInfo.dirId = book2.dirId;
                    readingBookInfo.chapter_count = book2.chapter_count;
                    readingBookInfo.name = book2.getName();
                    openChapterBook(readingBookInfo);
                  }
                });
              } else {
                // No Bmob data, so the fetcher path is tried next.
                loadBookFromWebStep2(fetcher);
              }
            }
          });
        } catch (Exception e) {
          e.printStackTrace();
          hasException = true;
        }
        // If building or sending the query throws, the fetcher path is tried at once.
        if (hasException) {
          loadBookFromWebStep2(fetcher);
        }
      }
    }

  }

  /**
   * Shows loading and runs LoadBookRunnable: it loads the directory into mAllChapters, resolves an
   * empty chapter id to the first chapter, makes sure that chapter is cached, then opens it on the
   * UI thread. Each failure type gets its own runnable and UI.
   */
  private void openChapterBook(final ReadBookInfo info) {
    // Every open resets the cancel flag and shows a cancellable loading dialog before the loader
    // starts.
    isCanceled = false;
    showLoading(XApp.getInstance().getResources().getString(R.string.ft_hint_loading), true, new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        doCancelReadLoading();
      }
    });
    runOnBackgroundThread(new LoadBookRunnable(this, info));
  }

  /**
   * Clears isOpenChapterOk so that doClose skips the history and shelf steps after a failed open.
   */
  final void showOpenErrorDialog(OpenErrorType errType, String msg) {
    isOpenChapterOk = false;
    showOpenReadContentErrorTipDialog(errType, msg);

  }


  /* **************************************阅读界面生命周期操作逻辑************************************ */

  @Override
  public void onPause() {
    // Stops any running page-flip animation and repaints so the page is static while in the
    // background.
    if (bookView != null && bookView.isFlipPageAnimation) {
      bookView.isFlipPageAnimation = false;
      bookView.repaint();
    }
    if (null != mAdView) mAdView.onPause();
    // The wake lock is held only while the reader is shown; onResume takes it again.
    if (mWakeLock != null && mWakeLock.isHeld()) mWakeLock.release();
    if(null != bookView && bookView.isAutoReadMode()){
      // Auto-read is paused with the activity and resumed in onResume.
      bookView.pauseAutoReading();
    }
    super.onPause();
  }

  @Override
  protected void onDestroy() {
    try {
      if (mWakeLock != null && mWakeLock.isHeld()) {
        mWakeLock.release();
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      // The finally block nulls the lock even if release throws, so it is never released twice.
      mWakeLock = null;
    }
    // Removes the callback that initAdmobAD registered, so interstitial events no longer reach
    // this destroyed activity.
    XWFrameActivity.removeInterADCallback(interAdCallback);
    interAdCallback = null;
    LocalDownloadManagerService.unregister(this);
    if (null != mAdView) mAdView.onDestroy();
    bookView.onDestroy();
    bookView = null;
    mAdView = null;
    contextMenu = null;
    // flipChapterFlag is static, so it is reset here to keep a flip that was still running from
    // blocking the next reader instance.
    flipChapterFlag = false;
    vAdRoot = null;
    // If the reader closes in auto-read mode, the flip type saved by doStartAutoRead is restored
    // into the settings, or none if nothing was saved.
    if(isAutoReadMode()){
      FlipType bakFlipType = (bakeupFlipType == null) ? FlipType.none : bakeupFlipType;
      XApp.getInstance().getAppSetting().setReadFlipType(bakFlipType);
      bakeupFlipType = null;
    }
    super.onDestroy();
  }

  /**
   * Reads the cache count and status-bar choice from the app setting. When applySettingNow is true
   * it also sets fullscreen and brightness: the night theme forces 20, a negative stored light
   * selects automatic brightness, and any other value is applied as is. For example a stored value
   * of -1 means automatic and 60 means setBrightness(60). The wake lock is rebuilt in every case,
   * and errors are only printed.
   */
  public void initSetting(boolean applySettingNow) {
    try {
      SettingInfoV1 appSetting = XApp.getInstance().getAppSetting();
      customTotalCacheNum = appSetting.getCachingChapterNum();
      boolean isStateBar = appSetting.isStatebar();
      if (applySettingNow) {
        Tools.setFullScreen(this, isStateBar);
        // 设置屏幕亮度
        if (XApp.getInstance().getAppSetting().getReadStyle() == ReadThemeName.NIGHT) {
          Tools.setBrightness(this, 20);
        } else {
          int lightness = XApp.getInstance().getAppSetting().getScreenlight();
          if (lightness < 0) {
            Tools.setBrightnessAuto(this);
          } else {
            Tools.setBrightness(this, lightness);
          }
        }
      }
      setKeepScreenOn(appSetting.isKeepScreenOn());
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  // 设置屏幕常亮
  private void setKeepScreenOn(boolean keepscreen) {
    // Releases and drops any existing lock before creating the new one, so repeated calls never
    // leave two locks held.
    try {
      if (mWakeLock != null) {
        mWakeLock.release();
        mWakeLock = null;
      }
      if (keepscreen) {
        // Keeping the screen on uses a bright-screen lock, while the other choice takes a
        // PARTIAL_WAKE_LOCK, which keeps only the CPU awake.
        mWakeLock = ((PowerManager) this.getSystemService(POWER_SERVICE)).newWakeLock(
            PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "tadu");
      } else {
        mWakeLock = ((PowerManager) this.getSystemService(POWER_SERVICE)).newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK, "tadu");
      }
      // Acquired at once; onPause and onResume then release and retake it.
      mWakeLock.acquire();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   *横竖屏处理
   *
   * @param newConfig
   */
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // The menu is closed on rotation or other config changes so it is not left laid out for the
    // old size.
    closePopDialog();
  }

  // 虚拟按钮按下处理事件
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // 如果返回true，则视为该按键被处理，不会再继续传播。否者按键早恋还要做其他事情，往上层传播
    return bookView.onKey(keyCode, event);
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    // Key up and key down both go to BookView, and its return value decides whether the event
    // propagates further.
    return bookView.onKey(keyCode, event);
  }

  /* ************************************* :=加载显示文本内容:=> */

  // 打开书籍，当下一章章节内容下载完成的时候调用
  private void openBookWithContentCachedReady(ReadBookInfo xbookinfo) {
    try {
      if (bookView != null) {
        // The current book is closed in BookView before the new content is opened, so old pages
        // are not kept.
        bookView.close();
        // isReachedEnd comes from the last chapter flip: previousChapter stores its argument and
        // nextChapter clears it.
        bookView.openBookWithContentCachedReady(xbookinfo, isReachedEnd);
        cacheNumber = 1;
      }
    } catch (Exception e) {
      e.printStackTrace();
      e.printStackTrace();
    }
  }

  private void addBookMark() {
    if (readingBookInfo == null) {
      return;
    }
    // Both bookmark helpers do nothing until a book is loaded.
    bookView.addBookMark(readingBookInfo);
  }

  private void removeBookMark() {
    if (readingBookInfo == null) {
      return;
    }
    bookView.deleteBookMark();
  }

  // 添加到阅读记录
  public boolean menuAddBookHistory() {
    // Copies BookView's live offset and first line into readingBookInfo so the history record
    // matches the screen. It then saves the record and posts XMessage 274 with the book id on
    // HermesEventBus. If the book is in the favourites table its shelf entry is refreshed with a
    // new last-read time. It returns true in every case.
    try {
      if (bookView != null && readingBookInfo != null) {
        readingBookInfo.readOffset = bookView.getOffset();
        readingBookInfo.firstLine = bookView.getFirstLine();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    XNovelReadRecord record = XNovelReadRecord.createFromReadInfo(readingBookInfo);
    XApp.getInstance().getDBHelper().createOrUpdateReadRecord(record);
    XMessage msg = XMessage.obtain();
    msg.what = 274;
    msg.obj = record.bookId;
    HermesEventBus.getDefault().post(msg);
    try {
      // A SQLException here only skips the shelf refresh; the history record is already saved.
      if (XApp.getInstance().getDBHelper().getFavReadingDao().idExists(record.bookId)) {
        XWorkFavBook favBook = XWorkFavBook.createFromReadInfo(readingBookInfo);
        favBook.setLastReadTime(System.currentTimeMillis());
        ShelfDataSyncService.addFavBooks(favBook);
      }
    } catch (SQLException e) {
      e.printStackTrace();
    }
    return true;
  }

  private void menuExit() {
    try {
      if (bookView != null) {
        // BookView is closed before finish so its resources are released first; any exception is
        // printed and finish may be skipped.
        bookView.close();
      }
      finish();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Linear scan that returns the element right after the first chapter whose id equals
   * curChapterId. With ids [a, b, c], "b" gives c, while "c" or an id not in the list gives null.
   * Null entries are skipped when matching, but a null right after the match is returned as the
   * result, which callers treat as the end of the book.
   */
  private Chapter getNextChapter(String curChapterId) {
    Chapter result = null;
    if (TextUtils.isEmpty(curChapterId) || mAllChapters == null || mAllChapters.isEmpty()) {
      return null;
    }

    boolean nextFlag = false;
    for (Chapter bbChapter : mAllChapters) {
      if (nextFlag) {
        result = bbChapter;
        break;
      }
      if (bbChapter == null || bbChapter.getId() == null) {
        continue;
      }
      if (bbChapter.getId().equals(curChapterId)) {
        nextFlag = true;
      }
    }

    return result;
  }

  /**
   * True only after doAfterOpenBookContentOk. Every open or jump clears it first, and each failure
   * clears it again.
   */
  private boolean isOpenChapterOk = false;

  public void nextChapter() {

    // A flip already in progress ignores further next requests.
    if (isFlipChapterFlag()) {
      return;
    }
    XApp.getInstance().getReadAdHelper().nextChapter();
    // The flag stays set until the open succeeds, fails or is cancelled, each of which clears it.
    setFlipChapterFlag(true);
    isReachedEnd = false;
    Chapter chapter = getNextChapter(readingBookInfo.chapterId);
    // At the last chapter the flip flag is released, and an interstitial is tried unless ads are
    // hidden for the account.
    if (chapter == null || TextUtils.isEmpty(chapter.getId())) {
      setFlipChapterFlag(false);
      boolean showedAd = false;
      if (!AccountSyncService.isHideAD()) {
        if (XApp.getInstance().getReadAdHelper().showInterAd(XWNovelReadActivity.this)) {
          showedAd = true;
        }
      }
      if (!showedAd) {
        // With no ad shown, a finished book goes to the recommendation screen and closes the
        // reader, while an ongoing book asks the user to wait for updates.
        if (readingBookInfo.isFinished) {
          XWNovelReadActivity.this.startActivity(X_WMReadRecommendActivity.Instance(getApplicationContext(),
              BBNovel.createFromReadInfo(readingBookInfo), readingBookInfo.isFinished));
          XWNovelReadActivity.this.finish();
        } else {
          showTipAuthorUpdateDialog();
        }
        return;
      } else {
        // After an ad, only ongoing books show the update dialog; finished books stay on the last
        // page.
        if (!readingBookInfo.isFinished) {
          showTipAuthorUpdateDialog();
        }
        return;
      }
    }
    doJumpChapter(chapter);
  }

  private void doCancelReadLoading() {
    // Background loaders check this flag and drop their result instead of opening the chapter.
    isCanceled = true;
    setFlipChapterFlag(false);
    showOpenErrorDialog(OpenErrorType.Type_USER_CANCEL,
        getResources().getString(R.string.ft_hint_quit_read_confirm));
  }

  /**
   * Opens another chapter of the current book. A cached chapter is shown at once at offset 0.
   * Otherwise a cancellable loading dialog is shown and a worker thread downloads the chapter into
   * a clone of readingBookInfo, so a failure leaves the current position unchanged.
   * FileNotFoundException and UIException show the generic error dialog,
   * ChapterContentSyncException offers to report or change source, and BookOffLineException logs
   * and shows the offline dialog.
   */
  private void doJumpChapter(final Chapter chapter) {
    isOpenChapterOk = false;
    if (chapter == null || TextUtils.isEmpty(chapter.getId())) {
      return;
    }
    logRead("doJumpChapter ..");
    final BaseBook baseBook = BaseBook.createFromReadInfo(readingBookInfo);
    if (BookContentFetcherCollection.hasCached(baseBook, chapter.getId())) { // 有
      readingBookInfo.chapterId = chapter.getId();
      readingBookInfo.chapterName = chapter.getName();
      readingBookInfo.readOffset = 0;
      handleGetText(readingBookInfo);
      logRead("doJumpChapter handleGetText..");
    } else {
      isCanceled = false;
      showLoading(getResources().getString(R.string.ft_hint_loading), true, new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          doCancelReadLoading();
        }
      });
      runOnBackgroundThread(new Runnable() {
        @Override
        public void run() {
          // Working on a clone means readingBookInfo changes only through handleGetText after
          // success.
          final ReadBookInfo info = ReadBookInfo.Clone(readingBookInfo);
          info.readOffset = 0;
          info.chapterId = chapter.getId();
          info.chapterName = chapter.getName();
          logRead("doJumpChapter loading chapter data..");
          // Set to true by every failure branch except the offline one, which returns directly, so
          // the check below stops the run after any download error.
          boolean isNeedLoad = false;
          // Checked again on the worker thread; if the chapter is already cached by now, the
          // download is skipped.
          if (!BookContentFetcherCollection.hasCached(baseBook, chapter.getId())) {
            try {
              logRead("doJumpChapter loading chapter data.. from net");
              BookContentFetcherCollection.getChapterContentFromNetSync(baseBook, chapter.getId());
              logRead("doJumpChapter loading chapter data.. ok");
            } catch (FileNotFoundException e) {
              e.printStackTrace();
              // After a cancel the error is not shown; the flag is reset so the next load starts
              // clean.
              if (isCanceled) {
                isCanceled = false;
                return;
              }
              isNeedLoad = true;
              XWNovelReadActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  if (isFinishing()) {
                    return;
                  }
                  dismissLoading();
                  setFlipChapterFlag(false);
                  showOpenErrorDialog(OpenErrorType.TYPE_NOT_CONTENT, getResources().getString(R.string.ft_hint_get_chapter_content_err));
                }
              });
            } catch (UIException e) {
              e.printStackTrace();
              if (isCanceled) {
                isCanceled = false;
                return;
              }
              isNeedLoad = true;
              XWNovelReadActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  if (isFinishing()) {
                    return;
                  }
                  dismissLoading();
                  setFlipChapterFlag(false);
                  showOpenErrorDialog(OpenErrorType.TYPE_NOT_CONTENT, getResources().getString(R.string.ft_hint_get_chapter_content_err));
                }
              });
            } catch (ChapterContentSyncException e) {
              e.printStackTrace();
              if (!isCanceled) {
                XWNovelReadActivity.this.runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                    if (isFinishing()) {
                      return;
                    }
                    dismissLoading();
                    setFlipChapterFlag(false);
                    showReportChapterContentErrorDialog(info);
                  }
                });
              }
              // Reset whether or not the dialog was shown, so a later load is not treated as
              // cancelled.
              isCanceled = false;
              isNeedLoad = true;
            } catch (BookOffLineException e) {
              e.printStackTrace();
              StaticsLogService.sendLog(ClientUserData.instanceForBookOffline(e.getBookId()));
              if (isCanceled) {
                isCanceled = false;
                return;
              }
              XWNovelReadActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  if (isFinishing()) {
                    return;
                  }
                  dismissLoading();
                  setFlipChapterFlag(false);
                  showBookOffLineTipDialog(e.getBookId(), baseBook.getName());
                }
              });
              return;
            }
          }
          if (isNeedLoad) {
            return;
          }
          if (BookContentFetcherCollection.hasCached(baseBook, chapter.getId())) { // 有
            // A cancelled successful download is dropped here without resetting isCanceled; the
            // next load resets it before it starts.
            if (isCanceled) {
              return;
            }
            XWNovelReadActivity.this.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                if (isFinishing()) {
                  return;
                }
                dismissLoading();
                logRead("doJumpChapter read chapter...");
                handleGetText(info);
              }
            });

          } else {
            // The download reported no error but the chapter is still not cached, which is treated
            // as missing content.
            if (isCanceled) {
              isCanceled = false;
              return;
            }
            XWNovelReadActivity.this.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                if (isFinishing()) {
                  return;
                }
                dismissLoading();
                setFlipChapterFlag(false);
                showOpenErrorDialog(OpenErrorType.TYPE_NOT_CONTENT, getResources().getString(R.string.ft_hint_get_chapter_content_err));
              }
            });
          }
        }
      });
    }
  }

  // 日志输出已关闭
  public static void logRead(String msg) {
  }

  /**
   * Mirror of getNextChapter that scans from the end: with ids [a, b, c], "b" gives a, while "a"
   * or an id not in the list gives null.
   */
  private Chapter getPreviousChapter(String curChapterId) {
    Chapter result = null;
    if (TextUtils.isEmpty(curChapterId) || mAllChapters == null || mAllChapters.isEmpty()) {
      return null;
    }

    boolean previousFlag = false;
    for (int i = mAllChapters.size() - 1; i >= 0; i--) {
      Chapter chapter = mAllChapters.get(i);
      if (previousFlag) {
        result = chapter;
        break;
      }
      if (chapter == null || chapter.getId() == null) {
        continue;
      }
      if (chapter.getId().equals(curChapterId)) {
        previousFlag = true;
      }
    }

    return result;
  }

  /**
   * isReachedEnd is stored for the BookView open, and the ad helper counts a previous-chapter flip
   * only when it is false.
   */
  public void previousChapter(boolean isReachedEnd) {
    if (isFlipChapterFlag()) {
      return;
    }
    setFlipChapterFlag(true);
    this.isReachedEnd = isReachedEnd;
    if (!isReachedEnd) {
      XApp.getInstance().getReadAdHelper().preChapter();
    }
    Chapter chapter = getPreviousChapter(readingBookInfo.chapterId);
    // At the first chapter the flag is released and a toast is shown instead of loading.
    if (chapter == null || TextUtils.isEmpty(chapter.getId())) {
      setFlipChapterFlag(false);
      ToastUtil.showToast(this, getResources().getString(R.string.txt_already_first_chapter));
      return;
    }
    doJumpChapter(chapter);
  }

  public void handleGetText(final ReadBookInfo xbookinfo) {
    // This is where clones built by background loads become the current position.
    readingBookInfo = xbookinfo;
    openBookWithContentCachedReady(xbookinfo);
  }

  ReadContextMenu contextMenu;

  /**
   * Toggles the context menu and the banner in opposite directions. In auto-read mode, opening the
   * menu pauses reading and shows only the auto-read panel.
   */
  public void triggleMenu() {
    if (contextMenu.isShowing()) {
      contextMenu.hide(null);
      showBannerAdView();
    } else {
      hideBannerAdView();
      if (bookView.isAutoReadMode()) {
        bookView.pauseAutoReading();
        contextMenu.doShowAutoRead();
        return;
      }
      contextMenu.show(BBNovel.createFromReadInfo(this.readingBookInfo), false, true);
    }
  }

  public boolean isOpenMenu() {
    return contextMenu.isShowing();
  }

  public void closePopDialog() {
    // Null-checked because onConfigurationChanged can call this after onDestroy has cleared the
    // menu.
    if (contextMenu != null) {
      contextMenu.hide(null);
    }
  }

  /**
   * Static and volatile, so the value is shared by all reader instances and visible to worker
   * threads.
   */
  private static volatile boolean flipChapterFlag = false;

  public static boolean isFlipChapterFlag() {
    return flipChapterFlag;
  }

  public static void setFlipChapterFlag(boolean flipChapterFlag) {
    XWNovelReadActivity.flipChapterFlag = flipChapterFlag;
  }

  /**
   * Every Instance* factory builds the start ReadBookInfo, sets NEW_TASK and CLEAR_TOP, and resets
   * the read ad helper's counters. This one starts at the bookmark's chapter and offset.
   */
  public static Intent InstanceForBookmark(Context from, BBNovel book, BookMarkInfo bookmark) {
    Intent intent = new Intent(from, XWNovelReadActivity.class);
    ReadBookInfo xbookinfo = new ReadBookInfo(book);
    xbookinfo.chapterId = bookmark.getChapterId();
    xbookinfo.dirId = bookmark.dirId;
    xbookinfo.chapter_count = book.chapter_count;
    xbookinfo.chapterName = bookmark.getChapterName();

    xbookinfo.readOffset = bookmark.getOffset();
    intent.putExtra(READ_START_KEY, xbookinfo);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    XApp.getInstance().getReadAdHelper().reset();
    return intent;
  }

  public static Intent InstanceForShelf(Context from, XWorkFavBook book) {
    Intent intent = new Intent(from, XWNovelReadActivity.class);
    ReadBookInfo xbookinfo = new ReadBookInfo(book);
    intent.putExtra(READ_START_KEY, xbookinfo);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    XApp.getInstance().getReadAdHelper().reset();
    return intent;
  }

  /**
   * Resumes from the saved read record; with no record the chapter id is empty and the offset is
   * 0.
   */
  public static Intent InstanceForReadedRecord(Context from, BBNovel book) {
    Intent intent = new Intent(from, XWNovelReadActivity.class);
    XNovelReadRecord record = XApp.getInstance().getDBHelper().getReadRecord(book.getId());
    ReadBookInfo xbookinfo = new ReadBookInfo(book);
    xbookinfo.dirId = book.dirId;
    if (record != null) {
      xbookinfo.chapterId = record.getLastReadChapterId();
      xbookinfo.readOffset = record.offset;
    } else {
      xbookinfo.chapterId = "";
      xbookinfo.readOffset = 0;
    }
    intent.putExtra(READ_START_KEY, xbookinfo);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    XApp.getInstance().getReadAdHelper().reset();
    return intent;
  }

  public static Intent InstanceForDirectory(Context from, BBNovel book, Chapter bbChapter) {
    Intent intent = new Intent(from, XWNovelReadActivity.class);
    ReadBookInfo xbookinfo = new ReadBookInfo(book);
    // A null chapter gives empty id and name.
    xbookinfo.chapterId = (bbChapter != null ? bbChapter.id : "");
    xbookinfo.chapterName = (bbChapter != null ? bbChapter.name : "");
    xbookinfo.readOffset = 0;
    intent.putExtra(READ_START_KEY, xbookinfo);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    XApp.getInstance().getReadAdHelper().reset();
    return intent;
  }

  /**
   * Snapshot of the current place for a bookmark. The offset comes from readingBookInfo, not
   * bookView.getOffset(), while the first line and time are live.
   */
  public BookMarkInfo getCurrentPageBookMark() {
    if (readingBookInfo == null || bookView == null) {
      return null;
    }
    BookMarkInfo bookMark = new BookMarkInfo();
    bookMark.setBookId(readingBookInfo.getId());
    bookMark.setChapterId(readingBookInfo.chapterId);
    bookMark.setOffset(readingBookInfo.readOffset);
    bookMark.dirId = (readingBookInfo.dirId);
    bookMark.setChapterName(readingBookInfo.chapterName);
    bookMark.setChapter_count(readingBookInfo.chapter_count);
    bookMark.setFirstLine(bookView.getFirstLine());
    bookMark.setTime(System.currentTimeMillis());
    return bookMark;
  }

  public Pair<Float, Float> getReadProgress() {
    if (bookView != null) {
      return bookView.getReadProgress();
    }
    return null;
  }

  public void gotoPercentlyPositionInSameChapter(int offset) {
    // Stores the offset first so that a later save or bookmark uses the new position.
    readingBookInfo.readOffset = offset;
    bookView.gotoPosition(readingBookInfo.readOffset);
  }

  /**
   * Jumps to a bookmark, possibly in another chapter. readingBookInfo is updated only once the
   * chapter is cached. It shows a plain loading dialog with no cancel listener, a UIException
   * shows its message as a toast, and after a ChapterContentSyncException the flow falls through
   * to the cache check, showing content only if the chapter is cached.
   */
  public void gotoPositionInSameChapter(final BookMarkInfo bookmark) {
    isOpenChapterOk = false;
    if (bookmark == null) {
      return;
    }
    final BaseBook baseBook = BaseBook.createFromReadInfo(readingBookInfo);
    if (BookContentFetcherCollection.hasCached(baseBook, bookmark.getChapterId())) { // 有
      readingBookInfo.chapterId = bookmark.getChapterId();
      readingBookInfo.dirId = bookmark.dirId;
      readingBookInfo.chapterName = bookmark.getChapterName();
      readingBookInfo.chapter_count = bookmark.getChapter_count();
      readingBookInfo.readOffset = bookmark.getOffset();
      handleGetText(readingBookInfo);
    } else {
      showLoading();

      runOnBackgroundThread(new Runnable() {
        @Override
        public void run() {
          boolean isNeedLoad = false;
          if (!BookContentFetcherCollection.hasCached(baseBook, bookmark.getChapterId())) {
            try {
              BookContentFetcherCollection.getChapterContentFromNetSync(baseBook,
                  bookmark.getChapterId());
            } catch (FileNotFoundException e) {
              e.printStackTrace();
              if (isCanceled) {
                isCanceled = false;
                return;
              }
              isNeedLoad = true;
              XWNovelReadActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  if (isFinishing()) {
                    return;
                  }
                  dismissLoading();
                  showOpenErrorDialog(OpenErrorType.TYPE_NOT_CONTENT, getResources().getString(R.string.ft_hint_get_chapter_content_err));
                }
              });
            } catch (UIException e) {
              e.printStackTrace();
              isNeedLoad = true;
              runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  dismissLoading();
                  ToastUtil.showToast(e.getLocalizedMessage());
                }
              });
            } catch (ChapterContentSyncException e) {
              e.printStackTrace();
              if (!isCanceled) {
                XWNovelReadActivity.this.runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                    if (isFinishing()) {
                      return;
                    }
                    dismissLoading();
                    showReportChapterContentErrorDialog(readingBookInfo);
                  }
                });
              }
            } catch (BookOffLineException e) {
              e.printStackTrace();
              StaticsLogService.sendLog(ClientUserData.instanceForBookOffline(e.getBookId()));
              isNeedLoad = true;
              XWNovelReadActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  if (isFinishing()) {
                    return;
                  }
                  dismissLoading();
                  showBookOffLineTipDialog(e.getBookId(), baseBook.getName());
                }
              });
            }
          }
          if (isNeedLoad) {
            return;
          }
          // Only a cached chapter leads to an update; otherwise nothing further happens.
          if (BookContentFetcherCollection.hasCached(baseBook, "" + bookmark.getChapterId())) { // 有
            XWNovelReadActivity.this.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                dismissLoading();
                readingBookInfo.chapterId = bookmark.getChapterId();
                readingBookInfo.dirId = bookmark.dirId;
                readingBookInfo.chapterName = bookmark.getChapterName();
                readingBookInfo.chapter_count = bookmark.getChapter_count();
                readingBookInfo.readOffset = bookmark.getOffset();
                handleGetText(readingBookInfo);
              }
            });
          }
        }
      });
    }
  }

  public void doChangeLanMode() {
    bookView.doChangeLanMode();
    bookView.repaint();
  }

  // 延迟重新设置广告条样式并重绘
  public void setThemeBgColor() {
    // The restyle and repaint run 30 ms later on the main looper, after the current event
    // finishes.
    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
      public void run() {
        setReadBannerStyle();
        repaintForcely();
      }
    }, 30);
  }

  public void repaintForcely() {
    // BookView reloads its settings first so the repaint uses the new theme or font.
    bookView.initSetting(true);
    if (bookView.isAutoReadMode()) {
      // In auto-read mode the auto-read state is rebuilt instead of doing a plain repaint.
      bookView.doInitAutoRead();
    } else {
      bookView.repaint();
    }
  }

  public void doChangeStyle(boolean needSave) {
    if (needSave) {// 需要保存,如果需要保存的话，需要设置setting.flush
      // Persists the changed style only when needSave is true; the repaint below runs either way.
      XApp.getInstance().getAppSetting().flush();
      if (baseAdView != null) {
        baseAdView.onResume();
      }
    }

    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
      public void run() {
        setReadBannerStyle();
        repaintForcely();
      }
    }, 30);
  }

  /**
   * value is taken as a percentage of full window brightness: 50 gives 0.5f and 100 gives 1.0f.
   * Failing to read the window attributes aborts quietly.
   */
  public void setBrightness(int value) {
    if (isFinishing()) {
      return;
    }
    android.view.WindowManager.LayoutParams lp;
    try {
      lp = getWindow().getAttributes();
    } catch (Exception e1) {
      e1.printStackTrace();
      return;
    }
    try {
      lp.screenBrightness = (float) (value * 0.01);
      getWindow().setAttributes(lp);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private XFBanner mAdView;
  private View vAdRoot;
  /**
   * Both flags come from the remote app config in initAdmobAD.
   */
  private boolean bShowBannerAD;
  private boolean bShowInterAD;

  public void hideBannerAdView() {
    // Hides the whole banner container; the layout listener from initAdmobAD then makes BookView
    // lay out again.
    vAdRoot.setVisibility(View.GONE);
  }

  public void showBannerAdView() {
    // Showing is allowed only when the config enables the banner.
    if (bShowBannerAD) {
      vAdRoot.setVisibility(View.VISIBLE);
      if (null != mAdView) mAdView.setStyle();
    }
  }

  public void showCategory() {
    // 跳转至目录页面
    Chapter chapter = new Chapter();
    chapter.setId(readingBookInfo.chapterId);
    chapter.setName(readingBookInfo.chapterName);
    startActivity(WMReadIndexActivity.Instance(getApplicationContext(), BBNovel.createFromReadInfo(readingBookInfo), chapter));
  }

  public void doClose() {
    doClose(true);
  }

  /**
   * Stamps lastReadTime, then only if a chapter opened saves history. A book not on the shelf asks
   * whether to add it when run is true, exiting after either answer, or exits without asking when
   * run is false. A book already on the shelf is added again to refresh its entry. If nothing
   * opened, the reader simply exits.
   */
  public void doClose(boolean run) {
    readingBookInfo.lastReadTime = System.currentTimeMillis();
    if (isOpenChapterOk) {
      menuAddBookHistory();
      final XWorkFavBook favBook = XWorkFavBook.createFromReadInfo(readingBookInfo);
      if (!ShelfDataSyncService.getFavBooks().contains(favBook)) {
        if (run) {
          doAddShelf(favBook, new Runnable() {
            @Override
            public void run() {
              menuExit();
            }
          });
        } else {
          menuExit();
        }
      } else {
        ShelfDataSyncService.addFavBooks(favBook);
        menuExit();
      }
    } else {
      menuExit();
    }
  }

  private void initAdmobAD() {
    // The banner flag is read from the remote app config.
    bShowBannerAD = XApp.getInstance().getAppConfig().isShowReadBannerAd();
    final boolean bannerAD;
    // Final copy so the delayed analytics runnable can capture it.
    bannerAD = bShowBannerAD;
    if (!bShowBannerAD) {
      vAdRoot.setVisibility(View.GONE);
    } else {
      vAdRoot.setVisibility(View.VISIBLE);
      // When the banner changes size, BookView is laid out again 20 ms later so the page area fits
      // around it.
      vAdRoot.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
          if (bookView != null) {
            bookView.postDelayed(new Runnable() {
              @Override
              public void run() {
                if (bookView != null) {
                  bookView.requestLayout();
                }
              }
            }, 20);
          }
        }
      });
      mAdView = findViewById(R.id.adView);
      setReadBannerStyle();
    }
    // The interstitial callback is registered only when interstitials are enabled; onDestroy
    // removes it either way.
    bShowInterAD = XApp.getInstance().getAppConfig().isShowReadInterAd();
    if (bShowInterAD) {
      XWFrameActivity.addInterAdCallback(interAdCallback);
    }
    // The banner and interstitial flags are logged 200 ms after start, off the creation path.
    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
      @Override
      public void run() {
        Map<String, String> mapValues = new HashMap<>();
        mapValues.put("evt_read_ad_banner_flag", "" + bannerAD);
        MobclickAgent.onEvent(XApp.getInstance().getApplicationContext(), "evt_read_ad_banner_flag", mapValues);
        Map<String, String> mapValues1 = new HashMap<>();
        mapValues1.put("evt_read_ad_inter_flag", "" + bShowInterAD);
        MobclickAgent.onEvent(XApp.getInstance().getApplicationContext(), "evt_read_ad_inter_flag", mapValues1);
      }
    }, 200);
  }

  /**
   * Pauses auto-read while an interstitial is on screen and resumes it when the ad closes. Both
   * methods post to the UI thread and do nothing while finishing.
   */
  InterAdCallBack interAdCallback = new InterAdCallBack() {
    @Override
    public void onAdShow() {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          if (isFinishing()) {
            return;
          }
          if (bookView != null && bookView.isAutoReadMode()) {
            bookView.pauseAutoReading();
          }
        }
      });
    }

    @Override
    public void onAdClose() {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          if (isFinishing()) {
            return;
          }
          if (bookView != null && bookView.isAutoReadMode()) {
            bookView.resumeAutoReading();
          }
        }
      });
    }
  };

  private final void setReadBannerStyle() {
    // Styling is skipped while the banner container is hidden or gone.
    if (vAdRoot == null || vAdRoot.getVisibility() != View.VISIBLE) {
      return;
    }
    XApp.getInstance().getAppSetting().getReadStyle();
    // The banner background takes the reading background color so it matches the page theme.
    int bgColor = XApp.getInstance().getAppSetting().getBgColor();
    vAdRoot.setBackgroundColor(bgColor);
    if (null != mAdView) mAdView.setStyle();
  }

  /**
   * Confirm asks the store app to open the package's page and marks the user as rated locally and
   * in the saved user state; the state is marked even when no store app can open the link. Cancel
   * shows a toast and logs an event.
   */
  public void doAlertRateUs() {
    ConfirmDialog dialog = ConfirmDialog.newInstance("ft_read_rate_us", XWNovelReadActivity.this, new ConfirmDialog.ConfirmDialogClickListener() {
      @Override
      public void onClicked(ConfirmDialog.ConfirmDialogClickedBtn btn) {
        switch (btn) {
          case RIGHT:
            Uri uri = Uri.parse("market://details?id=" + XApp.getInstance().getAppPackName());
            Intent downloader_intent = new Intent(Intent.ACTION_VIEW, uri);
            try {
              startActivity(downloader_intent);
            } catch (Exception e) {
              e.printStackTrace();
              ToastUtil.showToast(getResources().getString(R.string.ft_hint_not_support_rate_us));
            }
            XApp.getInstance().setUserRateState(true);
            UserAppState appUserState = XApp.getInstance().getAppUserState();
            appUserState.rateState = true;
            appUserState.setValue("rateState", true);
            XApp.getInstance().updateUserAppState();
            MobclickAgent.onEvent(getApplicationContext(), "evt_user_rate_us");
            break;
          case LEFT:
            ToastUtil.showToast(getResources().getString(R.string.ft_hint_user_refuse_rate_us));
            MobclickAgent.onEvent(getApplicationContext(), "evt_user_rate_us_cancel");
            break;
          default:
            break;
        }
      }
    }, null, getResources().getString(R.string.ft_hint_rate_us_cancel), getResources()
        .getString(R.string.ft_hint_rate_us_ok), getResources().getString(
        R.string.ft_hint_rate_us_tip), ConfirmDialog.HightLightingButtonType.RIGHT);
    dialog.show(this);
  }

  /**
   * Only the confirm button adds the book, but both buttons run the follow-up runnable, so doClose
   * exits either way.
   */
  public void doAddShelf(final XWorkFavBook favBook, final Runnable runnable) {
    ConfirmDialog dialog = ConfirmDialog.newInstance("ft_read_add_shelf", XWNovelReadActivity.this, new ConfirmDialog.ConfirmDialogClickListener() {
      @Override
      public void onClicked(ConfirmDialog.ConfirmDialogClickedBtn btn) {
        switch (btn) {
          case RIGHT:
            favBook.setLastReadTime(System.currentTimeMillis());
            ShelfDataSyncService.addFavBooks(favBook);
            ToastUtil.showToast("《" + favBook.getName() + "》"
                + getResources().getString(R.string.hint_shelf_add_book_success));
            if (runnable != null) {
              runnable.run();
            }
            break;
          case LEFT:
            if (runnable != null) {
              runnable.run();
            }
            break;
          default:
            break;
        }
      }
    }, null,
        getResources().getString(R.string.ft_hint_title_cancel),
        getResources().getString(R.string.ft_hint_title_confirm),
        getResources().getString(R.string.hint_read_addshelf_tips),
        ConfirmDialog.HightLightingButtonType.RIGHT);
    dialog.show(this);
  }

  public void doAfterOpenBookContentOk() {
    // Set before the finishing check, so doClose sees a successful open even during shutdown.
    isOpenChapterOk = true;
    if (isFinishing()) {
      return;
    }
    System.gc();
    // Releases the flip guard set by nextChapter or previousChapter.
    setFlipChapterFlag(false);
    if (AccountSyncService.isHideAD()) {
      return;
    }
    // The ad helper decides whether enough chapters have been read for an interstitial.
    if (XApp.getInstance().getReadAdHelper().isShowInterAd()) {
      XApp.getInstance().getReadAdHelper().showInterAd(this);
    }

  }

  public String getReadingChapter() {
    if (readingBookInfo != null) {
      return readingBookInfo.chapterName;
    } else {
      return "";
    }
  }

  public void downloadBook() {
    LocalDownloadManagerService downloadMgrService = LocalDownloadManagerService.Instance();
    // Download is allowed only for a paid book while the download service is running; otherwise
    // the VIP upgrade dialog is shown.
    if (PayUtil.isPayed(readingBookInfo.getId()) && downloadMgrService != null) {
      downloadMgrService.startDownloadBook(BaseBook.createFromReadInfo(readingBookInfo));
      // A downloaded book is also put on the shelf, where its progress is listed.
      ShelfDataSyncService.addFavBooks(XWorkFavBook.createFromReadInfo(readingBookInfo));
      ToastUtil.showToast(this, "开始缓存图书内容，可以书架中查看下载进度！");
    } else {
      XWFrameActivity.doShowUpgradeVIPDialog(this);
    }
  }

  /**
   * Always reports true, whatever the frame activity does with the request.
   */
  public boolean doShowInterViewAd() {
    XWFrameActivity.showInterAD();
    return true;
  }

  public boolean isFavBook() {
    if (readingBookInfo == null) {
      return false;
    }
    XWorkFavBook favBook = XWorkFavBook.createFromReadInfo(readingBookInfo);
    // Shelf membership is checked against an object rebuilt from the current reading info.
    return ShelfDataSyncService.getFavBooks().contains(favBook);
  }

  /**
   * Toggles shelf membership; adding also stamps the last-read time.
   */
  public void doChangeFavBook() {
    if (readingBookInfo == null) {
      return;
    }
    XWorkFavBook favBook = XWorkFavBook.createFromReadInfo(readingBookInfo);
    if (isFavBook()) {
      ShelfDataSyncService.deleteBook(favBook);
      ToastUtil.showToast("《" + favBook.getName() + "》" + "从书架移除成功");
    } else {
      favBook.setLastReadTime(System.currentTimeMillis());
      ShelfDataSyncService.addFavBooks(favBook);
      ToastUtil.showToast("《" + favBook.getName() + "》"
          + getResources().getString(R.string.hint_shelf_add_book_success));
    }
  }

  /**
   * Bottom dialog shown at the end of an unfinished book. The first button starts the
   * recommendation screen at once, shows a loading text, and after 3000 or 4000 ms (nextInt(2)
   * gives 0 or 1 second extra) finishes the reader and shows a toast whose number is 2000 plus
   * nextInt(10000), so between 2000 and 11999. The second button only opens the recommendation
   * screen.
   */
  public void showTipAuthorUpdateDialog() {
    final Dialog dialog = new Dialog(this, R.style.dialog_noboder);
    LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
    View layout = inflater.inflate(R.layout.wm_tip_author_dialog, null);
    dialog.setContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT));
    layout.findViewById(R.id.txt_tip_author).setOnClickListener(
        new View.OnClickListener() {

          @Override
          public void onClick(View v) {
            dialog.dismiss();
            showLoading("正在把您的关切送达作者..", false);
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
              @Override
              public void run() {
                // The toast is shown even if the activity already finished, because it uses the
                // application context.
                if (!isFinishing()) {
                  dismissLoading();
                  finish();
                }
                String atMsg = "催更成功！截止到现止，共有<font color=#ff0000>%d</font>人和您一样等待作者更新。请先耐心等待下吧。";
                int atNum = new Random(System.currentTimeMillis()).nextInt(10000);
                atNum += 2000;
                atMsg = String.format(atMsg, atNum);
                ToastUtil.showToast(XApp.getInstance().getApplicationContext(), Html.fromHtml(atMsg), true);
              }
            }, (new Random(System.currentTimeMillis()).nextInt(2) * 1000) + 3000);
            XWNovelReadActivity.this.startActivity(X_WMReadRecommendActivity.Instance(getApplicationContext(), BBNovel.createFromReadInfo(readingBookInfo), readingBookInfo.isFinished));
          }
        });
    layout.findViewById(R.id.txt_tip_read_other).setOnClickListener(
        new View.OnClickListener() {

          @Override
          public void onClick(View v) {
            dialog.dismiss();
            XWNovelReadActivity.this.startActivity(X_WMReadRecommendActivity.Instance(getApplicationContext(), BBNovel.createFromReadInfo(readingBookInfo), readingBookInfo.isFinished));
          }
        });
    Window window = dialog.getWindow();
    WindowManager.LayoutParams params = window.getAttributes();
    window.setWindowAnimations(R.style.dialog_noboder); // 添加动画
    window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
    // Sized to the full display width.
    params.width = getWindowManager().getDefaultDisplay().getWidth();
    window.setAttributes(params);
    // Showing a dialog for a finishing activity is avoided.
    if (!isFinishing()) {
      dialog.show();
    }
  }

  public void deleteDownloadTask(String taskId) {
    LocalDownloadManagerService downloadMgrService = LocalDownloadManagerService.Instance();
    if (downloadMgrService != null) {
      downloadMgrService.deleteDownloadTask(taskId);
    }
  }

  public RemoteDownloadState getDownloadState(String taskId) {
    LocalDownloadManagerService downloadMgrService = LocalDownloadManagerService.Instance();
    if (downloadMgrService != null) {
      return downloadMgrService.getDownloadState(taskId);
    }
    return null;
  }

  /**
   * Shown after a ChapterContentSyncException and titled with the failing chapter's name. One
   * button opens recommendations and closes the reader; the other opens the source-change dialog
   * for the same info, which is the clone of the chapter that failed.
   */
  final void showReportChapterContentErrorDialog(final ReadBookInfo info) {
    final Dialog dialog = new Dialog(this, R.style.dialog_noboder);
    LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
    View layout = inflater.inflate(R.layout.wm_report_chapter_error_tip_dialog, null);
    dialog.setContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT));

    XMViewUtil.setText(layout.findViewById(R.id.txt_tip), info.chapterName);

    layout.findViewById(R.id.btn_see_other).setOnClickListener(
        new View.OnClickListener() {

          @Override
          public void onClick(View v) {
            dialog.dismiss();
            if (readingBookInfo != null) {
              XWNovelReadActivity.this.startActivity(X_WMReadRecommendActivity
                  .Instance(getApplicationContext(), BBNovel.createFromReadInfo(readingBookInfo),
                      readingBookInfo.isFinished));
            }
            finish();
          }
        });
    layout.findViewById(R.id.btn_ok).setOnClickListener(
        new View.OnClickListener() {

          @Override
          public void onClick(View v) {
            dialog.dismiss();
            showExchangeSourceDialog(info);
          }
        });
    Window window = dialog.getWindow();
    WindowManager.LayoutParams params = window.getAttributes();
    window.setWindowAnimations(R.style.dialog_noboder); // 添加动画
    window.setGravity(Gravity.CENTER);
    // 90% of the screen width, for example 972 px on a 1080 px screen.
    params.width = (int) (XApp.getInstance().getScreenWidth() * 0.9f);
    window.setAttributes(params);
    if (!isFinishing()) {
      dialog.show();
    }
  }

  /**
   * Failure counterpart of doAfterOpenBookContentOk: it clears the open flag and the flip guard,
   * then shows the error dialog.
   */
  public void doAterOpenBookContentFailed() {
    isOpenChapterOk = false;
    setFlipChapterFlag(false);
    showOpenReadContentErrorTipDialog(OpenErrorType.TYPE_NOT_CONTENT, getResources().getString(R.string.ft_hint_get_chapter_content_err));
  }

  /**
   * One button closes the reader; the other retries from scratch through openChapterBook with the
   * current readingBookInfo. Each time it is shown, an analytics event carries the book type. For
   * a user cancel, the message and both button labels are replaced with encouragement to retry.
   */
  private void showOpenReadContentErrorTipDialog(final OpenErrorType Type, String msg) {
    final Dialog dialog = new Dialog(this, R.style.dialog_noboder);
    LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
    View layout = inflater.inflate(R.layout.wm_open_book_error_tip_dialog, null);
    dialog.setContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT));

    layout.findViewById(R.id.btn_see_other).setOnClickListener(
        new View.OnClickListener() {

          @Override
          public void onClick(View v) {
            dialog.dismiss();
            finish();
          }
        });
    layout.findViewById(R.id.btn_ok).setOnClickListener(
        new View.OnClickListener() {

          @Override
          public void onClick(View v) {
            dialog.dismiss();
            openChapterBook(readingBookInfo);
          }
        });
    TextView txt_tip = layout.findViewById(R.id.txt_tip);

    MobclickAgent.onEvent(this, "evt_read_error", "" + BookContentFetcherCollection.getBookType(readingBookInfo.book_id));
    if (OpenErrorType.Type_USER_CANCEL == Type) {
      msg = "内容马上就要出来了？不要轻言放弃哟";
      XMViewUtil.setText(layout.findViewById(R.id.btn_see_other), "我一会儿再看");
      XMViewUtil.setText(layout.findViewById(R.id.btn_ok), "重新打开");
    }
    XMViewUtil.setText(txt_tip, msg);
    Window window = dialog.getWindow();
    WindowManager.LayoutParams params = window.getAttributes();
    window.setWindowAnimations(R.style.dialog_noboder); // 添加动画
    window.setGravity(Gravity.CENTER);
    params.width = (int) (XApp.getInstance().getScreenWidth() * 0.9f);
    window.setAttributes(params);
    if (!isFinishing()) {
      dialog.show();
    }
  }

  public ReadBookInfo getReadingBookInfo() {
    return readingBookInfo;
  }

  /**
   * Flip type in use before auto-read started; doStartAutoRead sets it, and stopAutoRead or
   * onDestroy restores it, falling back to none when it is null.
   */
  private FlipType bakeupFlipType;

  public void doStartAutoRead() {
    closePopDialog();
    // Saved before switching so the user's page-flip style comes back when auto-read stops.
    bakeupFlipType = XApp.getInstance().getAppSetting().getReadFlipType();
    XApp.getInstance().getAppSetting().setReadFlipType(FlipType.auto_read);
    // flush persists the auto-read flip type, so isAutoReadMode sees it at once.
    XApp.getInstance().getAppSetting().flush();
    if (!isFinishing()) {
      repaintForcely();
    }
  }

  public void setAutoReadSpeed(int value) {
    bookView.setAutoReadSpeed(value);
  }

  public void stopAutoRead() {
    // Restores the saved flip type, or none, persists it, and then stops BookView's auto-read.
    FlipType bakFlipType = (bakeupFlipType == null) ? FlipType.none : bakeupFlipType;
    XApp.getInstance().getAppSetting().setReadFlipType(bakFlipType);
    XApp.getInstance().getAppSetting().flush();
    if (bookView != null) {
      bookView.stopAutoRead();
    }
    if (!isFinishing()) {
      repaintForcely();
    }
  }

  public boolean isAutoReadMode() {
    // Auto-read mode is defined by the global flip-type setting, not by BookView's own state.
    return XApp.getInstance().getAppSetting().getReadFlipType() == FlipType.auto_read;
  }

  public void resumeAutoRead() {
    if (null == bookView) {
      // Fails immediately rather than resuming on a destroyed view.
      throw new NullPointerException();
    }
    bookView.resumeAutoReading();
  }

  final void showBookOffLineTipDialog(final String offLineBookId, final String offLineBookName) {
    BookContentTipDialogUtil.showBookOffLineTipDialog(this, offLineBookId, offLineBookName, new Runnable() {
      @Override
      public void run() {
        // Leaving the offline dialog closes the reader through menuExit so BookView is closed
        // first.
        XWNovelReadActivity.this.menuExit();
      }
    });
  }

  public boolean triggleBookmark() {
    // Returns the new state, so true means a bookmark was just added.
    final boolean ret = isHasBookmark();
    if (ret) {
      removeBookMark();
    } else {
      addBookMark();
    }
    return !ret;
  }

  public boolean isHasBookmark() {
    return null != bookView && bookView.hasBookmark();
  }

  /**
   * 换源
   */
  public void showExchangeSourceDialog() {
    // Does nothing until a book is loaded.
    final ReadBookInfo info = readingBookInfo;
    if (info == null) {
      return;
    }
    showExchangeSourceDialog(info);
  }

  public void showExchangeSourceDialog(ReadBookInfo info) {
    new ChangeSourceDialog(this, info).show();
  }

  public void doRefresh() {
    // Repeats the full load of the current chapter, including the directory.
    openChapterBook(readingBookInfo);
  }

  /**
   * The parameter shadows the field. The update is done on a clone, and readingBookInfo changes
   * only through handleGetText when the update succeeds and the loading was not cancelled. A null
   * source returns before any loading dialog is shown.
   */
  public void doChangeSourceReadChapter(final BookContent3RdSource source, final ReadBookInfo readingBookInfo) {
    if (null == source) {
      return;
    }
    isCanceled = false;
    showLoading(XApp.getInstance().getResources().getString(R.string.ft_hint_loading), true, new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        doCancelReadLoading();
      }
    });
    final ReadBookInfo info = ReadBookInfo.Clone(readingBookInfo);
    runOnBackgroundThread(new Runnable() {
      @Override
      public void run() {
        boolean updated = false;
        try {
          // Any exception counts as not updated and ends in the error toast.
          updated = BookContentFetcherCollection.updateSourceChapterContent(source, info);
        } catch (Exception e) {
          e.printStackTrace();
        }
        final boolean loaded = updated;
        XWNovelReadActivity.this.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            // A cancelled or finishing load is dropped without touching the current position.
            if (isFinishing() || isCanceled) {
              return;
            }
            dismissLoading();
            if (loaded) {
              handleGetText(info);
            } else {
              ToastUtil.showToast(getResources().getString(R.string.ft_hint_get_chapter_content_err));
            }
          }
        });
      }
    });


  }
}
