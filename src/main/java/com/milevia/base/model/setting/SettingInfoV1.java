package com.milevia.base.model.setting;

import com.milevia.xw.ui.util.AppSettings;
import com.milevia.xw.ui.view.readmenu.ReadThemeName;

/**
 * The reader's settings. AppSettings keeps them as Gson JSON; the constructor sets the defaults,
 * so fields missing from an older saved copy load with their defaults too.
 */
public class SettingInfoV1 {
    private int cachingChapterNum = 3;
    private boolean statebar = false;
    private ReadThemeName readStyle = ReadThemeName.CLASSIC;
    /** Brightness in percent; negative means automatic. */
    private int screenlight = -1;
    private boolean keepScreenOn = false;
    private FlipType readFlipType = FlipType.slide;
    /** Text size in dp. */
    private int fontSize = 18;
    /** Line height as a multiple of the font's spacing. */
    private float lineSpacing = 1.4f;

    public SettingInfoV1() {
    }

    public static SettingInfoV1 getDefault() {
        return new SettingInfoV1();
    }

    /** Saves these settings, so they hold after a restart. */
    public void flush() {
        AppSettings.getInstance().saveSettingInfo(this);
    }

    public int getCachingChapterNum() {
        return cachingChapterNum;
    }

    public boolean isStatebar() {
        return statebar;
    }

    public ReadThemeName getReadStyle() {
        return readStyle;
    }

    public void setReadStyle(ReadThemeName readStyle) {
        this.readStyle = readStyle;
    }

    public int getScreenlight() {
        return screenlight;
    }

    public void setScreenlight(int screenlight) {
        this.screenlight = screenlight;
    }

    public boolean isKeepScreenOn() {
        return keepScreenOn;
    }

    /** The page colour of the current theme. */
    public int getBgColor() {
        return ReadTheme.getReadTheme(readStyle).bgColor;
    }

    public FlipType getReadFlipType() {
        return readFlipType;
    }

    public void setReadFlipType(FlipType readFlipType) {
        this.readFlipType = readFlipType;
    }

    public int getFontSize() {
        return fontSize;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public float getLineSpacing() {
        return lineSpacing;
    }
}
