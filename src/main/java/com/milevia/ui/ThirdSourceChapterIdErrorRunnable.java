/*
 * Posted by LoadBookFromThirdSourceRunnable when no chapter id could be settled. Unless the
 * activity is finishing, it hides the loading indicator and shows the generic no-content
 * open-error dialog.
 */
package com.milevia.ui;

import com.wmxx.reads.R;

class ThirdSourceChapterIdErrorRunnable implements Runnable {
    final LoadBookFromThirdSourceRunnable loader;

    ThirdSourceChapterIdErrorRunnable(LoadBookFromThirdSourceRunnable loader) {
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
