package com.wmxx.reads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.milevia.bean.BBTale;
import com.milevia.bean.BBTaleRecord;
import com.ft.core.utils.ACache;
import com.milevia.ui.XFavTaleFragment;
import com.milevia.ui.XWWorksReadActivity;
import com.milevia.ui.X_AuthorTaleListActivity;
import com.milevia.ui.X_SearchResultListActivity;
import com.milevia.ui.X_XWHistoryActivity;
import com.milevia.xw.ui.util.AppSettings;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The tale reader (job 17) and the lists around it (job 18): Bmob table BBTale, ACache, favourites, history. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TaleReadTest {

  private static final String TALES = "[{\"id\":\"t1\",\"title\":\"春日\",\"author\":\"林风\",\"publishDate\":\"2019-03-01\","
      + "\"tagList\":[\"春天\"],\"content\":[{\"type\":0,\"uri\":\"第一段\"},{\"type\":0,\"uri\":\"第二段\"}]},"
      + "{\"id\":\"t2\",\"title\":\"夏夜\",\"author\":\"木子\",\"tagList\":[\"夏天\"],\"content\":[{\"type\":0,\"uri\":\"夜\"}]}]";

  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  private File table;
  private List<String> t1Rows;

  @Before
  public void setUp() throws Exception {
    StandIns.start(tmp.getRoot());
    AppSettings.getInstance().saveTransLanMode(false); // simplified script, as set in Settings
    ACache.get(AppRunner.app()).put("tale_t1", null); // the cache outlives a test
    table = new File(tmp.getRoot(), "bmob/BBTale.json");
    Files.write(table.toPath(), TALES.getBytes(StandardCharsets.UTF_8));
    t1Rows = Arrays.asList("春日", "林风", "2019-03-01", "第一段", "第二段", AppRunner.app().getString(R.string.xw_copyright), "春天");
  }

  @After
  public void tearDown() {
    StandIns.stop();
  }

  /** A history row has no body: the reader fetches it from Bmob by id, and a reopen reads it from the cache. */
  @Test
  public void historyTaleReadFromBmobThenFromCache() throws Exception {
    BBTaleRecord record = new BBTaleRecord();
    record.copyFrom(header());
    Intent intent = XWWorksReadActivity.Instance(AppRunner.app(), record);
    assertEquals(t1Rows, rows(open(intent)));

    assertTrue(table.delete()); // the store no longer answers: offline
    Activity again = open(intent);
    assertEquals(t1Rows, rows(again));
    assertFalse(again.isFinishing());
  }

  /** The favourite toggle and leaving the reader refresh the favourites and history lists live (272, 273). */
  @Test
  public void favouriteAndHistoryFollowTheReader() throws Exception {
    FragmentActivity lists = (FragmentActivity) open(X_XWHistoryActivity.Instance(AppRunner.app()));
    Activity reader = open(XWWorksReadActivity.Instance(AppRunner.app(), header()));
    View fav = reader.findViewById(R.id.btnRight);
    assertFalse(fav.isSelected());
    fav.performClick();
    AppRunner.idle(200);
    assertEquals(Arrays.asList("春日"), titles(lists, true));
    assertEquals(Arrays.asList(), titles(lists, false));

    reader.onBackPressed();
    AppRunner.idle(200);
    assertTrue(reader.isFinishing());
    assertEquals(Arrays.asList("春日"), titles(lists, false));

    // a row of either list opens the reader again, favourite shown; toggling it off (from the history row's
    // record) empties the open favourites list
    ListView favList = list(lists, true);
    favList.performItemClick(favList.getChildAt(0), 0, 0);
    assertEquals(XWWorksReadActivity.class.getName(), shadowOf(AppRunner.app()).getNextStartedActivity().getComponent().getClassName());
    ListView historyList = list(lists, false);
    historyList.performItemClick(historyList.getChildAt(0), 0, 0);
    reader = open(shadowOf(AppRunner.app()).getNextStartedActivity());
    assertEquals(t1Rows, rows(reader));
    fav = reader.findViewById(R.id.btnRight);
    assertTrue(fav.isSelected());
    fav.performClick();
    AppRunner.idle(200);
    assertEquals(Arrays.asList(), titles(lists, true));
  }

  /** A tag opens the tale search over title/author/tags, a result opens the reader; the author opens the author's list. */
  @Test
  public void tagAndAuthorLeadOn() throws Exception {
    Activity reader = open(XWWorksReadActivity.Instance(AppRunner.app(), header()));
    find(reader.findViewById(R.id.main_view), "春天").performClick();
    Intent search = shadowOf(AppRunner.app()).getNextStartedActivity();
    assertEquals(X_SearchResultListActivity.class.getName(), search.getComponent().getClassName());
    assertEquals("春天", search.getStringExtra("searchKey"));
    Activity results = open(search);
    assertEquals(Arrays.asList("春日"), texts(results.findViewById(R.id.recyle_view), R.id.txt_name));

    View row = find(results.findViewById(R.id.recyle_view), "春日");
    while (!(row.getParent() instanceof RecyclerView)) row = (View) row.getParent();
    row.performClick();
    reader = open(shadowOf(AppRunner.app()).getNextStartedActivity());
    assertEquals(t1Rows, rows(reader));

    reader.findViewById(R.id.txt_author).performClick();
    Intent author = shadowOf(AppRunner.app()).getNextStartedActivity();
    assertEquals(X_AuthorTaleListActivity.class.getName(), author.getComponent().getClassName());
    Activity authorList = open(author);
    assertEquals(Arrays.asList("春日"), texts(authorList.findViewById(R.id.recyle_view), R.id.txt_name));
  }

  /** Tale t1 as a favourite row or a channel list holds it: the header without the body. */
  private static BBTale header() {
    BBTale tale = new BBTale();
    tale.id = "t1";
    tale.title = "春日";
    tale.author = "林风";
    tale.publishDate = "2019-03-01";
    tale.tagList.add("春天");
    return tale;
  }

  private static Activity open(Intent intent) throws Exception {
    Activity activity = AppRunner.start(intent);
    AppRunner.idle(1500); // the Bmob answer, then the reader's refresh 400 ms later
    return activity;
  }

  /** The shown texts of the reader's rows, top to bottom. */
  private static List<String> rows(Activity reader) {
    return texts(reader.findViewById(R.id.main_view), 0);
  }

  private static ListView list(FragmentActivity lists, boolean favourites) {
    for (Fragment f : lists.getSupportFragmentManager().getFragments()) {
      if ((f instanceof XFavTaleFragment) == favourites) return (ListView) f.getView().findViewById(R.id.list);
    }
    throw new AssertionError("no list");
  }

  private static List<String> titles(FragmentActivity lists, boolean favourites) {
    ListView list = list(lists, favourites);
    List<String> out = new ArrayList<>();
    for (int i = 0; i < list.getCount(); i++) {
      out.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
    }
    return out;
  }

  /** Texts of shown TextViews under root (of one id, or any with 0), in layout order. */
  private static List<String> texts(View root, int id) {
    List<String> out = new ArrayList<>();
    if (root.getVisibility() != View.VISIBLE) return out;
    if (root instanceof TextView && (id == 0 || root.getId() == id) && ((TextView) root).length() > 0) {
      out.add(((TextView) root).getText().toString());
    }
    if (root instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(texts(((ViewGroup) root).getChildAt(i), id));
    }
    return out;
  }

  private static View find(View root, String text) {
    if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
    if (root instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
        View v = find(((ViewGroup) root).getChildAt(i), text);
        if (v != null) return v;
      }
    }
    return null;
  }
}
