/*
 * Runs on the UI thread after LoadBookRunnable ends up with no chapter id to open. Unless the
 * activity is finishing, it hides the loading indicator and shows a no-content open-error dialog
 * with the generic chapter-content error text.
 */
package com.milevia.ui;

import com.wmxx.reads.R;

class LoadBookChapterIdErrorRunnable implements Runnable {
    final LoadBookRunnable loader;

    LoadBookChapterIdErrorRunnable(LoadBookRunnable loader) {
        this.loader = loader;
    }

    @Override
    public void run() {
        if (loader.activity.isFinishing()) {
            return;
        }
        loader.activity.dismissLoading();
        loader.activity.showOpenErrorDialog(
                XWNovelReadActivity.OpenErrorType.TYPE_NOT_CONTENT,
                loader.activity.getResources().getString(R.string.ft_hint_get_chapter_content_err));
    }
}
