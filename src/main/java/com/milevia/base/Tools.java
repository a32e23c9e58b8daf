package com.milevia.base;

import android.app.Activity;
import android.view.WindowManager;

/**
 * Window helpers of the reader: full screen and brightness.
 */
public class Tools {

  /**
   * Called before setContentView. Without the status bar the window goes full screen.
   */
  public static void setFullScreen(Activity activity, boolean showStatusBar) {
    if (showStatusBar) {
      activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    } else {
      activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
  }

  /**
   * percent is 0..100, the same scale as XWNovelReadActivity.setBrightness.
   */
  public static void setBrightness(Activity activity, int percent) {
    WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
    lp.screenBrightness = Math.max(1, Math.min(100, percent)) / 100f;
    activity.getWindow().setAttributes(lp);
  }

  public static void setBrightnessAuto(Activity activity) {
    WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
    lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
    activity.getWindow().setAttributes(lp);
  }
}
