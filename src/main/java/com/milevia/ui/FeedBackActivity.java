/*
 * Feedback screen backed by a Bmob FeedBack table. Each row is tagged with this installation's id,
 * and the list only queries rows carrying that id. onCreate builds the list and send button, then
 * loads rows. A successful send clears the input and reloads, so the new message appears at the
 * top.
 */
package com.milevia.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.api.bb.DeviceType;
import com.ft.core.activity.BaseAppCompatActivity;
import com.milevia.xw.ui.util.ToastUtil;
import com.wmxx.reads.R;

import java.util.ArrayList;
import java.util.List;

import cn.bmob.v3.BmobInstallation;
import cn.bmob.v3.BmobObject;
import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.SaveListener;

/**
 * 意见反馈：发送反馈（带设备信息），并列出本机的反馈与回复
 */
public class FeedBackActivity extends BaseAppCompatActivity {

    /**
     * Bmob 表 FeedBack 的一行
     */
    public static class FeedBack extends BmobObject {
        /**
         * The public fields are stored as the row's columns. This screen never sets reply; it only
         * shows it.
         */
        public String content;
        public String reply;
        public String installationId;
        public String device;
        public String version;
    }

    /**
     * NEW_TASK lets a non-activity context start this screen. CLEAR_TOP reuses an instance already
     * in the task and finishes the activities above it.
     */
    public static Intent Instance(Context context) {
        Intent it = new Intent(context, FeedBackActivity.class);
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return it;
    }

    /**
     * Read once per activity instance and used both to filter the query and to tag new rows.
     */
    private final String installationId = new BmobInstallation().getInstallationId();
    private ArrayAdapter<String> mAdapter;
    private EditText edtContent;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        setContentView(R.layout.xw_feedback_act);
        initToolbar(getString(R.string.ft_title_left_item_feedback));
        mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        ((ListView) findViewById(R.id.list)).setAdapter(mAdapter);
        edtContent = findViewById(R.id.edt_feedback);
        findViewById(R.id.btn_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doSend();
            }
        });
        loadFeedBacks();
    }

    private void loadFeedBacks() {
        BmobQuery<FeedBack> query = new BmobQuery<FeedBack>();
        // Results are newest first and capped at 50 rows, so older feedback beyond that is not
        // listed.
        query.addWhereEqualTo("installationId", installationId);
        query.order("-createdAt");
        query.setLimit(50);
        query.findObjects(new FindListener<FeedBack>() {
            @Override
            public void done(List<FeedBack> list, BmobException e) {
                // On an error, a null list or a closing screen, the entries already shown stay as
                // they are.
                if (isFinishing() || e != null || list == null) {
                    return;
                }
                // Cleared before refilling, so a reload after sending does not duplicate rows.
                mAdapter.clear();
                for (FeedBack fb : list) {
                    // A null or empty reply shows the no-reply placeholder instead.
                    mAdapter.add(getString(R.string.xw_feedback_item, fb.content,
                            TextUtils.isEmpty(fb.reply) ? getString(R.string.xw_feedback_no_reply) : fb.reply));
                }
            }
        });
    }

    private void doSend() {
        String content = edtContent.getText().toString().trim();
        // Input that is empty after trimming, such as only spaces, is ignored without any message.
        if (TextUtils.isEmpty(content)) {
            return;
        }
        FeedBack fb = new FeedBack();
        fb.content = content;
        fb.installationId = installationId;
        fb.device = DeviceType.Instance().toString();
        fb.version = XApp.getInstance().getLocalVersionName();
        // The loading indicator is dismissed in both outcomes of the save callback.
        showLoading();
        fb.save(new SaveListener<String>() {
            @Override
            public void done(String objectId, BmobException e) {
                dismissLoading();
                if (e == null) {
                    edtContent.setText("");
                    ToastUtil.showToast(getString(R.string.xw_hint_feedback_sent));
                    // The saved row is fetched back with the others rather than added to the list
                    // locally.
                    loadFeedBacks();
                } else {
                    ToastUtil.showToast(getString(R.string.txt_server_error));
                }
            }
        });
    }
}
