package com.milevia.gIab;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What an inventory query found: the items owned and the details of the SKUs asked for.
 */
public class Inventory {
    private final Map<String, SkuDetails> mSkuMap = new LinkedHashMap<>();
    private final Map<String, Purchase> mPurchaseMap = new LinkedHashMap<>();

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    public List<Purchase> getAllPurchases() {
        return new ArrayList<>(mPurchaseMap.values());
    }

    /** A new list, in the order the store answered; callers may sort it. */
    public List<SkuDetails> getSkuDetailList() {
        return new ArrayList<>(mSkuMap.values());
    }

    void addPurchase(Purchase p) {
        mPurchaseMap.put(p.getSku(), p);
    }

    void addSkuDetails(SkuDetails d) {
        mSkuMap.put(d.getSku(), d);
    }
}
