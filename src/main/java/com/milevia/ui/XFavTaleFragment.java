/*
 * Reuses the history list to show favourite tales from the local database. Its reload set is only
 * 272. A 272 message with arg1 0 removes the matching tale in place. Every other message goes to
 * the base handler, which reloads only for 272.
 */
package com.milevia.ui;

import android.view.View;

import com.ft.core.XMessage;
import com.milevia.bean.BBTale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.Iterator;
import java.util.List;

/**
 * 美文收藏：本地收藏的美文；272 消息（收藏状态变化）时刷新，取消收藏（arg1 为 0）时从列表去掉该美文
 */
public class XFavTaleFragment extends XHistoryFragment {

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(XMessage msg) {
        if (msg.what != 272 || msg.arg1 != 0) {
            super.handleMessage(msg);
            return;
        }
        // 取消收藏的消息可能先于删除发出，故不重读数据库
        for (Iterator<Object> it = mItems.iterator(); it.hasNext(); ) {
            // Matches by id against msg.obj, so every listed tale with that id is removed. An id
            // that is not listed changes nothing.
            if (((BBTale) it.next()).id.equals(msg.obj)) {
                it.remove();
            }
        }
        mAdapter.notifyDataSetChanged();
        mEmptyView.setVisibility(mItems.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    protected boolean isReloadMessage(int what) {
        return what == 272;
    }

    @Override
    protected List<?> loadItems() throws Exception {
        return XApp.getInstance().getDBHelper().getFavTaleDao().queryForAll();
    }

    @Override
    protected void onItemClicked(Object item) {
        // Every item here comes from the favourite tale table, hence the cast to BBTale.
        startActivity(XWWorksReadActivity.Instance(getContext(), (BBTale) item));
    }
}
