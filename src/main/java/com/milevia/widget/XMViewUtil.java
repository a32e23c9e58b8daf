package com.milevia.widget;

import android.widget.TextView;

import com.api.utils.ContentUtils;
import com.shuyu.frescoutil.FrescoHelper;
import com.milevia.xw.ui.util.AppSettings;
import com.wmxx.reads.R;

import lib.lhh.fiv.library.FrescoImageView;

/**
 * Setting texts and covers the same way on every screen.
 */
public class XMViewUtil {

    /**
     * Plain strings are shown in traditional characters when that mode is on; styled text is set
     * as given. A null view is ignored.
     */
    public static void setText(TextView view, CharSequence text) {
        if (view == null) {
            return;
        }
        if (text instanceof String && AppSettings.getInstance().isTransLanMode()) {
            text = ContentUtils.s2t((String) text);
        }
        view.setText(text);
    }

    /** The cover at url, a plain placeholder until it loads (and when there is none). */
    public static void setCoverData(FrescoImageView view, String url) {
        setCoverData(view, url, R.color.ft_pic_placeholde_color);
    }

    public static void setCoverData(FrescoImageView view, String url, int placeholderRes) {
        if (view != null) {
            FrescoHelper.loadFrescoImage(view, url == null ? "" : url, placeholderRes, false);
        }
    }

    /** A cover from the app's drawables. */
    public static void setCoverData(FrescoImageView view, int drawableRes) {
        setCoverData(view, "", drawableRes);
    }
}
