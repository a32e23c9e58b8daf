/*
 * Runs the app's main shelf screen: a grid of saved books inside a navigation drawer whose header
 * shows the user's tier, diamonds and VIP state. The shelf list is read from ShelfDataSyncService
 * and refreshed in three ways: event-bus messages, a manual sync button that runs
 * ShelfDataSyncRunnnable in the background and then posts ShelfDataSyncUpdateUIRunnnable to the UI
 * thread, and download-service callbacks that feed per-book progress into the adapter. onCreate
 * registers for events, creates the static interstitial and reward ads, and starts the download
 * service one second later; onDestroy releases each of these. Static helpers build the VIP
 * upgrade, cache notice, diamond exchange and reward tip dialogs on whatever Activity a caller
 * passes in.
 */
package com.milevia.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.api.BookContentTipDialogUtil;
import com.api.bb.BaseBook;
import com.api.bb.UserAppState;
import com.api.bb.XWorkFavBook;
import com.api.content.ShelfDataSyncService;
import com.api.net.NetWorkUtil;
import com.download.LocalDownloadManagerService;
import com.download.RemoteDownloadState;
import com.ft.core.XMessage;
import com.ft.core.activity.BaseAppCompatActivity;
import com.ft.core.dialog.ConfirmDialog;
import com.ft.core.dialog.FavReadsManageDialog;
import com.milevia.PathUtil;
import com.milevia.api.beans.AppUser;
import com.milevia.base.model.setting.FlipType;
import com.milevia.firebase.AccountSyncService;
import com.milevia.ppdata.SKUItemV2;
import com.milevia.reader.kikat.StatusBarCompat;
import com.milevia.widget.FTGridView;
import com.milevia.widget.XMViewUtil;
import com.milevia.xw.ui.util.AppSettings;
import com.milevia.xw.ui.util.ToastUtil;
import com.milevia.xw.ui.view.readmenu.ReadThemeName;
import com.shuyu.frescoutil.FrescoHelper;
import com.umeng.analytics.MobclickAgent;
import com.wmxx.reads.R;
import com.xtime.wr.WRRunnable;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import lib.lhh.fiv.library.FrescoImageView;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.mx.ad.InterAdCallBack;
import org.mx.ad.XFBanner;
import org.mx.ad.XFInterAd;
import org.mx.ad.XRewardAd;

import xiaofei.library.hermeseventbus.HermesEventBus;

/**
 * Gets drawer menu clicks and download-service callbacks. Each download callback re-posts its work
 * with runOnUiThread before it touches the adapter.
 */
public class XWFrameActivity extends BaseAppCompatActivity implements               NavigationView.OnNavigationItemSelectedListener,
                                                                                    LocalDownloadManagerService.LocalDownloadCallBack {

    /**
     * Set from app config by initAdmobAD. mAdView is only looked up when this is true, so the
     * lifecycle methods null-check mAdView before forwarding to it.
     */
    private boolean bShowBannerAD ;
    private XFBanner mAdView;
    private View vAdRoot;

    private FTGridView gvShelf;
    private ImageView btnSync;
    private ReadingAdapter mShelfBookAdapter;

    private FrescoImageView ivNoAd;
    private FrescoImageView ivLevel;

    private TextView txtNickName;
    private TextView txtVipStatus;
    private TextView txtWealthTip;
    private FrescoImageView ivAvatar;
    private NavigationView navigationView;

    /**
     * True between onResume and onPause. The sync-complete toast in ShelfDataSyncUpdateUIRunnnable
     * shows only while this is true.
     */
    private boolean isFrontUI = false;
    /** Runs the download service's delayed start; onDestroy drops it if still pending. */
    private final Handler mStartHandler = new Handler(Looper.getMainLooper());
    /**
     * These are static so the static helpers (showInterAD, showReward, the callback methods) can
     * reach them without an activity reference. Each onCreate replaces them and onDestroy destroys
     * and clears them, so every user null-checks them first.
     */
    static public XRewardAd xRewardAd;
    static public XFInterAd interAd;
    /**
     * Fired by the reward ad when a reward is available. It hops to the UI thread and asks XApp
     * for the last activity, because the tip dialog is shown over whatever screen is on top, not
     * necessarily this one.
     */
    private XRewardAd.onRewardReady rewardCallBack = new XRewardAd.onRewardReady() {
        @Override
        public void onRewardReady() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Activity a = XApp.getInstance().getLastAcitivty();
                    if (a == null || a.isFinishing()) {
                        return;
                    }

                    boolean isAutoRead = XApp.getInstance().getAppSetting().getReadFlipType() == FlipType.auto_read;
                    boolean isNovelReadActivity = a instanceof XWNovelReadActivity;

                    // This reduces to "not the reader, or the reader without auto-read". The tip
                    // is suppressed only on a reader whose flip type is auto_read. Example: a
                    // reader in auto_read gives false, a reader in any other flip mode gives true,
                    // and any other activity gives true.
                    if(!isNovelReadActivity || (isNovelReadActivity && !isAutoRead)) {
                        showRewardTipDialog(a);
                    }
                }
            });
        }
    };

    /**
     * FLAG_ACTIVITY_NEW_TASK lets callers start this from a non-activity context such as the
     * application context. FLAG_ACTIVITY_CLEAR_TOP reuses an existing instance and finishes the
     * activities above it.
     */
    public static Intent Instance(Context context) {
        Intent it = new Intent(context, XWFrameActivity.class);
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return it;
    }

    /**
     * Set true only when the sync button starts a real background sync. It is cleared by the UI
     * runnable, by the 15-second timer path, or by a second tap. While true, a tap acts as a stop.
     */
    private boolean isSyncingShelf = false;
    /**
     * Runs off the main thread, posted by the sync button. It syncs the shelf, stores the sync
     * time, and then hands the UI refresh to the main thread, but only when getWRObj still returns
     * an activity that is not finishing.
     */
    private static class ShelfDataSyncRunnnable extends WRRunnable<XWFrameActivity> {

        public ShelfDataSyncRunnnable(XWFrameActivity t) {
            super(t);
        }

        @Override
        public void run() {
            ShelfDataSyncService.syncShelfData();
            AppSettings.getInstance().saveSyncTime();
            XWFrameActivity a = getWRObj();
            if(a != null && !a.isFinishing()) {
                a.runOnUiThread(new ShelfDataSyncUpdateUIRunnnable(a));
            }
        }
    }

    /**
     * Reloads the adapter from the service's cached list. A null or empty list leaves the current
     * grid untouched, and a thrown exception is only logged. The success toast needs both
     * visibility and an active manual sync; the flag is cleared either way.
     */
    private static class ShelfDataSyncUpdateUIRunnnable extends WRRunnable<XWFrameActivity> {

        public ShelfDataSyncUpdateUIRunnnable(XWFrameActivity t) {
            super(t);
        }

        @Override
        public void run() {
            XWFrameActivity a = getWRObj();
            if(a != null && !a.isFinishing()) {
                try {
                    List<XWorkFavBook> favBooks = ShelfDataSyncService.getFavBooks();
                    if (favBooks != null && !favBooks.isEmpty()) {
                        // A new LinkedList is built so the adapter holds its own list rather than
                        // the service's instance.
                        a.mShelfBookAdapter.setDatas(new LinkedList<XWorkFavBook>(favBooks));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if(a.isFrontUI && a.isSyncingShelf) {
                    ToastUtil.showToast("同步成功！");
                }
                a.isSyncingShelf = false;
            }
        }
    }

    /**
     * Delivered on the main thread by HermesEventBus, which onCreate registers with and onDestroy
     * unregisters from. Message codes not listed fall through to default and are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(XMessage message){
        if (isFinishing()) return;
        switch (message.what) {
            case 271:{
                if (isFinishing()) return;
                //book check update complete
                String bookId = (String) message.obj;

                // The lookup uses a probe object that carries only the id, so finding the cached
                // entry depends on XWorkFavBook's equals. If getFavBooks returns null, indexOf
                // throws, and the catch below absorbs it.
                XWorkFavBook tmp = new XWorkFavBook();
                tmp.setBookId(bookId);

                List<XWorkFavBook> favBooks = ShelfDataSyncService.getFavBooks();
                try {
                    int index = favBooks.indexOf(tmp);
                    if(index != -1) {
                        XWorkFavBook b = favBooks.get(index);
                        if (b != null) {
                            // The cached book is changed in place with arg1 as its new-chapter
                            // count, and then a copy of the whole list goes to the adapter.
                            b.setNewChapterCount(message.arg1);
                            mShelfBookAdapter.setDatas(new LinkedList<XWorkFavBook>(favBooks));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            case 278:{
                if (isFinishing()) return;
                // obj is expected to be a String array with the source book id at index 0 and the
                // substitute id at index 1. The dialog is attached to the last activity from XApp,
                // not to this one.
                final String[] obj = (String[])message.obj;
                String srcBookId = obj[0];
                String subBookId = obj[1];
                BookContentTipDialogUtil.showBookOffLineTipDialog(
                        XApp.getInstance().getLastAcitivty(),
                        srcBookId,
                        subBookId,
                        null);
                break;
            }

            case 257: {
                if (isFinishing()) return;

                // Unlike case 270, this replaces the adapter data even when the list is empty, so
                // the grid can be cleared.
                mShelfBookAdapter.setDatas(new ArrayList<XWorkFavBook>(ShelfDataSyncService.getFavBooks()));
                break;
            }
            case 270: {
                if (isFinishing()) return;
                try {
                    List<XWorkFavBook> data = ShelfDataSyncService.getFavBooks();
                    if (data != null && !data.isEmpty()) {
                        mShelfBookAdapter.setDatas(new LinkedList<XWorkFavBook>(data));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            case 1025: {
                if (isFinishing()) return;
                // Stops the endless spin that doSyncUserAccount started on the account sync icon,
                // then rebuilds the drawer header from the updated user.
                if (btnSync != null) {
                    btnSync.clearAnimation();
                }
                updateLeftDrawerView();
                break;
            }
            case 1027: {
                if (isFinishing()) return;
                //show feed back tip
                updateLeftDrawerView();
                // The header is always refreshed. The reply dialog appears only when arg1 is 1.
                if(message.arg1 == 1) {
                    showNewFeedbackReplyTipDialog();
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Starts an endless rotation on the account sync icon; only a 1025 message clears it. The
     * activity is passed as a WeakReference to the account sync call.
     */
    private void doSyncUserAccount() {
        btnSync.startAnimation(AnimationUtils.loadAnimation(
                XApp.getInstance().getApplicationContext(),
                R.anim.anim_full_rotation_infinitely));
        
        AccountSyncService.doSyncAccountSynclyWithUI(new WeakReference<>(this));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        HermesEventBus.getDefault().register(this);

        setContentView(R.layout.ft_frame_main);

        // Replaces any ads left by an earlier instance with ones bound to this activity. onDestroy
        // removes rewardCallBack again before clearing the reward ad.
        interAd = null;
        interAd = new XFInterAd(this);
        xRewardAd = null;
        xRewardAd = new XRewardAd(this);
        xRewardAd.addCallBack(rewardCallBack);

        AccountSyncService.isHideAD();
        NetWorkUtil.registerNetStateChangeReceiver(getApplicationContext());
        StatusBarCompat.compat(this);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        findViewById(R.id.btn_goto_store).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each visit to the store increments a persisted counter. onResume requires that
                // counter to be at least 5 before it will prompt for a rating.
                MobclickAgent.onEvent(getApplicationContext(), "evt_frame_goto_store");
                int storeCount = AppSettings.getInstance().getBookStoreCnt();
                AppSettings.getInstance().updateBookStoreCount(storeCount + 1);
                startActivity(X_BookStoreActivity.Instance(getApplicationContext()));
            }
        });
        final View imgbtnNightMode = findViewById(R.id.btn_app_night_mode);
        imgbtnNightMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flips the global night mode, mirrors it in the button's selected state, and maps
                // it to the NIGHT or CLASSIC read theme, which is persisted with flush.
                // resumeTarget, when set, is then resumed again so it can apply the new look.
                XApp.getInstance().setNightMode(!XApp.getInstance().isNightMode());
                view.setSelected(XApp.getInstance().isNightMode());
                if(XApp.getInstance().isNightMode()) {
                    XApp.getInstance().getAppSetting().setReadStyle(ReadThemeName.NIGHT);
                } else {
                    XApp.getInstance().getAppSetting().setReadStyle(ReadThemeName.CLASSIC);
                }
                XApp.getInstance().getAppSetting().flush();
                if(resumeTarget != null) {
                    resumeTarget.onResume();
                }
            }
        });

        final ImageView syncButton = findViewById(R.id.btn_app_sync);
        syncButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap starts a sync only when no sync is flagged and the icon is not spinning.
                // Otherwise it falls to the stop branch at the end.
                if(!isSyncingShelf && (view.getAnimation() == null || view.getAnimation().hasEnded())) {
                    long lastSyncTime = AppSettings.getInstance().getLastManualSyncTime();
                    // 5 * 60 * 1000 = 300,000 ms. Example: a manual sync 4 minutes ago is refused
                    // with a toast, while one 6 minutes ago proceeds.
                    if(System.currentTimeMillis() - lastSyncTime <= 5 * 60 * 1000) {
                        isSyncingShelf = false;
                        view.clearAnimation();
                        ToastUtil.showToast("客官，为您手机节省点电。休息一会儿再来试试...");
                    } else {
                        // The manual time is recorded before both paths below, so the 5-minute
                        // cooldown restarts even when no real sync is performed.
                        AppSettings.getInstance().saveManualSyncTime();
                        // 20 * 60 * 1000 = 1,200,000 ms since the last real sync. Past that, the
                        // background runnable is posted and the icon spins until the UI runnable
                        // or a stop tap ends it.
                        if (System.currentTimeMillis() - AppSettings.getInstance().getLastSyncTime() >= 20 * 60 * 1000) {
                            isSyncingShelf = true;
                            //sync shelf
                            runOnBackgroundThread(new ShelfDataSyncRunnnable(XWFrameActivity.this));

                            view.startAnimation(AnimationUtils.loadAnimation(
                                    XApp.getInstance().getApplicationContext(),
                                    R.anim.anim_full_rotation_infinitely));
                            ToastUtil.showToast("开始同步图书更新信息...");
                        } else {
                            // Within 20 minutes of the last real sync, no network work is done.
                            // The icon spins for 15,000 ms, and then the timer clears the flag and
                            // the animation and shows a success toast, unless the activity is
                            // finishing.
                            view.startAnimation(AnimationUtils.loadAnimation(
                                    XApp.getInstance().getApplicationContext(),
                                    R.anim.anim_full_rotation_infinitely));
                            ToastUtil.showToast("开始同步图书更新信息...");
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (isFinishing()) return;
                                    isSyncingShelf = false;
                                    syncButton.clearAnimation();
                                    ToastUtil.showToast("同步成功!");
                                }
                            }, 15000);
                        }
                    }
                } else {
                    // Stopping only clears the flag and the animation. A background sync that is
                    // already running still finishes and reloads the shelf, but it shows no toast
                    // because isSyncingShelf is now false.
                    ToastUtil.showToast("已停止同步图书更新信息...");
                    isSyncingShelf = false;
                    view.clearAnimation();
                }
            }
        });

        imgbtnNightMode.setSelected(XApp.getInstance().isNightMode());
        
        //set left drawlayout
        final DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The toggle links the toolbar's drawer icon to the DrawerLayout. syncState draws the icon
        // to match the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        //init view
        initView();

        // This must follow initView, because it writes to navigationView and the header views that
        // initView looks up.
        updateLeftDrawerView();

        //init adapter
        mShelfBookAdapter = new ReadingAdapter(getApplicationContext());
        mShelfBookAdapter.setDatas(new LinkedList<>(ShelfDataSyncService.getFavBooks()));
        //set item click event
        gvShelf.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                XWorkFavBook book = mShelfBookAdapter.getItem(position);
                // A tap opens the reader in shelf mode for the book at that grid position.
                startActivity(XWNovelReadActivity.InstanceForShelf(getApplicationContext(), book));
            }
        });

        gvShelf.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                XWorkFavBook book = mShelfBookAdapter.getItem(position);
                String bookName = book.getName();

                if(book != null && !TextUtils.isEmpty(bookName)) {
                    // A long press opens the manage dialog for the book, with this activity
                    // attached through setFrameActivity.
                    FavReadsManageDialog.newInstance(
                            getBaseContext(),
                            bookName,
                            false,
                            book
                    ).setFrameActivity(XWFrameActivity.this).show(XWFrameActivity.this);
                }
                // Returning true consumes the long press, so no item click follows it.
                return true;
            }
        });


        //set adapter
        gvShelf.setAdapter(mShelfBookAdapter);
        mShelfBookAdapter.notifyDataSetChanged();
        
        //start download service
        mStartHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // LocalDownloadManagerService.Instance() is only used by the helpers at the bottom
                // once Init has run here. Until then they return null or do nothing.
                LocalDownloadManagerService.Init();
                LocalDownloadManagerService.register(XWFrameActivity.this);
                checkCacheState();
            }
        }, 1000);
    }

    @Override
    public void onDownloadStateChanged(final String bookid, final int done, final int total) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) return;
                if(mShelfBookAdapter != null) {
                    ReadingAdapter.State s = new ReadingAdapter.State();
                    s.done = done;
                    // A total below 1 is stored as 100 so the adapter never gets a zero or
                    // negative total. Example: done=5 with total=0 is stored as 5 of 100.
                    s.total = total < 1 ? 100 : total;
                    // putState reports whether the stored progress changed enough to need a
                    // redraw. The grid is only invalidated when it returns true.
                    boolean needReload = mShelfBookAdapter.putState(bookid, s);
                    if(needReload) {
                        mShelfBookAdapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }

    @Override
    public void onDownloadStateFinished(final String bookid, final boolean succ) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) return;
                if (mShelfBookAdapter != null) {
                    // The toast needs both a tracked progress entry and a book still on the shelf.
                    // A finish for an untracked or removed book is dropped without a redraw.
                    ReadingAdapter.State state = mShelfBookAdapter.removeState(bookid);
                    XWorkFavBook data = mShelfBookAdapter.getItemById(bookid);
                    if(data != null && state != null) {
                        if (succ) {
                            ToastUtil.showToast("<<" + data.getName() + ">>离线缓存完成！");
                        } else {
                            ToastUtil.showToast("<<" + data.getName() + ">>下载出错，稍后重试!");
                        }
                        mShelfBookAdapter.notifyDataSetChanged();
                    }
                }
            }
        });

    }

    @Override
    public void onDownloadDeleted(final String bookid) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Drops any progress entry for the deleted download and redraws, so the cell loses
                // its progress display.
                if (isFinishing()) return;
                if (mShelfBookAdapter != null) {
                    mShelfBookAdapter.removeState(bookid);
                    mShelfBookAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        // Each branch opens one screen, except the exchange and rate items. The drawer is closed
        // after every item, and returning true marks the item as handled.
        if (id == R.id.nav_vip) {
            startActivity(XPayActivity.InstanceForSub(getApplicationContext()));
        } else if (id == R.id.nav_exchange_vip) {//exchange
            doExchangeVIP(this);
        } else if (id == R.id.nav_read_sublist) {
           startActivity(X_XWSubBookListActivity.Instance(getApplicationContext()));
        } else if (id == R.id.nav_read_history) {
            startActivity(X_XWHistoryActivity.Instance(getApplicationContext()));
        } else if (id == R.id.nav_help) {
            startActivity(X_TextHelpActivity.InstanceForApp(getApplicationContext()));
        }else if (id == R.id.nav_rate) {
            // Opens the store page for this package. If no app handles the market scheme, the
            // exception is caught and a toast is shown instead.
            Uri uri = Uri.parse("market://details?id=" + XApp.getInstance().getAppPackName());
            Intent it = new Intent(Intent.ACTION_VIEW,uri);
            try {
                startActivity(it);
            } catch (Exception e) {
                e.printStackTrace();
                ToastUtil.showToast(getResources().getString(R.string.ft_hint_not_support_rate_us));
            }

            // The rated state is recorded in XApp, in the UserAppState field and in its key-value
            // store, and then persisted. This happens even when the store could not be opened.
            XApp.getInstance().setUserRateState(true);
            UserAppState state = XApp.getInstance().getAppUserState();
            state.setValue("rateState", true);
            state.rateState = true;

            MobclickAgent.onEvent(getApplicationContext(), "evt_user_rate_us_left");

            XApp.getInstance().updateUserAppState();
        } else if (id == R.id.nav_feedback) {
            startActivity(FeedBackActivity.Instance(getApplicationContext()));
        } else if (id == R.id.nav_setting) {
            startActivity(SettingsActivity.Instance(getApplicationContext()));
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    private void initView() {
        // Every header widget comes from header view 0 of the NavigationView, while gvShelf and
        // the ad views come from the activity layout.
        navigationView = findViewById(R.id.nav_view);
        //set drawlayout action listener
        NavigationView v = findViewById(R.id.nav_view);
        v.setNavigationItemSelectedListener(this);
        v.setItemTextColor(this.getBaseContext().getResources().getColorStateList(R.color.navigation_menu_item_color));
        v.setNavigationItemSelectedListener(this);
        txtWealthTip = v.getHeaderView(0).findViewById(R.id.txt_wealth);
        ivAvatar = v.getHeaderView(0).findViewById(R.id.iv_avatar);
        txtNickName = v.getHeaderView(0).findViewById(R.id.txt_nickName);
        txtVipStatus = v.getHeaderView(0).findViewById(R.id.txt_vip_status);
        gvShelf = findViewById(R.id.gv_shelf);
        ivNoAd = v.getHeaderView(0).findViewById(R.id.iv_noad);
        ivLevel = v.getHeaderView(0).findViewById(R.id.iv_king);

        View vAccount = v.getHeaderView(0).findViewById(R.id.v_account);
        btnSync = v.getHeaderView(0).findViewById(R.id.iv_account_sync);
        vAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doSyncUserAccount();
            }
        });
        // Runs last so the ad container is set up once the other views have been looked up.
        initAdmobAD();
    }
    
    private String getVipExpiredDescString(Date d) {
        // Both the date pattern and the prefix come from string resources. The result is the
        // prefix followed by the formatted date, and the caller renders it as HTML.
        SimpleDateFormat sdf = new SimpleDateFormat(getResources().getString(R.string.hint_user_vip_status_expired_date_formatter));
        return getResources().getString(R.string.hint_user_vip_status_expired_date_formatter_preix) + sdf.format(d); 
    }

    private void updateLeftDrawerView() {
        AppUser user = AccountSyncService.getAppUser();
        UserAppState appState = XApp.getInstance().getAppUserState();
        // The feedback menu title switches to an HTML-marked variant while a reply is pending.
        if(appState.hasNewReply) {
            navigationView.getMenu().findItem(R.id.nav_feedback).setTitle(
                    Html.fromHtml(getResources().getString(R.string.ft_title_left_item_feedback_newpley)));
        } else {
            navigationView.getMenu().findItem(R.id.nav_feedback).setTitle(
                    getResources().getString(R.string.ft_title_left_item_feedback));
        }
        // The header is only filled when a user object exists; with a null user, the views keep
        // their previous content. The avatar is always loaded as the default drawable with an
        // empty URL.
        if(user != null) {
            FrescoHelper.loadFrescoImageCircle(ivAvatar, "", R.drawable.xw_user_default_avatar, false);

            // Three tier labels are chosen in order: super VIP first, then VIP, then everyone
            // else.
            XMViewUtil.setText(txtNickName, user.isSuperVIP() ? "状元" : (user.isVIP() ? "秀才" :"书童"));
            Drawable vipImg = getResources().getDrawable(R.drawable.xw_ic_diamond);
            vipImg.setBounds(0, 0, vipImg.getIntrinsicWidth(), vipImg.getIntrinsicHeight());
            txtWealthTip.setCompoundDrawables(vipImg, null, null, null);
            txtWealthTip.setText(Html.fromHtml(String.format(getResources().getString(R.string.xw_wealth_tip), user.getDiamonds())));
            txtVipStatus.setVisibility(View.VISIBLE);

            // The no-ad badge shows for users with removeADFlag or super VIP, and is hidden
            // otherwise.
            ivNoAd.setVisibility((user.removeADFlag || user.isSuperVIP()) ? View.VISIBLE : View.GONE);
            if(user.removeADFlag || user.isSuperVIP()) {
                FrescoHelper.loadFrescoImage(
                        ivNoAd,
                        "",
                        user.isSuperVIP() ? R.drawable.wx_ic_no_ad : R.drawable.wx_ic_no_ad,
                        false);
            }

            // The crown shows only for VIP users: the golden crown for super VIP, the other crown
            // for plain VIP.
            ivLevel.setVisibility(user.isVIP() ? View.VISIBLE : View.GONE);
            if(user.isVIP()) {
                FrescoHelper.loadFrescoImage(
                        ivLevel,
                        "",
                        user.isSuperVIP() ? R.drawable.xw_ic_golden_king : R.drawable.xw_ic_bo_king,
                        false);
            }
            // A VIP with an expiry date shows that date. A VIP with no date shows the super status
            // string. A non-VIP shows the common status string.
            if(user.isVIP()) {
                if(user.getVIPExpiredDate() != null) {
                    txtVipStatus.setText(Html.fromHtml(
                            getVipExpiredDescString(user.getVIPExpiredDate())));
                } else {
                    txtVipStatus.setText(Html.fromHtml(
                            getResources().getString(R.string.hint_user_vip_status_super)));
                }
            } else {
                txtVipStatus.setText(Html.fromHtml(
                        getResources().getString(R.string.hint_user_vip_status_common)));
            }
            txtNickName.setOnClickListener(null);
        }
    }

    @Override
    protected void onDestroy() {
        // Releases everything onCreate set up: the event bus, the network receiver, the pending
        // delayed start, the download service registration and the service itself, and both static
        // ads. The try blocks keep one failure from stopping the steps after it.
        super.onDestroy();

        HermesEventBus.getDefault().unregister(this);
        try {
            NetWorkUtil.unRegisterNetStateChangeReceiver(
                    getApplicationContext());
        }catch (Exception e) {}
        // The download service's start may still be pending (destroyed within its second).
        mStartHandler.removeCallbacksAndMessages(null);
        LocalDownloadManagerService.unregister(this);
        LocalDownloadManagerService.Destroy();

        try {
            if(interAd!=null) {
                interAd.onDestroy();
                interAd = null;
            }
        }catch (Exception e) {}
        try {
            if(xRewardAd != null) {
                xRewardAd.removeCallBack(rewardCallBack);
            }
            xRewardAd.onDestroy();
        }catch (Exception e) {}finally {
            // Both are cleared in finally, so the static reward ad is null after destroy even if
            // its onDestroy threw.
            xRewardAd = null;
            rewardCallBack = null;
        }
    }

    private void showDiskNotEnoughTipDialog() {
        // A one-button notice. Its click listener does nothing, so any button only dismisses it.
        // The current time is passed to show together with the fragment manager.
        ConfirmDialog dialog = ConfirmDialog.newInstance(
                "disk_tip_dialog",
                this,
                new ConfirmDialog.ConfirmDialogClickListener() {
                    @Override
                    public void onClicked(ConfirmDialog.ConfirmDialogClickedBtn btn) {
                        switch (btn) {
                            default:{

                            }
                        }
                    }
                },
                1,
                null,
                null,
                getResources().getString(R.string.ft_hint_i_known),
                getResources().getString(R.string.ft_hint_cache_not_enought),
                ConfirmDialog.HightLightingButtonType.RIGHT
        );
        dialog.show(getSupportFragmentManager(), System.currentTimeMillis());
    }

    private void showNewFeedbackReplyTipDialog() {
        ConfirmDialog dialog = ConfirmDialog.newInstance(
                "new_reply_dialog",
                this,
                new ConfirmDialog.ConfirmDialogClickListener() {
                    @Override
                    public void onClicked(ConfirmDialog.ConfirmDialogClickedBtn btn) {
                        switch (btn) {
                            case RIGHT: {
                                startActivity(FeedBackActivity.Instance(getApplicationContext()));
                                // Both buttons clear hasNewReply in memory and in storage and then
                                // persist it, which keeps onResume and 1027 messages from showing
                                // this dialog again. Only the right button also opens the feedback
                                // screen.
                                XApp.getInstance().getAppUserState().hasNewReply = false;
                                XApp.getInstance().getAppUserState().setValue("hasNewReply", false);
                                XApp.getInstance().updateUserAppState();
                                break;
                            }
                            case LEFT: {
                                XApp.getInstance().getAppUserState().hasNewReply = false;
                                XApp.getInstance().getAppUserState().setValue("hasNewReply", false);
                                XApp.getInstance().updateUserAppState();
                                break;
                            }
                            default:{

                            }
                        }
                    }
                },
                null,
                getResources().getString(R.string.ft_hint_rate_us_cancel),
                getResources().getString(R.string.ft_hint_ok),
                getResources().getString(R.string.ft_hint_new_reply_us_tip),
                ConfirmDialog.HightLightingButtonType.RIGHT
        );
        dialog.show(getSupportFragmentManager(), System.currentTimeMillis());
    }
    private final void checkCacheState() {//need ui
        // Shows the low-space dialog when the free size under the root path is below 512 * 1024 =
        // 524,288, in the unit getSdcardFreeSize returns. It is called from the delayed service
        // start and from onResume.
        long freeSize = PathUtil.getSdcardFreeSize(PathUtil.getRootPath());
        if(freeSize < 512*1024) {
            showDiskNotEnoughTipDialog();
        }
    }

    /**
     * isFirst stops the rate prompt on the first onResume that reaches the final branch.
     * hasCheckSdCard limits the onResume disk check to one run per activity instance.
     */
    private boolean isFirst  = true;
    private boolean hasCheckSdCard = false;
    @Override
    public void onResume() {
        super.onResume();
        if(interAd != null) interAd.onResume();
        if(xRewardAd != null) {
            xRewardAd.onResume(this);
        }

        isFrontUI = true;

        findViewById(R.id.btn_app_night_mode).setSelected(XApp.getInstance().isNightMode());

        // onResume picks at most one prompt, 250 ms after resuming, in this priority: the
        // clear-cache notice, then a pending feedback reply or the first disk check, and otherwise
        // a chance at the rate prompt.
        if(AppSettings.getInstance().showClearCacheTipDialog()) {

            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    doClearCacheDialog(XWFrameActivity.this);
                }
            }, 250);

        } else if(XApp.getInstance().getAppUserState().hasNewReply || !hasCheckSdCard) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    // hasNewReply is read again when the timer fires. hasCheckSdCard is set true
                    // after either branch, so when a reply dialog wins, the disk check is marked
                    // done without being run.
                    if(XApp.getInstance().getAppUserState().hasNewReply) {
                        showNewFeedbackReplyTipDialog();
                    } else if(!hasCheckSdCard) {
                        checkCacheState();
                    }
                    hasCheckSdCard = true;
                }
            }, 250);
        } else {
            Random r = new Random(System.currentTimeMillis());
            // nextInt(100) gives 0 to 99, and the test uses <=. Example: with showRateUsRate = 20,
            // the values 0 through 20 pass, which is 21 of 100. The store counter must also be at
            // least 5.
            int rateChance = r.nextInt(100);
            if(XApp.getInstance().isShowRateUsTip() && !isFirst && rateChance <= XApp.getInstance().getAppConfig().showRateUsRate && AppSettings.getInstance().getBookStoreCnt() >= 5) {
                doAlertRateUs();
            }
            isFirst = false;
        }

        if(mAdView != null) mAdView.onResume();
    }

    public void doAlertRateUs() {
        // The rate-us flag is checked again here because the method is public. The right button
        // opens the store and records the rating, the same way the drawer's rate item does. The
        // left button only toasts and logs an analytics event.
        if(!XApp.getInstance().isShowRateUsTip()) return;
        ConfirmDialog.newInstance(
                "ft_read_rate_us",
                this,
                new ConfirmDialog.ConfirmDialogClickListener() {
                    @Override
                    public void onClicked(ConfirmDialog.ConfirmDialogClickedBtn btn) {
                        switch (btn) {
                            case RIGHT: {
                                Uri uri = Uri.parse("market://details?id=" + XApp.getInstance().getAppPackName());
                                Intent it = new Intent(Intent.ACTION_VIEW,uri);
                                try {
                                    startActivity(it);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    ToastUtil.showToast(getResources().getString(R.string.ft_hint_not_support_rate_us));
                                }
                                XApp.getInstance().setUserRateState(true);
                                UserAppState state = XApp.getInstance().getAppUserState();
                                state.rateState = true;
                                state.setValue("rateState", true);

                                XApp.getInstance().updateUserAppState();

                                MobclickAgent.onEvent(getApplicationContext(), "evt_user_rate_us");
                                break;
                            }
                            case LEFT: {
                                ToastUtil.showToast(getResources().getString(R.string.ft_hint_user_refuse_rate_us));
                                MobclickAgent.onEvent(getApplicationContext(), "evt_user_rate_us_cancel");
                                break;
                            }
                            default: {

                            }
                        }
                    }
                },
                null,
                getResources().getString(R.string.ft_hint_rate_us_cancel),
                getResources().getString(R.string.ft_hint_rate_us_ok),
                getResources().getString(R.string.ft_hint_rate_us_tip),
                ConfirmDialog.HightLightingButtonType.RIGHT
            ).show(this);
    }

    static public void doShowUpgradeVIPDialog(final Activity a) {
        // Builds a borderless dialog pinned to the bottom at full display width. The content is
        // inflated with the application context, and show() is skipped when the host activity is
        // finishing.
        final Dialog dlg = new Dialog(a, R.style.dialog_noboder);
        View view = LayoutInflater.from(XApp.getInstance().getApplicationContext()).inflate(R.layout.xw_upgrade_vip_dilaog, null);
        dlg.setContentView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        view.findViewById(R.id.txt_reward).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dlg.dismiss();
                // The subscription pay screen is started from the application object rather than
                // from the dismissed dialog's activity.
                XApp.getInstance().startActivity(XPayActivity.InstanceForSub(XApp.getInstance().getApplicationContext()));
            }
        });
        view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                dlg.dismiss();
            }
        });
        TextView txtTip = view.findViewById(R.id.txt_tip);
        txtTip.setText(
                Html.fromHtml(String.format(XApp.getInstance().getResources().getString(R.string.xw_title_upgrade_vip_tip))));
        Window window = dlg.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        window.setWindowAnimations(R.style.dialog_noboder);
        window.setGravity(Gravity.BOTTOM| Gravity.CENTER_HORIZONTAL);
        lp.width = a.getWindowManager().getDefaultDisplay().getWidth();
        window.setAttributes(lp);
        if(!a.isFinishing()) {
            dlg.show();
        }

    }

    static public void doClearCacheDialog(final Activity a) {
        // Reuses the upgrade dialog layout: it relabels the reward button and hides cancel. Only
        // that button clears the show-clear-cache flag. Closing the dialog any other way leaves
        // the flag set, so onResume shows it again.
        final Dialog dlg = new Dialog(a, R.style.dialog_noboder);
        View view = LayoutInflater.from(XApp.getInstance().getApplicationContext()).inflate(R.layout.xw_upgrade_vip_dilaog, null);
        dlg.setContentView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView txtOk = view.findViewById(R.id.txt_reward);
        XMViewUtil.setText(txtOk, "我已知晓");
        txtOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dlg.dismiss();
                AppSettings.getInstance().setShowClearCacheTipDialog(false);
            }
        });
        view.findViewById(R.id.btn_cancel).setVisibility(View.GONE);

        TextView txtTip = view.findViewById(R.id.txt_tip);
        // A fixed notice telling the user to long-press a book cover on the shelf and clear its
        // cache.
        XMViewUtil.setText(txtTip,
                "非常抱歉，4.7.4版本因为技术原因导致" +
                        "部分小说内容显示【乱码】。请在【我的收藏 】中【" +
                        "长按图书封面】，选择【清理缓存】。重新进入阅读即可。");
        Window window = dlg.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        window.setWindowAnimations(R.style.dialog_noboder);
        window.setGravity(Gravity.BOTTOM| Gravity.CENTER_HORIZONTAL);
        lp.width = a.getWindowManager().getDefaultDisplay().getWidth();
        window.setAttributes(lp);
        if(!a.isFinishing()) {
            dlg.show();
        }

    }
    
    static public void showExchangeVIPConfigDialog(final Activity a) {
        // Confirm dialog for buying one month of VIP with diamonds. It is reached through
        // doExchangeVIP, which has already checked that the balance covers vip1Price.
        final Dialog dlg = new Dialog(a, R.style.dialog_noboder);
        View view = LayoutInflater.from(XApp.getInstance().getApplicationContext()).inflate(R.layout.wm_exchange_vip_confirm_dialog, null);
        dlg.setContentView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        view.findViewById(R.id.txt_vip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dlg.dismiss();
                AppUser user = AccountSyncService.getAppUser();
                int vip1Diamond = XApp.getInstance().getAppConfig().vip1Price;
                // The price is deducted only on the locally cached user, and then the cache state
                // is flagged and the user saved. Example: 150 diamonds with vip1Price 100 leaves
                // 50. The one-month VIP is then recorded through doPaySuccess with an empty extras
                // map.
                user.setDiamonds(user.getDiamonds() - vip1Diamond);
                AppSettings.getInstance().setUserCacheState(false);
                AppSettings.getInstance().saveCacheUser(user);

                AccountSyncService.doPaySuccess(SKUItemV2.newOneMonthVIP(), new HashMap<>());

                String txtSuccess = String.format(XApp.getInstance().getResources().getString(R.string.xw_hint_exchange_vip_success_tip), vip1Diamond);
                ToastUtil.showToast(a, Html.fromHtml(txtSuccess));
            }
        });
        view.findViewById(R.id.txt_cancel).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                dlg.dismiss();
            }
        });
        TextView txtName = (TextView)view.findViewById(R.id.txt_tip);
        // The tip string is formatted with the current diamond balance first and the VIP price
        // second.
        String tip = String.format(XApp.getInstance().getResources().getString(R.string.mx_exchange_vip_config), AccountSyncService.getAppUser().getDiamonds(), XApp.getInstance().getAppConfig().vip1Price);
        txtName.setText(Html.fromHtml(tip));
        Window window = dlg.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        window.setWindowAnimations(R.style.dialog_noboder);
        window.setGravity(Gravity.BOTTOM| Gravity.CENTER_HORIZONTAL);
        lp.width = a.getWindowManager().getDefaultDisplay().getWidth();
        window.setAttributes(lp);
        if(!a.isFinishing()) {
            dlg.show();
        }
    }

    static public void doExchangeVIP(final Activity a) {
        // Equality is enough: 100 diamonds with a price of 100 goes to the confirm dialog. A lower
        // balance gets a toast that names the price.
        int curDiamond = AccountSyncService.getAppUser().getDiamonds();
        int vip1Price = XApp.getInstance().getAppConfig().vip1Price;
        if(curDiamond >= vip1Price) {
            showExchangeVIPConfigDialog(a);
        } else {
            ToastUtil.showToast(a, Html.fromHtml(String.format(
                    XApp.getInstance().getResources().getString(R.string.xw_diamond_not_enough),
                    vip1Price)));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing isFrontUI here suppresses the sync-complete toast while the screen is in the
        // background. The pause is then passed on to whichever ads exist.
        isFrontUI = false;
        if(mAdView != null) mAdView.onPause();
        if(xRewardAd!=null) xRewardAd.onPause(this);
        if(interAd!=null) interAd.onPause();
    }

    /**
     * The three download helpers delegate to the service singleton. Before Init runs, one second
     * after onCreate, they return null or do nothing.
     */
    public RemoteDownloadState getDownloadState(String bookid) {
        LocalDownloadManagerService service = LocalDownloadManagerService.Instance();
        if(service != null) {
            return service.getDownloadState(bookid);
        }
        return null;
    }

    public void startDownloadBook(BaseBook book) {
        LocalDownloadManagerService service = LocalDownloadManagerService.Instance();
        if(service != null) {
            service.startDownloadBook(book);
        }
    }

    public void deleteDownloadTask(String bookid) {
        LocalDownloadManagerService service = LocalDownloadManagerService.Instance();
        if(service != null) {
            service.deleteDownloadTask(bookid);
        }
    }
    
    /**
     * Shows the interstitial only when AccountSyncService.isHideAD() is false and an instance
     * exists, that is, between onCreate and onDestroy.
     */
    public static void showInterAD() {
        if(!AccountSyncService.isHideAD() && interAd != null) {
            interAd.doShoawAd();
        }
    }

    /**
     * Callbacks are attached to the current static interstitial. They are not carried over when a
     * later onCreate replaces interAd.
     */
    public static void addInterAdCallback(InterAdCallBack c) {
        if(interAd != null) {
            interAd.addInterAdCallBack(c);
        }
    }

    public static void removeInterADCallback(InterAdCallBack c) {
        if(interAd != null) {
            interAd.removeInterAdCallBack(c);
        }
    }

    public static void showRewardTipDialog(final Activity a) {
        // A centered dialog sized to 90% of the screen width reported by XApp. The cancel button
        // only dismisses; the reward button dismisses and then plays the static reward ad.
        final Dialog dlg = new Dialog(a, R.style.dialog_noboder);
        View view = LayoutInflater.from(a.getApplicationContext())
                .inflate(R.layout.wm_reward_tip_dialog, null);
        dlg.setContentView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        view.findViewById(R.id.txt_cancel).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                dlg.dismiss();
            }
        });

        view.findViewById(R.id.txt_reward).setOnClickListener(v -> {
            dlg.dismiss();
            showReward();
        });

        TextView txtTip = view.findViewById(R.id.txt_tip);

        txtTip.setText(
                Html.fromHtml(String.format(XApp.getInstance().getResources().getString(R.string.xw_earn_diamond_vip_tip), 10)));
        Window window = dlg.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        window.setWindowAnimations(R.style.dialog_noboder);
        window.setGravity(Gravity.CENTER);
        lp.width = (int)(0.9f*XApp.getInstance().getScreenWidth());
        window.setAttributes(lp);
        if(!a.isFinishing()) {
            dlg.show();
        }
    }

    private static void showReward() {
        // Does nothing when the reward ad has not been created or has already been destroyed.
        if(xRewardAd!=null) {
            xRewardAd.show();
        }
    }

    private void initAdmobAD() {
        // The ad container is hidden when the config disables the shelf banner. In that case
        // mAdView stays null and no lifecycle calls reach it.
        vAdRoot = this.findViewById(R.id.ad_container);
        bShowBannerAD = XApp.getInstance().getAppConfig().isShelfBannerAd();
        if(!bShowBannerAD) {
            vAdRoot.setVisibility(View.GONE);
        } else {
            vAdRoot.setVisibility(View.VISIBLE);

            mAdView = findViewById(R.id.adView);
        }
    }

    /**
     * -1 makes the first back press always fall into the toast branch.
     */
    long lastBackPressTime = -1;

    @Override
    public void onBackPressed() {
        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            long current = System.currentTimeMillis();
            if(current - lastBackPressTime < 1500) {
                super.onBackPressed();
            } else {
                lastBackPressTime = current;
                ToastUtil.showToast(R.string.title_exit_app_tip);
            }
        }
    }
}
