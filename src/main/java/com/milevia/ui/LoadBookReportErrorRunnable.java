/*
 * Handles a chapter-content sync failure from LoadBookRunnable. Unless the activity is finishing,
 * it hides loading and opens the report-content-error dialog for the activity's current
 * readingBookInfo.
 */
package com.milevia.ui;

class LoadBookReportErrorRunnable implements Runnable {
    final LoadBookRunnable loader;

    LoadBookReportErrorRunnable(LoadBookRunnable loader) {
        this.loader = loader;
    }

    @Override
    public void run() {
        {
            if (!loader.activity.isFinishing()) {
                loader.activity.dismissLoading();
                loader.activity.showReportChapterContentErrorDialog(loader.activity.readingBookInfo);
            }
        }
    }
}
