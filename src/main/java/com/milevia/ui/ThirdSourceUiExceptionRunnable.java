/*
 * Posted when the third-source chapter download throws UIException and the load was not canceled.
 * Unless the activity is finishing, it hides loading and shows the exception's localized message
 * as a no-content open error.
 */
package com.milevia.ui;

import com.api.exception.UIException;

class ThirdSourceUiExceptionRunnable implements Runnable {
    final LoadBookFromThirdSourceRunnable loader;
    final UIException e;

    ThirdSourceUiExceptionRunnable(LoadBookFromThirdSourceRunnable loader, UIException e) {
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
