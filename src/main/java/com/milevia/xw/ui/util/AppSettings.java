/*
 * Keeps the app's persisted preferences behind one lazily created instance, built on the read and
 * save helpers inherited from CommonSettings. Each setting is a pair of methods on a fixed string
 * key. Plain values use typed helpers with a default; objects and lists are stored as Gson JSON
 * strings. The JSON loaders catch parse errors and fall back to an empty list, a default object or
 * null, so a corrupt entry does not throw. The translation mode is read once into a field at
 * construction, and the cached user is written both to preferences and to a file.
 */
package com.milevia.xw.ui.util;

import android.text.TextUtils;

import cn.bmob.v3.Bmob;

import com.api.bb.CategoryTag;
import com.api.bb.MXRConfig;
import com.api.bb.UserAppState;
import com.api.content.ParserModel;
import com.ft.core.utils.CommonSettings;
import com.ft.core.utils.FileHelper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.milevia.PathUtil;
import com.milevia.api.beans.AppUser;
import com.milevia.base.model.setting.SettingInfoV1;
import com.milevia.firebase.AccountSyncService;
import com.milevia.locale.LocaleUtil;
import com.milevia.ppdata.SKUConfigV2;
import com.milevia.ppdata.SKUItemV2;
import com.milevia.store.UserDataStateCacheObject;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AppSettings  extends CommonSettings{
    private static AppSettings sSettings = null;
    private static final String userTokenId = "userTokenId";
    private static final String USER_UID = "user_uid";

    private static final String lastBookOrderKey = "lastBookOrderKey";

    /**
     * The translation mode is read once here. Afterwards isTransLanMode uses the field, so only
     * saveTransLanMode changes what it reports.
     */
    private AppSettings(){
        sTransLanMode = checkTransLanMode();
    }

    public AppSettings setMarkReaded(boolean marked){
        saveBool("is_mark_readed", marked);
        return this;
    }

    public boolean showClearCacheTipDialog() {
        // Off unless setShowClearCacheTipDialog(true) has stored it.
        return readBool("show_clear_cache_dialog", false);
    }

    public void setShowClearCacheTipDialog(boolean show) {
        saveBool("show_clear_cache_dialog", show);
    }

    /**
     * Creates the single instance on first call, with no locking, so that first call decides when
     * the translation mode is read.
     */
    public static AppSettings getInstance(){
        if(sSettings == null){
            sSettings = new AppSettings();
        }
        return  sSettings;
    }

    private int sTransLanMode = -1;

    private int checkTransLanMode(){
        // A missing key yields 1 (on). Only a stored negative value triggers the locale check, and
        // its result is saved, so the check runs once.
        int mode = readInt("ft_trans_lan_mode", 1);
        if(mode < 0){
            mode = (LocaleUtil.isTransationChineseLan() ? 1 : 0);
            saveInt("ft_trans_lan_mode", mode);
        }
        return mode;
    }

    public void saveTransLanMode(boolean on){
        // Storage and the cached field are updated together, so isTransLanMode sees the change at
        // once.
        saveInt("ft_trans_lan_mode", on ? 1: 0);
        sTransLanMode = on ? 1 : 0;
    }

    public boolean isTransLanMode(){
        return sTransLanMode == 1;
    }

    public void setShowRateUsTip(boolean show){
        saveBool("ft_rate_us", show);
    }
    public boolean isShowRateUsTip(){
        // The rate-us tip shows by default, while the rated flag below starts false.
        return  readBool("ft_rate_us", true);
    }
    public boolean isUserHasRateUs(){
        return readBool("ft_rate_state", false);
    }
    public void setUserRateState(boolean state){
        saveBool("ft_rate_state", state);
    }

    public void setAppUserState(UserAppState state){
        // A null state is ignored and the previous value kept. The stored string is whatever
        // UserAppState.toString returns, and getLocalAppStats parses it as JSON.
        if(state != null){
            saveStr("ft_app_user_state", state.toString());
        }
    }

    public UserAppState getLocalAppStats(){
        // Returns null both when nothing is stored and when the stored text fails to parse.
        String json = readStr("ft_app_user_state");
        UserAppState state = null;
        if(!TextUtils.isEmpty(json)){
            try{
                state = new Gson().fromJson(json, UserAppState.class);
            }catch(Exception e){
                e.printStackTrace();
            }
            return state;
        }
        return null;
    }


    public int getSaveVerCode(){
        // -1 means no version code has been saved yet.
        return readInt("ft_save_vercode", -1);
    }

    public void setSaveVersionCode(int versionCode){
        saveInt("ft_save_vercode",versionCode);
    }


    /**
     * 应用运行次数
     * @return
     */
    public int getAppInvlkeCount(){
        return readInt("app_invoke_count", 0);
    }


    public SettingInfoV1 getAppSettingInfo(){
        // Never returns null. A missing or unparsable entry gives SettingInfoV1.getDefault(),
        // which is not saved, so each such call builds a new default.
        String json = "";
        SettingInfoV1 model = null;
        json = readStr("ft_app_setting_info_v1x");
        if(!TextUtils.isEmpty(json)){
            try{
                model = new Gson().fromJson(json, SettingInfoV1.class);
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        if(model == null){
            model = SettingInfoV1.getDefault();
        }
        return model;
    }


    public void saveSettingInfo(SettingInfoV1 info){
        saveStr("ft_app_setting_info_v1x", new Gson().toJson(info));
    }

    public MXRConfig getADC(){
        // Ignores stored data and returns a fresh MXRConfig default on each call.
        return MXRConfig.newDefault();
    }

    /**
     * 触发评分时，之前 查看的 小说章节数
     * @return
     */
    public int getRateUsSkipChapterCount(){
        // Defaults to 4 chapters when never set.
        return readInt("ftr_read_rate_us_skip_chapter_cnt", 4);
    }

    public boolean isNightMode(){
        return readBool("ftr_is_night_mode", false);
    }

    public void setNightMode(boolean nightMode){
        saveBool("ftr_is_night_mode",nightMode);
    }

    //获取小说标签列表
    public List<CategoryTag> loadTaleTagList(){
        // Returns a new mutable list, empty when the key is missing, the JSON is bad or it parses
        // to null. addAll only runs after a whole successful parse, so a partial result is never
        // mixed in.
        String json = readStr("xbook_tale_channel_tag_list", "");
        List<CategoryTag> tagList = new ArrayList<>();
        if(!TextUtils.isEmpty(json)){
            try{
                Type type = new TypeToken<ArrayList<CategoryTag>>(){}.getType();
                List<CategoryTag> list = new Gson().fromJson(json, type);
                if(list != null ){
                    tagList.addAll(list);
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        return tagList;
    }

    public List<String> loadHomeTaleTagList(){
        // Same scheme as loadTaleTagList with plain strings; the home-novel, search-novel and
        // search-tale lists below differ only in their keys.
        String json = readStr("xbook_home_tale_channel_tag_list", "");
        List<String> tagList = new ArrayList<>();
        if(!TextUtils.isEmpty(json)){
            try{
                Type type = new TypeToken<ArrayList<String>>(){}.getType();
                List<String> list = new Gson().fromJson(json, type);
                if(list != null ){
                    tagList.addAll(list);
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        return tagList;
    }

    public List<String> loadHomeNovelTagList(){
        String json = readStr("xbook_home_novel_channel_tag_list", "");
        List<String> tagList = new ArrayList<>();
        if(!TextUtils.isEmpty(json)){
            try{
                Type type = new TypeToken<ArrayList<String>>(){}.getType();
                List<String> list = new Gson().fromJson(json, type);
                if(list != null ){
                    tagList.addAll(list);
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        return tagList;
    }

    /**
     * 加载搜索的小说搜索标签
     * @return
     */
    public List<String> loadSearchNovelTagList(){
        String json = readStr("xbook_search_novel_channel_tag_list", "");
        List<String> tagList = new ArrayList<>();
        if(!TextUtils.isEmpty(json)){
            try{
                Type type = new TypeToken<ArrayList<String>>(){}.getType();
                List<String> list = new Gson().fromJson(json, type);
                if(list != null ){
                    tagList.addAll(list);
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        return tagList;
    }

    public List<String> loadSearchTaleTagList(){
        String json = readStr("xbook_search_tale_channel_tag_list", "");
        List<String> tagList = new ArrayList<>();
        if(!TextUtils.isEmpty(json)){
            try{
                Type type = new TypeToken<ArrayList<String>>(){}.getType();
                List<String> list = new Gson().fromJson(json, type);
                if(list != null ){
                    tagList.addAll(list);
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        return tagList;
    }

    public void saveSearchTaleTagList(List<String> tagList){
        // A null list leaves the stored one untouched; an empty list is stored as [] and reads
        // back empty.
        if(tagList != null){
            Type type = new TypeToken<ArrayList<String>>(){}.getType();
            saveStr("xbook_search_tale_channel_tag_list", new Gson().toJson(tagList, type));
        }
    }

    public AppUser getCacheUser(){
        // Reads the preference copy and the .pi file copy, merges them through
        // AccountSyncService.mergeUser and prefers the file copy. The file is only consulted when
        // the preference is non-empty, so an empty preference returns the default device user even
        // if the file exists. fileUser may still be null when handed to mergeUser.
        AppUser user = null;
        String json = this.readStr("xbook_user_cache");
        if(!TextUtils.isEmpty(json)){
            AppUser fileUser = null;
            try{
                user = new Gson().fromJson(json, AppUser.class);
            }catch(Exception e){
                e.printStackTrace();
            }
            try {
                String fileJson = FileHelper.readFiletoString(PathUtil.DOWNLOAD_INFO_PATH  + "/.pi", "utf-8");
                fileUser = new Gson().fromJson(fileJson, AppUser.class);
            }catch(Exception e){
                e.printStackTrace();
            }
            if(user != null) {
                AccountSyncService.mergeUser(user, fileUser);
            }
            if(fileUser != null) {
                return fileUser;
            }
            // Without a readable file, the preference copy is kept rather than dropped.
            if(user != null) {
                return user;
            }
        }
        return AppUser.getDefaultDeviceUser();
    }

    public void saveCacheUser(AppUser user){
        // Writes the same JSON to preferences and then to the .pi file. An IOException from the
        // file write, including an unsupported charset, is printed and leaves the preference copy
        // in place.
        if(user != null){
            saveStr("xbook_user_cache", new Gson().toJson(user));
            try {
                FileHelper.writeFromBuffer(PathUtil.DOWNLOAD_INFO_PATH + "/.pi", new Gson().toJson(user).getBytes("utf-8"));
            }catch(IOException e){
                e.printStackTrace();
            }
        }
    }

    public void setUserCacheState(boolean cache){
        saveBool("x_user_cache_flag", cache);
    }

    public boolean isUserCache(){
        return readBool("x_user_cache_flag", false);
    }

    private static final String userStateDataKey = "user_data_cache";
    public void saveUserDataState(UserDataStateCacheObject object){
        if(object != null){
            saveStr(userStateDataKey, new Gson().toJson(object));
        }
    }
    public UserDataStateCacheObject loadUserDataStateCacheObject(){
        // Missing data reads as an empty string, which Gson turns into null. That case and any
        // parse failure give a fresh UserDataStateCacheObject, so the result is never null.
        UserDataStateCacheObject object = null;
        String json = "";
        try{
            json = readStr(userStateDataKey,"");
            object = new Gson().fromJson(json, UserDataStateCacheObject.class);
        }catch(Exception e){
            e.printStackTrace();
        }
        if(object == null){
            object = new UserDataStateCacheObject();
        }
        return object;
    }

    private SKUConfigV2 loadDefaultSKU(){
        // Built-in last resort for getSKUConfig: the VIP item (order 0), then the ad-removal item
        // (order 1), with their ids added to the display list in that order.
        List<String> idList = new ArrayList<>();
        SKUConfigV2 config = new SKUConfigV2();

        SKUItemV2 item4 = new SKUItemV2();
        item4.action = SKUConfigV2.action_code_vip_super;
        item4.id = "item_vip_super";
        config.getAllSKUList().add(item4);
        item4.desc = "开通铂金钻石会员专享权利<font color=\"#ff0000\">99</font>年";
        item4.order = 0;
        idList.add(item4.id);
        config.getAllSKUList().add(item4);

        SKUItemV2 item5 = new SKUItemV2();
        item5.action = SKUConfigV2.action_code_remove_ad;
        item5.id = "item_remove_ad";
        item5.desc = "永久性清除广告";
        item5.order = 1;
        idList.add(item5.id);
        config.getAllSKUList().add(item5);
        config.getDisplaySKUList().addAll(idList);

        return config;
    }

    public SKUConfigV2 getSKUConfig(){
        // Tries three sources in turn: the stored preference, the bundled sku_config_v3.json
        // asset, then loadDefaultSKU. Fallback results are not saved, so while the preference is
        // empty each call re-reads the asset.
        SKUConfigV2 config = null;
        try{
            String json = readStr("sku_config_v2", "");
            config = new Gson().fromJson(json, SKUConfigV2.class);
        }catch(Exception e){
            e.printStackTrace();
        }
        if(config == null){
            String assJson = FileHelper.readAssetsJsonFile(Bmob.getApplicationContext(), "sku_config_v3.json");
            try{
                config = new Gson().fromJson(assJson, SKUConfigV2.class);
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        if(config == null){
            config = loadDefaultSKU();
        }
        return config;
    }

    public void saveSKUConfig(SKUConfigV2 config){
        if(config != null){
            saveStr("sku_config_v2", new Gson().toJson(config));
        }
    }

    public boolean isShowAppInNotifaction(){
        return readBool("is_show_app_notifaction_x", false);
    }

    public void setShowAppInNotifaction(boolean show){
        saveBool("is_show_app_notifaction_x", show);
    }

    public void updateBookStoreCount(int cnt){
        saveInt("mx_app_launch_cnt_x1", cnt);
    }

    public int getBookStoreCnt(){
        return readInt("mx_app_launch_cnt_x1",0);
    }

    public List<String> getSearchKey(){
        // Splits the stored comma list into a set, so duplicates and order are lost and empty
        // pieces are dropped; e.g. a,,b,a gives a and b in set order.
        String json = readStr("wm_ap_setting_info_search_key");
        if(TextUtils.isEmpty(json)){
            return new ArrayList<>();
        }
        String[] strings = json.split(",");
        Set<String> keySet = new HashSet<>(Arrays.asList(strings));
        keySet.remove("");
        return new ArrayList<>(keySet);
    }

    public void setSearchKey(List<String> key){
        // Turns the JSON array into a bare comma list, e.g. ["a","b"] becomes a,b, which is the
        // form getSearchKey splits. A null or empty list is not saved, so the old keys stay, and a
        // key holding a comma comes back as two keys.
        if(key != null && !key.isEmpty()){
            saveStr("wm_ap_setting_info_search_key", new Gson().toJson(key).replace("[","").replace("]","").replace("\"",""));
        }
    }


    private static final String SHELF_SYNC_TIME_KEY = "shelf_sync_time";
    private static final String SHELF_MANNUAL_SYNC_TIME_KEY = "shelf_manual_sync_time";

    public long getLastManualSyncTime(){
        // -1 until saveManualSyncTime has run once.
        return readLong(SHELF_MANNUAL_SYNC_TIME_KEY, -1L);
    }

    public void saveManualSyncTime(){
        saveLong(SHELF_MANNUAL_SYNC_TIME_KEY, System.currentTimeMillis());
    }

    public long getLastSyncTime(){
        // With no stored time, saves now and returns now, so the first call reports a sync that
        // has just happened. The two clock reads may differ by a few milliseconds.
        long time = readLong(SHELF_SYNC_TIME_KEY, -1L);
        if(time < 0L ){
            saveSyncTime();
            time = System.currentTimeMillis();
        }
        return time;
    }

    public void saveSyncTime(){
        saveLong(SHELF_SYNC_TIME_KEY, System.currentTimeMillis());
    }

    private static final String TTS_ROLE_KEY = "tts_role_id_v1";
    public void saveTTSRoleId(String id){
        saveStr(TTS_ROLE_KEY, id);
    }
    public String getTTSRoleId(){
        return readStr(TTS_ROLE_KEY, "default");
    }

    public int getTTSSpeed(){
        return readInt("tts_speed", 50);
    }
    public void saveTTSSpeed(int speed ){
        saveInt("tts_speed", speed);
    }
    public void saveOpenTTS(boolean open){
        saveBool("is_openning_tts", open);
    }

    public boolean isOpenTTS(){
        return false;
    }

    public void saveAutoReadSpeed(int speed ){
        saveInt("auto_speed", speed);
    }
    public int getAutoReadSpeed(){
        return readInt("auto_speed", 60);
    }
    public int getAutoReadAnimationType(){
        return readInt("auto_read_animation_type", 0);
    }
    public void saveAutoReadAnimationType(int type){
        saveInt("auto_read_animation_type", type);
    }

    private static final String LAST_PARSER_MODEL_TIME_KEY = "app_parser_model_sync_date";

    public long getSaveParserModelSyncTime(){
        // -1 until a sync date has been saved.
        return readLong(LAST_PARSER_MODEL_TIME_KEY, -1L);
    }

    public void saveParserModelSyncTime(long date){
        saveLong(LAST_PARSER_MODEL_TIME_KEY, date);
    }

    private static final String APP_PARSER_MODEL_KEY = "app_parser_model_v1";
    public ParserModel getParserModel(){
        // Reads through getInstance(), which is this same instance. A missing or bad entry gives
        // ParserModel.newDefault() without saving it.
        String json = getInstance().readStr(APP_PARSER_MODEL_KEY, "");
        ParserModel model = null;
        if(!TextUtils.isEmpty(json)){
            try{
                model = new Gson().fromJson(json, ParserModel.class);
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        if(model == null){
            model = ParserModel.newDefault();;
        }
        return model;
    }

    public void saveParserModel(ParserModel model){
        // A null model is ignored and the stored one kept.
        if(model != null){
            saveStr(APP_PARSER_MODEL_KEY, new Gson().toJson(model));
        }
    }

}
