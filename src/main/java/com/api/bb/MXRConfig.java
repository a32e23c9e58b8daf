/*
 * Configuration for ad placement, prices, free source types and search tables; newDefault fills it
 * from string resources and fixed lists. Each ad check combines the account's hide-ad and VIP
 * state from AccountSyncService with a global switch. For most placements it then rolls a random
 * percentage against a rate field. getSearchTables returns a copy of the table list and fills in a
 * fallback list when it is empty.
 */
package com.api.bb;

import com.milevia.firebase.AccountSyncService;
import com.milevia.ui.XApp;
import com.wmxx.reads.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class MXRConfig implements Serializable{
    public boolean detailFromWeb = false;
    public String appId;
    int version = 3;
    public String banner;
    public String inter;
    public String reward;
    public int enterCnt = 2;
    public int vip1Price = 600;
    public int defaultPrice = 50;
    public int maxStoreCnt = 10;
    public List<Integer> freeSrcType = new ArrayList<>();
    public int minReward = 20;
    public boolean tFlag = false;
    public boolean fullCoverMode = true;
    public boolean showADGlobalFlag =true;
    public int rewardSkipChaptCnt = 3;
    /**
     * Rates are compared with a roll from 0 to 99 using <=, so a rate r shows the ad r+1 times in
     * 100 when r is below 99. A rate of 99 or more, such as 100 or 110, always shows it.
     */
    public int readBanShowRate = 100;
    public int detailBanShowRate = 110;
    public int searchBanShowRate = 110;
    public int frameBanShowRate = 100;
    public int readInterRate = 110;
    public int rewardRate= 20;
    private int shelfBanRate =100;
    public int showRateUsRate =50;
    public int readInterADSkipCnt = 2;
    public int taleInterADRate = 50;
    public List<Integer> channeList = new ArrayList<>();
    private List<String> searchTables = new ArrayList<>();

    public int getReadRewardSkipChapterCount(){
        return rewardSkipChaptCnt;
    }

    /**
     * A new Random is seeded with the current millisecond, so two calls in the same millisecond
     * get the same roll.
     */
    public boolean isShowReadBannerAd(){
        Random random = new Random(System.currentTimeMillis());
        boolean b = !AccountSyncService.isHideAD() && !AccountSyncService.isVIP() && showADGlobalFlag&& random.nextInt(100)<=readBanShowRate;
        return b;
    }
    public boolean isShowFrameTopBannerAd(){
        Random random = new Random(System.currentTimeMillis());
        return !AccountSyncService.isHideAD() && !AccountSyncService.isVIP() && showADGlobalFlag && random.nextInt(100)<=frameBanShowRate;
    }

    public boolean isShowDetilBannerAd(){
        Random random = new Random(System.currentTimeMillis());
        return !AccountSyncService.isHideAD() && !AccountSyncService.isVIP() && showADGlobalFlag && random.nextInt(100)<=detailBanShowRate;
    }

    /**
     * Tests membership in freeSrcType, which loadDefault fills with ten source types; for example
     * 19 is free and 8 is not.
     */
    public boolean isFreeBook(int srcType){
        return freeSrcType.contains(srcType);
    }
    public boolean isShowSearchBannerAd(){
        Random random = new Random(System.currentTimeMillis());
        return !AccountSyncService.isHideAD() && !AccountSyncService.isVIP() && showADGlobalFlag && random.nextInt(100)<=searchBanShowRate;
    }
    public boolean isShelfBannerAd(){
        Random random = new Random(System.currentTimeMillis());
        return !AccountSyncService.isHideAD() && !AccountSyncService.isVIP() && showADGlobalFlag && random.nextInt(100)<=shelfBanRate;
    }
    /**
     * This check and isShowReward test super-VIP status rather than VIP, and this one has no
     * random roll.
     */
    public boolean isShowADGlobal(){
        boolean b = !AccountSyncService.isHideAD() && !AccountSyncService.isSuperVIP() && showADGlobalFlag;
        return b;
    }

    public boolean isShowReward(){
        Random random = new Random(System.currentTimeMillis());
        return !AccountSyncService.isHideAD() &&!AccountSyncService.isSuperVIP() && showADGlobalFlag && random.nextInt(100)<=rewardRate;
    }
    public boolean isShowReadInterAd(){
        Random random = new Random(System.currentTimeMillis());
        return !AccountSyncService.isHideAD() && !AccountSyncService.isVIP() && showADGlobalFlag&& random.nextInt(100)<= readInterRate;
    }
    public boolean isShowTaleInterAd(){
        Random random = new Random(System.currentTimeMillis());
        return !AccountSyncService.isHideAD() && !AccountSyncService.isVIP() && showADGlobalFlag&& random.nextInt(100)<= taleInterADRate;
    }

    public int getReadInterSkipChapterCount(){
        return readInterADSkipCnt;
    }

    /**
     * Synchronized, so the null and empty fallback is applied once even under concurrent calls.
     * The returned copy can be changed without touching this config. The five fallback names apply
     * only to an empty list, as in a config made with the plain constructor.
     */
    public synchronized List<String> getSearchTables(){
        if(searchTables==null)
            searchTables = new ArrayList<>();
        if(searchTables.isEmpty()){
            searchTables.add("D1DBook");
            searchTables.add("EWXBook");

            searchTables.add("XBBook");

            searchTables.add("T_BXG");
            searchTables.add("JJ_Book");
        }
        return new ArrayList<>(searchTables);
    }
    private void loadDefault(){
        appId = XApp.getInstance().getResources().getString(R.string.ft_ad_app_id);
        banner =XApp.getInstance().getResources().getString(R.string.ft_read_bannder_id);
        inter = XApp.getInstance().getResources().getString(R.string.ft_read_interad_id);
        reward = XApp.getInstance().getResources().getString(R.string.ft_read_reward_video_id);
        freeSrcType.add(4);
        freeSrcType.add(5);
        freeSrcType.add(9);

        freeSrcType.add(3);
        freeSrcType.add(19);
        freeSrcType.add(21);
        freeSrcType.add(7);
        freeSrcType.add(17);
        freeSrcType.add(18);
        freeSrcType.add(16);

    }

    /**
     * Sets ad ids from string resources, the free source types and nine search tables, so
     * getSearchTables returns these nine rather than its fallback.
     */
    public static MXRConfig newDefault(){
        MXRConfig instance = new MXRConfig();
        instance.loadDefault();
        instance.searchTables.add("D1DLaBook");
        instance.searchTables.add("EWXBook");

        instance.searchTables.add("YSWBook");
        instance.searchTables.add("BLWKBook");
        instance.searchTables.add("BLNovelBook");
        instance.searchTables.add("JJ_Book");
        instance.searchTables.add("XBBook");
        instance.searchTables.add("D1DBook");
        instance.searchTables.add("QSBook");
        return instance;
    }
}
