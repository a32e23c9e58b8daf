/*
 * Describes one purchasable SKU: its id, action code, display order, six generic integer arguments
 * and an HTML description. Equality goes by id alone, and newOneMonthVIP builds a preset item.
 */
package com.milevia.ppdata;

import java.io.Serializable;

public class SKUItemV2 implements Serializable {
    //值为 subs 订阅,为inapp,商品;
    public final String type = "inapp";

    public String action = SKUConfigV2.action_code_vip;

    public int order;

    public String id = "";


    public int arg1;
    public int arg2;
    public int arg3;
    public int arg4;
    public int arg5;
    public int arg6;

    public String desc;

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o instanceof SKUItemV2) {
            String oSKUid = ((SKUItemV2) o).getSKU();
            return oSKUid.equals(this.id);
        }
        return super.equals(o);
    }

    public String getSKU(){
        return id;
    }

    /**
     * The preset uses SKU "item_vip_month_1" with the VIP action. arg1 is 31, the same number of
     * days that desc shows in red.
     */
    public static SKUItemV2 newOneMonthVIP(){
        SKUItemV2 v = new SKUItemV2();
        v.action = SKUConfigV2.action_code_vip;
        v.id = "item_vip_month_1";
        v.arg1 = 31;
        v.arg2 = 0;
        v.desc = "开通黄金会员专享权利<font color=\"#ff0000\">31</font>天";
        return v;
    }
}
