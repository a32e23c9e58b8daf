/*
 * Checks the pay screen, the purchase grant and the reader's ad rules against a SKU list saved in
 * settings. setUp saves three SKUs, of which two are displayed, and resets the account so each
 * test starts unpaid. tearDown restores the default billing service, clears the shared
 * interstitial and resets again. The purchase test clicks a SKU first with InAppBillingService,
 * expecting no store screen and an unchanged account, then with PaidBillingService, whose buy()
 * opens a purchase request and whose readPurchase() returns what was bought. The other tests count
 * chapter turns before an interstitial and check the reader's banner slot.
 */
package com.milevia.gIab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;
import com.api.bb.BBNovel;
import com.api.bb.BaseBook;
import com.api.bb.MXRConfig;
import com.api.content.BookContentFetcherCollection;
import com.api.content.Chapter;
import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;
import com.milevia.ad.ReadAdHelper;
import com.milevia.api.beans.AppUser;
import com.milevia.firebase.AccountSyncService;
import com.milevia.ppdata.SKUConfigV2;
import com.milevia.ppdata.SKUItemV2;
import com.milevia.ui.XApp;
import com.milevia.ui.XPayActivity;
import com.milevia.ui.XWFrameActivity;
import com.milevia.ui.XWNovelReadActivity;
import com.milevia.xw.ui.util.AppSettings;
import com.wmxx.reads.R;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mx.ad.XFInterAd;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import space.sye.z.library.RefreshRecyclerView;

/** The pay screen over the billing stand-in, the test-only paid answer, and the reader's ad rules. */
@RunWith(RobolectricTestRunner.class)
public class VipPurchaseTest {

    /** Test-only paid answer: the store's purchase screen opens and hands back the item bought with a Play order id. */
    static class PaidBillingService extends InAppBillingService {
        /**
         * Kept by buy() so readPurchase() answers with the same SKU and payload the pay screen
         * sent.
         */
        private String sku, payload;

        @Override
        public int buy(Activity activity, String sku, int requestCode, String developerPayload) {
            this.sku = sku;
            this.payload = developerPayload;
            // A for-result start is recorded by the activity's shadow, which the test answers with
            // receiveResult; requestCode passes through so the result reaches the screen's
            // handler.
            activity.startActivityForResult(new Intent("com.android.vending.billing.PURCHASE"), requestCode);
            return IabHelper.BILLING_RESPONSE_RESULT_OK;
        }

        @Override
        public Purchase readPurchase(Intent data) {
            // Builds an in-app purchase for the remembered SKU and payload with a fixed order id;
            // the data intent is not read.
            return new Purchase(IabHelper.ITEM_TYPE_INAPP, sku, "GPA.3300-1234-5678-90123", payload);
        }
    }

    /**
     * The test compares the granted days with this item's arg1.
     */
    private final SKUItemV2 month = SKUItemV2.newOneMonthVIP();
    private final SKUItemV2 noAd = new SKUItemV2();

    @Before
    public void setUp() throws Exception {
        resetAccount();
        noAd.id = "item_remove_ad";
        noAd.action = SKUConfigV2.action_code_remove_ad;
        // The markup is rendered in the list, so the row reads "No ads ever" with the tags gone.
        noAd.desc = "No ads <b>ever</b>";
        // order 0 and 1 put noAd above month in the list, though month is added first.
        noAd.order = 0;
        month.desc = "VIP for <font color='#ff0000'>31</font> days";
        month.order = 1;
        // In the full list but not the display list, so the screen shows a header and two rows.
        SKUItemV2 hidden = new SKUItemV2();
        hidden.id = "item_vip_super";
        hidden.action = SKUConfigV2.action_code_vip_super;
        SKUConfigV2 config = new SKUConfigV2();
        config.getAllSKUList().add(month);
        config.getAllSKUList().add(noAd);
        config.getAllSKUList().add(hidden);
        config.getDisplaySKUList().add(month.id);
        config.getDisplaySKUList().add(noAd.id);
        // Saved before any screen is built, so XPayActivity reads this config.
        AppSettings.getInstance().saveSKUConfig(config);
    }

    @After
    public void tearDown() throws Exception {
        // billingService is static; left as PaidBillingService, every later purchase would be
        // answered as paid.
        IabHelper.billingService = new InAppBillingService();
        // Also static: a ready interstitial would otherwise carry into the next test.
        XWFrameActivity.interAd = null;
        resetAccount();
    }

    /** The account outlives a test (settings and AccountSyncService are static): each starts from the device's unpaid user. */
    private static void resetAccount() throws Exception {
        AppSettings.getInstance().saveCacheUser(AppUser.getDefaultDeviceUser());
        // The field is private and static, so it is set by reflection with a null target; a rename
        // makes this throw NoSuchFieldException in setUp.
        Field user = AccountSyncService.class.getDeclaredField("sUser");
        user.setAccessible(true);
        user.set(null, null);
    }

    @Test
    public void payScreenListsConfiguredSkus_standInEndsUnpaid_paidAnswerGrantsVipAndHidesAds() {
        ActivityController<XPayActivity> screen = Robolectric.buildActivity(XPayActivity.class).setup();
        RecyclerView list = waitForList(screen.get());
        assertEquals(3, list.getChildCount()); // header, then the displayed SKUs by their order
        assertEquals("No ads ever", title(list, 1));
        assertEquals("VIP for 31 days", title(list, 2));

        // The whole account as JSON, so any change from the click shows, not only the VIP flag.
        String before = new Gson().toJson(AccountSyncService.getAppUser());
        MXRConfig ads = XApp.getInstance().getAppConfig();
        assertTrue(ads.isShowReadBannerAd());
        // Row 2 is the one-month VIP item; row 0 is the header.
        list.getChildAt(2).findViewById(R.id.btn_state_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With the default billing service no purchase screen is started.
        assertNull(shadowOf(screen.get()).getNextStartedActivityForResult());
        assertFalse(AccountSyncService.isVIP());
        assertEquals(before, new Gson().toJson(AccountSyncService.getAppUser()));
        screen.pause().stop().destroy();

        IabHelper.billingService = new PaidBillingService();
        screen = Robolectric.buildActivity(XPayActivity.class).setup();
        list = waitForList(screen.get());
        list.getChildAt(2).findViewById(R.id.btn_state_button).performClick();
        ShadowActivity.IntentForResult store = shadowOf(screen.get()).getNextStartedActivityForResult();
        assertNotNull(store);
        // Nothing is granted until the purchase result comes back.
        assertFalse(AccountSyncService.isVIP());
        // Delivers RESULT_OK to the screen, which then reads the purchase through readPurchase().
        shadowOf(screen.get()).receiveResult(store.intent, Activity.RESULT_OK, new Intent());

        assertTrue(AccountSyncService.isVIP());
        // Whole days to expiry plus one minute: arg1 days less the few milliseconds the test took
        // still rounds down to arg1, not arg1 - 1.
        long days = TimeUnit.MILLISECONDS.toDays(
                AccountSyncService.getAppUser().getVIPExpiredDate().getTime() - new Date().getTime() + 60_000);
        assertEquals(month.arg1, days);
        shadowOf(Looper.getMainLooper()).idle();
        list = waitForList(screen.get());
        TextView status = list.getChildAt(0).findViewById(R.id.txt_vip_status); // header refreshed by 1025
        // The VIP icon is the left compound drawable, with nonempty bounds once shown.
        assertFalse(status.getCompoundDrawables()[0].getBounds().isEmpty()); // the VIP icon shows
        assertFalse(ads.isShowReadBannerAd());
        assertFalse(ads.isShowReadInterAd());
        // With a ready interstitial, only the account can hold the ad back.
        XWFrameActivity.interAd = readyInterstitial(screen.get());
        ReadAdHelper reader = XApp.getInstance().getReadAdHelper();
        // Even after five chapter turns the VIP account neither wants nor shows an interstitial.
        for (int i = 0; i < 5; i++) reader.nextChapter();
        assertFalse(reader.isShowInterAd());
        assertFalse(reader.showInterAd(screen.get()));
        screen.pause().stop().destroy();
    }

    @Test
    public void readerInterstitialComesAfterSkipCountOfChapterTurns() {
        Activity reading = Robolectric.buildActivity(Activity.class).setup().get();
        ReadAdHelper reader = XApp.getInstance().getReadAdHelper();
        int skip = XApp.getInstance().getAppConfig().getReadInterSkipChapterCount();
        reader.reset();
        // Turns one short of the skip count, after reset() zeroed it.
        for (int i = 1; i < skip; i++) reader.nextChapter();
        assertFalse(reader.isShowInterAd());
        reader.preChapter(); // turning back counts too
        assertTrue(reader.isShowInterAd());

        assertFalse(reader.showInterAd(reading)); // no interstitial loaded: nothing shown, count kept
        assertTrue(reader.isShowInterAd());
        XWFrameActivity.interAd = readyInterstitial(reading);
        assertTrue(reader.showInterAd(reading));
        assertFalse(reader.isShowInterAd()); // shown: counting starts again
    }

    @Test
    public void readerBannerForPlainAccountNotForHideAds() throws Exception {
        // The default device user is unpaid: the slot shows and holds an AdView.
        ViewGroup slot = readerAdSlot();
        assertEquals(View.VISIBLE, slot.getVisibility());
        assertTrue(((ViewGroup) slot.findViewById(R.id.v_ad_container)).getChildAt(0) instanceof AdView);
        // Set on the in-memory user; a fresh reader screen then hides the slot.
        AccountSyncService.getAppUser().removeADFlag = true;
        assertEquals(View.GONE, readerAdSlot().getVisibility());
    }

    /** The reader on a cached chapter, and its banner slot. */
    private static ViewGroup readerAdSlot() throws Exception {
        BBNovel book = new BBNovel();
        book.id = "4__ad_test";
        book.chapter_count = 1;
        // A one-line chapter is enough: only the ad slot is inspected.
        BookContentFetcherCollection.convertCacheFileFormat("\u3000\u3000正文。\n",
                BookContentFetcherCollection.getChapterLocalCachePath(BaseBook.createBaseBook(book), "1"));
        Chapter chapter = new Chapter();
        chapter.setId("1");
        Intent intent = XWNovelReadActivity.InstanceForDirectory(XApp.getInstance(), book, chapter);
        // The app's own XWNovelReadActivity, not a recording subclass.
        return (ViewGroup) Robolectric.buildActivity(XWNovelReadActivity.class, intent).setup().get()
                .findViewById(R.id.ad_container);
    }

    private static XFInterAd readyInterstitial(Activity activity) {
        return new XFInterAd(activity) {
            @Override
            public boolean doShoawAd() {
                return true;
            }
        };
    }

    private static RecyclerView waitForList(Activity activity) {
        RecyclerView list = ((RefreshRecyclerView) activity.findViewById(R.id.recyclerView)).real();
        // Up to 200 rounds of idling plus 10 ms, about two seconds, for the adapter to get items
        // from work done off the main looper.
        for (int i = 0; i < 200 && list.getAdapter().getItemCount() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt becomes a test failure instead of a checked exception.
                throw new AssertionError(e);
            }
        }
        // RecyclerView only creates child views on layout, and getChildAt needs them, so the list
        // is measured and laid out at 720 by 2000 px by hand.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 2000);
        return list;
    }

    private static String title(RecyclerView list, int row) {
        // Row indexes count the header as 0.
        return ((TextView) list.getChildAt(row).findViewById(R.id.txt_title)).getText().toString();
    }
}
