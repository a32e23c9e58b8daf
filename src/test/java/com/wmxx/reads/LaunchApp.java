package com.wmxx.reads;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.view.menu.MenuView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.Deque;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start: {@code mvn -B -q test -Dtest=LaunchApp} (surefire's default includes leave it out of the plain test
 * run). The application and the MAIN/LAUNCHER activity come from AndroidManifest.xml; a permission the app asks for is
 * granted as a person tapping Allow; each activity the app starts is followed, its name printed and a screenshot saved
 * as target/launch/NN-Name.png.
 *
 * <p>Settings (system properties): {@code launch.data} a folder whose {@code bmob/} holds the Bmob stand-in's tables
 * and whose {@code apihost/} the API host stand-in's files (default: the README's example folder {@code example}),
 * copied to target/launch-data for each run;
 * {@code launch.clicks} a comma list of view id names to click, one after another, on the screen shown then
 * ({@code long:id} long-presses, the first item of a list or grid; an id not on the screen is looked up in the dialog
 * shown, then in the shown menu entries; a DrawerLayout's id opens its drawer; {@code back} presses back;
 * {@code text:label} taps the shown view with that text; {@code id=words} types words into a text box;
 * {@code key:NAME} presses a key such as MENU; {@code drag:id:down} or {@code drag:id:up} draws a finger down or up across a view; {@code net:off} / {@code net:on} switches the device's network; {@code wait:S} runs the app's clock S seconds on), e.g. {@code -Dlaunch.clicks=btn_goto_store,text:分类}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchApp {

  private int shot;
  /** The activities shown and not finished, the last on top: Back returns to the one below. */
  private final Deque<Activity> shown = new ArrayDeque<>();
  /** The device's network as it was before a net:off (active, wifi, mobile). */
  private NetworkInfo[] network;

  @Test
  public void launch() throws Exception {
    File data = new File("target/launch-data");
    copy(new File(System.getProperty("launch.data", "example")).toPath(), data.toPath());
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
      } else if (click.startsWith("key:")) { // a hardware key pressed and let go, e.g. key:MENU
        int code = KeyEvent.keyCodeFromString("KEYCODE_" + click.substring(4));
        current.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
        current.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
        next = AppRunner.waitForStarted(current, 3000);
      } else if (click.startsWith("drag:")) { // a finger drawn down (pulls down) or up (scrolls on) across a view
        String[] drag = click.split(":");
        View v = current.findViewById(current.getResources().getIdentifier(drag[1], "id", current.getPackageName()));
        assertNotNull("no view " + drag[1], v);
        boolean down = drag[2].equals("down");
        long t = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f, y = down ? 10 : v.getHeight() - 10, dy = down ? 100 : -100;
        for (int i = 0; i <= 6; i++) {
          v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, i == 0 ? MotionEvent.ACTION_DOWN
              : i == 6 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, x, y + i * dy, 0));
        }
        next = AppRunner.waitForStarted(current, 3000);
      } else if (click.startsWith("net:")) { // the device's network switched off or on; its broadcast tells the app
        ConnectivityManager cm = (ConnectivityManager) current.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (network == null) network = new NetworkInfo[] {cm.getActiveNetworkInfo(),
            cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI), cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)};
        boolean on = click.equals("net:on");
        NetworkInfo none = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
            ConnectivityManager.TYPE_MOBILE, 0, false, NetworkInfo.State.DISCONNECTED);
        shadowOf(cm).setActiveNetworkInfo(on ? network[0] : null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, on ? network[1] : none);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, on ? network[2] : none);
        current.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        next = AppRunner.waitForStarted(current, 2000);
      } else if (click.equals("back")) { // a dialog shown takes it first
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) dialog.onBackPressed(); else current.onBackPressed();
        next = AppRunner.waitForStarted(current, 2000);
      } else if (click.startsWith("text:") || click.contains("=")) {
        if (click.startsWith("text:")) {
          Dialog dialog = ShadowDialog.getLatestDialog(); // a dialog shown over the screen first
          assertTrue("no shown text " + click, dialog != null && dialog.isShowing()
              && tap(dialog.getWindow().getDecorView(), click.substring(5))
              || tap(current.getWindow().getDecorView(), click.substring(5)));
        }
        else ((TextView) current.findViewById(current.getResources().getIdentifier(
            click.substring(0, click.indexOf('=')), "id", current.getPackageName()))).setText(click.substring(click.indexOf('=') + 1));
        next = AppRunner.waitForStarted(current, 3000);
      } else {
        String name = click.startsWith("long:") ? click.substring(5) : click;
        int id = current.getResources().getIdentifier(name, "id", current.getPackageName());
        View v = current.findViewById(id);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (v == null && dialog != null && dialog.isShowing()) v = dialog.findViewById(id);
        if (v == null) v = menuEntry(current.getWindow().getDecorView(), id);
        assertNotNull("no view " + name + " on " + current.getClass().getSimpleName(), v);
        if (v instanceof DrawerLayout) ((DrawerLayout) v).openDrawer(GravityCompat.START, false);
        else if (click.startsWith("long:") && v instanceof AdapterView) {
          AdapterView<?> list = (AdapterView<?>) v; // a long press on its first item
          list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        } else if (click.startsWith("long:")) v.performLongClick(); else v.performClick();
        next = AppRunner.waitForStarted(current, 3000);
      }
      System.out.println("clicked " + click);
      if (next != null) InstrumentationRegistry.getInstrumentation().callActivityOnPause(current);
      while (next == null && current.isFinishing() && shown.size() > 1) {
        shown.pop();
        current = shown.peek();
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(current);
      }
      current = next != null ? follow(next) : show(current);
    }
    StandIns.stop();
  }

  /** The shown entry of a menu (the drawer's) whose item has this id, or null. */
  private static View menuEntry(View v, int id) {
    if (v instanceof MenuView.ItemView && ((MenuView.ItemView) v).getItemData() != null
        && ((MenuView.ItemView) v).getItemData().getItemId() == id) return v;
    for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
      View found = menuEntry(((ViewGroup) v).getChildAt(i), id);
      if (found != null) return found;
    }
    return null;
  }

  /** Taps the first shown view with the label as its text, as a finger does: its row, tile or tab takes the tap. */
  private static boolean tap(View v, String label) {
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        if (tap(((ViewGroup) v).getChildAt(i), label)) return true;
      }
      return false;
    }
    if (!v.isShown() || !(v instanceof TextView) || !label.equals(((TextView) v).getText().toString())) return false;
    View target = v;
    while (!target.isClickable() && target.getParent() instanceof View) {
      if (target.getParent() instanceof AdapterView) {
        AdapterView<?> list = (AdapterView<?>) target.getParent();
        int pos = list.getPositionForView(target);
        return list.performItemClick(target, pos, list.getItemIdAtPosition(pos));
      }
      target = (View) target.getParent();
    }
    return target.performClick();
  }

  /** Replaces the run's data folder with a copy of the given one (none: empty tables), so a run leaves it as it was. */
  private static void copy(Path from, Path to) throws IOException {
    if (Files.exists(to)) {
      try (Stream<Path> old = Files.walk(to)) {
        old.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
      }
    }
    Files.createDirectories(to);
    if (!Files.isDirectory(from)) return;
    try (Stream<Path> files = Files.walk(from)) {
      for (Path p : (Iterable<Path>) files::iterator) {
        if (!p.equals(from)) Files.copy(p, to.resolve(from.relativize(p).toString()));
      }
    }
  }

  /** Starts an activity and every one it goes on to start, showing each; returns the last. */
  private Activity follow(Intent intent) throws Exception {
    Activity activity = show(AppRunner.start(intent));
    Intent next;
    while ((next = AppRunner.waitForStarted(activity, 5000)) != null) {
      InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
      activity = show(AppRunner.start(next));
    }
    return activity;
  }

  private Activity show(Activity activity) throws Exception {
    if (shown.peek() != activity) shown.push(activity);
    AppRunner.idle(500);
    File png = new File(String.format("target/launch/%02d-%s.png", ++shot, activity.getClass().getSimpleName()));
    AppRunner.screenshot(activity, png);
    Dialog dialog = ShadowDialog.getLatestDialog();
    if (dialog != null && dialog.isShowing() && (dialog.getOwnerActivity() == null || dialog.getOwnerActivity() == activity)) {
      AppRunner.screenshot(dialog.getWindow().getDecorView(), new File(png.getPath().replace(".png", "-dialog.png")));
    }
    System.out.println("shown: " + activity.getClass().getName() + " title=" + activity.getTitle() + " screenshot=" + png
        + (ShadowToast.getLatestToast() != null ? " toast=" + ShadowToast.getTextOfLatestToast() : ""));
    ShadowToast.reset();
    return activity;
  }
}
