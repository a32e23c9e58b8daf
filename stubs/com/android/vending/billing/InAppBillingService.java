package com.android.vending.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Html;

import com.milevia.gIab.BillingService;
import com.milevia.gIab.IabHelper;
import com.milevia.gIab.Purchase;
import com.milevia.gIab.SkuDetails;
import com.milevia.ppdata.SKUConfigV2;
import com.milevia.ppdata.SKUItemV2;
import com.milevia.xw.ui.util.AppSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Play Store's in-app billing service, which is out of reach here. It answers unpaid:
 * setup works, nothing is owned, the requested SKUs are listed with their titles taken from the app's
 * SKU config (the store's prices are unknown, so none is shown), and every purchase ends at once as
 * "billing unavailable" without a Purchase.
 */
public class InAppBillingService implements BillingService {
    @Override
    public int setup(Context context, String base64PublicKey) {
        return IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    @Override
    public List<Purchase> getPurchases() {
        return Collections.emptyList();
    }

    @Override
    public List<SkuDetails> getSkuDetails(List<String> skus) {
        SKUConfigV2 config = AppSettings.getInstance().getSKUConfig();
        List<SkuDetails> list = new ArrayList<>();
        for (String sku : skus) {
            SKUItemV2 item = config.getSKUItemBySKU(sku);
            if (item != null)
                list.add(new SkuDetails(sku, item.desc == null ? sku : Html.fromHtml(item.desc).toString(), ""));
        }
        return list;
    }

    @Override
    public int consume(Purchase purchase) {
        return IabHelper.BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED;
    }

    @Override
    public int buy(Activity activity, String sku, int requestCode, String developerPayload) {
        return IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public Purchase readPurchase(Intent data) {
        return null;
    }
}
