/*
 * Shows a help or VIP-help page: onCreate picks the type from the intent extra, shows the built-in
 * string at once, then queries Bmob for online BBCopyRight rows of that type and, if any arrive,
 * replaces the text with the first row's content. showContent converts to traditional characters
 * when that mode is on and renders the result as HTML.
 */
package com.milevia.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import com.api.bb.BBCopyRight;
import com.api.utils.ContentUtils;
import com.ft.core.activity.BaseAppCompatActivity;
import com.milevia.xw.ui.util.AppSettings;
import com.wmxx.reads.R;

import java.util.List;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.FindListener;

/**
 * 帮助与会员说明：BBCopyRight 表中对应类型的在线内容，取不到时用内置文字
 */
public class X_TextHelpActivity extends BaseAppCompatActivity {

    private static final String KEY_TYPE = "help_type";

    public static Intent InstanceForApp(Context context) {
        return Instance(context, BBCopyRight.help);
    }

    public static Intent InstanceForVIP(Context context) {
        return Instance(context, BBCopyRight.vip_help);
    }

    private static Intent Instance(Context context, int type) {
        Intent it = new Intent(context, X_TextHelpActivity.class);
        it.putExtra(KEY_TYPE, type);
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return it;
    }

    private TextView txtContent;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        setContentView(R.layout.xw_text_help_act);
        // Without the extra the screen falls back to the general help type.
        final int type = getIntent().getIntExtra(KEY_TYPE, BBCopyRight.help);
        initToolbar(getString(type == BBCopyRight.vip_help ? R.string.xw_title_vip_help : R.string.xw_title_help));
        txtContent = findViewById(R.id.txt_content);
        // The built-in text goes up first so the page has content while the query runs, and keeps
        // it if the query fails or finds nothing.
        showContent(getString(type == BBCopyRight.vip_help ? R.string.xw_vip_help_content : R.string.xw_help_content));
        BmobQuery<BBCopyRight> query = new BmobQuery<BBCopyRight>();
        query.addWhereEqualTo("type", type);
        query.addWhereEqualTo("onLine", true);
        query.findObjects(new FindListener<BBCopyRight>() {
            @Override
            public void done(List<BBCopyRight> list, BmobException e) {
                // Skipped once the activity is finishing, on an error, or on a null or empty
                // result; with several matches only the first is used.
                if (!isFinishing() && e == null && list != null && !list.isEmpty()) {
                    showContent(list.get(0).content);
                }
            }
        });
    }

    private void showContent(String html) {
        String text = AppSettings.getInstance().isTransLanMode() ? ContentUtils.s2t(html) : html;
        // Conversion runs on the raw HTML string, before fromHtml parses it.
        txtContent.setText(Html.fromHtml(text));
    }
}
