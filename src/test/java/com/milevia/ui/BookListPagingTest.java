package com.milevia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.api.bb.BBNovel;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.wmxx.reads.R;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import space.sye.z.library.RefreshRecyclerView;

/**
 * A book list screen pages through a table: each time its last row shows it loads the next page
 * (skipping the rows shown) until a short page, and a tapped row opens the book drawn in it.
 */
@RunWith(RobolectricTestRunner.class)
public class BookListPagingTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void loadsPagesWhenLastRowShowsAndOpensTappedBook() throws Exception {
    JSONArray rows = new JSONArray();
    Set<String> titles = new HashSet<>();
    for (int i = 0; i < 25; i++) {
      titles.add("Book " + i);
      rows.put(new JSONObject().put("objectId", "o" + i).put("id", "b" + i).put("title", "Book " + i)
          .put("author", "A" + i));
    }
    File dir = tmp.newFolder("bmob");
    Files.write(new File(dir, "WMNewest.json").toPath(), rows.toString().getBytes(StandardCharsets.UTF_8));
    System.setProperty("bmob.data.dir", dir.getPath());
    try {
      // XApp.onCreate started Fresco through PictureFrescoSupport.
      assertTrue(Fresco.hasBeenInitialized());
      X_BookListActivity activity = Robolectric.buildActivity(X_BookListActivity.class,
          X_BookListActivity.Instance(RuntimeEnvironment.getApplication(), "WMNewest", "List", "title", null)).setup().get();
      RecyclerView list = ((RefreshRecyclerView) activity.findViewById(R.id.recyle_view)).real();
      int[] expected = {10, 20, 25, 25};
      for (int count : expected) {
        long end = System.currentTimeMillis() + 10000;
        while (list.getAdapter().getItemCount() < count && System.currentTimeMillis() < end) {
          idle(100);
        }
        idle(500);
        assertEquals(count, list.getAdapter().getItemCount());
        // The last row shows, and shows again before the page arrives: the next page loads once.
        list.scrollBy(0, 100000);
        list.scrollBy(0, -1);
        list.scrollBy(0, 1);
      }
      assertEquals(25, titles(list, 25).size());

      RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(24);
      String shown = ((TextView) row.itemView.findViewById(R.id.txt_name)).getText().toString();
      row.itemView.performClick();
      Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
      assertNotNull(started);
      assertEquals(XWNovelDetailActivity.class.getName(), started.getComponent().getClassName());
      assertEquals(shown, ((BBNovel) started.getSerializableExtra("book_data")).title);

      // A pull-down after the pages brings the first page back, not the rows past the shown ones.
      list.scrollToPosition(0);
      idle(200);
      // A pull-down ends in SwipeRefreshLayout's listener (its spinner's animation, which calls it, needs a frame clock).
      Field pulled = SwipeRefreshLayout.class.getDeclaredField("mListener");
      pulled.setAccessible(true);
      ((SwipeRefreshLayout.OnRefreshListener) pulled.get(activity.findViewById(R.id.recyle_view))).onRefresh();
      idle(1500);
      assertEquals(10, list.getAdapter().getItemCount());
      // The screen orders by title: the first page is the first ten titles in that order.
      assertEquals(new HashSet<>(new TreeSet<>(titles).headSet("Book 18")), titles(list, 10));
    } finally {
      System.clearProperty("bmob.data.dir");
    }
  }

  /** The titles drawn in the first n rows. */
  private static Set<String> titles(RecyclerView list, int n) throws InterruptedException {
    Set<String> titles = new HashSet<>();
    for (int i = 0; i < n; i++) {
      list.scrollToPosition(i);
      idle(50);
      RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
      titles.add(((TextView) holder.itemView.findViewById(R.id.txt_name)).getText().toString());
    }
    return titles;
  }

  /** Runs the paused main looper while the table store's thread works. */
  private static void idle(long millis) throws InterruptedException {
    long end = System.currentTimeMillis() + millis;
    do {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
      Thread.sleep(20);
    } while (System.currentTimeMillis() < end);
  }
}
