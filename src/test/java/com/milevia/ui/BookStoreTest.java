package com.milevia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.api.bb.BBNovel;
import com.google.gson.Gson;
import com.milevia.store.Tab1RankFragment;
import com.milevia.store.Tab1TJFragment;
import com.milevia.xw.ui.util.AppSettings;
import com.wmxx.reads.AppRunner;
import com.wmxx.reads.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import space.sye.z.library.RefreshRecyclerView;

/**
 * The store's tabs, its category and rank lists, and search, on tables the test writes into the Bmob stand-in's
 * folder; each list is checked by the titles its rows show.
 */
@RunWith(RobolectricTestRunner.class)
public class BookStoreTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  private File dir;

  @Before
  public void setUp() throws Exception {
    dir = tmp.newFolder("bmob");
    System.setProperty("bmob.data.dir", dir.getPath());
    AppSettings.getInstance().saveTransLanMode(false);
  }

  @After
  public void tearDown() {
    System.clearProperty("bmob.data.dir");
  }

  @Test
  public void storeTabsCategoryAndRankListsShowTheirRows() throws Exception {
    JSONArray newest = new JSONArray();
    for (int i = 10; i < 21; i++) newest.put(row("new" + i).put("updateDate", "2019-06-" + i));
    table("WMNewest", newest);
    table("WMBoy", new JSONArray().put(row("boy1")).put(row("boy2")));
    table("WMGirl", new JSONArray().put(row("girl1")));
    write("WMBL", "[{\"title\":");
    // Type-aware equality: an int filter leaves out the same digits stored as text.
    table("SQ_RankBook", new JSONArray().put(row("hot1").put("order", 1)).put(row("hot2").put("order", 1))
        .put(row("potential").put("order", 2)).put(row("textOrder").put("order", "1")));
    table("D1DBook", new JSONArray().put(row("fantasy1").put("categoryId", 0)).put(row("fantasy2").put("categoryId", 0))
        .put(row("textId").put("categoryId", "0")).put(row("magic").put("categoryId", 1)));

    Activity store = AppRunner.start(X_BookStoreActivity.Instance(AppRunner.app()));
    AppRunner.idle(1500);
    List<Fragment> pages = ((X_BookStoreActivity) store).getSupportFragmentManager().getFragments();
    Fragment tj = find(pages, Tab1TJFragment.class);
    List<String> newestShown = titles(list(find(tj.getChildFragmentManager().getFragments(), "WMNewest")));
    assertEquals(11, newestShown.size());
    assertEquals(Arrays.asList("boy1", "boy2"), titles(list(find(tj.getChildFragmentManager().getFragments(), "WMBoy"))));
    assertEquals(Arrays.asList("girl1"), titles(list(find(tj.getChildFragmentManager().getFragments(), "WMGirl"))));

    // The store answers an error: the error view, then a retry once the table reads well.
    View bl = find(tj.getChildFragmentManager().getFragments(), "WMBL").getView();
    assertEquals(View.VISIBLE, bl.findViewById(R.id.networkTips).getVisibility());
    table("WMBL", new JSONArray().put(row("bl1")));
    bl.findViewById(R.id.btn_core_retry).performClick();
    AppRunner.idle(500);
    assertEquals(View.GONE, bl.findViewById(R.id.networkTips).getVisibility());
    assertEquals(Arrays.asList("bl1"), titles(((RefreshRecyclerView) bl.findViewById(R.id.recyclerView)).real()));

    // 更新榜 (精选): newest first, 10 a page, so the oldest waits for the next page.
    store.findViewById(R.id.txt_rank1).performClick();
    List<String> updated = titles(openedList());
    assertEquals(10, updated.size());
    assertTrue(!updated.contains("new10"));

    // 热搜榜 (排行): the rows of order 1.
    find(pages, Tab1RankFragment.class).getView().findViewById(R.id.v_rank_top2).performClick();
    assertEquals(Arrays.asList("hot1", "hot2"), titles(openedList()));

    // 分类: the first category tile lists its Du1Du category id.
    RecyclerView categories = list(find(pages, WMCategoryFragment.class));
    RecyclerView.ViewHolder tile = categories.findViewHolderForAdapterPosition(1);
    assertEquals("奇幻异世", ((TextView) tile.itemView.findViewById(R.id.txt_name)).getText().toString());
    tile.itemView.performClick();
    assertEquals(Arrays.asList("fantasy1", "fantasy2"), titles(openedList()));
  }

  @Test
  public void searchGoesThroughTablesAndFallsBackToRecommendations() throws Exception {
    JSONArray first = new JSONArray().put(row("other"));
    for (int i = 0; i < 5; i++) first.put(row("剑来" + i));
    table("D1DLaBook", first);
    table("EWXBook", new JSONArray().put(row("雪中")).put(row("剑")));
    table("JJ_Book", new JSONArray().put(row("新剑来")).put(row("剑来外传")));
    // Tales: a key in the author, the title or one of the tags.
    table("BBTale", new JSONArray().put(row("夜话").put("tagList", new JSONArray().put("散文").put("鬼故事集")))
        .put(row("鬼故事").put("tagList", new JSONArray())).put(row("雨夜").put("author", "鬼故事王"))
        .put(row("晴天").put("tagList", new JSONArray().put("散文"))));

    // Five rows from the first table, then the rest of the matches from a later one when the last row shows.
    RecyclerView found = search("剑来", R.id.btn_search_novel);
    found.scrollBy(0, 100000);
    AppRunner.idle(1000);
    assertEquals(Arrays.asList("剑来0", "剑来1", "剑来2", "剑来3", "剑来4", "剑来外传", "新剑来"), titles(found));
    assertEquals("剑来", AppSettings.getInstance().getSearchKey().get(0));

    assertEquals(Arrays.asList("夜话", "雨夜", "鬼故事"), titles(search("鬼故事", R.id.btn_search_tale)));

    // No match anywhere: the app's recommended books, as the splash screen loads them.
    RecyclerView none = search("无此书", R.id.btn_search_novel);
    assertEquals(View.VISIBLE, none.getRootView().findViewById(R.id.empty_view).getVisibility());
    XApp.getInstance().initRecommendBookList();
    List<String> recommended = new ArrayList<>();
    for (BBNovel b : XApp.getInstance().getRecommendBooksList()) recommended.add(b.title);
    Collections.sort(recommended);
    RecyclerView fallback = search("无此书", R.id.btn_search_novel);
    assertEquals(recommended, titles(fallback));
    // Nothing follows them: their last row loads no more (the same books again).
    fallback.scrollBy(0, 100000);
    AppRunner.idle(1000);
    assertEquals(recommended, titles(fallback));
  }

  @Test
  public void newestTabLoadMoreKeepsTheShownRowsInPlace() throws Exception {
    JSONArray newest = new JSONArray();
    for (int i = 10; i < 40; i++) newest.put(row("new" + i).put("updateDate", "2019-06-" + i));
    table("WMNewest", newest);
    Activity store = AppRunner.start(X_BookStoreActivity.Instance(AppRunner.app()));
    AppRunner.idle(1500);
    Fragment tj = find(((X_BookStoreActivity) store).getSupportFragmentManager().getFragments(), Tab1TJFragment.class);
    RecyclerView list = list(find(tj.getChildFragmentManager().getFragments(), "WMNewest"));
    List<String> page = shown(list);
    assertEquals(20, page.size());
    list.scrollBy(0, 100000);
    AppRunner.idle(1000);
    List<String> all = shown(list);
    assertEquals(30, all.size());
    assertEquals(page, all.subList(0, 20));
  }

  @Test
  public void similarBooksShareTheCategoryButNotTheBook() throws Exception {
    JSONArray rows = new JSONArray();
    for (int i = 0; i < 600; i++) {
      // The book itself heads the table; its category runs to 540 rows, above the largest random skip.
      rows.put(row(i < 30 ? "me" : "b" + i).put("category", i < 570 ? "玄幻小说" : "都市小说").put("rateUp", i % 50));
    }
    table("BBNovel", rows);
    BBNovel me = new Gson().fromJson(rows.get(0).toString(), BBNovel.class);
    Activity detail = AppRunner.start(XWNovelDetailActivity.Instance(AppRunner.app(), me));
    AppRunner.idle(1500);
    for (int id : new int[] {R.id.v_book1, R.id.v_book2, R.id.v_book3}) {
      BBNovel similar = (BBNovel) detail.findViewById(id).getTag();
      assertTrue(!similar.id.equals(me.id) && similar.category.equals("玄幻小说"));
    }
  }

  @Test
  public void similarBooksFromARecommendationListOfTwo() throws Exception {
    // No book of the category in the store: the app-wide list of two fills the three cells.
    List<BBNovel> two = XApp.getInstance().getRecommendBooksList();
    for (String t : new String[] {"r1", "r2"}) two.add(new Gson().fromJson(row(t).toString(), BBNovel.class));
    Activity detail = AppRunner.start(XWNovelDetailActivity.Instance(AppRunner.app(),
        new Gson().fromJson(row("alone").toString(), BBNovel.class)));
    AppRunner.idle(1500);
    for (int id : new int[] {R.id.v_book1, R.id.v_book2, R.id.v_book3}) {
      assertTrue(two.contains(detail.findViewById(id).getTag()));
    }
  }

  private RecyclerView search(String key, int button) throws Exception {
    Activity screen = AppRunner.start(X_SearchActivity.Instance(AppRunner.app()));
    ((TextView) screen.findViewById(R.id.edt_search)).setText(key);
    screen.findViewById(button).performClick();
    return openedList();
  }

  /** Starts the screen the app asked for and returns its list once loaded. */
  private static RecyclerView openedList() throws Exception {
    Intent next = shadowOf(AppRunner.app()).getNextStartedActivity();
    Activity screen = AppRunner.start(next);
    AppRunner.idle(1000);
    return ((RefreshRecyclerView) screen.findViewById(R.id.recyle_view)).real();
  }

  private static RecyclerView list(Fragment f) {
    return ((RefreshRecyclerView) f.getView().findViewById(R.id.recyclerView)).real();
  }

  private static Fragment find(List<Fragment> fragments, Object key) {
    for (Fragment f : fragments) {
      if (f.getClass() == key || (f.getArguments() != null && key.equals(f.getArguments().getString("tabName")))) return f;
    }
    throw new AssertionError("no page " + key);
  }

  /** The titles the list's rows show, bound by its own adapter, sorted (the lists shuffle). */
  private static List<String> titles(RecyclerView list) {
    List<String> out = shown(list);
    Collections.sort(out);
    return out;
  }

  /** The titles the list's rows show, bound by its own adapter, in the list's order. */
  @SuppressWarnings("unchecked")
  private static List<String> shown(RecyclerView list) {
    RecyclerView.Adapter<RecyclerView.ViewHolder> a = list.getAdapter();
    List<String> out = new ArrayList<>();
    for (int i = 0; i < a.getItemCount(); i++) {
      RecyclerView.ViewHolder h = a.createViewHolder(list, a.getItemViewType(i));
      a.bindViewHolder(h, i);
      out.add(((TextView) h.itemView.findViewById(R.id.txt_name)).getText().toString());
    }
    return out;
  }

  private static JSONObject row(String title) throws Exception {
    return new JSONObject().put("id", "3__" + title).put("title", title).put("author", "A").put("cover", "");
  }

  private void table(String name, JSONArray rows) throws Exception {
    write(name, rows.toString());
  }

  private void write(String name, String json) throws Exception {
    Files.write(new File(dir, name + ".json").toPath(), json.getBytes(StandardCharsets.UTF_8));
  }
}
