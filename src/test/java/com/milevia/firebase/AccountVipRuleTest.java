package com.milevia.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.api.bb.MXRConfig;
import com.milevia.api.beans.AppUser;
import com.milevia.ui.AppStartTest;
import com.milevia.ui.XApp;
import com.milevia.xw.ui.util.AppSettings;
import com.wmxx.reads.AppRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** VIP and ads as the app decides them from the account it syncs from the Bmob store and keeps locally. */
@RunWith(RobolectricTestRunner.class)
public class AccountVipRuleTest {
  private static final long DAY = 24L * 3600 * 1000;
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @After
  public void tearDown() {
    System.clearProperty("bmob.data.dir");
  }

  /** A new device account whose row on the server holds these values; the app syncs it in. */
  private MXRConfig syncAccount(long vipExpiresIn, boolean superVip, boolean noAds) throws Exception {
    AppStartTest.restartApp();
    AppSettings.getInstance().saveCacheUser(AppUser.getDefaultDeviceUser());
    AppStartTest.restartApp();
    File dir = tmp.newFolder();
    System.setProperty("bmob.data.dir", dir.getPath());
    // A row id of its own: a late upload of the last account finds no row here.
    JSONObject row = new JSONObject().put("objectId", dir.getName()).put("uid", AccountSyncService.getAppUser().getUid())
        .put("vipExpiredTime", System.currentTimeMillis() + vipExpiresIn).put("superVIP", superVip)
        .put("removeADFlag", noAds);
    Files.write(new File(dir, "AppUser.json").toPath(), new JSONArray().put(row).toString().getBytes(StandardCharsets.UTF_8));
    AccountSyncService.doSync();
    for (int i = 0; i < 100 && AccountSyncService.getAppUser().getObjectId() == null; i++) AppRunner.idle(50);
    assertEquals(dir.getName(), AccountSyncService.getAppUser().getObjectId());
    return XApp.getInstance().getAppConfig();
  }

  @Test
  public void vipHoldsOnlyUntilItsExpiry_superVipAndTheNoAdsFlagHideAds() throws Exception {
    MXRConfig ads = syncAccount(-DAY, false, false);
    assertFalse(AccountSyncService.isVIP());
    assertTrue(ads.isShowReadBannerAd());

    ads = syncAccount(DAY, false, false);
    assertTrue(AccountSyncService.isVIP());
    assertFalse(AccountSyncService.isHideAD());
    assertFalse(ads.isShowReadBannerAd());
    assertTrue(ads.isShowADGlobal()); // a plain VIP still gets the reward offer
    AppStartTest.restartApp(); // the account comes back from the local copy
    assertTrue(AccountSyncService.isVIP());

    syncAccount(1500, false, false);
    assertTrue(AccountSyncService.isVIP());
    Thread.sleep(1600);
    assertFalse(AccountSyncService.isVIP());

    ads = syncAccount(-DAY, true, false);
    assertTrue(AccountSyncService.isVIP());
    assertNull(AccountSyncService.getAppUser().getVIPExpiredDate());
    assertFalse(ads.isShowADGlobal());
    assertFalse(ads.isShowReward());

    ads = syncAccount(-DAY, false, true);
    assertFalse(AccountSyncService.isVIP());
    assertTrue(AccountSyncService.isHideAD());
    assertFalse(ads.isShowReadBannerAd());
    assertFalse(ads.isShowADGlobal());
  }
}
