package com.milevia.xw.util;

import net.sourceforge.pinyin4j.PinyinHelper;

/** Pinyin initials for sorting by name. */
public class HanZi2PinYinUtil {

    /**
     * The first pinyin letter of each hanzi, other characters kept: "斗破苍穹" gives "dpcq". Null
     * gives "".
     */
    public static String getPinYinHeadChar(String str) {
        if (str == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(str.length());
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            String[] pinyin = PinyinHelper.toHanyuPinyinStringArray(c);
            sb.append(pinyin != null && pinyin.length > 0 ? pinyin[0].charAt(0) : c);
        }
        return sb.toString();
    }
}
