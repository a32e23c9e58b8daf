/*
 * Holds the list of SKU ids to display and the full list of SKU items, and finds an item by its
 * SKU id.
 */
package com.milevia.ppdata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SKUConfigV2 implements Serializable {

    /**
     * Values used as SKUItemV2.action; they are static but not final.
     */
    public static String action_code_vip = "action_code_vip";
    public static String action_code_vip_super = "action_code_vip_super";
    public static String action_code_remove_ad = "action_code_remove_ad";
    public static String action_code_charge = "action_code_charge";

    public final int version = 1;

    private final List<String> mDisPlaySkuList = new ArrayList<>();

    private final List<SKUItemV2> mAllSKUItemList = new ArrayList<>();


    public List<String> getDisplaySKUList() {
        return mDisPlaySkuList;
    }

    /**
     * Builds a probe item with only the id set. Because SKUItemV2.equals compares ids alone,
     * contains and indexOf find the first item with that SKU, and null comes back when none
     * matches.
     */
    public SKUItemV2 getSKUItemBySKU(String sKu) {
        SKUItemV2 skuItem = new SKUItemV2();
        skuItem .setId(sKu);
        if(mAllSKUItemList.contains(skuItem))
            return mAllSKUItemList.get(mAllSKUItemList.indexOf(skuItem));
        return null;
    }


    public List<SKUItemV2> getAllSKUList() {
        return mAllSKUItemList;
    }
}
