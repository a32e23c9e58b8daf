/*
 * Runs the app's launch screen. It sets or removes the app's persistent notification according to
 * a setting, shows the version label, and asks for storage write permission through
 * EasyPermissions. Once the permission is held, doInit starts a Bmob lookup of this installation's
 * user state and hands doLoadRunnable to runOnBackgroundThread, which prepares paths, syncs
 * account and shelf data, and repairs type-4 shelf entries. That runnable then posts
 * doGotoFrameActivityRunnable to mMainHandler, which opens the frame activity and finishes the
 * splash. onDestroy clears mMainHandler, which is shared with that runnable, so nothing is posted
 * after teardown.
 */
package com.milevia.ui;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.widget.TextView;

import cn.bmob.v3.BmobInstallation;
import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.FindListener;

import com.api.bb.UserAppState;
import com.api.bb.XWorkFavBook;
import com.api.content.BookContentFetcherCollection;
import com.api.content.ShelfDataSyncService;
import com.ft.core.activity.BaseAppCompatActivity;
import com.ft.core.utils.AndroidUtils;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.milevia.PathUtil;
import com.milevia.firebase.AccountSyncService;
import com.milevia.reader.kikat.StatusBarCompat;
import com.milevia.xw.ui.util.AppSettings;
import com.umeng.analytics.MobclickAgent;
import com.wmxx.reads.R;
import com.xtime.wr.WRRunnable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class SplashActivity extends BaseAppCompatActivity implements EasyPermissions.PermissionCallbacks{
    private static final int RC_ALL_KEY_PERMS = 123;
    /**
     * Only write access is requested, and both hasPermissions and somePermissionPermanentlyDenied
     * check this same array.
     */
    final static String[] storagePermissions = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Subtracted from the measured load time when the hand-off to the frame activity is scheduled;
     * see the delay calculation in doLoadRunnable.
     */
    private final long MAX_SPLASH_INTERVAL = 8000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_act);

        // Reapplied on each launch, so the notification is added when the setting is on and
        // removed otherwise.
        if(AppSettings.getInstance().isShowAppInNotifaction())
            AndroidUtils.addNotification(this);
        else
            AndroidUtils.removeNotifaction(this);

        // Created before initView, because initView can reach doInit, and the load runnable reads
        // this handler.
        mMainHandler = new Handler(Looper.getMainLooper());

        initView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dropping pending callbacks cancels a queued hand-off to the frame activity. Nulling the
        // field tells doLoadRunnable not to post a new one.
        mMainHandler.removeCallbacksAndMessages(null);
        mMainHandler = null;
    }

    private void initView(){
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        StatusBarCompat.compat(this);
        TextView tv = findViewById(R.id.txt_version);
        try {
            // Shows for example V2.3-google for versionName 2.3. Any lookup failure is swallowed,
            // and the layout's own text stays.
            tv.setText("V" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName + "-google");
        } catch (Exception ex) {
        }

        // Runs last, so the toolbar and version label are in place before a permission dialog
        // appears or loading begins.
        checkStoragePermission();
    }

    @AfterPermissionGranted(RC_ALL_KEY_PERMS)
    protected void checkStoragePermission() {
        // If the permission is held, it goes straight to doInit. Otherwise EasyPermissions shows
        // the rationale and asks, and a later full grant calls this method again through the
        // annotation.
        if (EasyPermissions.hasPermissions(this, storagePermissions)) {
            doInit();
        } else {
            String strRationale = getResources().getString(R.string.ft_tip_rationale_sdcard);
            EasyPermissions.requestPermissions(
                    this, strRationale,
                    RC_ALL_KEY_PERMS, storagePermissions);
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // checkStoragePermission (@AfterPermissionGranted) runs doInit once all are granted.
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Only a permanent denial opens the settings dialog. An ordinary denial does nothing here,
        // and the splash stays on screen.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, Arrays.asList(storagePermissions))) {
            String rationale = getResources().getString(R.string.rationale_ask_again);
            String title = getResources().getString(R.string.title_settings_dialog);
            String positiveButton = getResources().getString(R.string.setting);
            new AppSettingsDialog.Builder(this, rationale)
                    .setTitle(title)
                    .setPositiveButton(positiveButton)
                    .setNegativeButton(getResources().getString(R.string.ft_hint_title_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancelling the settings dialog closes the splash without loading,
                            // because storage was never granted.
                            SplashActivity.this.finish();
                        }
                    })
                    .setRequestCode(RC_ALL_KEY_PERMS)
                    .build()
                    .show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding the result is what lets EasyPermissions call the grant and deny callbacks and
        // the annotated checkStoragePermission.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    private void doInit(){
        FirebaseAnalytics.getInstance(getApplicationContext()).setAnalyticsCollectionEnabled(true);

        //每次打开应用
        BmobInstallation installation = new BmobInstallation();
        // Looks up the UserAppState record whose installationId matches this installation. The
        // answer arrives later in MFindListener.done.
        BmobQuery query = new BmobQuery();
        query.addWhereEqualTo("installationId",installation.getInstallationId());
        query.findObjects(new MFindListener(this));

        // The query and the background load run independently, and the hand-off to the frame
        // activity does not wait for the query result.
        runOnBackgroundThread(doLoadRunnable);
    }

    private final Runnable doLoadRunnable = new Runnable() {
        @Override
        public void run() {
            PathUtil.Init();

            // Must be read before isFirstRunAfterInstallationX, which overwrites the stored code.
            // For example, a stored 60 followed by an upgrade gives saveVerCode 60 and
            // isFirstInstalled true, so the clear-cache tip is flagged; only stored codes 51 to 70
            // qualify.
            int saveVerCode = AppSettings.getInstance().getSaveVerCode();
            boolean isFirstInstalled = isFirstRunAfterInstallationX();
            if(saveVerCode > 50 && saveVerCode < 71 && isFirstInstalled)
                AppSettings.getInstance().setShowClearCacheTipDialog(true);

            // Marks the start of the timed section whose length sets the posting delay below.
            long startTime = System.currentTimeMillis();
            if(!PathUtil.sdcardIsOk())
                MobclickAgent.onEvent(SplashActivity.this.getApplicationContext(), "evt_sys_no_sdcard");

            AccountSyncService.Init(true);
            AccountSyncService.doSync();
            AccountSyncService.doSyncCachePayRecords();

            // The shelf must be loaded before getFavBooks is read, both for the built-in book
            // check and for the type-4 pass.
            ShelfDataSyncService.Load(true);
            XApp.getInstance().initRecommendBookList();

            // Built-in books are added only on the first run of a version and only when the shelf
            // is null or empty, so an existing shelf is kept.
            if(isFirstInstalled){
                List<XWorkFavBook> books = ShelfDataSyncService.getFavBooks();
                if(books == null || books.isEmpty())
                    XApp.getInstance().initBuiltInBooks();
            }
            // The pass works on a local copy, and that copy is what gets written back after the
            // shelf is cleared.
            List<XWorkFavBook> books = new ArrayList<XWorkFavBook>();
            books.addAll(ShelfDataSyncService.getFavBooks());
            boolean bmodify = false;
            for(XWorkFavBook book:books){
                // For type-4 books, an id such as 123 becomes 4__123. An empty or "0" chapter id
                // becomes 1 with the label 第1章. An empty label is built from the id, so id 7 gives
                // 第7章. Any change sets bmodify.
                if(BookContentFetcherCollection.getBookType(book.getBookId()) == 4){
                    if(!book.getBookId().startsWith("4__")){
                        book.setBookId("4__"+book.getBookId());
                        bmodify = true;
                    }
                    if(TextUtils.isEmpty(book.getLastReadChapterId()) || book.getLastReadChapterId().equals("0")){
                        book.setLastReadChapterId("1");
                        book.setLastReadChapterName("第1章");
                        bmodify = true;
                    }
                    if(TextUtils.isEmpty(book.getLastReadChapterName())){
                        book.setLastReadChapterName("第"+book.getLastReadChapterId()+"章");
                        bmodify = true;
                    }
                }
            }
            // The shelf is rewritten only when some book changed: it is cleared, then each book
            // from the copy is re-added in its original order.
            if(bmodify){
                ShelfDataSyncService.clear();
                for(XWorkFavBook book:books)
                    ShelfDataSyncService.addFavBooks(book);
            }
            // Read once: onDestroy may clear the field on the UI thread between a check and a post.
            Handler handler = mMainHandler;
            if(handler != null){
                // This is the elapsed load time minus 8000 ms. A 9000 ms load gives 1000, which is
                // posted with that delay. A 2000 ms load gives -6000, and any result up to 25 is
                // posted at once.
                long delayMillis = System.currentTimeMillis() - startTime - MAX_SPLASH_INTERVAL;
                if(delayMillis > 25)
                    handler.postDelayed(new doGotoFrameActivityRunnable(SplashActivity.this), delayMillis);
                else
                    handler.post(new doGotoFrameActivityRunnable(SplashActivity.this));
            }
        }
    };

    private Handler mMainHandler = null;
    /**
     * Static, so it holds no implicit reference to the activity. A successful non-empty result
     * supplies the app user state and rate state from its first record. An empty result or any
     * error falls back to updateUserAppState.
     */
    private static class MFindListener extends FindListener<UserAppState> {
        WeakReference<SplashActivity> activityRef = null;

        MFindListener(SplashActivity activity){
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void done(List<UserAppState> objectList, BmobException e) {
            if(objectList != null && e == null)
            {
                if(!objectList.isEmpty()){
                    UserAppState state = objectList.get(0);
                    XApp.getInstance().setAppUserState(state);
                    XApp.getInstance().setUserRateState(state.rateState);
                } else
                    XApp.getInstance().updateUserAppState();
            }
            else
            {
                XApp.getInstance().updateUserAppState();
            }
        }
    }

    /**
     * Posted on the main handler. It acts only if the splash still exists and is not finishing, so
     * a closed splash never launches the frame activity.
     */
    static final class doGotoFrameActivityRunnable extends WRRunnable<SplashActivity> {
        public doGotoFrameActivityRunnable(SplashActivity obj) {
            super(obj);
        }

        @Override
        public void run() {
            SplashActivity act = getWRObj();
            if(act != null && !act.isFinishing()){
                if(XApp.getInstance().getAppConfig().isShowADGlobal()){
                    try{
                        // Ads are initialised only when the global ad flag is set. A failure here
                        // is printed, and navigation still goes ahead.
                        MobileAds.initialize(act, XApp.getInstance().getAppConfig().appId);
                    } catch(Exception ex){
                        ex.printStackTrace();
                    }
                }
                // Starts the frame activity from the application context, then finishes the splash
                // so it leaves the back stack.
                XApp.getInstance().startActivity(XWFrameActivity.Instance(XApp.getInstance().getApplicationContext()));
                act.finish();
            }
        }
    }

    /**
     * Compares the installed versionCode with the stored one, then stores the installed one, so it
     * returns true at most once per version. If the package lookup fails, the code used is 1.
     */
    private boolean isFirstRunAfterInstallation(){
        boolean first = false;
        int versionCode = 1;
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        int saveVerCode = AppSettings.getInstance().getSaveVerCode();
        AppSettings.getInstance().setSaveVersionCode(versionCode);
        if(versionCode != saveVerCode)
            first = true;
        return first;
    }

    /**
     * Takes the same steps as isFirstRunAfterInstallation. Because it saves the current code, a
     * caller that needs the previous stored code must read it first, as doLoadRunnable does.
     */
    private boolean isFirstRunAfterInstallationX(){
        boolean first = false;
        int versionCode = 1;
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        int saveVerCode = AppSettings.getInstance().getSaveVerCode();
        AppSettings.getInstance().setSaveVersionCode(versionCode);
        if(versionCode != saveVerCode)
            first = true;
        return first;
    }

    private void showPermissonConfigTipDialog(){
    }
}
