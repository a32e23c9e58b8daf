/*
 * Posted by LoadBookRunnable when the directory is missing or has no non-volume chapters. Unless
 * the activity is finishing, it hides the loading indicator and shows the generic no-content
 * open-error dialog.
 */
package com.milevia.ui;

import com.wmxx.reads.R;

class LoadBookDirectoryErrorRunnable implements Runnable {
    final LoadBookRunnable loader;

    LoadBookDirectoryErrorRunnable(LoadBookRunnable loader) {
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
