package com.milevia.ui;

import com.milevia.bean.BBTale;

import java.util.List;

/**
 * 美文收藏：本地收藏的美文；272 消息（收藏状态变化）时刷新
 */
public class XFavTaleFragment extends XHistoryFragment {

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
        startActivity(XWWorksReadActivity.Instance(getContext(), (BBTale) item));
    }
}
