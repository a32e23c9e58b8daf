/*
 * Settings screen whose switches start from the stored values and write changes back immediately:
 * traditional-script mode, a notification shortcut, and night mode, which also switches the
 * reading theme. Clearing the cache deletes files on a background thread, then clears Fresco's
 * image caches and reports back on the UI thread. The version label is filled last.
 */
package com.milevia.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.api.utils.FileHelper;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.ft.core.XMessage;
import com.ft.core.activity.BaseAppCompatActivity;
import com.ft.core.utils.AndroidUtils;
import com.milevia.PathUtil;
import com.milevia.xw.ui.util.AppSettings;
import com.milevia.xw.ui.util.ToastUtil;
import com.milevia.xw.ui.view.readmenu.ReadThemeName;
import com.wmxx.reads.R;

import java.io.File;

import xiaofei.library.hermeseventbus.HermesEventBus;

/**
 * 设置：繁简体、通知栏快捷入口、夜间模式、清理缓存、版本
 */
public class SettingsActivity extends BaseAppCompatActivity {

    /**
     * Same flags as the app's other screens: a non-activity context may start it, and an existing
     * instance is brought forward with the activities above it finished.
     */
    public static Intent Instance(Context context) {
        Intent it = new Intent(context, SettingsActivity.class);
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return it;
    }

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        setContentView(R.layout.xw_settings_act);
        initToolbar(getString(R.string.read_menu_setting));
        final AppSettings settings = AppSettings.getInstance();
        CompoundButton swTrans = findViewById(R.id.sw_trans_lan);
        // Set before the listener is attached, so restoring the stored state does not fire a save
        // or an event.
        swTrans.setChecked(settings.isTransLanMode());
        swTrans.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                settings.saveTransLanMode(checked);
                // 书架按所选字体重新显示
                HermesEventBus.getDefault().post(XMessage.obtain(270));
            }
        });
        CompoundButton swNotify = findViewById(R.id.sw_notification);
        swNotify.setChecked(settings.isShowAppInNotifaction());
        swNotify.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                // The setting is saved first, then the notification is added or removed to match.
                settings.setShowAppInNotifaction(checked);
                if (checked) {
                    AndroidUtils.addNotification(SettingsActivity.this);
                } else {
                    AndroidUtils.removeNotifaction(SettingsActivity.this);
                }
            }
        });
        CompoundButton swNight = findViewById(R.id.sw_night_mode);
        swNight.setChecked(XApp.getInstance().isNightMode());
        swNight.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                // 与首页夜间按钮相同：阅读主题随之切换
                XApp.getInstance().setNightMode(checked);
                // Night maps to the NIGHT reading theme and day to CLASSIC. Leaving night mode
                // here always returns to CLASSIC, whatever style was chosen before.
                XApp.getInstance().getAppSetting().setReadStyle(checked ? ReadThemeName.NIGHT : ReadThemeName.CLASSIC);
                // Called after both setters, so it runs with the new night mode and style already
                // in place.
                XApp.getInstance().getAppSetting().flush();
                // The system does not call resumeTarget's onResume here; it is invoked by hand
                // right after the change and skipped when resumeTarget is null.
                if (resumeTarget != null) {
                    resumeTarget.onResume();
                }
            }
        });
        findViewById(R.id.btn_clear_cache).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The loading indicator stays up until the UI-thread step below, which runs after
                // the file deletion.
                showLoading();
                runOnBackgroundThread(new Runnable() {
                    @Override
                    public void run() {
                        // listFiles returns null when the path is missing or is not a directory,
                        // hence the check. Each entry is removed with deleteDir, but the cache
                        // folder itself is kept.
                        File[] books = new File(PathUtil.CACHE_PATH).listFiles();
                        if (books != null) {
                            for (File f : books) {
                                FileHelper.deleteDir(f);
                            }
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Runs on the UI thread after the files are gone. Any exception is
                                // only logged, so the indicator is still dismissed and the toast
                                // still shown.
                                try {
                                    Fresco.getImagePipeline().clearCaches();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                dismissLoading();
                                ToastUtil.showToast(getString(R.string.xw_hint_clear_cache_success));
                            }
                        });
                    }
                });
            }
        });
        ((TextView) findViewById(R.id.txt_version)).setText("V" + XApp.getInstance().getLocalVersionName());
    }
}
