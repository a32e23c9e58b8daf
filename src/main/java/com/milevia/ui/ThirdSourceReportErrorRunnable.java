/*
 * Handles a chapter-content sync failure from the third-source loader by opening the report dialog
 * for the passed info. The info is passed in because that loader updates its own info, not the
 * activity's readingBookInfo.
 */
package com.milevia.ui;

import com.milevia.base.model.ReadBookInfo;

class ThirdSourceReportErrorRunnable implements Runnable {
    final LoadBookFromThirdSourceRunnable loader;
    final ReadBookInfo info;

    ThirdSourceReportErrorRunnable(LoadBookFromThirdSourceRunnable loader, ReadBookInfo info) {
        this.loader = loader;
        this.info = info;
    }

    @Override
    public void run() {
        {
            if (!loader.activity.isFinishing()) {
                loader.activity.dismissLoading();
                loader.activity.showReportChapterContentErrorDialog(info);
            }
        }
    }
}
