package com.wmxx.reads;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Arrays;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * Does the host's part for the launcher and the job tests: runs the paused main looper while the app's background
 * threads work, grants a runtime permission the app asks for (a person tapping Allow), follows the activities the app
 * starts, and draws a screen into a PNG.
 */
public final class AppRunner {

  private static Object lastGranted;

  private AppRunner() {}

  public static Application app() {
    return RuntimeEnvironment.getApplication();
  }

  /**
   * Creates each service of the manifest and hands its binder to later bindService calls, as the system does when
   * the app binds to it (Robolectric alone connects with a null binder). The intent carries the class name as its
   * action, which is the explicit form the app binds with.
   */
  @SuppressWarnings("unchecked")
  public static void hostServices() throws Exception {
    PackageInfo info = app().getPackageManager().getPackageInfo(app().getPackageName(), PackageManager.GET_SERVICES);
    if (info.services == null) return;
    for (ServiceInfo si : info.services) {
      Intent intent = new Intent(si.name).setClassName(app(), si.name);
      Service service = Robolectric.buildService((Class<? extends Service>) Class.forName(si.name), intent).create().get();
      shadowOf(app()).setComponentNameAndServiceForBindService(intent.getComponent(), service.onBind(intent));
    }
  }

  /** Starts the activity of an intent the app started (or the launcher intent) and runs it to resumed. */
  @SuppressWarnings("unchecked")
  public static Activity start(Intent intent) throws ClassNotFoundException {
    Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
    return Robolectric.buildActivity(cls, intent).setup().get();
  }

  /** Runs the main looper for about {@code millis} of real time, so background work can post back. */
  public static void idle(long millis) {
    long end = System.currentTimeMillis() + millis;
    do {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return;
      }
    } while (System.currentTimeMillis() < end);
  }

  /** Grants what the activity last asked for and hands the result back to it, as the system dialog does. */
  public static boolean grantAsked(Activity activity) {
    ShadowActivity.PermissionsRequest req = shadowOf(activity).getLastRequestedPermission();
    if (req == null || req == lastGranted) return false;
    lastGranted = req;
    shadowOf(app()).grantPermissions(req.requestedPermissions);
    int[] results = new int[req.requestedPermissions.length];
    Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
    activity.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, results);
    return true;
  }

  /** Runs the looper until the app starts another activity (granting permissions it asks for), or null after the timeout. */
  public static Intent waitForStarted(Activity activity, long timeoutMillis) {
    long end = System.currentTimeMillis() + timeoutMillis;
    while (System.currentTimeMillis() < end) {
      grantAsked(activity);
      Intent next = shadowOf(app()).getNextStartedActivity();
      if (next != null && next.getComponent() != null) return next;
      idle(100);
    }
    return null;
  }

  /** Draws the window twice, a second apart (Fresco fades images in), and writes it as a PNG. */
  public static void screenshot(Activity activity, File png) throws Exception {
    screenshot(activity.getWindow().getDecorView(), png);
  }

  /** The same for one window's root view, e.g. a dialog's. */
  public static void screenshot(View root, File png) throws Exception {
    draw(root);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    Bitmap bitmap = draw(root);
    png.getParentFile().mkdirs();
    try (OutputStream out = new FileOutputStream(png)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
  }

  private static Bitmap draw(View root) {
    int w = root.getWidth() > 0 ? root.getWidth() : 720;
    int h = root.getHeight() > 0 ? root.getHeight() : 1280;
    Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    return bitmap;
  }
}
