/*
 * Maps the app's current configuration locale to one of four encodings, and separately reports
 * whether it differs from simplified Chinese. Both methods read the locale through the XApp
 * singleton and fall back when that lookup throws.
 */
package com.milevia.locale;

import com.milevia.ui.XApp;

import java.util.Locale;

public class LocaleUtil {

    public enum LocalEncoding {
        Encoding_ZH,
        Encoding_ZH_TW,
        Encoding_ZH_HK,
        Encoding_EN
    }

    /**
     * Exact Locale equality is used, so plain "zh" or "zh_SG" fall through to Encoding_EN, as does
     * any failure to read the configuration.
     */
    public static LocalEncoding locale() {
        Locale current = null;
        try {
            current = XApp.getInstance().getResources().getConfiguration().locale;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (current != null) {
            if (current.equals(Locale.SIMPLIFIED_CHINESE))
                return LocalEncoding.Encoding_ZH;
            if (current.equals(Locale.TRADITIONAL_CHINESE))
                return LocalEncoding.Encoding_ZH_TW;
            if (current.equals(new Locale("zh", "HK")))
                return LocalEncoding.Encoding_ZH_HK;
        }
        return LocalEncoding.Encoding_EN;
    }

    /**
     * Returns true for every locale except exactly zh_CN, English included, and also when the
     * lookup throws.
     */
    public static boolean isTransationChineseLan() {
        try {
            return !XApp.getInstance().getResources().getConfiguration().locale.equals(Locale.SIMPLIFIED_CHINESE);
        } catch (Exception ex) {
            ex.printStackTrace();
            return true;
        }
    }
}
