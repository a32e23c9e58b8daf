/*
 * Posted by LoadBookRunnable when the chapter download throws FileNotFoundException and the load
 * was not canceled. Unless the activity is finishing, it hides loading and shows the generic
 * no-content open-error dialog.
 */
package com.milevia.ui;

import com.wmxx.reads.R;

class LoadBookFileNotFoundRunnable implements Runnable {
    final LoadBookRunnable loader;

    LoadBookFileNotFoundRunnable(LoadBookRunnable loader) {
        this.loader = loader;
    }

    @Override
    public void run() {
        if (!loader.activity.isFinishing()) {
            loader.activity.dismissLoading();
            loader.activity.showOpenErrorDialog(
                    XWNovelReadActivity.OpenErrorType.TYPE_NOT_CONTENT,
                    loader.activity.getResources().getString(R.string.ft_hint_get_chapter_content_err));
        }
    }
}
