/*
 * Holds the home-page book lists and builds a default set of them by parsing a bundled JSON asset
 * with Gson.
 */
package com.api.bb;

import com.ft.core.utils.FileHelper;
import com.google.gson.Gson;
import com.milevia.ui.XApp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class HomeData implements Serializable {
    /**
     * The lists start empty, and Gson uses the no-arg constructor, so a JSON key that is missing
     * still leaves an empty list rather than null.
     */
    public List<BBNovel> boyRecommends = new ArrayList<>();
    public List<BBNovel> girlRecommends = new ArrayList<>();
    public List<BBNovel> blRecommends = new ArrayList<>();

    public List<BBNovel> jingdian = new ArrayList<>();
    public List<BBNovel> jqnnList = new ArrayList<>();  //经期男女
    public List<BBNovel> dhdzkList = new ArrayList<>();

    /**
     * If the first read or parse throws or yields null, the same read is tried once more. When
     * both attempts fail, null is returned, so callers must handle null.
     */
    public static HomeData newDefault() {
        HomeData parseObject = null;
        try {
            String json = FileHelper.readAssetsJsonFile(XApp.getInstance(), "wm_home_data.json");
            parseObject = new Gson().fromJson(json,HomeData.class);
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (parseObject == null) {
            try {
                String json = FileHelper.readAssetsJsonFile(XApp.getInstance(), "wm_home_data.json");
                parseObject = new Gson().fromJson(json,HomeData.class);
                System.gc();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return parseObject;
    }
}
