/*
 * Shows a Google Play in-app billing store screen and handles its purchases. onCreate checks Play
 * services, builds the list and calls initBilling. The IabHelper setup callback registers a
 * purchase-update receiver and queries inventory. queryInventoryListener consumes owned one-time
 * items and requests SKU details, and skuDetailListener hands them over through AppParamUtils with
 * message 770, or 771 on failure, on HermesEventBus; handleMessage then sorts them, puts a header
 * in front and feeds the adapter, whose rows call buySku. Purchase results come back through
 * onActivityResult to purchaseListener, and onDestroy nulls iabHelper, which every billing
 * callback checks so late results are dropped.
 */
package com.milevia.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.SaveListener;

import com.api.bb.BBPayRecord;
import com.api.utils.ContentUtils;
import com.ft.core.XMessage;
import com.ft.core.activity.XBaseAppCompatActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.milevia.api.beans.AppUser;
import com.milevia.firebase.AccountSyncService;
import com.milevia.gIab.IabBroadcastReceiver;
import com.milevia.gIab.IabHelper;
import com.milevia.gIab.IabResult;
import com.milevia.gIab.Inventory;
import com.milevia.gIab.Purchase;
import com.milevia.gIab.SkuDetails;
import com.milevia.ppdata.PCVal;
import com.milevia.ppdata.PayLoadUtil;
import com.milevia.ppdata.SKUConfigV2;
import com.milevia.ppdata.SKUItemV2;
import com.milevia.reader.kikat.StatusBarCompat;
import com.milevia.widget.XMViewUtil;
import com.milevia.xw.ui.util.AppSettings;
import com.milevia.xw.ui.util.ToastUtil;
import com.umeng.analytics.MobclickAgent;
import com.wmxx.reads.R;
import com.xtime.wr.widget.RecyclerViewItemDecoration;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import space.sye.z.library.RefreshRecyclerView;
import space.sye.z.library.manager.RecyclerMode;
import space.sye.z.library.manager.RecyclerViewManager;

import xiaofei.library.hermeseventbus.HermesEventBus;

public class XPayActivity extends XBaseAppCompatActivity implements IabBroadcastReceiver.IabBroadcastListener {
    /**
     * Used as the request code of both the Play services error dialog and launchPurchaseFlow, so
     * both kinds of result come back through onActivityResult, which passes them to iabHelper.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    RefreshRecyclerView recyclerView;

    /**
     * Backing list for CommonAdapter: index 0 holds a plain Object that renders as the user
     * header, and the rest are SkuDetails rows. It is replaced only through updateData.
     */
    private List<Object> mListItems = new ArrayList<Object>();
    private CommonAdapter mAdapter;

    /**
     * Created in initBilling and set to null in onDestroy; the billing listeners return early when
     * they find it null.
     */
    IabHelper iabHelper;
    /**
     * Registered only after setup succeeds, so it stays null when setup fails; onDestroy checks
     * for that before unregistering.
     */
    IabBroadcastReceiver broadcastReceiver;

    /**
     * Read from AppSettings in onCreate. Only purchaseListener looks up SKU items through this
     * field, while the list, sort and inventory code use skuConfig.
     */
    SKUConfigV2 skuConfigV2;
    /**
     * The font tag is left open: getVipExpiredDescString appends the formatted date and then the
     * closing font tag.
     */
    static final String goldMemberDescPrefix = "<b><font color='#E5751f'>黃金會員</font></b> 有效期：<font color='#d71821'>";
    static final String superVipDesc = "<b><font color='#FF00CC'>\u7ec8\u8eab\u94c2\u91d1\u9246\u77f3\u6703\u54e1</font></b>";
    static final String normalMemberDesc = "<b><font color='#000000'>普通會員</font></b>";
    /**
     * Also left open: updateUI appends the diamond count and closes the font and bold tags.
     */
    static final String diamondDescPrefix = "\u94bb\u77f3\uff1a<b><font color='#4285F4'>";

    /**
     * FLAG_ACTIVITY_CLEAR_TOP brings an existing instance on the stack to the front instead of
     * adding another, and NEW_TASK lets a non-activity context start it.
     */
    public static Intent InstanceForSub(Context context) {
        Intent intent = new Intent(context, XPayActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.xw_pay_content);
        // Registered before billing starts, so the 770 and 771 messages posted by the billing
        // callbacks reach handleMessage; unregistered in onDestroy.
        HermesEventBus.getDefault().register(this);

        StatusBarCompat.compat(this);
        Toolbar toolbar = findViewById(R.id.toolbar);

        toolbar.setTitle(R.string.hint_sub_detail);
        setSupportActionBar(toolbar);
        // getSupportActionBar may return null; a failure here only loses the up arrow.
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        skuConfigV2 = AppSettings.getInstance().getSKUConfig();

        findViewById(R.id.btn_help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(X_TextHelpActivity.InstanceForVIP(getApplicationContext()));
            }
        });

        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int state = googleAPI.isGooglePlayServicesAvailable(getApplicationContext());
        final String desc = "state:" + state;
        // The status code goes to analytics before the branch, so devices without working Play
        // services are counted too.
        MobclickAgent.onEvent(XApp.getInstance().getApplicationContext(), "evt_app_play_service_check_status", desc);

        // The list and billing are set up only when Play services are available. Otherwise
        // Google's own resolution dialog is offered, and cancelling it shows a toast and closes
        // the screen.
        if (state == ConnectionResult.SUCCESS) {
            recyclerView = findViewById(R.id.recyclerView);
            mAdapter = new CommonAdapter();
            recyclerView.real().addItemDecoration(RecyclerViewItemDecoration.instanceForDividerSizeWidthDefaultColor(2));

            RecyclerViewManager.with(mAdapter, new LinearLayoutManager(getApplicationContext()))
                    .setMode(RecyclerMode.NONE)
                    .into(recyclerView, getApplicationContext());
            // A missing SKU config closes the screen before any billing setup, because the
            // displayed SKU list and the sort order both come from it.
            skuConfig = AppSettings.getInstance().getSKUConfig();
            if (skuConfig == null) {
                finish();
                return;
            }
            // The loading indicator stays up until handleMessage receives 770, or until 771
            // finishes the activity.
            showLoading();
            initBilling();
        } else {
            try {
                if (googleAPI.isUserResolvableError(state)) {
                    googleAPI.getErrorDialog(this, state,
                            PLAY_SERVICES_RESOLUTION_REQUEST,
                            new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    ToastUtil.showToast("您好，没有合适版本的Google服务，可能导致您无法正确付费。");
                                    finish();
                                }
                            })
                            .show();
                }
            } catch (Exception ex) {
                // If the error dialog cannot be built or shown, the screen is closed.
                ex.printStackTrace();
                finish();
            }
        }
    }

    /**
     * Runs on the main thread whatever thread posted the message, so it can touch views directly.
     * 770 means SKU details are ready, 771 means billing or the lookup failed and closes the
     * screen, and 1025 only redraws the current rows. Each case first ignores the message if the
     * activity is finishing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(XMessage msg) {
        if (msg.what == 770) {
            if (isFinishing())
                return;
            dismissLoading();
            // skuDetailListener stored the details under this key; the list is passed this way
            // rather than inside the message.
            List<SkuDetails> detailList = (List<SkuDetails>) AppParamUtils.pull("x_sku_detail_list");
            sortData(detailList);
            List<Object> viewList = new ArrayList<>(detailList);
            // The copy is a list of Object so that a plain marker can sit at index 0, and
            // getItemViewType maps anything that is not a SkuDetails to the header. Example: three
            // sorted details become [header, d1, d2, d3], four rows.
            Object headerObject = new Object();
            viewList.add(0, headerObject);
            updateData(viewList);
        } else if (msg.what == 771) {
            if (isFinishing())
                return;
            ToastUtil.showToast(getResources().getString(R.string.ft_hint_get_sku_info_error));
            finish();
        } else if (msg.what == 1025) {
            if (isFinishing())
                return;
            mAdapter.notifyDataSetChanged();
        }
    }

    private Handler mHandler;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        HermesEventBus.getDefault().unregister(this);
        // Each teardown step has its own try block, so an exception in one does not skip the ones
        // after it.
        try {
            if (broadcastReceiver != null)
                unregisterReceiver(broadcastReceiver);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            if (iabHelper != null) {
                iabHelper.disposeWhenFinished();
                // Nulling the helper is what makes pending setup, inventory and purchase callbacks
                // return early instead of working on a destroyed activity.
                iabHelper = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        mHandler = null;
    }

    /**
     * Clears and refills the list, then redraws every row. In the shown code it is called only
     * from handleMessage on the main thread.
     */
    public synchronized void updateData(List<Object> data) {
        mListItems.clear();
        mListItems.addAll(data);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Sorts in place by the ascending order value of each SKU's config item. Two details with the
     * same SKU, or with a SKU that has no config item, compare as equal. Example: items with
     * orders 3, 1, 2 end up as 1, 2, 3.
     */
    private void sortData(List<SkuDetails> detailList) {
        Collections.sort(detailList, new Comparator<SkuDetails>() {
            @Override
            public int compare(SkuDetails lhs, SkuDetails rhs) {
                if (lhs.getSku().equals(rhs.getSku()))
                    return 0;
                SKUItemV2 leftItem = skuConfig.getSKUItemBySKU(lhs.getSku());
                SKUItemV2 rightItem = skuConfig.getSKUItemBySKU(rhs.getSku());
                if (leftItem != null && rightItem != null) {
                    if (leftItem.order == rightItem.order)
                        return 0;
                    else if (leftItem.order > rightItem.order)
                        return 1;
                    else if (leftItem.order < rightItem.order)
                        return -1;
                }
                return 0;
            }
        });
    }

    /**
     * Same source as skuConfigV2, but read only when Play services are available; a null value
     * ends the activity in onCreate.
     */
    private SKUConfigV2 skuConfig;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Purchase-flow results must reach iabHelper for purchaseListener to be called; once
        // onDestroy has nulled the helper, results are not forwarded.
        if (iabHelper == null) return;
        iabHelper.handleActivityResult(requestCode,
                resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Maps the SKU item's action code to its row icon; charge items and unrecognised actions both
     * get the diamond icon. action must not be null, because equals is called on it.
     */
    public static int getSKUIcon(SKUItemV2 item) {
        String actionCode = item.action;
        if (actionCode.equals(SKUConfigV2.action_code_charge))
            return R.drawable.xw_ic_diamond;
        if (actionCode.equals(SKUConfigV2.action_code_vip))
            return R.drawable.xw_ic_bo_king;
        if (actionCode.equals(SKUConfigV2.action_code_vip_super))
            return R.drawable.xw_ic_golden_king;
        if (actionCode.equals(SKUConfigV2.action_code_remove_ad))
            return R.drawable.wx_ic_no_ad;
        return R.drawable.xw_ic_diamond;
    }

    /**
     * Membership status comes from AccountSyncService, and the user supplies only the expiry date.
     * Super VIP wins over VIP. A VIP with an expiry date gets the gold prefix plus the date. A VIP
     * without a date falls back to the super VIP text. A null user or a non-member gets the normal
     * text. Example: a VIP with a date yields prefix + formatted date + "</font>".
     */
    private String getVipExpiredDescString(AppUser user) {
        String desc = XPayActivity.normalMemberDesc;
        if (user != null) {
            if (AccountSyncService.isSuperVIP()) {
                desc = XPayActivity.superVipDesc;
            } else if (AccountSyncService.isVIP()) {
                Date vipExpiredDate = user.getVIPExpiredDate();
                if (vipExpiredDate != null) {
                    // The date pattern is read from a string resource on each call.
                    SimpleDateFormat formatter = new SimpleDateFormat(getResources().getString(R.string.hint_user_vip_status_expired_date_formatter));
                    desc = XPayActivity.goldMemberDescPrefix + formatter.format(vipExpiredDate) + "</font>";
                } else {
                    desc = XPayActivity.superVipDesc;
                }
            }
        }
        return desc;
    }

    /**
     * Creates the helper with the key from PCVal and starts setup asynchronously. Nothing here
     * waits for setup, so the rest of the loading is driven by the setup listener.
     */
    private void initBilling() {
        String base = PCVal.getEPK();
        iabHelper = new IabHelper(this,
                base);
        iabHelper.enableDebugLogging(false);

        iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                // A failed setup posts 771, and handleMessage then closes the screen.
                if (!result.isSuccess()) {
                    MobclickAgent.onEvent(getApplicationContext(), "evt_app_play_helper_check_status", "mHelper-failed1");
                    HermesEventBus.getDefault().post(XMessage.obtain(771));
                    return;
                }

                // if wasn't disposed while we were loading up, and not failed
                if (iabHelper == null) {
                    // Reached when onDestroy ran while setup was still in progress; the 771 is
                    // ignored there because the activity is already finishing.
                    MobclickAgent.onEvent(getApplicationContext(), "evt_app_play_helper_check_status", "mHelper-failed2");
                    HermesEventBus.getDefault().post(XMessage.obtain(771));
                    return;
                }

                // Listen for broadcasts about updated purchases.
                broadcastReceiver = new IabBroadcastReceiver(XPayActivity.this);
                // Listens for the Play Store purchase-update broadcast; receivedBroadcast repeats
                // the inventory query when it arrives.
                IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                registerReceiver(broadcastReceiver, broadcastFilter);

                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                MobclickAgent.onEvent(getApplicationContext(), "evt_app_play_helper_check_status", "ok");
                // The helper runs one async operation at a time; if another is already running,
                // 771 closes the screen.
                try {
                    iabHelper.queryInventoryAsync(queryInventoryListener);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    HermesEventBus.getDefault().post(XMessage.obtain(771));
                }
            }
        });
    }

    /**
     * Runs after every inventory query, both from setup and from receivedBroadcast, so the SKU
     * list is requested and rebuilt each time. On success it starts a consume for each owned
     * one-time ("inapp") purchase, so that item can be bought again, and then asks for details of
     * the SKUs to display. A failed query is only reported to analytics.
     */
    IabHelper.QueryInventoryFinishedListener queryInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            if (iabHelper == null) {
                MobclickAgent.onEvent(getApplicationContext(), "evt_app_play_helper_check_status", "QueryInventory-failed1");
                return;
            }
            if (!result.isFailure() && inventory != null) {
                List<Purchase> purchases = inventory.getAllPurchases();
                for (Purchase purchase : purchases) {
                    String dd = purchase.getItemType();
                    if (dd.equals("inapp")) {
                        if (purchase != null && isPurchaseValid(purchase)) {
                            try {
                                // Consumes the inventory's own record for that SKU; if the helper
                                // is busy, the consume is skipped and only the stack trace is
                                // printed.
                                iabHelper.consumeAsync(inventory.getPurchase(purchase.getSku()), consumeListener);
                            } catch (IabHelper.IabAsyncInProgressException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                doRequireSKUDetailList(skuConfig.getDisplaySKUList());
            } else {
                MobclickAgent.onEvent(getApplicationContext(), "evt_app_play_helper_check_status", "QueryInventory-failed2");
            }
        }
    };

    IabHelper.OnConsumeFinishedListener consumeListener = new IabHelper.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            if (iabHelper == null || purchase == null) return;

        }
    };

    /**
     * Handles the detail query started by doRequireSKUDetailList. A missing helper or inventory,
     * or a failed result, posts 771. On success the detail list is stored under the key that
     * handleMessage reads, and 770 is posted.
     */
    IabHelper.QueryInventoryFinishedListener skuDetailListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            if (iabHelper == null || inventory == null) {
                HermesEventBus.getDefault().post(XMessage.obtain(771));
                return;
            }
            if (result.isSuccess()) {
                AppParamUtils.put("x_sku_detail_list", inventory.getSkuDetailList());
                HermesEventBus.getDefault().post(XMessage.obtain(770));
            } else {
                HermesEventBus.getDefault().post(XMessage.obtain(771));
            }
        }
    };

    /**
     * Called through handleActivityResult when a purchase flow ends; failures are only reported to
     * analytics. For a SKU found in the config, PayLoadUtil.vertify checks the purchase's
     * developer payload against the SKU and the user's pay UUID and fills params. Only if it
     * passes is the user credited and a pay record shown and saved. The success event and the
     * consume of one-time items run for every known SKU whether or not verification passed.
     */
    IabHelper.OnIabPurchaseFinishedListener purchaseListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, final Purchase purchase) {
            if (iabHelper == null) {
                MobclickAgent.onEvent(getApplicationContext(), "evt_app_play_helper_check_status", "PurchaseFinish-failed1");
                return;
            }
            if (result.isFailure()) {
                MobclickAgent.onEvent(getApplicationContext(), "evt_app_play_helper_check_status", "PurchaseFinish-failed2[" + result.getResponse() + "]");
                MobclickAgent.reportError(getApplicationContext(), "pay failed:" + result.getMessage());
                return;
            }
            final String sku = purchase.getSku();
            final SKUItemV2 skuItem = skuConfigV2.getSKUItemBySKU(sku);
            if (skuItem != null && result.isSuccess()) {
                HashMap<String, String> params = new HashMap<>();
                // params starts empty, is filled by vertify and is then handed to doPaySuccess.
                boolean givePrize = PayLoadUtil.vertify(purchase, purchase.getDeveloperPayload(), purchase.getSku(), AccountSyncService.getPayUUID(), params);
                if (givePrize) {
                    AccountSyncService.doPaySuccess(skuConfigV2.getSKUItemBySKU(purchase.getSku()), params);
                    // The record, dialog and toast work is posted to the UI thread because it
                    // touches views.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            //notify user and cache
                            final BBPayRecord record = new BBPayRecord();
                            record.bid = AccountSyncService.getAppUser().getUid();
                            record.t_id = purchase.getOrderId();
                            record.type = purchase.getSku();
                            // The dialog is skipped while the screen is closing, but the toast,
                            // the local cache and the remote save still happen.
                            if (!isFinishing()) {
                                SKUItemV2 skuItemV2 = skuConfigV2.getSKUItemBySKU(purchase.getSku());
                                showPaySuccessTipDialog(record, skuItemV2 != null ? skuItemV2.desc : "");
                            }
                            try {
                                ToastUtil.showToast(getResources().getString(R.string.ft_hint_pay_success));
                                // The record is cached locally before the remote save, so it is
                                // still kept if the save fails or never completes.
                                AccountSyncService.cachePayInfo(record);
                                record.save(new SaveListener<String>() {
                                    @Override
                                    public void done(String objectId, BmobException e) {
                                        //Clear locally record once it is saved; otherwise it stays for doSyncCachePayRecords.
                                        if (e == null) AccountSyncService.clearPayInfo(record);
                                    }
                                });
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                }
                MobclickAgent.onEvent(getApplicationContext(), "evt_user_pay_success", skuItem.getSKU());
                // Only one-time products are consumed, and subscriptions stay owned; consuming is
                // what lets the same product be bought again.
                if (purchase.getItemType().equals("inapp")) {
                    try {
                        iabHelper.consumeAsync(purchase, consumeListener);
                    } catch (IabHelper.IabAsyncInProgressException e) {
                        e.printStackTrace();
                        // When the helper is busy, it is disposed once its running operation
                        // finishes.
                        iabHelper.disposeWhenFinished();
                    }
                }
            }
        }
    };

    boolean isPurchaseValid(Purchase purchase) {
        purchase.getDeveloperPayload();
        return true;
    }

    /**
     * Builds a centred dialog that shows the order id and, when given, the product description as
     * HTML; the description row is hidden when that text is empty. The dialog is shown only if the
     * activity is not finishing, because it needs the activity's window.
     */
    public void showPaySuccessTipDialog(BBPayRecord record, String productDesc) {
        final Dialog dialog = new Dialog(XPayActivity.this, R.style.dialog_noboder);
        View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.wm_pay_success_tip_dialog,
                null);
        dialog.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView txt_trade_no = view.findViewById(R.id.txt_trade_no);
        txt_trade_no.setText(record.t_id);

        TextView txt_product_no = view.findViewById(R.id.txt_product_no);
        if (!TextUtils.isEmpty(productDesc)) {
            txt_product_no.setText(Html.fromHtml(productDesc));
        } else {
            txt_product_no.setVisibility(View.GONE);
        }
        TextView wm_hint_charge_success_tip = view.findViewById(R.id.wm_hint_charge_success_tip);
        wm_hint_charge_success_tip.setText(Html.fromHtml(XApp.getInstance().getResources().getString(R.string.wm_hint_charge_success_tip)));
        view.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        window.setWindowAnimations(R.style.dialog_noboder);
        window.setGravity(Gravity.CENTER);
        // The dialog is stretched to the full display width, matching the MATCH_PARENT width of
        // its content.
        lp.width = getWindowManager().getDefaultDisplay().getWidth();
        window.setAttributes(lp);
        if (!isFinishing())
            dialog.show();
    }

    /**
     * Called by IabBroadcastReceiver when purchases change. A busy helper is ignored silently. Any
     * other exception, including one from a helper that is already null, posts 771 and closes the
     * screen.
     */
    @Override
    public void receivedBroadcast() {
        try {
            iabHelper.queryInventoryAsync(queryInventoryListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
        } catch (Exception ex) {
            ex.printStackTrace();
            HermesEventBus.getDefault().post(XMessage.obtain(771));
        }
    }

    /**
     * Queries details for the given SKUs. Returns false without posting anything if the helper is
     * gone, and returns false after posting 771 if another async operation is running.
     */
    public boolean doRequireSKUDetailList(List<String> skuList) {
        if (iabHelper == null) return false;
        try {
            iabHelper.queryInventoryAsync(true, skuList, null, skuDetailListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
            e.printStackTrace();
            HermesEventBus.getDefault().post(XMessage.obtain(771));
            return false;
        }
        return true;
    }

    /**
     * Opens the Play purchase screen with a payload built from the SKU and params;
     * purchaseListener later verifies that payload. A busy helper shows an error toast instead.
     */
    public void buySku(String sku, Map<String, String> params) {
        if (iabHelper == null) return;
        String payLoad = PayLoadUtil.payLoad(sku, params);
        try {
            iabHelper.launchPurchaseFlow(this, sku,
                    PLAY_SERVICES_RESOLUTION_REQUEST,
                    purchaseListener, payLoad);
        } catch (IabHelper.IabAsyncInProgressException e) {
            ToastUtil.showToast(getResources().getString(R.string.xw_tip_pay_error));
            e.printStackTrace();
        }
    }

    /**
     * Two row kinds: view type 0 is the user header and type 1 is a SKU row. getItemViewType
     * decides by the item's class, and onBindViewHolder decides by the holder's class.
     */
    private class CommonAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        protected LayoutInflater inflater;

        CommonAdapter() {
            inflater = LayoutInflater.from(getApplicationContext());
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 1) {
                View v = inflater.inflate(R.layout.sku_details_row, null);
                v.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                return new SKUDetailViewHolder(v);
            } else if (viewType == 0) {
                View v = inflater.inflate(R.layout.xw_user_info_header, null);
                v.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                return new UserInfoHeaderViewHolder(v);
            }
            // Not reached for the two types that getItemViewType returns.
            return null;
        }

        @Override
        public int getItemViewType(int position) {
            Object obj = mListItems.get(position);
            if (obj instanceof SkuDetails)
                return 1;
            return 0;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof SKUDetailViewHolder) {
                ((SKUDetailViewHolder) holder).setData((SkuDetails) mListItems.get(position));
            } else if (holder instanceof UserInfoHeaderViewHolder) {
                ((UserInfoHeaderViewHolder) holder).updateUI();
            }
        }

        @Override
        public int getItemCount() {
            return mListItems.size();
        }
    }

    /**
     * Row for one SkuDetails. The buy button reads mData when it is clicked, so it buys whichever
     * SKU was bound to this holder last.
     */
    private class SKUDetailViewHolder extends RecyclerView.ViewHolder {
        private TextView txtTitle;
        private TextView txtPrice;
        private TextView txtDesc;
        private ImageView icon;
        private Button btnBuy;

        public SKUDetailViewHolder(View itemView) {
            super(itemView);
            txtTitle = itemView.findViewById(R.id.txt_title);
            txtPrice = itemView.findViewById(R.id.txt_price);
            txtDesc = itemView.findViewById(R.id.txt_description);
            icon = itemView.findViewById(R.id.iv_sku_icon);
            btnBuy = itemView.findViewById(R.id.btn_state_button);
            btnBuy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    buySku(mData.getSku(), new HashMap<String, String>());
                }
            });
        }

        private SkuDetails mData;

        /**
         * Title and price come from Play. Description and icon come from the local SKU config and
         * are set only when the SKU has a config item.
         */
        public void setData(SkuDetails data) {
            mData = data;

            XMViewUtil.setText(txtTitle, data.getTitle());
            boolean isTranslator = AppSettings.getInstance().isTransLanMode();

            XMViewUtil.setText(txtPrice, data.getPrice());
            String sku = data.getSku();
            SKUItemV2 skuItem = skuConfig.getSKUItemBySKU(sku);
            if (null != skuItem) {
                String skuDesc = skuItem.desc;
                if (!TextUtils.isEmpty(skuDesc)) {
                    // Passes the description through ContentUtils.s2t in translation mode and
                    // through t2s otherwise, then renders it as HTML.
                    String desc = isTranslator ? ContentUtils.s2t(skuDesc) : ContentUtils.t2s(skuDesc);
                    txtDesc.setText(Html.fromHtml(desc));
                } else {
                    txtDesc.setText("");
                }
                icon.setImageResource(getSKUIcon(skuItem));
            }
        }
    }

    /**
     * The views and click handlers are set up once per holder; updateUI refreshes the text on
     * every bind, so a 1025 message redraws the current membership and diamond state.
     */
    private class UserInfoHeaderViewHolder extends RecyclerView.ViewHolder {
        private TextView txtDiamondStatus;
        private TextView txtExchangeVIP;
        private TextView txtVIPTip;
        private TextView txtVIPStatus;

        public UserInfoHeaderViewHolder(View view) {
            super(view);
            TextView txt = view.findViewById(R.id.txt_help);
            txt.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线
            txt.getPaint().setAntiAlias(true);//抗锯齿
            txt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(X_TextHelpActivity.InstanceForVIP(getApplicationContext()));
                }
            });

            txtVIPTip = view.findViewById(R.id.txt_vip_tip);
            txtVIPStatus = view.findViewById(R.id.txt_vip_status);

            txtDiamondStatus = view.findViewById(R.id.txt_diamonds_status);
            txtExchangeVIP = view.findViewById(R.id.btn_exchange_vip);
            txtExchangeVIP.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    XWFrameActivity.doExchangeVIP(XPayActivity.this);

                }
            });
            txtExchangeVIP.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线
            txtExchangeVIP.getPaint().setAntiAlias(true);//抗锯齿
        }

        /**
         * Does nothing without a user. All three branches set the same label and the HTML from
         * getVipExpiredDescString, and they differ only in the icon. Super VIP is checked on the
         * user object here, but on AccountSyncService inside getVipExpiredDescString.
         */
        public void updateUI() {
            AppUser user = AccountSyncService.getAppUser();
            if (user == null)
                return;
            boolean isTranslator = AppSettings.getInstance().isTransLanMode();
            if (user.isSuperVIP()) {
                XMViewUtil.setText(txtVIPTip, "您当前会员级别：");
                String desc = getVipExpiredDescString(user);
                if (!TextUtils.isEmpty(desc)) {
                    String vdesc = isTranslator ? ContentUtils.s2t(desc) : ContentUtils.t2s(desc);
                    txtVIPStatus.setText(Html.fromHtml(vdesc));
                } else {
                    txtVIPStatus.setText("");
                }
                txtVIPStatus.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.xw_ic_golden_king), null, null, null);
            } else {
                if (AccountSyncService.isVIP()) {
                    XMViewUtil.setText(txtVIPTip, "您当前会员级别：");
                    String desc = getVipExpiredDescString(user);
                    if (!TextUtils.isEmpty(desc)) {
                        String vdesc = isTranslator ? ContentUtils.s2t(desc) : ContentUtils.t2s(desc);
                        txtVIPStatus.setText(Html.fromHtml(vdesc));
                    } else {
                        txtVIPStatus.setText("");
                    }

                    txtVIPStatus.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.xw_ic_bo_king), null, null, null);
                } else {
                    XMViewUtil.setText(txtVIPTip, "您当前会员级别：");
                    String desc = getVipExpiredDescString(user);
                    if (!TextUtils.isEmpty(desc)) {
                        String vdesc = isTranslator ? ContentUtils.s2t(desc) : ContentUtils.t2s(desc);
                        txtVIPStatus.setText(Html.fromHtml(vdesc));
                    } else {
                        txtVIPStatus.setText("");
                    }
                    txtVIPStatus.setCompoundDrawables(null, null, null, null);
                }
            }
            // The diamond count is shown only when positive. The exchange link appears once the
            // count reaches vip1Price from the app config. Example: with a price of 30, 50
            // diamonds shows both, and 20 shows only the count.
            if (user.getDiamonds() > 0) {
                txtDiamondStatus.setVisibility(View.VISIBLE);
                String desc = XPayActivity.diamondDescPrefix + user.getDiamonds() + "</font></b>";
                desc = isTranslator ? ContentUtils.s2t(desc) : ContentUtils.t2s(desc);
                txtDiamondStatus.setText(Html.fromHtml(desc));
                txtExchangeVIP.setVisibility(user.getDiamonds() >= XApp.getInstance().getAppConfig().vip1Price ? View.VISIBLE : View.GONE);
            } else {
                txtDiamondStatus.setVisibility(View.GONE);
                txtExchangeVIP.setVisibility(View.GONE);
            }
        }
    }

}
