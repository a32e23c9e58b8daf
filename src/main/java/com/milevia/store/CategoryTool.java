/*
 * Static lookup tables for a book store's category and site screens, all keyed by a plain integer
 * type. getCategories and getSiteInfo build a new list on every call, filled only for types 3, 4,
 * 5 and 9 and empty for any other type. getCategoryNameByCategoryId is a separate id-to-name table
 * that also covers types 6 and 7 and falls back to one fixed name when nothing matches. The three
 * methods share no state and can be called in any order.
 */
package com.milevia.store;

import com.wmxx.reads.R;

import java.util.ArrayList;
import java.util.List;

public class CategoryTool {

    /**
     * Returns category entries for a type in a fixed order, each with a name and a drawable
     * resource id; the ids are compile-time constants from R, so nothing here does I/O or can
     * fail.
     */
    public static List<WMCategory> getCategories(int type) {
        List<WMCategory> categoryList = new ArrayList<>();
        // Types are matched exactly by this if chain; type 6, 7, 0 or a negative value falls
        // through every branch and yields an empty list rather than null.
        if (type == 3) {
            // Entries with two strings use a four-argument constructor; only the first and fourth
            // entries of this list pass the second name.
            categoryList.add(new WMCategory(3, "奇幻异世", "玄幻小说", R.drawable.d1d_001));
            categoryList.add(new WMCategory(3, "奇幻小说", R.drawable.d1d_002));
            categoryList.add(new WMCategory(3, "修真小说", R.drawable.d1d_003));
            categoryList.add(new WMCategory(3, "都市生活", "都市小说", R.drawable.d1d_004));
            categoryList.add(new WMCategory(3, "言情小说", R.drawable.d1d_005));
            categoryList.add(new WMCategory(3, "历史小说", R.drawable.d1d_006));
            categoryList.add(new WMCategory(3, "同人小说", R.drawable.d1d_007));
            categoryList.add(new WMCategory(3, "武侠小说", R.drawable.d1d_008));
            categoryList.add(new WMCategory(3, "科幻小说", R.drawable.d1d_009));
            categoryList.add(new WMCategory(3, "游戏小说", R.drawable.d1d_010));
            categoryList.add(new WMCategory(3, "军事小说", R.drawable.d1d_011));
            categoryList.add(new WMCategory(3, "竞技小说", R.drawable.d1d_012));
            categoryList.add(new WMCategory(3, "灵异小说", R.drawable.d1d_013));
            categoryList.add(new WMCategory(3, "商战小说", R.drawable.d1d_014));
            categoryList.add(new WMCategory(3, "校园小说", R.drawable.d1d_015));
            categoryList.add(new WMCategory(3, "官场小说", R.drawable.d1d_016));
            categoryList.add(new WMCategory(3, "职场小说", R.drawable.d1d_017));
            // These two entries carry type 4 and reuse the same bxg drawables as the type 4 list,
            // so the type 3 list mixes in entries whose own type field differs from the requested
            // type.
            categoryList.add(new WMCategory(4, "文学名著", R.drawable.bxg_008));
            categoryList.add(new WMCategory(4, "人物传记", R.drawable.bxg_009));
            categoryList.add(new WMCategory(3, "其他小说", R.drawable.d1d_018));
        } else if (type == 4) {
            categoryList.add(new WMCategory(4, "都市言情", R.drawable.bxg_001));
            categoryList.add(new WMCategory(4, "耽美同人", R.drawable.bxg_002));
            categoryList.add(new WMCategory(4, "玄幻奇幻", R.drawable.bxg_003));
            categoryList.add(new WMCategory(4, "穿越架空", R.drawable.bxg_004));
            categoryList.add(new WMCategory(4, "科幻竞技", R.drawable.bxg_005));
            categoryList.add(new WMCategory(4, "鬼话悬疑", R.drawable.bxg_006));
            categoryList.add(new WMCategory(4, "军事历史", R.drawable.bxg_007));
            categoryList.add(new WMCategory(4, "文学名著", R.drawable.bxg_008));
            categoryList.add(new WMCategory(4, "人物传记", R.drawable.bxg_009));
            categoryList.add(new WMCategory(4, "官场商战", R.drawable.bxg_010));
            categoryList.add(new WMCategory(4, "乡土风情", R.drawable.bxg_011));
        } else if (type == 5) {
            categoryList.add(new WMCategory(5, "都市言情", R.drawable.ff_001));
            categoryList.add(new WMCategory(5, "玄幻魔法", R.drawable.ff_002));
            categoryList.add(new WMCategory(5, "武侠修真", R.drawable.ff_003));
            categoryList.add(new WMCategory(5, "穿越架空", R.drawable.ff_004));
            categoryList.add(new WMCategory(5, "科幻竞技", R.drawable.ff_005));
            categoryList.add(new WMCategory(5, "科幻竞技", R.drawable.ff_006));
            categoryList.add(new WMCategory(5, "军事历史", R.drawable.ff_007));
            categoryList.add(new WMCategory(5, "鬼话悬疑", R.drawable.ff_008));
            categoryList.add(new WMCategory(5, "文学名著", R.drawable.ff_009));
            categoryList.add(new WMCategory(5, "耽美同人", R.drawable.ff_010));
            categoryList.add(new WMCategory(5, "官场商战", R.drawable.ff_011));
            categoryList.add(new WMCategory(5, "乡土风情", R.drawable.ff_012));
        } else if (type == 9) {
            categoryList.add(new WMCategory(9, "穿越小说", R.drawable.jj_001));
            categoryList.add(new WMCategory(9, "重生小说", R.drawable.jj_002));
            categoryList.add(new WMCategory(9, "历史架空", R.drawable.jj_003));
            categoryList.add(new WMCategory(9, "总裁豪门", R.drawable.jj_004));
            categoryList.add(new WMCategory(9, "言情小说", R.drawable.jj_005));
            categoryList.add(new WMCategory(9, "武侠仙侠", R.drawable.jj_006));
            categoryList.add(new WMCategory(9, "网游小说", R.drawable.jj_008));
            categoryList.add(new WMCategory(9, "耽美小说", R.drawable.jj_009));
            categoryList.add(new WMCategory(9, "玄幻小说", R.drawable.jj_010));
            categoryList.add(new WMCategory(9, "都市娱乐", R.drawable.jj_011));
            categoryList.add(new WMCategory(9, "历史军事", R.drawable.jj_012));
            categoryList.add(new WMCategory(9, "惊悚悬疑", R.drawable.jj_013));
        }
        // A fresh ArrayList per call, so a caller may add, remove or sort its copy without
        // affecting later calls.
        return categoryList;
    }

    /**
     * Returns the site entries for a type; each WMSite names another srcType, so a caller can take
     * srcType from an entry and pass it back into getCategories or getSiteInfo. For example type 3
     * yields srcType 9 and 4, and getCategories(9) then gives the twelve jj entries.
     */
    public static List<WMSite> getSiteInfo(int type) {
        List<WMSite> siteList = new ArrayList<>();
        // Only type 3 gets two sites; types 4, 5 and 9 each get one, and other types get an empty
        // list.
        if (type == 3) {
            WMSite wmSite = new WMSite();
            wmSite.coverId = R.drawable.rank_bg_001;
            wmSite.name = "言情馆";
            wmSite.srcType = 9;
            siteList.add(wmSite);
            // A new object is needed for the second site; reassigning the fields of the first
            // would change the entry already in the list and leave two references to one object.
            wmSite = new WMSite();
            wmSite.coverId = R.drawable.rank_bg_004;
            wmSite.name = "爽文馆";
            wmSite.srcType = 4;
            siteList.add(wmSite);
        } else if (type == 4) {
            WMSite wmSite = new WMSite();
            wmSite.coverId = R.drawable.rank_bg_001;
            wmSite.name = "言情馆";
            wmSite.srcType = 9;
            siteList.add(wmSite);
        } else if (type == 5) {
            WMSite wmSite = new WMSite();
            wmSite.coverId = R.drawable.rank_bg_001;
            wmSite.name = "言情馆";
            wmSite.srcType = 9;
            siteList.add(wmSite);
        } else if (type == 9) {
            WMSite wmSite = new WMSite();
            wmSite.coverId = R.drawable.rank_bg_004;
            wmSite.name = "爽文馆";
            wmSite.srcType = 4;
            siteList.add(wmSite);
        }
        // Like getCategories, the list is new on every call.
        return siteList;
    }

    /**
     * Maps a numeric category id to a display name for the given source type. The ids are switch
     * keys only and are not positions in the getCategories lists. For example, type 3 id 0 gives
     * "玄幻修真", while that list starts with "奇幻异世".
     */
    public static String getCategoryNameByCategoryId(int srcType, int categoryId) {
        // This default is returned whenever srcType has no branch below or categoryId has no case
        // in its switch. For example srcType 3 with id 18, srcType 5 with id 11, or srcType 8 with
        // any id all give this name.
        String categoryName = "都市言情";
        // Type 3 accepts ids 0 to 17, eighteen names, while getCategories(3) holds twenty entries;
        // names such as "灵异恐怖" and "青春校园" here are not equal to "灵异小说" and "校园小说" there, so names
        // from the two methods cannot always be compared directly.
        if (srcType == 3) {
            switch (categoryId) {
                case 0:
                    categoryName = "玄幻修真";
                    break;
                case 1:
                    categoryName = "奇幻异世";
                    break;
                case 2:
                    categoryName = "修真小说";
                    break;
                case 3:
                    categoryName = "都市生活";
                    break;
                case 4:
                    categoryName = "言情小说";
                    break;
                case 5:
                    categoryName = "历史小说";
                    break;
                case 6:
                    categoryName = "同人小说";
                    break;
                case 7:
                    categoryName = "武侠小说";
                    break;
                case 8:
                    categoryName = "科幻小说";
                    break;
                case 9:
                    categoryName = "游戏小说";
                    break;
                case 10:
                    categoryName = "军事小说";
                    break;
                case 11:
                    categoryName = "竞技小说";
                    break;
                case 12:
                    categoryName = "灵异恐怖";
                    break;
                case 13:
                    categoryName = "商战小说";
                    break;
                case 14:
                    categoryName = "青春校园";
                    break;
                case 15:
                    categoryName = "官场小说";
                    break;
                case 16:
                    categoryName = "职场小说";
                    break;
                case 17:
                    categoryName = "其他小说";
                    break;
            }
        } else if (srcType == 5) {
            switch (categoryId) {
                case 0:
                    categoryName = "都市言情";
                    break;
                case 1:
                    categoryName = "武侠修真";
                    break;
                case 2:
                    categoryName = "穿越架空";
                    break;
                case 3:
                    categoryName = "科幻竞技";
                    break;
                case 4:
                    categoryName = "军事历史";
                    break;
                case 5:
                    categoryName = "鬼话悬疑";
                    break;
                case 6:
                    categoryName = "文学名著";
                    break;
                case 7:
                    categoryName = "人物传记";
                    break;
                case 8:
                    categoryName = "耽美同人";
                    break;
                case 9:
                    categoryName = "官场商战";
                    break;
                case 10:
                    // Id 10 here gives "风情故事", which is not in the type 5 list of getCategories,
                    // whose last entry is "乡土风情".
                    categoryName = "风情故事";
                    break;
            }
        } else if (srcType == 4) {
            switch (categoryId) {
                case 0:
                    categoryName = "都市言情";
                    break;
                case 1:
                    categoryName = "耽美同人";
                    break;
                case 2:
                    categoryName = "武侠修真";
                    break;
                case 3:
                    categoryName = "玄幻奇幻";
                    break;
                case 4:
                    categoryName = "穿越架空";
                    break;
                case 5:
                    categoryName = "鬼话悬疑";
                    break;
                case 6:
                    categoryName = "军事历史";
                    break;
                case 7:
                    categoryName = "文学名著";
                    break;
                case 8:
                    categoryName = "人物传记";
                    break;
                case 9:
                    categoryName = "官场商战";
                    break;
                case 10:
                    categoryName = "风情故事";
                    break;
            }
        } else if (srcType == 6) {
            switch (categoryId) {
                case 0:
                    categoryName = "玄幻小说";
                    break;
                case 1:
                    categoryName = "奇幻小说";
                    break;
                case 2:
                    categoryName = "修真小说";
                    break;
                case 3:
                    categoryName = "都市小说";
                    break;
                case 4:
                    categoryName = "言情小说";
                    break;
                case 5:
                    categoryName = "历史小说";
                    break;
                case 6:
                    categoryName = "同人小说";
                    break;
                case 7:
                    categoryName = "武侠小说";
                    break;
                case 8:
                    categoryName = "科幻小说";
                    break;
                case 9:
                    categoryName = "游戏小说";
                    break;
                case 10:
                    categoryName = "军事小说";
                    break;
                case 11:
                    categoryName = "竞技小说";
                    break;
                case 12:
                    categoryName = "灵异小说";
                    break;
                case 13:
                    categoryName = "其他小说";
                    break;
            }
        } else if (srcType == 7) {
            switch (categoryId) {
                case 0:
                    categoryName = "玄幻小说";
                    break;
                case 1:
                    categoryName = "奇幻小说";
                    break;
                case 2:
                    categoryName = "仙侠小说";
                    break;
                case 3:
                    categoryName = "武侠小说";
                    break;
                case 4:
                    categoryName = "历史架空";
                    break;
                case 5:
                    categoryName = "经典言情";
                    break;
                case 6:
                    categoryName = "都市生活";
                    break;
                case 7:
                    categoryName = "军事历史";
                    break;
                case 8:
                    categoryName = "竞技小说";
                    break;
                case 9:
                    categoryName = "游戏同人";
                    break;
                case 10:
                    categoryName = "灵异恐怖";
                    break;
                case 11:
                    categoryName = "科幻小说";
                    break;
                case 12:
                    categoryName = "女性文学";
                    break;
                case 13:
                    categoryName = "其他小说";
                    break;
            }
        } else if (srcType == 9) {
            // Ids here are not in the order of the type 9 list in getCategories. Id 6 "游戏同人" has
            // no entry in that list.
            switch (categoryId) {
                // Id 0 gives "穿越言情" and id 1 gives "转世重生", which are not equal to the first two
                // names in getCategories(9), "穿越小说" and "重生小说".
                case 0:
                    categoryName = "穿越言情";
                    break;
                case 1:
                    categoryName = "转世重生";
                    break;
                case 2:
                    categoryName = "历史架空";
                    break;
                case 3:
                    categoryName = "总裁豪门";
                    break;
                case 4:
                    categoryName = "言情小说";
                    break;
                case 5:
                    categoryName = "武侠仙侠";
                    break;
                case 6:
                    categoryName = "游戏同人";
                    break;
                case 7:
                    categoryName = "网游小说";
                    break;
                case 8:
                    categoryName = "耽美小说";
                    break;
                case 9:
                    categoryName = "玄幻小说";
                    break;
                case 10:
                    categoryName = "历史军事";
                    break;
                case 11:
                    categoryName = "惊悚悬疑";
                    break;
                case 12:
                    categoryName = "都市娱乐";
                    break;
            }
        }
        // The method never returns null; the result is either a switch hit or the default set at
        // the top.
        return categoryName;
    }
}
