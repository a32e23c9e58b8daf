package com.wmxx.reads;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start: {@code mvn -B -q test -Dtest=LaunchApp} (surefire's default includes leave it out of the plain test
 * run). The application and the MAIN/LAUNCHER activity come from AndroidManifest.xml; a permission the app asks for is
 * granted as a person tapping Allow; each activity the app starts is followed, its name printed and a screenshot saved
 * as target/launch/NN-Name.png.
 *
 * <p>Settings (system properties): {@code launch.data} a folder whose {@code bmob/} holds the Bmob stand-in's tables
 * and whose {@code apihost/} the API host stand-in's files (default target/launch-data, empty tables);
 * {@code launch.clicks} a comma list of view id names to click, one after another, on the screen shown then
 * ({@code long:id} long-presses, the first item of a list or grid; an id not on the screen is looked up in the dialog
 * shown; {@code back} presses back; {@code wait:S} runs the app's clock S seconds on), e.g. {@code -Dlaunch.clicks=btn_goto_store}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchApp {

  private int shot;

  @Test
  public void launch() throws Exception {
    File data = new File(System.getProperty("launch.data", "target/launch-data"));
    StandIns.start(data);
    AppRunner.hostServices();
    Intent intent = AppRunner.app().getPackageManager().getLaunchIntentForPackage(AppRunner.app().getPackageName());
    assertNotNull("no MAIN/LAUNCHER activity in the manifest", intent);
    Activity current = follow(intent);
    String clicks = System.getProperty("launch.clicks", "");
    for (String click : clicks.split(",")) {
      if (click.trim().isEmpty()) continue;
      Intent next;
      if (click.startsWith("wait:")) { // lets the app's clock run on, e.g. to its timed syncs
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.parseLong(click.substring(5))));
        next = AppRunner.waitForStarted(current, 2000);
      } else if (click.equals("back")) {
        current.onBackPressed();
        next = AppRunner.waitForStarted(current, 2000);
      } else {
        String name = click.startsWith("long:") ? click.substring(5) : click;
        int id = current.getResources().getIdentifier(name, "id", current.getPackageName());
        View v = current.findViewById(id);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (v == null && dialog != null && dialog.isShowing()) v = dialog.findViewById(id);
        assertNotNull("no view " + name + " on " + current.getClass().getSimpleName(), v);
        if (click.startsWith("long:") && v instanceof AdapterView) {
          AdapterView<?> list = (AdapterView<?>) v; // a long press on its first item
          list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        } else if (click.startsWith("long:")) v.performLongClick(); else v.performClick();
        next = AppRunner.waitForStarted(current, 3000);
      }
      System.out.println("clicked " + click);
      current = next != null ? follow(next) : show(current);
    }
    StandIns.stop();
  }

  /** Starts an activity and every one it goes on to start, showing each; returns the last. */
  private Activity follow(Intent intent) throws Exception {
    Activity activity = show(AppRunner.start(intent));
    Intent next;
    while ((next = AppRunner.waitForStarted(activity, 5000)) != null) {
      activity = show(AppRunner.start(next));
    }
    return activity;
  }

  private Activity show(Activity activity) throws Exception {
    AppRunner.idle(500);
    File png = new File(String.format("target/launch/%02d-%s.png", ++shot, activity.getClass().getSimpleName()));
    AppRunner.screenshot(activity, png);
    Dialog dialog = ShadowDialog.getLatestDialog();
    if (dialog != null && dialog.isShowing() && (dialog.getOwnerActivity() == null || dialog.getOwnerActivity() == activity)) {
      AppRunner.screenshot(dialog.getWindow().getDecorView(), new File(png.getPath().replace(".png", "-dialog.png")));
    }
    System.out.println("shown: " + activity.getClass().getName() + " title=" + activity.getTitle() + " screenshot=" + png);
    return activity;
  }
}
