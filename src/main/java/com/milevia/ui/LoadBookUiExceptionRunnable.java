/*
 * Shows a UIException's localized message as a no-content open error after LoadBookRunnable's
 * download fails with it. It first hides loading, and does nothing once the activity is finishing.
 */
package com.milevia.ui;

import com.api.exception.UIException;

class LoadBookUiExceptionRunnable implements Runnable {
    final LoadBookRunnable loader;
    final UIException e;

    LoadBookUiExceptionRunnable(LoadBookRunnable loader, UIException e) {
        this.loader = loader;
        this.e = e;
    }

    @Override
    public void run() {
        if (!loader.activity.isFinishing()) {
            loader.activity.dismissLoading();
            loader.activity.showOpenErrorDialog(
                    XWNovelReadActivity.OpenErrorType.TYPE_NOT_CONTENT,
                    e.getLocalizedMessage());
        }
    }
}
