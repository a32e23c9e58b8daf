/*
 * Serves as the app-wide application object. onCreate stores this instance for getInstance, starts
 * the Bmob backend, Umeng analytics, statistics, Fresco and HermesEventBus, then reads persisted
 * settings, parser rules, config and tag lists from AppSettings into fields. Other screens read
 * that state through getters. Many getters load their value from AppSettings on first use, and
 * many setters write the new value back through AppSettings, so memory and storage change
 * together. The class also tracks live activities so they can all be finished, caches the default
 * display for screen-size queries, and builds asset paths for chapters bundled with the app.
 */
package com.milevia.ui;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import cn.bmob.v3.Bmob;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.SaveListener;
import cn.bmob.v3.listener.UpdateListener;

import com.api.bb.BBNovel;
import com.api.bb.BaseBook;
import com.api.bb.CategoryTag;
import com.api.bb.MXRConfig;
import com.api.bb.UserAppState;
import com.api.bb.XWorkFavBook;
import com.api.client.StaticsLogService;
import com.api.content.BookContentFetcherCollection;
import com.api.content.ParserModel;
import com.api.content.ShelfDataSyncService;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.fresco.PictureFrescoSupport;
import com.ft.core.utils.AndroidUtils;
import com.ft.core.utils.FileHelper;
import com.google.gson.Gson;
import com.milevia.ad.ReadAdHelper;
import com.milevia.base.model.setting.SettingInfoV1;
import com.milevia.db.XWorksDBHelper;
import com.milevia.store.UserDataStateCacheObject;
import com.milevia.xw.ui.util.AppSettings;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;
import com.wmxx.reads.R;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import xiaofei.library.hermeseventbus.HermesEventBus;

/**
 * Extending MultiDexApplication and calling MultiDex.install in attachBaseContext lets classes
 * load from secondary dex files before onCreate runs.
 */
public class XApp extends MultiDexApplication {

    public static final boolean DEBUG = false;

    /**
     * Assigned at the start of onCreate, so getInstance returns null before the application has
     * been created.
     */
    private static XApp sContext;
    public final static String appId = "wm";
    public boolean isFF = false;
    /**
     * Set in onCreate to this instance's identity hash code.
     */
    public int id;
    private boolean isNightMode;
    /**
     * Filled by initBaseRoot; the hidden name is the same value with a leading dot.
     */
    private String mRootDirName;
    private String mHideRootDirName;
    /**
     * book content parse model;
     */
    private ParserModel parserModel;
    private UserAppState mAppUserState;
    private XWorksDBHelper mDBHelper;
    private String pkgName;
    private SettingInfoV1 mAppSetting;
    /**
     * Activities in the order they were pushed; the newest is on top and is the first one finished
     * by ExitApp.
     */
    private Stack<Activity> mActivityStack = new Stack<>();
    /**
     * The server flag and the user's rating state are combined in isShowRateUsTip; each is
     * persisted by its own setter.
     */
    private boolean mShowRateUsTipGlobalServerFlag = true;
    private boolean mRateState = false;


    public static XApp getInstance() {
        return sContext;
    }

    /**
     * Gets a helper bound to this application on the first call and returns the cached instance
     * afterwards.
     */
    public XWorksDBHelper getDBHelper() {
        if (mDBHelper == null) {
            synchronized (this) {
                mDBHelper = XWorksDBHelper.getHelper(this);
            }

        }
        return mDBHelper;
    }

    private MXRConfig adc;
    /**
     * These lists are final and are changed only in place, so references handed out by getters
     * stay valid and see later reloads.
     */
    private final List<CategoryTag> taleChannelTagList = new ArrayList<>();
    private final List<CategoryTag> novelChannelTagList = new ArrayList<>();


    private final List<String> homeNovelTagList = new ArrayList<>();
    private final List<String> homeTaleTagList = new ArrayList<>();


    private final List<String> searchTaleTagList = new ArrayList<>();
    private final List<String> searchNovelTagList = new ArrayList<>();
    //封面的尺寸
    private int coverWidth = 0;
    private int coverHeight = 0;


    public boolean isNightMode() {
        return isNightMode;
    }

    /**
     * Synchronized so concurrent first calls share one load; a model passed to setParserModel
     * replaces the cached one until the next set.
     */
    public synchronized ParserModel getParserModel() {
        if (parserModel == null) {
            // The rules last saved from the server, or the defaults when none were saved.
            parserModel = AppSettings.getInstance().getParserModel();
        }
        return parserModel;
    }

    public synchronized void setParserModel(ParserModel parserModel) {
        this.parserModel = parserModel;
    }

    /**
     * One ad helper for the whole process, reset during onCreate.
     */
    private final ReadAdHelper readAdHelper = new ReadAdHelper();

    public ReadAdHelper getReadAdHelper() {
        return this.readAdHelper;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come before loadSystemData below, which is reached through getInstance and would
        // otherwise dereference null.
        sContext = this;
        // The Bmob SDK has to be initialized before UserAppState objects can be saved or updated
        // in updateUserAppState.
        cn.bmob.v3.Bmob.initialize(getApplicationContext(), "YOUR_BMOB_APP_ID");
        Bmob.resetDomain("http://open-vip.bmob.cn/8/");

        UMConfigure.setLogEnabled(false);
        UMConfigure.init(this, "YOUR_UMENG_APP_KEY", "googleplay", 1, null);
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);
        MobclickAgent.setCatchUncaughtExceptions(true);
        // Application.onCreate runs once in every process of the app, which is why the statistics
        // service is started behind this check.
        if (AndroidUtils.isMainProcess(this)) {
            //在主进程中初始化统计服务。
            StaticsLogService.getInstance().init(this);
        }
        id = this.hashCode();
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // Only a weak reference is kept; getCachedDisplay fetches the display again if it has been
        // cleared.
        this.displayRef = new WeakReference<>(windowManager.getDefaultDisplay());
        displayMetrics = new DisplayMetrics();

        // Cover size in whole pixels for the current screen density; setCoverWidth and
        // setCoverHeight can override it later.
        coverWidth = this.getResources().getDimensionPixelOffset(R.dimen.rank_item_cover_width);
        coverHeight = this.getResources().getDimensionPixelOffset(R.dimen.rank_item_cover_height);

        // Stored settings, config, tag lists, content fetchers and directory names are loaded here
        // so the getters already hold values when the first activity starts.
        load();
        loadAppConfig();
        getInstance().loadSystemData();
        BookContentFetcherCollection.Init();
        initBaseRoot();

        readAdHelper.reset();

        this.pkgName = this.getPackageName();
        PictureFrescoSupport.getService(this);
        //注册XEvent 事件处理。
        HermesEventBus.getDefault().init(this);
    }


    /**
     * Reloads the config from AppSettings unconditionally, unlike getAppConfig, which reloads only
     * when no config is cached.
     */
    public void loadAppConfig() {

        this.adc = AppSettings.getInstance().getADC();

    }

    WeakReference<Display> displayRef = null;

    /**
     * A single metrics object shared by getScreenWidth and getScreenHeight; each call refills it
     * before reading.
     */
    DisplayMetrics displayMetrics = new DisplayMetrics();

    /**
     * Returns the cached display while the weak reference still holds it, and otherwise asks the
     * WindowManager again and caches the new one.
     */
    private synchronized Display getCachedDisplay() {

        Display display = null;
        if (displayRef != null) {
            display = displayRef.get();
        }
        if (display == null) {
            WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            display = windowManager.getDefaultDisplay();
            displayRef = new WeakReference<>(display);
        }
        return display;
    }


    /**
     * Copies the rate-us flags, settings, night mode and user cache object from AppSettings into
     * fields, replacing whatever they held before.
     */
    public void load() {

        this.mShowRateUsTipGlobalServerFlag = AppSettings.getInstance().isShowRateUsTip();
        this.mRateState = AppSettings.getInstance().isUserHasRateUs();
        this.mAppSetting = AppSettings.getInstance().getAppSettingInfo();
        this.isNightMode = AppSettings.getInstance().isNightMode();
        this.mCacheStateObj = AppSettings.getInstance().loadUserDataStateCacheObject();
    }


    /**
     * Clears all six tag lists and refills five of them, each from its saved copy or, when that
     * copy is null or empty, from built-in defaults. For example, if no home novel tags were
     * saved, the list gets six default entries. The novel channel list is cleared here and stays
     * empty until setSystemData fills it.
     */
    public void loadSystemData() {

        /**标签**/
        List<CategoryTag> savedTaleTags = AppSettings.getInstance().loadTaleTagList();
        taleChannelTagList.clear();
        novelChannelTagList.clear();

        homeNovelTagList.clear();
        homeTaleTagList.clear();

        searchNovelTagList.clear();
        searchTaleTagList.clear();

        // An empty saved list is treated the same as a missing one, so the tale channel list is
        // never left empty here.
        if (savedTaleTags != null && !savedTaleTags.isEmpty()) {
            taleChannelTagList.addAll(savedTaleTags);
        } else {
            /**推荐的Tag**/
            {
                CategoryTag channel = new CategoryTag("推荐");
                channel.tagList.add("言情");
                channel.tagList.add("微耽");
                channel.tagList.add("夫妻");
                channel.tagList.add("爱情");
                channel.tagList.add("漫画");
                channel.tagList.add("鸡汤");
                channel.tagList.add("男男");
                taleChannelTagList.add(channel);

            }
            {
                CategoryTag channel = new CategoryTag("鸡汤");
                channel.tagList.add("鸡汤");
                channel.tagList.add("两性");
                channel.tagList.add("情感");
                channel.tagList.add("故事");
                channel.tagList.add("婚姻");
                channel.tagList.add("美文");
                channel.tagList.add("言情");
                taleChannelTagList.add(channel);
            }

            {
                CategoryTag channel = new CategoryTag("鬼故事");
                channel.tagList.add("故事");
                channel.tagList.add("鬼");
                channel.tagList.add("道");
                channel.tagList.add("佛");
                channel.tagList.add("轮回");
                channel.tagList.add("黄泉");
                channel.tagList.add("文殊");
                channel.tagList.add("神");
                taleChannelTagList.add(channel);
            }

            {
                CategoryTag channel = new CategoryTag("耽美");
                channel.tagList.add("微耽");
                channel.tagList.add("腐女");
                channel.tagList.add("BL");
                channel.tagList.add("男男");
                channel.tagList.add("拉拉");
                channel.tagList.add("gay");
                channel.tagList.add("搞基");
                channel.tagList.add("基情");
                taleChannelTagList.add(channel);
            }
            {
                CategoryTag channel = new CategoryTag("诗词");
                channel.tagList.add("诗");
                channel.tagList.add("词");
                channel.tagList.add("曲");
                channel.tagList.add("赋");
                channel.tagList.add("赋");
                channel.tagList.add("赏析");
                channel.tagList.add("美文");
                taleChannelTagList.add(channel);
            }

            {
                CategoryTag channel = new CategoryTag("漫画");
                channel.tagList.add("二次元");
                channel.tagList.add("银魂");
                channel.tagList.add("海贼王");
                channel.tagList.add("路飞");
                channel.tagList.add("灵异");
                channel.tagList.add("漫画");
                channel.tagList.add("轻小说");
                taleChannelTagList.add(channel);
            }
        }


        /**小说首页的标签列表。**/
        List<String> savedHomeNovelTags = AppSettings.getInstance().loadHomeNovelTagList();
        if (savedHomeNovelTags != null && !savedHomeNovelTags.isEmpty()) {
            homeNovelTagList.addAll(savedHomeNovelTags);
        } else {
            homeNovelTagList.add("玄幻");
            homeNovelTagList.add("都市");
            homeNovelTagList.add("言情");
            homeNovelTagList.add("修真");
            homeNovelTagList.add("竞技");
            homeNovelTagList.add("历史");
        }

        /**鸡汤首页的标签列表。**/
        List<String> savedHomeTaleTags = AppSettings.getInstance().loadHomeTaleTagList();
        if (savedHomeTaleTags != null && !savedHomeTaleTags.isEmpty()) {
            homeTaleTagList.addAll(savedHomeTaleTags);
        } else {
            homeTaleTagList.add("鬼故事");
            homeTaleTagList.add("灵异");
            homeTaleTagList.add("耽美");
            homeTaleTagList.add("动漫");
            homeTaleTagList.add("二次元");
            homeTaleTagList.add("言情");
        }

        List<String> savedSearchNovelTags = AppSettings.getInstance().loadSearchNovelTagList();
        if (savedSearchNovelTags != null && !savedSearchNovelTags.isEmpty()) {
            searchNovelTagList.addAll(savedSearchNovelTags);
        } else {
            searchNovelTagList.add("圣墟");
            searchNovelTagList.add("武林");
            searchNovelTagList.add("乡村");
            searchNovelTagList.add("风流");
            searchNovelTagList.add("娇妻");
            searchNovelTagList.add("官");
            searchNovelTagList.add("美女");
            searchNovelTagList.add("盘龙");
            searchNovelTagList.add("星辰变");
        }


        List<String> savedSearchTaleTags = AppSettings.getInstance().loadSearchTaleTagList();
        if (savedSearchTaleTags != null && !savedSearchTaleTags.isEmpty()) {
            searchTaleTagList.addAll(savedSearchTaleTags);
        } else {
            searchTaleTagList.add("鬼故事");
            searchTaleTagList.add("灵异");
            searchTaleTagList.add("耽美");
            searchTaleTagList.add("动漫");
            searchTaleTagList.add("婚姻");
        }

    }

    /**
     * Replaces all six lists in the order written. Note that taleList fills the search tale list
     * and novelList fills the search novel list. A null argument makes addAll throw after the
     * lists before it have already been replaced.
     */
    public void setSystemData(List<CategoryTag> tale, List<CategoryTag> novel, List<String> homeTale, List<String> homeNovel,
                              List<String> taleList, List<String> novelList) {
        taleChannelTagList.clear();
        taleChannelTagList.addAll(tale);

        novelChannelTagList.clear();
        novelChannelTagList.addAll(novel);

        homeTaleTagList.clear();
        homeTaleTagList.addAll(homeTale);

        homeNovelTagList.clear();
        homeNovelTagList.addAll(homeNovel);


        searchNovelTagList.clear();
        searchNovelTagList.addAll(novelList);

        searchTaleTagList.clear();
        searchTaleTagList.addAll(taleList);
    }


    /**
     * Builds the root directory name from the package name's second dot-separated segment, or the
     * third if the second is empty. For example, "a.b.c" gives "bFTReading", and "a..c" gives
     * "cFTReading". A one-segment package gives "FTReading" plus the package name's hash code. The
     * hidden variant adds a leading dot.
     */
    private void initBaseRoot() {
        String[] info = getPackageName().split("\\.");
        if (info.length >= 2) {
            mRootDirName = info[1];
        }
        if (TextUtils.isEmpty(mRootDirName)) {
            if (info.length >= 3) {
                mRootDirName = info[2];
            }
        }
        if (TextUtils.isEmpty(mRootDirName)) {
            mRootDirName = "FTReading" + getPackageName().hashCode();
        } else {
            mRootDirName = mRootDirName + "FTReading";
        }
        mHideRootDirName = "." + mRootDirName;
    }

    /**
     * Runs initBaseRoot again only when the name is still empty, so a value set in onCreate is
     * reused.
     */
    public String getRootDirName() {
        if (TextUtils.isEmpty(mRootDirName)) {
            initBaseRoot();
        }
        return mRootDirName;
    }

    public String getHideRootDirName() {
        if (TextUtils.isEmpty(mHideRootDirName)) {
            initBaseRoot();
        }
        return mHideRootDirName;
    }


    public void pushActivity(Activity activity) {
        mActivityStack.push(activity);
    }

    /**
     * Removes the activity wherever it sits in the stack, not only from the top; an activity that
     * is not present is ignored.
     */
    public void popActivity(Activity activity) {
        if (mActivityStack.contains(activity)) {
            mActivityStack.remove(activity);
        }
    }

    /**
     * Returns a copy, so callers can iterate or change the list without changing the stack.
     */
    public List<Activity> getAllActivities() {
        List<Activity> mActivities = new ArrayList<>();
        mActivities.addAll(mActivityStack);
        return mActivities;
    }

    /**
     * The most recently pushed activity that has not been popped, or null when none is tracked.
     */
    public Activity getLastAcitivty() {
        if (!mActivityStack.isEmpty()) {
            return mActivityStack.lastElement();
        }
        return null;
    }


    /**
     * Pops each activity before finishing it, so a popActivity call made during finish finds
     * nothing to remove. The stack is empty afterwards.
     */
    public void ExitApp() {
        while (!mActivityStack.isEmpty()) {
            Activity activity = mActivityStack.pop();
            activity.finish();
        }
    }

    /**
     * Uses the cached display's current metrics, so the value can differ after the screen rotates.
     */
    public int getScreenWidth() {
        getCachedDisplay().getMetrics(displayMetrics);
        return displayMetrics.widthPixels;
    }

    public int getScreenHeight() {
        getCachedDisplay().getMetrics(displayMetrics);
        return displayMetrics.heightPixels;
    }


    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // enable multidex
        MultiDex.install(this);
    }


    /***
     * 获取是否位于topActvity
     * @return
     */
    public boolean isActAtTop() {
        // Returns true only when the process whose name equals the package name reports
        // IMPORTANCE_FOREGROUND; a null process list, no matching process or any exception gives
        // false.
        String pkg = "";
        try {
            ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            // getRunningTasks lists only the app's own tasks since Android 5, so the main
            // process's importance tells whether the app is in front.
            List<ActivityManager.RunningAppProcessInfo> processList = am.getRunningAppProcesses();
            if (processList != null) {
                for (ActivityManager.RunningAppProcessInfo process : processList) {
                    pkg = process.processName;
                    if (getPackageName().equals(pkg)) {
                        return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Updates the field and persists the value, so load restores it on the next start.
     */
    public void setNightMode(boolean isNightMode) {
        this.isNightMode = isNightMode;
        AppSettings.getInstance().setNightMode(this.isNightMode);
    }


    /**
     * The tip shows only when the server allows it and the user has not rated. For example, flag
     * true and rated false gives true; flag true and rated true gives false.
     */
    public boolean isShowRateUsTip() {
        return mShowRateUsTipGlobalServerFlag && !mRateState;
    }


    public void setShowRateUsTipServerGlobalFlag(boolean flag) {
        this.mShowRateUsTipGlobalServerFlag = flag;
        AppSettings.getInstance().setShowRateUsTip(this.mShowRateUsTipGlobalServerFlag);
    }

    public void setUserRateState(boolean flag) {
        this.mRateState = flag;
        AppSettings.getInstance().setUserRateState(this.mRateState);
    }

    /**
     * Falls back to the stored state, then to a new empty state, so the result is never null.
     */
    public synchronized UserAppState getAppUserState() {
        if (mAppUserState == null) {
            mAppUserState = AppSettings.getInstance().getLocalAppStats();
        }
        if (mAppUserState == null) {
            mAppUserState = new UserAppState();
        }
        return mAppUserState;
    }

    /**
     * Stores the state locally first, then syncs it to Bmob. With no objectId it creates a remote
     * record, and on success stores the returned id and persists the state again through
     * setAppUserState. With an objectId it updates the remote record, and the result is not
     * checked.
     */
    public synchronized void updateUserAppState() {

        if (mAppUserState == null) {
            mAppUserState = new UserAppState();
        }
        AppSettings.getInstance().setAppUserState(mAppUserState);
        if (TextUtils.isEmpty(mAppUserState.getObjectId())) {
            mAppUserState.save(new SaveListener<String>() {
                @Override
                public void done(String s, BmobException e) {
                    if (e == null) {
                        mAppUserState.setObjectId(s);
                        XApp.getInstance().setAppUserState(mAppUserState);
                    }
                }
            });
        } else {
            mAppUserState.update(new UpdateListener() {
                @Override
                public void done(BmobException e) {
                    //忽略状态。
                }
            });
        }

    }


    /**
     * A null argument leaves the current state and the stored copy unchanged.
     */
    public void setAppUserState(UserAppState obj) {
        if (obj == null) {
            return;
        }
        this.mAppUserState = obj;
        AppSettings.getInstance().setAppUserState(this.mAppUserState);
    }


    /***
     * 内置书籍
     */
    private final Map<String, List<String>> mBuiltBookInfos = new HashMap<>();

    /**
     * Merges into the existing map; an entry for a book id that is already present replaces that
     * book's chapter list.
     */
    public synchronized void setBuiltBookInfos(final Map<String, List<String>> infos) {
        mBuiltBookInfos.putAll(infos);
    }

    /**
     * True only for a non-null book and a non-empty chapter id listed under that book's id in the
     * merged built-in map.
     */
    public synchronized boolean hasBuiltInChapter(final BaseBook book, final String chapterId) {
        if (book == null) {
            return false;
        }
        if (TextUtils.isEmpty(chapterId)) {
            return false;
        }
        List<String> chapterIds = this.mBuiltBookInfos.get(book.getId());
        return (chapterIds != null && chapterIds.contains(chapterId));
    }

    /**
     * Copies the bundled chapter from its asset path to the path where
     * BookContentFetcherCollection looks for cached chapters.
     */
    public void copyAssetChapterContentToLocalCaceh(final BaseBook book, final String chapterId) {
        FileHelper.copyAssetsData(XApp.getInstance().getApplicationContext(), this.getBuiltInChapterPath(book, chapterId),
                BookContentFetcherCollection.getChapterLocalCachePath(book, chapterId));
    }

    /**
     * 内置内容的路径。
     *
     * @param book
     * @param chapterId
     * @return
     */
    public String getBuiltInChapterPath(final BaseBook book, final String chapterId) {
        // For a fetcher type T, book id B and chapter C, the path is
        // "meta_data/books/T__/data/B/C.xrb".
        String id = BookContentFetcherCollection.getContentFetcher(book).getType() + "__";
        return "meta_data/books/" + id + "/data/" + BookContentFetcherCollection.getContentFetcher(book).getBookId(book)
                + "/" + chapterId + ".xrb";
    }


    /**
     * Same layout as getBuiltInChapterPath, but ends in the book's "index.dir" file instead of a
     * chapter file.
     */
    public String getBuiltInfoDirPath(final BaseBook book) {
        String id = BookContentFetcherCollection.getContentFetcher(book).getType() + "__";
        return "meta_data/books/" + id + "/data/" + BookContentFetcherCollection.getContentFetcher(book).getBookId(book)
                + "/index.dir";

    }

    /**
     * Falls back to SettingInfoV1's default when load found no stored settings; setSettingInfo
     * changes only memory, not storage.
     */
    public SettingInfoV1 getAppSetting() {
        if (mAppSetting == null) {
            mAppSetting = SettingInfoV1.getDefault();
        }
        return mAppSetting;
    }

    public void setSettingInfo(SettingInfoV1 settingInfo) {
        this.mAppSetting = settingInfo;
    }


    /**
     * Synchronized lazy reload for the case where the config is still null after loadAppConfig.
     */
    public synchronized MXRConfig getAppConfig() {
        if (adc == null) {
            adc = AppSettings.getInstance().getADC();
        }
        return adc;
    }


    /**
     * Returns the live list, so callers see later reloads and any change they make affects every
     * other reader.
     */
    public List<CategoryTag> getTaleChannelTagList() {
        return taleChannelTagList;
    }

    public List<String> getSearchNovelTagList() {
        return searchNovelTagList;
    }

    public List<String> getSearchTaleTagList() {
        return searchTaleTagList;
    }

    private UserDataStateCacheObject mCacheStateObj = null;

    /**
     * Loaded in load during onCreate; loaded again here only if that result was null.
     */
    public synchronized UserDataStateCacheObject getCacheStateObj() {
        if (mCacheStateObj == null) {
            mCacheStateObj = AppSettings.getInstance().loadUserDataStateCacheObject();
        }
        return mCacheStateObj;
    }


    /**
     * Null until onCreate has run.
     */
    public String getAppPackName() {
        return pkgName;
    }

    /**
     * 获取当前版本名称
     */
    public String getLocalVersionName() {
        // Returns "vunknown" when the package info lookup throws.
        String versionName = "vunknown";
        try {
            versionName = getApplicationContext().getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * 获取当前版本 code
     */
    public int getLocalVersionCode() {
        // Returns -1 when the package info lookup throws.
        int versionCode = -1;
        try {
            versionCode = getApplicationContext().getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionCode;
    }


    /**
     * Filled by initRecommendBookList, which appends to the list rather than replacing it.
     */
    private final List<BBNovel> simpleBaseBookList = new ArrayList<>();

    public List<BBNovel> getRecommendBooksList() {
        return simpleBaseBookList;
    }


    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        try {
            // Clears Fresco's in-memory image caches at every trim level; an exception from the
            // pipeline is printed and ignored.
            Fresco.getImagePipeline().clearMemoryCaches();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        try {
            Fresco.getImagePipeline().clearMemoryCaches();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getCoverWidth() {
        return coverWidth;
    }

    /**
     * Returns this, so the two cover setters can be chained.
     */
    public XApp setCoverWidth(int coverWidth) {
        this.coverWidth = coverWidth;
        return this;
    }

    public int getCoverHeight() {
        return coverHeight;
    }

    public XApp setCoverHeight(int coverHeight) {
        this.coverHeight = coverHeight;
        return this;
    }


    /**
     * Parses the bundled "books.dat" asset as PackData and adds each entry to the shelf through
     * ShelfDataSyncService; a missing asset or bad JSON is caught and printed.
     */
    public void initBuiltInBooks() {
        try {
            {
                String json = FileHelper.readStringFromBuffer(this.getAssets().open("books.dat"));
                if (json != null) {
                    Gson gson = new Gson();
                    PackData data = gson.fromJson(json, PackData.class);
                    if (data != null && data.mData != null && data.mData.size() > 0) {
                        System.currentTimeMillis();
                        for (int i = 0; i < data.mData.size(); i++) {
                            ShelfDataSyncService.addFavBooks(data.mData.get(i));
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void initRecommendBookList() {
        {
            // The two asset files are read in separate try blocks, so a failure in the first still
            // lets the top-rank list load.
            try {
                String json = com.api.utils.FileHelper.readAssetsJsonFile(getInstance(), "recommend_books.dat");
                Gson gson = new Gson();
                PackData data = gson.fromJson(json, PackData.class);
                if (data != null && data.mData != null) {
                    List<BBNovel> temp = new ArrayList<>();
                    for (XWorkFavBook favBook : data.mData) {
                        temp.add(BBNovel.createFavBook(favBook));
                    }
                    XApp.getInstance().getRecommendBooksList().addAll(temp);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        {
            try {
                // Same steps as the block above, but the parsed books go into the top-rank
                // recommendation list.
                String json = com.api.utils.FileHelper.readAssetsJsonFile(getInstance(), "x_top_recommend_books.dat");
                Gson gson = new Gson();
                PackData data = gson.fromJson(json, PackData.class);
                if (data != null && data.mData != null) {
                    List<BBNovel> temp = new ArrayList<>();
                    for (XWorkFavBook favBook : data.mData) {
                        temp.add(BBNovel.createFavBook(favBook));
                    }
                    XApp.getInstance().getTopRankRecommendBooks().addAll(temp);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private final List<BBNovel> topRankRecommendBooks = new ArrayList<>();

    public List<BBNovel> getTopRankRecommendBooks() {
        return topRankRecommendBooks;
    }


    /**
     * Gson fills mData from a JSON array under the key "mData", since it maps fields by name by
     * default.
     */
    public static class PackData implements Serializable {
        List<XWorkFavBook> mData = new ArrayList<>();
    }
}
