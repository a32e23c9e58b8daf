/*
 * Writes the given novel record back to the cache DB on the background thread, then posts an
 * XMessage on the default EventBus with what 271, obj set to the loader's book id and arg1 0.
 */
package com.milevia.ui;

import com.api.bb.BBNovel;
import com.ft.core.XMessage;

import org.greenrobot.eventbus.EventBus;

class SyncCacheBookRunnable implements Runnable {
    final LoadBookRunnable loader;
    final BBNovel novel;

    SyncCacheBookRunnable(LoadBookRunnable loader, BBNovel novel) {
        this.loader = loader;
        this.novel = novel;
    }

    @Override
    public void run() {
        XApp.getInstance().getDBHelper().syncCacheBook(novel);
        // The message is built and posted only after syncCacheBook returns, so subscribers are
        // notified after the save.
        XMessage message = XMessage.obtain();
        message.what = 271;
        message.obj = loader.info.getId();
        message.arg1 = 0;
        EventBus.getDefault().post(message);
    }
}
