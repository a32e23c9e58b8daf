/*
 * Drives the book detail screen, the reader, its chapter index, the source dialog and the
 * end-of-book recommendations against pages written to a temporary folder and served over local
 * HTTP. Each test writes its data with book() or write(), starts a screen through AppRunner, and
 * follows each screen the app opens with next(), in the order the app started them. Loading runs
 * off the main thread, so waitFor polls a condition while AppRunner idles the looper, and shows()
 * builds on it to wait for a chapter's text. standIns() runs before each test to point the parsers
 * at the server; stop() shuts the server and StandIns down afterwards.
 */
package com.milevia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.PowerManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.api.bb.BBNovel;
import com.api.bb.BookModelParser;
import com.api.bb.XWorkFavBook;
import com.api.content.ParserModel;
import com.api.content.ShelfDataSyncService;
import com.ft.core.XMessage;
import com.milevia.base.view.BookView;
import com.milevia.xw.ui.util.AppSettings;
import com.sun.net.httpserver.HttpServer;
import com.wmxx.reads.AppRunner;
import com.wmxx.reads.R;
import com.wmxx.reads.StandIns;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

import space.sye.z.library.RefreshRecyclerView;
import xiaofei.library.hermeseventbus.HermesEventBus;

/**
 * The book detail screen and the reader joined: chapters of a type-19 (directory-page) site served from 127.0.0.1,
 * the book's row and its category's books in the Bmob folder, the other sources in the API host stand-in's folder.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BookReadingTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  /**
   * Chapter titles indexed by chapter number minus one; book() writes them into both the directory
   * links and the page bodies, so a page reads like 第一章正文.
   */
  private static final String[] NAMES = {"第一章", "第二章", "第三章"};
  /**
   * The folder the local server serves; chapter pages and other sites' pages go here, Bmob tables
   * do not.
   */
  private File site;
  private HttpServer server;
  private String base;

  @Before
  public void standIns() throws Exception {
    site = tmp.newFolder("site");
    StandIns.start(tmp.getRoot());
    // Port 0 lets the system pick a free port; base then reads the one actually bound.
    server = StandIns.serveFolder(site, 0);
    base = "http://127.0.0.1:" + server.getAddress().getPort();
    ParserModel model = ParserModel.newDefault();
    // Every parser in the default model gets the local base URL, so a chapter id such as
    // /qa/1.html resolves to a file under site once the model is saved.
    for (BookModelParser p : model.parserMap.values()) {
      p.baseUrl = base;
    }
    AppSettings.getInstance().saveParserModel(model);
    AppSettings.getInstance().saveTransLanMode(false);
  }

  @After
  public void stop() {
    server.stop(0);
    StandIns.stop();
  }

  /**
   * Creates missing parent folders so nested paths like qa/1.html work, and replaces any file
   * already there.
   */
  private void write(File root, String path, String text) throws Exception {
    File f = new File(root, path);
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
  }

  /** A three-chapter book at /path/ on the site, its row and two of its category in the Bmob table QSBook. */
  private BBNovel book(String path, boolean finished) throws Exception {
    // The directory page opens with a volume item, then one link per chapter; for path qa the
    // links are /qa/1.html to /qa/3.html, each page holding its text in div#content.
    StringBuilder dir = new StringBuilder("<html><body><ul id=\"chapters-list\"><li class=\"volumn\">正文</li>");
    for (int i = 1; i <= 3; i++) {
      dir.append("<li><a href=\"/").append(path).append('/').append(i).append(".html\">").append(NAMES[i - 1]).append("</a></li>");
      write(site, path + "/" + i + ".html", "<html><body><div id=\"content\">" + NAMES[i - 1] + "正文<br>下一段</div></body></html>");
    }
    write(site, path + "/mulu.htm", dir + "</ul></body></html>");
    // Formatted before the quotes are swapped, so a path with a single quote would break the JSON;
    // for qa and true the first row becomes {"id":"19__/qa/","title":"书qa",...,"isFinished":true},
    // followed by two more books of the same category.
    String rows = "[{'id':'19__/%s/','title':'书%s','author':'某人','category':'玄幻','isFinished':%s},"
        + "{'id':'19__/r1/','title':'同类一','author':'甲','category':'玄幻'},{'id':'19__/r2/','title':'同类二','author':'乙','category':'玄幻'}]";
    write(tmp.getRoot(), "bmob/QSBook.json", String.format(rows, path, path, finished).replace('\'', '"'));
    // Mirrors the first table row, so a screen opened with it matches what the table holds.
    BBNovel novel = new BBNovel();
    novel.id = "19__/" + path + "/";
    novel.title = "书" + path;
    novel.author = "某人";
    novel.category = "玄幻";
    novel.isFinished = finished;
    return novel;
  }

  /**
   * At most 200 rounds of 50 ms idling, about ten seconds, stopping early once the condition
   * holds; the final check fails with the given message.
   */
  private static void waitFor(String what, BooleanSupplier done) {
    for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
      AppRunner.idle(50);
    }
    assertTrue(what, done.getAsBoolean());
  }

  /**
   * Takes the next intent the application started, checks its target class and starts that screen,
   * so calls must follow the order the app opens screens.
   */
  private static Activity next(Class<?> expected) throws Exception {
    Intent intent = shadowOf(AppRunner.app()).getNextStartedActivity();
    assertNotNull("nothing started, expected " + expected.getSimpleName(), intent);
    assertEquals(expected.getName(), intent.getComponent().getClassName());
    return AppRunner.start(intent);
  }

  /** Waits until the reader's page starts with the chapter's text. */
  private static BookView shows(XWNovelReadActivity reader, String text) {
    // The page view is the first child of f_container, taken once before waiting.
    BookView view = (BookView) ((ViewGroup) reader.findViewById(R.id.f_container)).getChildAt(0);
    waitFor(text, () -> view.getFirstLine() != null && view.getFirstLine().contains(text));
    return view;
  }

  /**
   * Sends a whole press, down then up, straight to the activity's key handlers.
   */
  private static void key(Activity activity, int code) {
    activity.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
    activity.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
  }

  /**
   * Scans the shelf list by book id; an empty shelf gives false.
   */
  private static boolean onShelf(String id) {
    for (XWorkFavBook b : ShelfDataSyncService.getFavBooks()) {
      if (id.equals(b.getBookId())) return true;
    }
    return false;
  }

  @Test
  public void detailOpensChapterOneNeighboursIndexAndEndRecommendations() throws Exception {
    // Finished, so paging past the last chapter leads to the recommendations.
    BBNovel novel = book("qa", true);
    Activity detail = AppRunner.start(XWNovelDetailActivity.Instance(AppRunner.app(), novel));
    assertEquals("书qa", ((TextView) detail.findViewById(R.id.txt_name)).getText().toString());
    assertEquals("某人", ((TextView) detail.findViewById(R.id.txt_author)).getText().toString());
    detail.findViewById(R.id.btn_read).performClick();
    // No read record: the empty chapter id becomes chapter 1 of the site's directory.
    XWNovelReadActivity reader = (XWNovelReadActivity) next(XWNovelReadActivity.class);
    shows(reader, "第一章正文");
    // The chapter id is the link's path as written in the directory page.
    assertEquals("/qa/1.html", reader.getReadingBookInfo().chapterId);
    assertEquals("第一章", reader.getReadingBookInfo().chapterName);

    key(reader, KeyEvent.KEYCODE_VOLUME_DOWN);          // past the last page: chapter 2, fetched
    shows(reader, "第二章正文");
    assertEquals("/qa/2.html", reader.getReadingBookInfo().chapterId);
    key(reader, KeyEvent.KEYCODE_VOLUME_UP);            // before the first page: chapter 1 again
    shows(reader, "第一章正文");

    // The index item is reached through the reader's menu, which must be opened first.
    reader.triggleMenu();
    reader.findViewById(R.id.read_menu_index).performClick();
    Activity index = next(WMReadIndexActivity.class);
    ListView list = index.findViewById(R.id.list);
    // Three rows for the three links; the volume item is not counted.
    waitFor("index filled", () -> list.getAdapter().getCount() == 3);
    TextView first = (TextView) list.getAdapter().getView(0, null, list);
    TextView third = (TextView) list.getAdapter().getView(2, null, list);
    assertEquals("第三章", third.getText().toString());
    // The reader was back on chapter one when the index opened, so only the first row is marked.
    assertTrue("current chapter marked", first.isSelected() && !third.isSelected());
    // Position and id 2 pick the third chapter, which opens in a new reader.
    list.performItemClick(third, 2, 2);
    XWNovelReadActivity reader3 = (XWNovelReadActivity) next(XWNovelReadActivity.class);
    shows(reader3, "第三章正文");

    // The end of a finished book: the recommendations of its category, and the reader closes.
    key(reader3, KeyEvent.KEYCODE_VOLUME_DOWN);
    assertTrue(reader3.isFinishing());
    Activity recommend = next(X_WMReadRecommendActivity.class);
    waitFor("recommended", () -> recommend.findViewById(R.id.l_recommend).getVisibility() == View.VISIBLE);
    // QSBook holds two other books of the category besides this one, so the second cell shows and
    // the third stays gone.
    assertEquals(View.VISIBLE, recommend.findViewById(R.id.v_base_book_2).getVisibility());
    assertEquals(View.GONE, recommend.findViewById(R.id.v_base_book_3).getVisibility());
  }

  @Test
  public void endRecommendationsForABookWithoutAnId() throws Exception {
    // A book without an id: its category's books in the default table.
    write(tmp.getRoot(), "bmob/D1DBook.json", "[{\"id\":\"3__1\",\"title\":\"同类\",\"category\":\"玄幻\"}]");
    // Only the category is set; the id stays null.
    BBNovel novel = new BBNovel();
    novel.category = "玄幻";
    Activity recommend = AppRunner.start(X_WMReadRecommendActivity.Instance(AppRunner.app(), novel, true));
    waitFor("recommended", () -> recommend.findViewById(R.id.l_recommend).getVisibility() == View.VISIBLE);
  }

  @Test
  public void shelfFromDetailAndFromTheReadersExitPrompt() throws Exception {
    // Not finished, so leaving the reader does not go to recommendations.
    BBNovel novel = book("qb", false);
    Activity detail = AppRunner.start(XWNovelDetailActivity.Instance(AppRunner.app(), novel));
    TextView fav = detail.findViewById(R.id.btn_add_fav);
    fav.performClick();
    waitFor("added from detail", () -> onShelf(novel.id));
    // Once on the shelf the button offers removal instead.
    assertEquals(detail.getString(R.string.xw_hint_delete_to_fav), fav.getText().toString());
    fav.performClick();
    waitFor("removed from detail", () -> !onShelf(novel.id));

    detail.findViewById(R.id.btn_read).performClick();
    XWNovelReadActivity reader = (XWNovelReadActivity) next(XWNovelReadActivity.class);
    shows(reader, "第一章正文");
    // The book was taken off the shelf above, so going back prompts to add it.
    key(reader, KeyEvent.KEYCODE_BACK);
    AppRunner.idle(200);
    Dialog prompt = ShadowDialog.getLatestDialog();
    assertEquals(reader.getString(R.string.hint_read_addshelf_tips),
        ((TextView) prompt.findViewById(R.id.txt_core_content)).getText().toString());
    // The right button adds the book and closes the reader; the read record keeps the chapter
    // reached.
    prompt.findViewById(R.id.btn_core_right).performClick();
    assertTrue(onShelf(novel.id));
    assertTrue(reader.isFinishing());
    assertEquals("/qb/1.html", XApp.getInstance().getDBHelper().getReadRecord(novel.id).getLastReadChapterId());
  }

  @Test
  public void changeSourceReplacesTheChapterText() throws Exception {
    BBNovel novel = book("qc", false);
    // The other source's page keeps its text in div#txt, which the source's RegRule selects.
    write(site, "other/1.html", "<html><body><div id=\"txt\">别处的第一章广告<br>第二行</div></body></html>");
    // Matched to the book by title, author and chapter name; the one source's Url points at the
    // same local server.
    write(tmp.getRoot(), "apihost/sources.json", "[{\"name\":\"书qc\",\"author\":\"某人\",\"chapter\":\"第一章\",\"sources\":[{\"WebName\":"
        + "\"别处\",\"Url\":\"" + base + "/other/1.html\",\"RegRule\":\"//div[@id='txt']\",\"Replacement\":\"广告\"}]}]");
    // Opens the reader directly, without the detail screen.
    XWNovelReadActivity reader = (XWNovelReadActivity) AppRunner.start(
        XWNovelReadActivity.InstanceForReadedRecord(AppRunner.app(), novel));
    shows(reader, "第一章正文");
    reader.triggleMenu();
    reader.findViewById(R.id.read_menu_source).performClick();
    Dialog sources = ShadowDialog.getLatestDialog();
    RecyclerView list = ((RefreshRecyclerView) sources.findViewById(R.id.recyclerView)).real();
    // Waits for a laid-out row as well as the count, since the row is clicked next.
    waitFor("sources listed", () -> list.getAdapter().getItemCount() == 1 && list.findViewHolderForAdapterPosition(0) != null);
    RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
    assertEquals("别处", ((TextView) row.itemView.findViewById(R.id.txt_title)).getText().toString());
    row.itemView.performClick();
    shows(reader, "别处的第一章");
    assertFalse(reader.getReadingBookInfo().chapterName.isEmpty());
  }

  @Test
  public void readerHoldsItsWakeLockOnlyWhileShown() throws Exception {
    XWNovelReadActivity reader = (XWNovelReadActivity) AppRunner.start(
        XWNovelReadActivity.InstanceForReadedRecord(AppRunner.app(), book("qe", false)));
    shows(reader, "第一章正文");
    // The latest wake lock created is the reader's, held once its page shows.
    PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
    assertTrue(lock.isHeld());
    // The app goes to the background, then comes back.
    InstrumentationRegistry.getInstrumentation().callActivityOnPause(reader);
    assertFalse(lock.isHeld());
    InstrumentationRegistry.getInstrumentation().callActivityOnResume(reader);
    assertTrue(lock.isHeld());
  }

  @Test
  public void detailReadFromTheSiteDropsItsLoadingAndBearsAShelfChangeWhileLoading() throws Exception {
    // A type-4 book in no table, opened with no book data: the detail screen reads the site's book page.
    write(site, "qf/index.html", "<div class=\"info-left\"><div class=\"cover\"><img alt=\"书qf\" src=\"/c.png\"></div></div>"
        + "<div class=\"info-right\"><div class=\"desc\"><div class=\"descTip\"><span>分类：玄幻</span><span>大小：1MB</span>"
        + "</div></div></div><div class=\"catalog\"><ul class=\"clearfix\"><li><a href=\"/qf/1.html\">第一章</a></li></ul></div>");
    BBNovel novel = new BBNovel();
    novel.id = "4__/qf/";
    // The extra set to null replaces the one Instance put, so the screen has only the id to go on
    // and reads qf/index.html.
    Activity detail = AppRunner.start(XWNovelDetailActivity.Instance(AppRunner.app(), novel).putExtra("book_data", (BBNovel) null));
    // A shelf change while it loads; the bus logs a failure of the screen's handler as an error.
    XMessage shelfChanged = XMessage.obtain();
    shelfChanged.what = 257;
    HermesEventBus.getDefault().post(shelfChanged);
    TextView name = detail.findViewById(R.id.txt_name);
    waitFor("book shown", () -> "书qf".equals(name.getText().toString()));
    // The loading dialog is no longer showing once the book is shown.
    assertFalse(ShadowDialog.getLatestDialog().isShowing());
    // Every EventBus log must be below error level.
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("EventBus")) {
      assertTrue(item.msg, item.type < Log.ERROR);
    }
  }

  @Test
  public void siteAnswering404ShowsTheContentErrorDialogAndRetryReads() throws Exception {
    BBNovel novel = book("qd", false);
    // The chapter bytes are kept and the file deleted, so the server answers 404 for /qd/1.html.
    File page = new File(site, "qd/1.html");
    byte[] chapter = Files.readAllBytes(page.toPath());
    page.delete();
    XWNovelReadActivity reader = (XWNovelReadActivity) AppRunner.start(
        XWNovelReadActivity.InstanceForReadedRecord(AppRunner.app(), novel));
    // btn_see_other tells the content error dialog apart from any other latest dialog.
    waitFor("error dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
        && ShadowDialog.getLatestDialog().findViewById(R.id.btn_see_other) != null);
    Dialog error = ShadowDialog.getLatestDialog();
    assertEquals("重试", ((TextView) error.findViewById(R.id.btn_ok)).getText().toString());
    // Restored before the retry so the retry reads the chapter.
    Files.write(page.toPath(), chapter);
    error.findViewById(R.id.btn_ok).performClick();
    shows(reader, "第一章正文");
  }
}
