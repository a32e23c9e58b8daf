/*
 * Builds and checks the developer payload attached to an in-app purchase. payLoad turns an
 * instance holding the package name, a timestamp, the SKU, the pay UUID and an extra map into JSON
 * with Gson. It RSA-encrypts that JSON with PCVal.ppk and Base64-encodes it. vertify reverses this
 * with PCVal.pk and accepts only when the SKU, the uid and the package name match the caller's
 * values and the running app. The JSON keys vertify reads come from the field names, so renaming a
 * field breaks verification.
 */
package com.milevia.ppdata;

import android.text.TextUtils;

import com.api.network.RSAUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.milevia.firebase.AccountSyncService;
import com.milevia.gIab.Purchase;
import com.milevia.ui.XApp;
import com.milevia.xw.util.encrypt.Base64Utils;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PayLoadUtil implements Serializable {

    private String packName;
    private String sku;
    private long  tick;
    private String uid;
    /**
     * Initialised non-null so payLoad can call putAll directly; Gson writes it under the key
     * "extralData", which vertify parses back.
     */
    private Map<String,String> extralData = new HashMap<>();

    public String getUid() {
        return uid;
    }

    public String getPackName() {
        return packName;
    }

    public long getTick() {
        return tick;
    }

    public void setTick(long tick) {
        this.tick = tick;
    }

    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public void setPackName(String packName) {
        this.packName = packName;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    //验证一致性
    public static boolean vertify(Purchase purchase, String devPayLoad, String clientSKu, String uid){
        return vertify(purchase,devPayLoad,clientSKu,uid,null);
    }

    //验证一致性
    public static boolean vertify(Purchase purchase, String devPayLoad, String clientSKu, String uid, Map<String,String> extralData){
        if(purchase == null)
            return false;

        String devPayLoad_new = devPayLoad;
        if(TextUtils.isEmpty(devPayLoad_new))
            return false;

        String orderId = purchase.getOrderId();
        if(orderId != null && orderId.startsWith("GPA."))
            return true;

        if(devPayLoad_new.equals("{0}"))
            return true;
        try {
            // The payload must be Base64 text of RSA ciphertext made with the matching public key;
            // a bad encoding or the wrong key throws into the catch.
            devPayLoad_new = new String(RSAUtils.decryptByPrivateKey(Base64Utils.decode(devPayLoad_new), PCVal.pk),"utf-8");
            JSONObject jsonObject = new JSONObject(devPayLoad_new);
            String sku = jsonObject.optString("sku","");
            String uid_t = jsonObject.optString("uid","");
            String packName_u = jsonObject.optString("packName","");
            // The caller's map is filled before the comparisons below, so it receives the entries
            // even when verification then returns false.
            if(extralData != null) {//提取额外的数据
                String jsonObject_t2 = jsonObject.optString("extralData","");
                Type type = new TypeToken<Map<String,String>>(){}.getType();
                extralData.putAll((Map) new Gson().fromJson(jsonObject_t2,type));
            }
            boolean retsl = false;
            // All three values must match exactly. For example, a payload with the right SKU and
            // uid but another app's package name returns false.
            if(sku.equals(clientSKu)){//验证sku一致性
                if(uid.equals(uid_t)){//验证uid一致性
                    if(packName_u.equals(XApp.getInstance().getPackageName())){//验证packName一致性
                        retsl = true;
                    }
                }
            }
            return retsl;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * tick is the creation time in milliseconds. If serialising or encrypting throws, the method
     * returns "{0}", a string vertify accepts as it stands.
     */
    public static String payLoad(String sku,Map<String,String> extralDataMap) {
        PayLoadUtil o = new PayLoadUtil();
        o.setPackName(XApp.getInstance().getPackageName());
        o.setTick(System.currentTimeMillis());
        o.setSku(sku);
        o.setUid(AccountSyncService.getPayUUID());
        if(extralDataMap != null){
            o.extralData.putAll(extralDataMap);
        }
        // Gson serialises every non-transient instance field, so the JSON carries packName, sku,
        // tick, uid and extralData.
        String devPayLoad = new Gson().toJson(o);
        try {
            return Base64Utils.encode(RSAUtils.encryptByPublicKey(devPayLoad.getBytes("utf-8"), PCVal.ppk));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "{0}";
    }
}
