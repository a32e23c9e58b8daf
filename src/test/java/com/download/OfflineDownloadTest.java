package com.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.api.bb.BaseBook;
import com.api.bb.BookModelParser;
import com.api.bb.XWorkFavBook;
import com.api.content.BookContentFetcherCollection;
import com.api.content.ParserModel;
import com.api.content.ShelfDataSyncService;
import com.ft.core.XMessage;
import com.milevia.PathUtil;
import com.milevia.ui.AppStartTest;
import com.milevia.ui.XApp;
import com.milevia.ui.XWFrameActivity;
import com.milevia.xw.ui.util.AppSettings;
import com.sun.net.httpserver.HttpServer;
import com.wmxx.reads.AppRunner;
import com.wmxx.reads.R;
import com.wmxx.reads.StandIns;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;

import xiaofei.library.hermeseventbus.HermesEventBus;

/**
 * Offline caching of whole books through the download service, with the book pages served from
 * 127.0.0.1 and every site's base URL pointed there by the saved parser rules.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineDownloadTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private final List<String> events = new CopyOnWriteArrayList<>();
  private File site;
  private HttpServer server;
  private ActivityController<XWFrameActivity> frame;

  private final LocalDownloadManagerService.LocalDownloadCallBack recorder =
      new LocalDownloadManagerService.LocalDownloadCallBack() {
        @Override
        public void onDownloadStateChanged(String bookId, int done, int total) {
          events.add(bookId + " " + done + "/" + total + (frame == null ? "" : " cell " + cell()));
        }

        @Override
        public void onDownloadStateFinished(String bookId, boolean success) {
          events.add(bookId + " finished " + success);
        }

        @Override
        public void onDownloadDeleted(String bookId) {
          events.add(bookId + " deleted");
        }
      };

  @Before
  public void setUp() throws Exception {
    AppStartTest.restartApp();
    LocalDownloadManagerService.Destroy(); // a binding an earlier test class left would take the downloads
    StandIns.start(tmp.newFolder("data"));
    site = tmp.newFolder("sites");
    server = StandIns.serveFolder(site, 0);
    ParserModel model = ParserModel.newDefault();
    for (BookModelParser p : model.parserMap.values()) {
      p.baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
    }
    AppSettings.getInstance().saveParserModel(model);
  }

  @After
  public void tearDown() {
    if (frame != null) frame.pause().stop().destroy();
    LocalDownloadManagerService.unregister(recorder);
    LocalDownloadManagerService.Destroy();
    server.stop(0);
    StandIns.stop();
  }

  /** A directory-page book (type 19) of the given chapters; a chapter left out answers 404. */
  private BaseBook book(String dir, int chapters, int... served) throws Exception {
    StringBuilder list = new StringBuilder("<html><body><ul id=\"chapters-list\">");
    for (int i = 1; i <= chapters; i++) {
      list.append("<li><a href=\"/").append(dir).append('/').append(i).append(".html\">第").append(i).append("章</a></li>");
    }
    write(dir + "/mulu.htm", list + "</ul></body></html>");
    for (int i : served) {
      write(dir + "/" + i + ".html", "<html><body><div id=\"content\">" + dir + " 第" + i + "章正文</div></body></html>");
    }
    BaseBook book = new BaseBook();
    book.setBookId("19__/" + dir + "/");
    book.name = dir;
    book.chapterCount = chapters;
    return book;
  }

  private void write(String path, String page) throws Exception {
    File f = new File(site, path);
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), page.getBytes(StandardCharsets.UTF_8));
  }

  private static String chapter(BaseBook book, int i) throws Exception {
    String path = BookContentFetcherCollection.getChapterLocalCachePath(book, "/" + book.name + "/" + i + ".html");
    assertTrue(path, path.startsWith(PathUtil.CACHE_PATH + "/"));
    return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_16LE);
  }

  private static boolean cached(BaseBook book, int i) {
    return BookContentFetcherCollection.hasCached(book, "/" + book.name + "/" + i + ".html");
  }

  /** The shelf's first cell as the grid draws it now: its progress text, or "-" when hidden. */
  private String cell() {
    GridView grid = frame.get().findViewById(R.id.gv_shelf);
    TextView progress = grid.getAdapter().getView(0, null, grid).findViewById(R.id.txt_core_progress);
    return progress.getVisibility() == View.VISIBLE ? progress.getText().toString() : "-";
  }

  private static void until(BooleanSupplier done) {
    long end = System.currentTimeMillis() + 20000;
    while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
      AppRunner.idle(100);
    }
    assertTrue("timed out", done.getAsBoolean());
  }

  /**
   * The shelf dialog's offline action caches every chapter where the reader reads it; the service
   * reports progress and success, and the shelf cell counts up to 100% and hides when done.
   */
  @Test
  public void shelfDialogCachesWholeBookAndShelfCellReaches100() throws Exception {
    BaseBook book = book("three", 3, 1, 2, 3);
    downloadFromShelf(book);

    until(() -> events.contains(book.getId() + " finished true"));
    String last = events.get(events.size() - 2);
    assertEquals(events.toString(), book.getId() + " 3/3 cell 100%", last);
    assertTrue(events.toString(), events.get(0).endsWith(" cell 0%"));
    assertEquals("-", cell());
    for (int i = 1; i <= 3; i++) {
      assertEquals("\u3000\u3000three 第" + i + "章正文", chapter(book, i));
    }
  }

  /** Puts the book on the shelf, starts the app's services and home screen, and taps 离线缓存 in its shelf dialog. */
  private void downloadFromShelf(BaseBook book) throws Exception {
    XWorkFavBook fav = new XWorkFavBook();
    fav.setBookId(book.getId());
    fav.setName("三章书");
    fav.chapter_count = 3;
    ShelfDataSyncService.addFavBooks(fav);
    AppRunner.hostServices();
    frame = Robolectric.buildActivity(XWFrameActivity.class, XWFrameActivity.Instance(AppRunner.app())).setup();
    AppRunner.idle(1500); // the frame binds to the service a second after it starts
    LocalDownloadManagerService.register(recorder);
    GridView grid = frame.get().findViewById(R.id.gv_shelf);
    grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
    AppRunner.idle(200);
    ShadowDialog.getLatestDialog().findViewById(R.id.txt_core_download).performClick();
  }

  /**
   * A download queued behind another and deleted never fetches a page and is reported deleted, not
   * finished; a chapter answering 404 ends its book in the failure report, with the other chapters
   * cached. The service starts while the device reports no network and the network comes back.
   */
  @Test
  public void deletedQueuedDownloadNeverRunsAndMissingChapterEndsInFailure() throws Exception {
    ConnectivityManager cm = (ConnectivityManager) AppRunner.app().getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo online = cm.getActiveNetworkInfo();
    ShadowConnectivityManager net = shadowOf(cm);
    net.setActiveNetworkInfo(null);
    AppRunner.hostServices();
    AppRunner.idle(500);
    net.setActiveNetworkInfo(online);
    HermesEventBus.getDefault().post(XMessage.obtain(513)); // the network receiver's "network came"
    final BaseBook gap = book("gap", 3, 1, 3);
    final BaseBook queued = book("queued", 2, 1, 2);
    final CountDownLatch entered = new CountDownLatch(1);
    final CountDownLatch release = new CountDownLatch(1);
    server.createContext("/gap/1.html", ex -> {
      entered.countDown();
      try {
        release.await(20, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      byte[] body = Files.readAllBytes(new File(site, "gap/1.html").toPath());
      ex.sendResponseHeaders(200, body.length);
      ex.getResponseBody().write(body);
      ex.close();
    });
    LocalDownloadManagerService.Init();
    LocalDownloadManagerService.register(recorder);
    LocalDownloadManagerService service = LocalDownloadManagerService.Instance();
    service.startDownloadBook(gap);
    until(() -> entered.getCount() == 0);
    service.startDownloadBook(queued);
    AppRunner.idle(300);
    service.deleteDownloadTask(queued.getId());
    AppRunner.idle(300);
    release.countDown();

    until(() -> events.contains(gap.getId() + " finished false"));
    AppRunner.idle(500);
    assertTrue(events.toString(), events.contains(queued.getId() + " deleted"));
    for (String e : events) {
      assertFalse(events.toString(), e.startsWith(queued.getId() + " finished"));
    }
    assertFalse(cached(queued, 1));
    assertEquals("\u3000\u3000gap 第3章正文", chapter(gap, 3));
    assertTrue(cached(gap, 1));
    assertFalse(cached(gap, 2));
  }

  /**
   * A book queued from the shelf dialog while the device reports no network waits, reported neither
   * way; when the network comes back it runs to 100% and succeeds.
   */
  @Test
  public void downloadQueuedOfflineRunsTo100WhenNetworkReturns() throws Exception {
    BaseBook book = book("later", 3, 1, 2, 3);
    ConnectivityManager cm = (ConnectivityManager) AppRunner.app().getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo online = cm.getActiveNetworkInfo();
    shadowOf(cm).setActiveNetworkInfo(null);
    downloadFromShelf(book);
    AppRunner.idle(1500);
    assertFalse(events.toString(), events.stream().anyMatch(e -> e.contains("finished")));

    shadowOf(cm).setActiveNetworkInfo(online);
    HermesEventBus.getDefault().post(XMessage.obtain(513)); // the network receiver's "network came"
    until(() -> events.contains(book.getId() + " finished true"));
    assertEquals(events.toString(), book.getId() + " 3/3 cell 100%", events.get(events.size() - 2));
    assertTrue(cached(book, 1) && cached(book, 3));
  }

  /** A download saved when the service last stopped resumes when it starts again, and its record goes when done. */
  @Test
  public void savedDownloadResumesWhenServiceStarts() throws Exception {
    BaseBook saved = book("saved", 2, 1, 2);
    XApp.getInstance().getDBHelper().insertDownloadBook(saved);
    LocalDownloadManagerService.register(recorder);
    AppRunner.hostServices();
    LocalDownloadManagerService.Init();

    until(() -> events.contains(saved.getId() + " finished true"));
    assertTrue(cached(saved, 1) && cached(saved, 2));
    assertTrue(XApp.getInstance().getDBHelper().loadAllDowloadBooks().isEmpty());
  }

  /** A saved download whose directory the site no longer serves ends in failure, and its record stays for the next start. */
  @Test
  public void savedDownloadWithoutDirectoryFailsAndKeepsItsRecord() throws Exception {
    BaseBook gone = book("gone", 2, 1, 2);
    assertTrue(new File(site, "gone/mulu.htm").delete());
    XApp.getInstance().getDBHelper().insertDownloadBook(gone);
    LocalDownloadManagerService.register(recorder);
    AppRunner.hostServices();
    LocalDownloadManagerService.Init();

    until(() -> events.stream().anyMatch(e -> e.startsWith(gone.getId() + " finished")));
    assertTrue(events.toString(), events.contains(gone.getId() + " finished false"));
    assertEquals(1, XApp.getInstance().getDBHelper().loadAllDowloadBooks().size());
  }
}
