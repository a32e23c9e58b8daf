/*
 * Maps a theme name to a fixed pair of page and text colours. SettingInfoV1.getBgColor and
 * BookView.initSetting read the two fields.
 */
package com.milevia.base.model.setting;

import com.milevia.xw.ui.view.readmenu.ReadThemeName;

/** The page and text colours (ARGB) of a reading theme. */
public class ReadTheme {
    public final int bgColor;
    public final int textFontColor;

    private ReadTheme(int bgColor, int textFontColor) {
        this.bgColor = bgColor;
        this.textFontColor = textFontColor;
    }

    public static ReadTheme getReadTheme(ReadThemeName name) {
        if (name == ReadThemeName.NIGHT) {
            return new ReadTheme(0xFF1C1C1E, 0xFF7A7A7A);
        }
        // Any name other than NIGHT gets this pair, CLASSIC and null included.
        return new ReadTheme(0xFFF3EAD3, 0xFF333333);
    }
}
