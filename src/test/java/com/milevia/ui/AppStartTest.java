/*
 * Starts the app as a launcher would and follows it from the splash screen to the home screen's
 * shelf. setUp resets the app's static state through restartApp, then starts local services over a
 * temporary folder; tearDown stops them. restartApp is public and static, and AccountVipRuleTest
 * calls it too. The tests cover the built-in books on first run and id migration on later starts,
 * the foreground check in isActAtTop, and what the splash does when storage is denied.
 */
package com.milevia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.api.bb.XWorkFavBook;
import com.api.content.ShelfDataSyncService;
import com.milevia.PathUtil;
import com.milevia.db.XWorksDBHelper;
import com.milevia.firebase.AccountSyncService;
import com.milevia.widget.FTGridView;
import com.milevia.xw.ui.util.AppSettings;
import com.wmxx.reads.AppRunner;
import com.wmxx.reads.R;
import com.wmxx.reads.StandIns;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The start as the manifest joins it: XApp, then SplashActivity asking for storage, loading, and opening the home screen. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
  /**
   * A fresh folder each test, removed by JUnit afterwards.
   */
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Before
  public void setUp() throws Exception {
    // Reset before the services start, so they meet a freshly loaded app.
    restartApp();
    StandIns.start(tmp.getRoot());
    AppRunner.hostServices();
  }

  @After
  public void tearDown() {
    StandIns.stop();
  }

  /** Robolectric keeps the app's static state from test to test: each test starts the app anew on its own files. */
  public static void restartApp() throws Exception {
    ShelfDataSyncService.Destroy();
    // Each cleared field is static, so it is set with a null target; a renamed field makes
    // getDeclaredField throw and stops the test.
    clear(ShelfDataSyncService.class, "mInstance");
    clear(AppSettings.class, "sSettings");
    clear(AccountSyncService.class, "sUser");
    clear(XWorksDBHelper.class, "sHelper");
    // mDBHelper is an instance field of XApp, so it is cleared on getInstance() rather than on
    // null.
    Field db = XApp.class.getDeclaredField("mDBHelper");
    db.setAccessible(true);
    db.set(XApp.getInstance(), null);
    // Paths are set up again before load() and loadSystemData(), which run in this order.
    PathUtil.Init();
    XApp.getInstance().load();
    XApp.getInstance().loadSystemData();
  }

  private static void clear(Class<?> cls, String name) throws Exception {
    Field f = cls.getDeclaredField(name);
    f.setAccessible(true);
    f.set(null, null);
  }

  private static Activity launch() throws Exception {
    // The launcher intent from the manifest, so the test opens whatever activity the manifest
    // marks for launch.
    return AppRunner.start(AppRunner.app().getPackageManager().getLaunchIntentForPackage(AppRunner.app().getPackageName()));
  }

  /** Allow tapped: the load runs in the background, then the splash gives way to the home screen. */
  private static XWFrameActivity allowAndFollow(Activity splash) throws Exception {
    // Waits up to 20000 ms for the splash to start the next screen; Robolectric only records
    // started intents, so the test starts it by hand.
    Intent next = AppRunner.waitForStarted(splash, 20000);
    assertNotNull(next);
    assertTrue(splash.isFinishing());
    return (XWFrameActivity) AppRunner.start(next);
  }

  @Test
  public void firstRunWithEmptyShelfAddsBuiltInBooks_laterStartsMigrateIdsWithoutSourcePrefix() throws Exception {
    Activity splash = launch();
    // The splash shows the version name with a "V" prefix and a fixed suffix.
    assertEquals("V" + XApp.getInstance().getLocalVersionName() + "-google",
        ((TextView) splash.findViewById(R.id.txt_version)).getText().toString());
    FTGridView grid = allowAndFollow(splash).findViewById(R.id.gv_shelf);
    // Empty shelf on first run: three built-in books, the first with id "3__10001".
    assertEquals(3, grid.getAdapter().getCount());
    assertEquals("3__10001", ((XWorkFavBook) grid.getAdapter().getItem(0)).getBookId());

    // A bare id and chapter "0" stand for a shelf entry saved before ids got a source prefix.
    XWorkFavBook old = new XWorkFavBook();
    old.setBookId("123");
    old.setLastReadChapterId("0");
    ShelfDataSyncService.addFavBooks(old);
    grid = allowAndFollow(launch()).findViewById(R.id.gv_shelf);
    List<XWorkFavBook> stored = XApp.getInstance().getDBHelper().loadAllFavReadings();
    assertEquals(4, stored.size()); // no built-in books again
    assertEquals(4, grid.getAdapter().getCount());
    // indexOf relies on XWorkFavBook.equals to find the stored record matching old.
    XWorkFavBook migrated = stored.get(stored.indexOf(old));
    // The id gains the "4__" prefix, chapter "0" becomes "1" and the chapter name is filled in.
    assertEquals("4__123", migrated.getBookId());
    assertEquals("1", migrated.getLastReadChapterId());
    assertEquals("第1章", migrated.getLastReadChapterName());
  }

  @Test
  public void onTopOnlyWhileTheAppsProcessIsInFront() throws Exception {
    // As the platform answers since Android 5: the running tasks are the app's own, in front or not.
    ActivityManager am = (ActivityManager) AppRunner.app().getSystemService(Context.ACTIVITY_SERVICE);
    ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
    task.topActivity = new ComponentName(AppRunner.app(), XWFrameActivity.class);
    // The one task has the home screen on top, so only the process's importance changes below.
    shadowOf(am).setTasks(Collections.singletonList(task));
    ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
        AppRunner.app().getPackageName(), android.os.Process.myPid(), null);
    // Same task list both times: cached importance gives false and foreground gives true, so the
    // answer follows the process.
    process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
    shadowOf(am).setProcesses(Collections.singletonList(process));
    assertFalse(XApp.getInstance().isActAtTop());
    process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    assertTrue(XApp.getInstance().isActAtTop());
  }

  @Test
  public void deniedStorageKeepsTheSplash_deniedForGoodOffersSettingsAndCancelClosesIt() throws Exception {
    String perm = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    Activity splash = launch();
    // The splash asked for storage as soon as it launched.
    ShadowActivity.PermissionsRequest req = shadowOf(splash).getLastRequestedPermission();
    assertEquals(perm, req.requestedPermissions[0]);
    int[] denied = {PackageManager.PERMISSION_DENIED};

    // Denied while a rationale can still be shown: no dialog, and the splash stays to wait.
    shadowOf(splash.getPackageManager()).setShouldShowRequestPermissionRationale(perm, true);
    splash.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, denied);
    AppRunner.idle(300);
    assertNull(ShadowDialog.getLatestDialog());
    assertFalse(splash.isFinishing());

    // Denied for good: a dialog offers settings, and its negative button closes the splash.
    shadowOf(splash.getPackageManager()).setShouldShowRequestPermissionRationale(perm, false);
    splash.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, denied);
    AlertDialog settings = (AlertDialog) ShadowDialog.getLatestDialog();
    assertTrue(settings.isShowing());
    settings.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    AppRunner.idle(300);
    assertTrue(splash.isFinishing());
    // Drains every recorded start; none may name a component, so no app screen was opened.
    for (Intent i; (i = shadowOf(AppRunner.app()).getNextStartedActivity()) != null; ) {
      assertNull(i.getComponent()); // only the system's permission prompt
    }
  }
}
