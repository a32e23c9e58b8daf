/*
 * Shows one book's detail page. It takes a book id, a directory id and an optional serialized book
 * from the launching intent. It resolves the book from the local cache, a Bmob table or a content
 * fetcher, then renders its fields and three recommended books. mBaseBook holds the book on
 * screen; the load paths, updateView, the buttons, the download callbacks and the event-bus
 * handler all read or replace it. Remote work runs in Bmob listeners or runOnBackgroundThread,
 * results come back through runOnUiThread, and isFinishing checks stop updates once the page
 * closes.
 */
package com.milevia.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.ShareActionProvider;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.QueryListener;

import com.api.bb.BBNovel;
import com.api.bb.BaseBook;
import com.api.bb.XNovelReadRecord;
import com.api.bb.XWorkFavBook;
import com.api.content.BaseBookContentFetcher;
import com.api.content.BookContentFetcherCollection;
import com.api.content.ShelfDataSyncService;
import com.api.exception.UIException;
import com.api.utils.ContentUtils;
import com.download.LocalDownloadManagerService;
import com.download.RemoteDownloadState;
import com.ft.core.XMessage;
import com.ft.core.activity.BaseAppCompatActivity;
import com.google.gson.Gson;
import com.milevia.ppdata.PayUtil;
import com.milevia.reader.kikat.StatusBarCompat;
import com.milevia.store.CategoryTool;
import com.milevia.widget.XMViewUtil;
import com.milevia.xw.ui.util.AppSettings;
import com.milevia.xw.ui.util.ToastUtil;
import com.umeng.analytics.MobclickAgent;
import com.wmxx.reads.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import lib.lhh.fiv.library.FrescoImageView;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.mx.ad.XFBanner;

import xiaofei.library.hermeseventbus.HermesEventBus;

/**
 * The activity is also the download callback target: it is registered with
 * LocalDownloadManagerService in onCreate and forwards progress and completion for its own book
 * into the open DownloadDialog.
 */
public class XWNovelDetailActivity extends BaseAppCompatActivity implements LocalDownloadManagerService.LocalDownloadCallBack {
    Toolbar toolbar;
    /**
     * Intent extra keys shared by the Instance factories and loadBookFromIntent; renaming one side
     * without the other breaks loading.
     */
    private static final String KEY_BOOK_ID = "book_id";
    private static final String KEY_DIR_ID = "dir_id";
    private static final String KEY_BOOK_DATA = "book_data";

    private View vContent;

    private TextView txtName;
    private TextView txtBrief;
    private TextView txtAuthor;
    private FrescoImageView ivCover;
    private TextView txtOther;
    private TextView txtOther1;
    private ImageView ivBookWriteStatusTip;
    private TextView txtWords;

    private TextView txtWordsHint;
    /**
     * Directory id from the intent, passed with mBookId to the content fetcher; the factories
     * store an empty string in place of null.
     */
    private String mDirId;
    /**
     * The book currently rendered. The load paths, updateView and the favourite toggle replace it,
     * and the download, read and share actions read it, so those actions treat null as not loaded
     * yet.
     */
    private BBNovel mBaseBook;
    /**
     * Id read from the intent; loadBookData and both step-two loaders query by this field rather
     * than by any argument.
     */
    private String mBookId;
    /**
     * Serialized book passed by the launcher; loadBookData shows it directly only when the local
     * cache has no entry for mBookId.
     */
    private BBNovel mStartBook;
    /**
     * Three recommendation slots; each carries its BBNovel as the view tag so one shared click
     * listener can open whichever slot was tapped.
     */
    private View vBook1;
    private View vBook2;
    private View vBook3;
    private FrescoImageView ivCover1;
    private FrescoImageView ivCover2;
    private FrescoImageView ivCover3;
    private TextView txtName1;
    private TextView txtName2;
    private TextView txtName3;


    TextView btnDownload;
    TextView txtUpdateTime;//最后更新时间
    /**
     * Spun with an infinite rotation while a recommendation query runs; the query callback clears
     * the animation.
     */
    private ImageView ivRefresh;

    //banner广告显示
    private View vAdRoot;
    private XFBanner mAdView;
    /**
     * Read from app config in initAdmobAD; when false, mAdView stays null and the ad forwarding in
     * onResume, onPause and onDestroy does nothing.
     */
    private boolean bShowBannerAD;

    /**
     * Builds a launch intent from a full book. NEW_TASK lets a non-activity context start it, and
     * CLEAR_TOP removes activities above an existing instance; when that instance receives the
     * intent, onNewIntent reloads from it. A null dirId is stored as an empty string.
     */
    public static Intent Instance(Context context, BBNovel book) {
        Intent intent = new Intent(context, XWNovelDetailActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(KEY_BOOK_ID, book.getId());
        intent.putExtra(KEY_DIR_ID, book.dirId == null ? "" : book.dirId);
        intent.putExtra(KEY_BOOK_DATA, book);
        return intent;
    }

    /**
     * Same extras built from a shelf entry; the payload is converted with BBNovel.createFavBook,
     * so loadBookData can show it before any fetch when the cache is empty.
     */
    public static Intent Instance(Context context, XWorkFavBook fav) {
        Intent intent = new Intent(context, XWNovelDetailActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(KEY_BOOK_ID, fav.getBookId());
        intent.putExtra(KEY_DIR_ID, fav.dirId == null ? "" : fav.dirId);
        intent.putExtra(KEY_BOOK_DATA, BBNovel.createFavBook(fav));
        return intent;
    }

    /**
     * Same extras built from a reading-history record, with the payload converted by
     * BBNovel.createHistoryBook.
     */
    public static Intent Instance(Context context, XNovelReadRecord so) {
        Intent intent = new Intent(context, XWNovelDetailActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(KEY_BOOK_ID, so.bookId);
        intent.putExtra(KEY_DIR_ID, so.dirId == null ? "" : so.dirId);
        intent.putExtra(KEY_BOOK_DATA, BBNovel.createHistoryBook(so));
        return intent;
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.xw_book_detail_info);
        toolbar = findViewById(R.id.toolbar);

        // Placeholder title; onResume replaces it with the book title once mBaseBook is set.
        toolbar.setTitle(R.string.hint_book_detail);
        setSupportActionBar(toolbar);
        // getSupportActionBar can return null, and the catch keeps that from aborting the rest of
        // setup.
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        //设置沉浸式
        StatusBarCompat.compat(this);
        vContent = findViewById(R.id.v_content);
        txtName = findViewById(R.id.txt_name);
        txtBrief = findViewById(R.id.txt_brief);
        txtAuthor = findViewById(R.id.txt_author);
        txtWords = findViewById(R.id.txt_words);
        txtWordsHint = findViewById(R.id.txt_hint_words);

        ivCover = findViewById(R.id.iv_cover);
        txtOther = findViewById(R.id.txt_other);
        txtOther1 = findViewById(R.id.txt_other2);
        ivBookWriteStatusTip = findViewById(R.id.iv_book_status);
        txtUpdateTime = findViewById(R.id.txt_update_time);

        // Kept hidden until updateView runs, so the page never shows empty fields while the book
        // loads.
        vContent.setVisibility(View.INVISIBLE);

        btnDownload = findViewById(R.id.btn_download);
        btnDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a loaded book there is nothing to download, so the page is closed.
                if (mBaseBook == null) {
                    finish();
                    return;
                }
                // Unpaid books open the VIP upgrade dialog and stop here; updateDownloadButtonView
                // shows the matching button text.
                if (!PayUtil.isPayed(mBaseBook.getId())) {
                    XWFrameActivity.doShowUpgradeVIPDialog(XWNovelDetailActivity.this);
                    return;
                }

                // For the listed source types an interstitial ad is shown about half the time:
                // nextInt(100) returns 0 to 99, and the 50 values below 50 trigger it. The
                // download dialog opens either way.
                int mSrcType = mBaseBook.getSrcType();
                if (mSrcType == 5 ||
                        mSrcType == 4 ||
                        mSrcType == 17 ||
                        mSrcType == 18 || mSrcType == 16) {
                    if (new Random(System.currentTimeMillis()).nextInt(100) < 50) {
                        XWFrameActivity.showInterAD();
                    }
                }

                // Constructing the dialog also starts the download; see DownloadDialog.init.
                showDownloadDialog();
            }
        });

        findViewById(R.id.btn_read).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mBaseBook == null) {
                    finish();
                    return;
                }
                // When the book is on the shelf, the reader opens through its shelf entry;
                // otherwise it opens from mBaseBook as a reading record.
                XWorkFavBook favBook = XApp.getInstance().getDBHelper().getFavBookByBookId(mBaseBook.getId());
                if (favBook != null) {
                    startActivity(XWNovelReadActivity.InstanceForShelf(getApplicationContext(), favBook));
                } else {
                    startActivity(XWNovelReadActivity.InstanceForReadedRecord(getApplicationContext(), mBaseBook));
                }

            }
        });

        // The more/less link keeps the expanded state in its own selected flag: unselected means
        // collapsed, so a click expands to 100 lines, and selected collapses back to 2. The flag
        // is flipped last so both branches read the old state.
        findViewById(R.id.txt_brief_more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView txt = (TextView) v;
                if (!txt.isSelected()) {
                    txtBrief.setMaxLines(100);
                    txt.setText(R.string.xw_show_short_brief);
                    ((ImageView) findViewById(R.id.iv_indicator)).setImageResource(R.drawable.ic_read_arrow_up);
                } else {
                    ((ImageView) findViewById(R.id.iv_indicator)).setImageResource(R.drawable.ic_read_arrow_down);
                    txtBrief.setMaxLines(2);
                    txt.setText(R.string.xw_open_more_brief);
                }
                txt.setSelected(!txt.isSelected());
            }
        });
        ivRefresh = findViewById(R.id.iv_refresh);
        // Shared by the icon and its label. The rotation runs until the callback in
        // updateRecommendBook calls clearAnimation.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ivRefresh.startAnimation(AnimationUtils.loadAnimation(XApp.getInstance().getApplicationContext(), R.anim.anim_full_rotation_infinitely));
                updateRecommendBook();

            }
        };
        ivRefresh.setOnClickListener(listener);
        findViewById(R.id.txt_refresh).setOnClickListener(listener);

        vBook1 = findViewById(R.id.v_book1);
        vBook2 = findViewById(R.id.v_book2);
        vBook3 = findViewById(R.id.v_book3);
        vRecommendTitle = findViewById(R.id.v_recommend_title);
        ivCover1 = findViewById(R.id.iv_cover1);
        ivCover2 = findViewById(R.id.iv_cover2);
        ivCover3 = findViewById(R.id.iv_cover3);
        txtName1 = findViewById(R.id.txt_name1);
        txtName2 = findViewById(R.id.txt_name2);
        txtName3 = findViewById(R.id.txt_name3);
        // Opens the book that setRecommendBookView stored as the tapped slot's tag; a slot without
        // a tag is ignored.
        View.OnClickListener onRecommendBookClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BBNovel recommendBook = (BBNovel) v.getTag();
                if (recommendBook != null) {
                    startActivity(XWNovelDetailActivity.Instance(getApplicationContext(), recommendBook));
                }
            }
        };
        vBook1.setOnClickListener(onRecommendBookClickListener);
        vBook2.setOnClickListener(onRecommendBookClickListener);
        vBook3.setOnClickListener(onRecommendBookClickListener);

        vAdRoot = findViewById(R.id.ad_container);

        // Registered before loading so progress for this book reaches the dialog; unregistered in
        // onDestroy.
        LocalDownloadManagerService.register(this);


        // Decides whether mAdView exists before any lifecycle method forwards to it.
        initAdmobAD();
        // The button text is set only when an id was present, since loadBookFromIntent has already
        // called finish otherwise. If the book is still loading, mBaseBook is null at this point
        // and the text is not changed.
        if (loadBookFromIntent()) {
            updateDownloadButtonView();
        }
        HermesEventBus.getDefault().register(this);
    }

    /**
     * The work is posted to the UI thread because it touches the dialog's views. Events for other
     * books, or events that arrive while no dialog is showing, are dropped.
     */
    @Override
    public void onDownloadStateFinished(final String id, final boolean success) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) return;
                if (id != null && mBaseBook != null && id.equals(mBaseBook.getId())) {
                    if (downloadDialog != null && downloadDialog.isShowing()) {
                        downloadDialog.showFinished(success);
                    }
                }
            }
        });
    }

    @Override
    public void onDownloadStateChanged(final String id, final int process, final int total) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) return;
                if (id != null && mBaseBook != null && id.equals(mBaseBook.getId())) {
                    if (downloadDialog != null && downloadDialog.isShowing()) {
                        downloadDialog.updateProgress(process <= 0, process, total);
                    }
                }
            }
        });
    }

    /**
     * Builds a borderless dialog at the bottom of the screen. Its reward button closes it and
     * opens the subscription page, and its tip text is parsed as HTML. It is shown only while the
     * activity is not finishing.
     */
    private void showUpgradeVIPTipDialog(Activity act) {
        final Dialog mDialog = new Dialog(act,
                R.style.dialog_noboder);
        View dialogview = LayoutInflater.from(
                getApplicationContext()).inflate(R.layout.xw_upgrade_vip_dilaog,
                null);
        mDialog.setContentView(dialogview, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        dialogview.findViewById(R.id.txt_reward).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
                startActivity(XPayActivity.InstanceForSub(getApplicationContext()));
            }
        });
        dialogview.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
            }
        });
        TextView txtTip = dialogview.findViewById(R.id.txt_tip);
        txtTip.setText(Html.fromHtml(String.format(getResources().getString(R.string.xw_title_upgrade_vip_tip))));

        Window window = mDialog.getWindow();

        WindowManager.LayoutParams wl = window.getAttributes();

        window.setWindowAnimations(R.style.dialog_noboder); // 添加动画

        window.setGravity(Gravity.BOTTOM
                | Gravity.CENTER_HORIZONTAL);
        // Width in pixels of the whole display, so with bottom gravity the dialog spans the screen
        // edge to edge.
        wl.width = getWindowManager().getDefaultDisplay()
                .getWidth();
        window.setAttributes(wl);

        if (!isFinishing()) {
            mDialog.show();
        }
    }

    /**
     * 按是否已付费设置下载按钮文字
     */
    private void updateDownloadButtonView() {
        // Does nothing while mBaseBook is null; otherwise the text follows PayUtil.isPayed for the
        // book id.
        if (mBaseBook != null) {
            boolean isPayed = PayUtil.isPayed(mBaseBook.getId());
            if (isPayed) {
                String text = getResources().getString(R.string.xw_download_offline_free);
                XMViewUtil.setText(btnDownload, text);
            } else {
                String text = "";
                text += getResources().getString(R.string.xw_download_offline_pay);
                text = String.format(text);
                XMViewUtil.setText(btnDownload, text);
            }
        }
    }


    /**
     * Resets the recommendation area and reloads from the current intent. Returns false, after a
     * toast and finish, when the intent carries no book id; callers update the download button
     * only on true. Both onCreate and onNewIntent use it, so a previous book's state is replaced
     * through loadBookData.
     */
    boolean loadBookFromIntent() {
        vRecommendTitle.setVisibility(View.GONE);
        vBook1.setVisibility(View.GONE);
        vBook2.setVisibility(View.GONE);
        vBook3.setVisibility(View.GONE);

        // mDirId and mStartBook may be null when the intent lacks them; loadBookData checks
        // mStartBook, and the fetchers receive mDirId as it is.
        mBookId = getIntent().getStringExtra(KEY_BOOK_ID);
        mDirId = getIntent().getStringExtra(KEY_DIR_ID);
        mStartBook = (BBNovel) getIntent().getSerializableExtra(KEY_BOOK_DATA);
        if (TextUtils.isEmpty(mBookId)) {
            ToastUtil.showToast("数据错误！");
            finish();
            return false;
        }


        loadBookData(mBookId);
        return true;
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent has to come first, because loadBookFromIntent reads getIntent.
        setIntent(intent);
        if (loadBookFromIntent()) {
            updateDownloadButtonView();
        }

    }

    /**
     * 从bmob读取图书信息. step2
     */
    private void loadBookFromBmobStep2(final String tableName) {
        // Fallback loader: queries the Bmob table named tableName for the row whose id equals
        // mBookId and parses the first row into a BBNovel with Gson. On success the book is
        // stamped, cached and rendered. On an error or an empty result the page shows a toast and
        // closes, and a Bmob error is first logged as an analytics event with book type and error
        // code. An exception while building or sending the query ends the same way.
        try {
            BmobQuery<BaseBook> query = new BmobQuery<BaseBook>(tableName);
            query.addWhereEqualTo("id", mBookId);
            query.setCachePolicy(BmobQuery.CachePolicy.CACHE_THEN_NETWORK);
            query.findObjectsByTable(new QueryListener<JSONArray>() {
                @Override
                public void done(final JSONArray array, final BmobException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The activity may have closed while the query ran; nothing is touched
                            // then.
                            if (isFinishing()) return;
                            BBNovel book = null;
                            if (e == null && array != null && array.length() > 0) {
                                dismissLoading();
                                if (isFinishing()) return;
                                book = new Gson().fromJson(
                                        array.optJSONObject(0).toString(), BBNovel.class);
                                // lastCacheTime drives the one-day resync check in loadBookData
                                // the next time this book opens from the cache.
                                book.lastCacheTime = System.currentTimeMillis();

                                mBaseBook = book;
                                XApp.getInstance().getDBHelper().syncCacheBook(mBaseBook);
                                updateView(mBaseBook);
                                return;
                            }

                            //记录错误
                            if (e != null) {
                                //*****************数据统计********************
                                Map<String, String> map = new HashMap<String, String>();
                                map.put("bookType", "" + BookContentFetcherCollection.getBookType(mBookId));
                                map.put("code", e.getErrorCode() + "");
                                MobclickAgent.onEvent(XApp.getInstance().getApplicationContext(), "evt_book_detail_error", map);
                                //*****************数据统计********************
                            }

                            dismissLoading();
                            ToastUtil.showToast(getResources().getString(R.string.ft_hint_get_book_info_error));
                            finish();
                        }
                    });
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            dismissLoading();
            ToastUtil.showToast(getResources().getString(R.string.ft_hint_get_book_info_error));
            finish();
        }
    }

    /**
     * Fetches the book with the content fetcher on a background thread, passing mBookId and
     * mDirId; a UIException leaves the result null. A found book is stamped, cached and rendered
     * on the UI thread. A null result dismisses the loading dialog, shows an error toast and
     * closes the page. loadBookData uses it for book types 4 and 5 when Bmob yields nothing.
     */
    private void loadBookFromWebStep2(final BaseBookContentFetcher fetcher) {
        runOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
                BBNovel book = null;
                try {
                    book = fetcher
                            .getBook(mBookId, mDirId);
                } catch (UIException e1) {
                    e1.printStackTrace();
                }

                if (book != null) {
                    final BBNovel fbook = book;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissLoading();
                            fbook.lastCacheTime = System.currentTimeMillis();
                            mBaseBook = fbook;
                            XApp.getInstance().getDBHelper().syncCacheBook(mBaseBook);
                            updateView(mBaseBook);
                        }
                    });
                    return;
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoading();
                        if (isFinishing()) return;
                        ToastUtil.showToast(getResources().getString(R.string.ft_hint_get_book_info_error));
                        finish();
                    }
                });
            }
        });
    }

    /**
     * Resolves the book in this order: local cache, the launcher's serialized book, then a remote
     * source chosen by book type. The loading dialog is cancellable, and cancelling closes the
     * page. Each path ends in updateView or in an error toast followed by finish, and each
     * dismisses the loading dialog.
     */
    private void loadBookData(final String bookId) {
        showLoading(getResources().getString(R.string.hint_loading_data), true, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                ToastUtil.showToast(getResources().getString(R.string.hint_user_cancel_tip));
                finish();
            }
        });


        // A bare BaseBook holding only the id is enough for BookContentFetcherCollection to pick a
        // fetcher; the same object is later passed to clearCacheDir.
        final BaseBook baseBook = new BaseBook();
        baseBook.setBookId(mBookId);

        final BaseBookContentFetcher fetcher = BookContentFetcherCollection.getContentFetcher(baseBook);
        mBaseBook = XApp.getInstance().getDBHelper().getCacheBook(mBookId);
        // No cache entry but a launcher book: it is shown at once and written to the cache in the
        // background, so the next open takes the cached branch. No remote fetch happens on this
        // path.
        if (mBaseBook == null && mStartBook != null) {
            mBaseBook = mStartBook;
            runOnBackgroundThread(new Runnable() {
                @Override
                public void run() {
                    mBaseBook.lastCacheTime = System.currentTimeMillis();
                    XApp.getInstance().getDBHelper().syncCacheBook(mBaseBook);
                }
            });

            dismissLoading();
            updateView(mBaseBook);
            return;
        }

        final int bookType = BookContentFetcherCollection.getBookType(mBookId);

        // A cached entry counts as complete only with both a title and an author. Otherwise it is
        // fetched again below, and in the fetcher branch the cached copy is still passed to
        // syncBookUpdateState.
        if (mBaseBook != null && !TextUtils.isEmpty(mBaseBook.title)) {
            if (!TextUtils.isEmpty(mBaseBook.author)) {
                updateView(mBaseBook);
                dismissLoading();

                //尝试更新
                if (System.currentTimeMillis() - mBaseBook.lastCacheTime >= 1000 * 60 * 60 * 24) {
                    ShelfDataSyncService.doSyncBook(mBaseBook.id, mBaseBook.dirId);
                }
                return;
            }
        }


        // Types 4 and 5 try the Bmob table first and fall back to the fetcher. Every other type
        // tries the fetcher first and falls back to the Bmob table through loadBookFromBmobStep2.
        final String tableName = BookContentFetcherCollection.getTableName(bookType);
        if (bookType == 4 || bookType == 5) {
            boolean needLoadFromWeb = true;
            try {
                //先从bmob试图读取图书信息
                BmobQuery<BaseBook> query = new BmobQuery<BaseBook>(tableName);
                query.addWhereEqualTo("id", mBookId);
                query.setCachePolicy(BmobQuery.CachePolicy.CACHE_THEN_NETWORK);
                query.findObjectsByTable(new QueryListener<JSONArray>() {
                    @Override
                    public void done(final JSONArray array, final BmobException e1) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (isFinishing()) return;
                                BBNovel book = null;
                                // Only the first row is used. An empty array is handled like a
                                // failure and handed to the web loader, and the loading dialog
                                // stays up until that loader finishes.
                                if (e1 == null && array != null && array.length() > 0) {
                                    dismissLoading();
                                    book = new Gson().fromJson(
                                            array.optJSONObject(0).toString(), BBNovel.class);
                                } else {
                                    // Only real Bmob errors are logged as an analytics event; an
                                    // empty result goes to the fetcher without one.
                                    if (e1 != null) {
                                        //*****************数据统计********************
                                        Map<String, String> map = new HashMap<String, String>();
                                        map.put("bookType", "" + bookType);
                                        map.put("code", e1.getErrorCode() + "");
                                        MobclickAgent.onEvent(XApp.getInstance().getApplicationContext(), "evt_book_detail_error", map);
                                        //*****************数据统计********************
                                    }
                                }
                                if (book == null) {
                                    loadBookFromWebStep2(fetcher);
                                    return;
                                }
                                book.lastCacheTime = System.currentTimeMillis();

                                mBaseBook = book;
                                XApp.getInstance().getDBHelper().syncCacheBook(mBaseBook);
                                updateView(mBaseBook);
                                return;
                            }
                        });
                    }
                });
                // Reached as soon as the query is sent, before any result, so from here the
                // listener decides whether the fetcher runs. An exception while building or
                // sending leaves the flag true, and the fetcher runs directly.
                needLoadFromWeb = false;
            } catch (Exception e) {
                e.printStackTrace();
                needLoadFromWeb = true;
            }

            if (needLoadFromWeb) {
                loadBookFromWebStep2(fetcher);
            }
        } else {
            runOnBackgroundThread(new Runnable() {
                @Override
                public void run() {
                    BBNovel book = null;
                    try {
                        // Any exception from the fetcher, not only UIException as in
                        // loadBookFromWebStep2, becomes a null book and leads to the Bmob
                        // fallback.
                        book = fetcher.getBook(mBookId, mDirId);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        if (book != null) {
                            // mBaseBook still holds the cached copy here, if there is one; it is
                            // handed to syncBookUpdateState before being replaced.
                            if (mBaseBook != null) {
                                book.syncBookUpdateState(mBaseBook);
                            }

                            // When the resulting book reports an update, the fetcher's cache for
                            // this book is cleared and the flag is reset before the book is
                            // cached.
                            if (book.isUpdate()) {
                                fetcher.clearCacheDir(baseBook);
                                book.resetUpdateFlag();
                            }
                            XWorkFavBook fav = XApp.getInstance().getDBHelper().getFavBookByBookId(mBookId);
                            // mBaseBook is assigned on the background thread, and the UI runnable
                            // posted below reads it afterwards.
                            mBaseBook = book;
                            if (fav != null) {
                                fav.setNewChapterCount(mBaseBook.newChapterCount);
                            }
                            mBaseBook.lastCacheTime = System.currentTimeMillis();

                            XApp.getInstance().getDBHelper().syncCacheBook(mBaseBook);

                            final BBNovel fbook = book;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (isFinishing()) return;
                                    dismissLoading();
                                    updateView(mBaseBook);
                                    // Message 271 carries the book id in obj and the new chapter
                                    // count in arg1; this activity's own handleMessage receives it
                                    // too.
                                    XMessage msg = XMessage.obtain();
                                    msg.what = 271;
                                    msg.obj = fbook.id;
                                    msg.arg1 = fbook.newChapterCount;
                                    HermesEventBus.getDefault().post(msg);
                                }
                            });
                            return;
                        } else {
                            // A null result moves to the UI thread to start the Bmob fallback,
                            // which keeps the loading dialog up until its own result arrives.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    loadBookFromBmobStep2(tableName);
                                }
                            });
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismissLoading();
                                if (isFinishing()) return;
                                ToastUtil.showToast(getResources().getString(R.string.ft_hint_get_book_info_error));
                                finish();
                            }
                        });

                    }
                }
            });
        }

    }

    /**
     * Works out whether the book is on the shelf by building its XWorkFavBook and checking a copy
     * of the shelf list, so membership follows XWorkFavBook equality.
     */
    private void updateView(BBNovel book) {
        updateView(book, new ArrayList<XWorkFavBook>(ShelfDataSyncService.getFavBooks()).contains(XWorkFavBook.createFromFullBook(book)));
    }

    /**
     * Renders the book into every detail view and binds the shelf button for the given shelf
     * state. It shows the app-wide recommendation list at once and then starts
     * updateRecommendBook, so each render sends a new recommendation query.
     */
    private void updateView(BBNovel book, boolean isShelf) {
        if (isFinishing()) return;
        mBaseBook = book;
        vContent.setVisibility(View.VISIBLE);

        XMViewUtil.setText(txtName, book.getName());
        XMViewUtil.setText(txtAuthor, book.author);
        String brief = BaseBookContentFetcher.formatBrief(book.brief);
        XMViewUtil.setText(txtBrief, ContentUtils.formatParagraph(brief));

        // A word count of 0 or below hides both the value and its label.
        if (book.words > 0) {
            txtWordsHint.setVisibility(View.VISIBLE);
            txtWords.setVisibility(View.VISIBLE);
            XMViewUtil.setText(txtWords, "" + book.words);
        } else {
            txtWordsHint.setVisibility(View.GONE);
            txtWords.setVisibility(View.GONE);
        }

        String sCategory = "";

        // Category text takes category first, then subCategory. For book type 3 with no category,
        // the lookup by categoryId replaces even a non-empty subCategory. When all of these are
        // empty, a fixed default is used.
        int bookType = BookContentFetcherCollection.getBookType(book.id);
        if (!TextUtils.isEmpty(book.category)) {
            sCategory = book.category;
        } else if (!TextUtils.isEmpty(book.subCategory)) {
            sCategory = book.subCategory;
        }
        if (bookType == 3 && TextUtils.isEmpty(book.category)) {
            sCategory = CategoryTool.getCategoryNameByCategoryId(3, book.categoryId);
        }
        if (TextUtils.isEmpty(sCategory)) {
            sCategory = "都市言情";
        }
        XMViewUtil.setText(txtOther, "类别：" + sCategory);

        XMViewUtil.setCoverData(ivCover, book.getCover());
        // The contents entry opens the index for mBaseBook as it is at click time, not necessarily
        // the book passed to this call.
        findViewById(R.id.v_dir).setVisibility(View.VISIBLE);
        findViewById(R.id.v_dir_divider).setVisibility(View.VISIBLE);
        findViewById(R.id.txt_dir).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(WMReadIndexActivity.Instance(getApplicationContext(), mBaseBook, null));
            }
        });

        //更新时间
        if (!TextUtils.isEmpty(book.updateDate)) {
            String s = "";
            // In the translation mode the whole HTML string, tags included, goes through
            // ContentUtils.s2t before Html.fromHtml parses it.
            if(AppSettings.getInstance().isTransLanMode())
                s = ContentUtils.s2t("最后更新:<font color=#e5262a>" + book.updateDate + "</font>");
            else
                s= "最后更新:<font color=#e5262a>" + book.updateDate + "</font>";

            XMViewUtil.setText(txtUpdateTime, Html.fromHtml(s));
            txtUpdateTime.setVisibility(View.VISIBLE);
        } else {
            txtUpdateTime.setVisibility(View.GONE);
        }

        // Built once per render and captured by the button listener below; a re-render after a
        // toggle binds a fresh instance.
        final XWorkFavBook favBook = XWorkFavBook.createFromFullBook(mBaseBook);

        new ArrayList<XWorkFavBook>(ShelfDataSyncService.getFavBooks());

        TextView btnAddFav = findViewById(R.id.btn_add_fav);
        final int resIdWanben = R.drawable.ft_read_book_status_wanben;
        // Finished books always get ft_read_book_status_wanben. Unfinished books on the shelf get
        // ft_read_book_status_gengxin when newChapterCount is non-zero and
        // ft_read_book_status_lianzai when it is 0. Unfinished books off the shelf always get
        // ft_read_book_status_lianzai.
        int _resIdStaus = resIdWanben;
        if (isShelf) {
            btnAddFav.setSelected(true);
            if (!mBaseBook.isFinished) {
                _resIdStaus = mBaseBook.newChapterCount == 0 ? R.drawable.ft_read_book_status_lianzai : R.drawable.ft_read_book_status_gengxin;
            }

            ivBookWriteStatusTip.setImageResource(_resIdStaus);
            btnAddFav.setBackgroundResource(R.drawable.xw_button_bg_4);
            XMViewUtil.setText(btnAddFav, getResources().getString(R.string.xw_hint_delete_to_fav));
        } else {
            btnAddFav.setSelected(false);
            if (!mBaseBook.isFinished) {
                _resIdStaus = R.drawable.ft_read_book_status_lianzai;
            }
            ivBookWriteStatusTip.setImageResource(_resIdStaus);
            btnAddFav.setBackgroundResource(R.drawable.xw_button_bg_2);
            XMViewUtil.setText(btnAddFav, getResources().getString(R.string.xw_hint_add_to_fav));
        }
        btnAddFav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<XWorkFavBook> listSBook = new ArrayList<XWorkFavBook>(ShelfDataSyncService.getFavBooks());
                boolean isFav;
                // The check reads the live shelf list at click time rather than isShelf, so the
                // toggle follows the current shelf even if it changed elsewhere since this render.
                if (listSBook.contains(favBook)) {
                    listSBook.remove(favBook);
                    isFav = false;
                    // The shelf write runs in the background, so the new state is passed to
                    // updateView explicitly instead of re-reading the shelf, which may not reflect
                    // the change yet.
                    runOnBackgroundThread(new Runnable() {
                        @Override
                        public void run() {
                            ShelfDataSyncService.deleteBook(favBook);
                        }
                    });
                    ToastUtil.showToast("《" + favBook.getName() + "》" + getResources().getString(R.string.xw_hint_delete_to_fav_success));

                } else {
                    listSBook.add(favBook);
                    isFav = true;
                    runOnBackgroundThread(new Runnable() {
                        @Override
                        public void run() {
                            ShelfDataSyncService.addFavBooks(favBook);
                        }
                    });

                    ToastUtil.showToast("《" + favBook.getName() + "》" + getResources().getString(R.string.hint_shelf_add_book_success));
                }


                if (mBaseBook != null)//更新显示
                {
                    updateView(mBaseBook, isFav);
                }
            }
        });


        // The app-wide list fills the slots at once; updateRecommendBook then replaces them with
        // same-category results.
        List<BBNovel> listRecommend = XApp.getInstance().getRecommendBooksList();
        if (listRecommend != null && !listRecommend.isEmpty()) {
            vRecommendTitle.setVisibility(View.VISIBLE);
            vBook1.setVisibility(View.VISIBLE);
            vBook2.setVisibility(View.VISIBLE);
            vBook3.setVisibility(View.VISIBLE);
            updateRecommendList(listRecommend);

        } else {
            vRecommendTitle.setVisibility(View.GONE);
            vBook1.setVisibility(View.GONE);
            vBook2.setVisibility(View.GONE);
            vBook3.setVisibility(View.GONE);
        }


        updateRecommendBook();
    }

    /**
     * Picks three books from the list and shows them. The list must be non-empty, which updateView
     * checks before calling.
     */
    private void updateRecommendList(List<BBNovel> list) {
        // Each pick is removed from a copy, so the three books come from different positions and
        // the shared list is left unchanged. A list of one or two books repeats the last pick.
        List<BBNovel> listCate = new ArrayList<BBNovel>(list);
        BBNovel book1 = listCate.remove(new Random(System.currentTimeMillis()).nextInt(listCate.size()));
        BBNovel book2 = listCate.isEmpty() ? book1 : listCate.remove(new Random(System.currentTimeMillis()).nextInt(listCate.size()));
        BBNovel book3 = listCate.isEmpty() ? book2 : listCate.remove(new Random(System.currentTimeMillis()).nextInt(listCate.size()));
        setRecommendBookView(book1, book2, book3);
    }

    private View vRecommendTitle;

    //查询同类图书并刷新推荐
    private void updateRecommendBook() {
        // Combines two Bmob conditions with AND: the same category as the shown book and an id
        // different from the shown book's. The category falls back to subCategory and then to a
        // fixed default. Reads mBaseBook, so a book must already be loaded.
        String category = mBaseBook.category;
        if (TextUtils.isEmpty(category)) {
            category = mBaseBook.subCategory;
        }
        category = TextUtils.isEmpty(category) ? "精品小说" : category;

        BmobQuery<BBNovel> query1 = new BmobQuery<>();

        query1.addWhereEqualTo("category", category);

        BmobQuery<BBNovel> query2 = new BmobQuery<>();
        query2.addWhereNotEqualTo("id", mBaseBook.id);

        List<BmobQuery<BBNovel>> bList =
                new ArrayList<BmobQuery<BBNovel>>();
        bList.add(query1);
        bList.add(query2);

        BmobQuery<BBNovel> query = new BmobQuery<>();
        query.and(bList);
        // The skip is a random 0 to 499 and the limit is 10, ordered by rateUp descending, so each
        // refresh samples a different window of top-rated books in that category.
        query.setSkip(new Random(System.currentTimeMillis()).nextInt(500));
        query.setLimit(10);

        query.order("-rateUp");
        query.findObjects(new FindListener<BBNovel>() {
            @Override
            public void done(final List<BBNovel> list, BmobException e) {
                // A result that arrives after the page closes is ignored, and the refresh icon is
                // left as it is.
                if (isFinishing()) return;
                ivRefresh.clearAnimation();
                List<BBNovel> listRecommend = list;
                if (listRecommend == null) {
                    listRecommend = new ArrayList<BBNovel>();
                }
                // Fewer than six results are topped up with the app-wide recommendation list,
                // appended after the query results. Example: three query results plus a list of
                // twenty gives twenty-three candidates.
                if (list == null || list.isEmpty() || list.size() < 6) {
                    listRecommend.addAll(XApp.getInstance().getRecommendBooksList());
                }

                //存入缓存
                for (final BBNovel bBook : listRecommend) {
                    XApp.getInstance().getDBHelper().syncCacheBook(bBook);
                }

                if (listRecommend != null && listRecommend.size() > 0) {
                    BBNovel book1 = null, book2 = null, book3 = null;
                    // One generator for all picks, so a retry draws a new index. Each third holds
                    // at least one index, so a list of one or two books is picked from too.
                    Random random = new Random(System.currentTimeMillis());
                    // Each pick comes from its own third of the list and is retried up to five
                    // times while it equals the shown book; after five misses the last pick is
                    // kept. With ten books, size / 3 is 3, so book1 comes from indexes 0–2, book2
                    // from 3–5 and book3 from 6–8, since 20 / 3 = 6. With two books all bounds are
                    // 1, giving indexes 0, 0 and 1.
                    for (int i = 0; i < 5; i++) {
                        book1 = listRecommend.get(random.nextInt(Math.max(1, listRecommend.size() / 3)));
                        if (!book1.equals(mBaseBook)) {
                            break;
                        }
                    }
                    for (int i = 0; i < 5; i++) {
                        book2 = listRecommend.get((listRecommend.size() / 3) + random.nextInt(Math.max(1, listRecommend.size() / 3)));
                        if (!book2.equals(mBaseBook)) {
                            break;
                        }
                    }
                    for (int i = 0; i < 5; i++) {
                        book3 = listRecommend.get((listRecommend.size() * 2 / 3) + random.nextInt(Math.max(1, listRecommend.size() / 3)));
                        if (!book3.equals(mBaseBook)) {
                            break;
                        }
                    }

                    final BBNovel fb1 = book1;
                    final BBNovel fb2 = book2;
                    final BBNovel fb3 = book3;
                    // Only the view update is posted to the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setRecommendBookView(fb1, fb2, fb3);
                        }
                    });
                }
            }
        });

    }

    /**
     * Shows all three slots and stores each book as its slot's tag for the click listener. All
     * three books must be non-null.
     */
    private void setRecommendBookView(BBNovel book1, BBNovel book2, BBNovel book3) {
        if (isFinishing()) return;
        {
            vRecommendTitle.setVisibility(View.VISIBLE);
            vBook1.setVisibility(View.VISIBLE);
            vBook2.setVisibility(View.VISIBLE);
            vBook3.setVisibility(View.VISIBLE);

            XMViewUtil.setCoverData(ivCover1, book1.getCover());

            XMViewUtil.setCoverData(ivCover2, book2.getCover());

            XMViewUtil.setCoverData(ivCover3, book3.getCover());

            XMViewUtil.setText(txtName1, book1.title);
            XMViewUtil.setText(txtName2, book2.title);
            XMViewUtil.setText(txtName3, book3.title);

            vBook1.setTag(book1);
            vBook2.setTag(book2);
            vBook3.setTag(book3);
        }
    }

    /**
     * The share text is built when the menu is created, so it names the book only if mBaseBook was
     * already set by then. If anything throws, false is returned and no menu is shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            getMenuInflater().inflate(R.menu.ft_book_detail, menu);

            MenuItem item = menu.findItem(R.id.ab_share);
            ShareActionProvider shareActionProvider =
                    (android.support.v7.widget.ShareActionProvider) MenuItemCompat.getActionProvider(item);

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");

            String shareStr = "";
            shareStr += mBaseBook != null ? "读《" + mBaseBook.getName() + "》" : "";
            shareStr += getResources().getString(R.string.ft_share_book_tip);

            sendIntent.putExtra(Intent.EXTRA_TEXT,
                    shareStr);

            if (shareActionProvider != null) {
                shareActionProvider.setShareIntent(sendIntent);
            }

            return true;
        } catch (Exception e) {
            return false;
        }

    }


    /**
     * Starts the download only when the service instance exists, but adds the book to the shelf
     * either way. Requires a non-null mBaseBook.
     */
    private void downloadBook() {
        LocalDownloadManagerService mDownloadService = LocalDownloadManagerService.Instance();
        if (mDownloadService != null) {
            mDownloadService.startDownloadBook(BaseBook.createBaseBook(mBaseBook));
        }
        ShelfDataSyncService.addFavBooks(XWorkFavBook.createFromFullBook(mBaseBook));
    }

    /**
     * Returns null when the download service instance is absent; the dialog then shows the waiting
     * state.
     */
    RemoteDownloadState getDownloadState(String lbid) {
        LocalDownloadManagerService mDownloadService = LocalDownloadManagerService.Instance();
        if (mDownloadService != null) {
            return mDownloadService.getDownloadState(lbid);
        }
        return null;
    }

    @Override
    public void onDownloadDeleted(String id) {

    }


    private DownloadDialog downloadDialog;

    /**
     * Replaces any open dialog with a new one. Constructing DownloadDialog shows it and starts the
     * download, so each call sends a download request.
     */
    public void showDownloadDialog() {
        if (downloadDialog != null && downloadDialog.isShowing()) {
            downloadDialog.dismiss();
        }
        downloadDialog = null;
        downloadDialog = new DownloadDialog(this);
        downloadDialog.show();
    }


    /**
     * Bottom dialog showing chapter progress for the current book. It refers to the activity only
     * through a WeakReference; getWRObj returns null once the activity is collected, and the read
     * button checks for that.
     */
    private static class DownloadDialog extends Dialog {
        TextView txtDownloadPercent;
        ProgressBar progressBar;
        WeakReference<XWNovelDetailActivity> activityRef;

        public XWNovelDetailActivity getWRObj() {
            if (activityRef != null) {
                return activityRef.get();
            }
            return null;
        }

        DownloadDialog(XWNovelDetailActivity wr) {
            super(wr, R.style.dialog_noboder);
            activityRef = new WeakReference<XWNovelDetailActivity>(wr);
            init(wr);
        }

        /**
         * Maps process of max chapters onto a 0–100 bar. A max below 1 is taken as 100, so the
         * division never uses zero. Example: 30 of 120 chapters gives 100 * 30 / 120 = 25. In the
         * waiting state the bar is reset to 0 and the waiting text is shown.
         */
        void updateProgress(boolean isWaiting, int process, int max) {
            if (!isWaiting) {
                if (max < 1) {
                    max = 100;
                }

                int progress = 100 * process / max;
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setMax(100);
                progressBar.setProgress(progress);

                XMViewUtil.setText(txtDownloadPercent, "下载进度：" + process + "/" + max + "章");
            } else {
                XMViewUtil.setText(txtDownloadPercent, "等待下载中...");
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setMax(100);
                progressBar.setProgress(0);
            }
        }

        /**
         * Shows a toast for the outcome, fills the bar on success, then dismisses; the dismiss is
         * wrapped so that a failure while closing does not propagate.
         */
        void showFinished(boolean isSuccess) {
            ToastUtil.showToast(isSuccess ? "下载完成. . . " : "下载出错，稍后重试!");

            if (isSuccess) {
                progressBar.setProgress(100);
            }
            try {
                if (isShowing()) {
                    dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Inflates the layout and places the dialog full width at the bottom. It seeds the bar
         * from the service's current state for this book, then shows itself and starts the
         * download unless the activity is finishing. It reads wr.mBaseBook without a null check,
         * so the caller must have a loaded book, which the download button ensures.
         */
        private void init(final XWNovelDetailActivity wr) {
            XApp xapp = XApp.getInstance();
            View dialogview = LayoutInflater.from(
                    xapp.getApplicationContext()).inflate(R.layout.xw_download_book_dialog, null);
            setContentView(dialogview, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            dialogview.findViewById(R.id.btn_enter_read).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (isShowing()) {
                        dismiss();
                    }

                    XWNovelDetailActivity wr = getWRObj();
                    if (wr != null && !wr.isFinishing()) {
                        if (wr.mBaseBook != null) {
                            wr.startActivity(XWNovelReadActivity.InstanceForReadedRecord(wr.getApplicationContext(), wr.mBaseBook));
                        }
                    }
                }
            });

            txtDownloadPercent = dialogview.findViewById(R.id.txt_download_persent);
            progressBar = dialogview.findViewById(R.id.download_progress);
            dialogview.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isShowing()) {
                        dismiss();
                    }

                }
            });
            Window window = getWindow();

            WindowManager.LayoutParams wl = window.getAttributes();

            window.setWindowAnimations(R.style.dialog_noboder); // 添加动画

            window.setGravity(Gravity.BOTTOM
                    | Gravity.CENTER_HORIZONTAL);
            wl.width = wr.getWindowManager().getDefaultDisplay()
                    .getWidth();
            window.setAttributes(wl);

            // An active download shows its real progress at once; with no state, or a download not
            // in progress, the waiting text stays until the first progress callback.
            RemoteDownloadState state = wr.getDownloadState(wr.mBaseBook.getId());
            if (state != null && state.isDownloading()) {
                int process = state.getProgress();
                int max = state.getMax();

                if (max < 1) {
                    max = 100;
                }

                int progress = 100 * process / max;
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setMax(100);
                progressBar.setProgress(progress);

                XMViewUtil.setText(txtDownloadPercent, "下载进度：" + process + "/" + max + "章");
            } else {
                XMViewUtil.setText(txtDownloadPercent, "等待下载中...");
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setMax(100);
                progressBar.setProgress(0);
            }

            // Showing and starting the download both happen here, inside the constructor chain.
            if (!wr.isFinishing()) {
                show();
                wr.downloadBook();
            }
        }
    }

    /**
     * Reads the banner switch from app config. Only when it is on is the container shown and
     * mAdView bound, so every other ad call checks mAdView for null.
     */
    private void initAdmobAD() {
        bShowBannerAD = XApp.getInstance().getAppConfig().isShowDetilBannerAd();
        if(!bShowBannerAD){
            vAdRoot.setVisibility(View.GONE);
        }
        else{
            vAdRoot.setVisibility(View.VISIBLE);
            mAdView = findViewById(R.id.adView);
        }
    }


    /**
     * Shows the loaded book's title, or the placeholder while mBaseBook is null, and resumes the
     * banner along with the activity.
     */
    @Override
    public void onResume() {
        if (mAdView != null) {
            mAdView.onResume();
        }
        if(mBaseBook!=null)          toolbar.setTitle(mBaseBook.title);
        else  toolbar.setTitle(R.string.hint_book_detail);
        super.onResume();
    }

    @Override
    public void onPause() {
        if (mAdView != null) {
            mAdView.onPause();
        }
        super.onPause();
    }

    /**
     * Unregisters from the event bus and the download service so no more callbacks reach this
     * activity, and destroys the banner.
     */
    @Override
    protected void onDestroy() {
        HermesEventBus.getDefault().unregister(this);
        if (mAdView != null) {
            mAdView.onDestroy();
        }
        LocalDownloadManagerService.unregister(this);
        super.onDestroy();
    }

    /**
     * Runs on the main thread. 271 updates the new chapter count of the matching book; 257
     * re-renders with the current shelf state once a book is shown.
     */
    @Subscribe(
            threadMode = ThreadMode.MAIN)
    public void handleMessage(XMessage msg) {
        if (isFinishing()) return;
        if (msg.what == 271) {
            String id = (String) msg.obj;
            int newChapters = msg.arg1;
            // The id has to match the shown book; messages about other books are ignored.
            if (id != null && mBaseBook != null && mBaseBook.getId() != null && mBaseBook.getId().equals(id)) {
                mBaseBook.newChapterCount = newChapters;
                updateView(mBaseBook);
            }
        } else if (msg.what == 257 && mBaseBook != null) {
            updateView(mBaseBook);
        }

    }

}
