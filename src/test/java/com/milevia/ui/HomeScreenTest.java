package com.milevia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.api.bb.BBCopyRight;
import com.api.bb.BaseBook;
import com.api.bb.DeviceType;
import com.api.bb.XNovelReadRecord;
import com.api.bb.XWorkFavBook;
import com.api.content.BookContentFetcherCollection;
import com.api.content.ParserModel;
import com.api.content.ShelfDataSyncService;
import com.ft.core.XMessage;
import com.ft.core.dialog.FavReadsManageDialog;
import com.milevia.base.model.ReadBookInfo;
import com.milevia.bean.BBTale;
import com.milevia.db.XWorksDBHelper;
import com.milevia.firebase.AccountSyncService;
import com.milevia.widget.FTGridView;
import com.milevia.xw.ui.util.AppSettings;
import com.milevia.xw.ui.view.readmenu.ReadThemeName;
import com.wmxx.reads.AppRunner;
import com.wmxx.reads.R;
import com.wmxx.reads.StandIns;
import com.sun.net.httpserver.HttpServer;

import cn.bmob.v3.BmobInstallation;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import xiaofei.library.hermeseventbus.HermesEventBus;

/** The home screen: shelf, long-press dialog, night mode, the drawer's screens and the diamond exchange. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  /**
   * Read in setUp after the restart, so it is the current app instance's helper; tests seed the
   * shelf, read records and favourite tales through it.
   */
  private XWorksDBHelper db;

  @Before
  public void setUp() throws Exception {
    AppStartTest.restartApp();
    StandIns.start(tmp.getRoot());
    AppRunner.hostServices();
    db = XApp.getInstance().getDBHelper();
  }

  @After
  public void tearDown() {
    StandIns.stop();
  }

  /**
   * Runs the activity to resumed, then lets about 300 ms of background work post back before the
   * caller asserts; the unchecked cast fails only at the caller's assignment if T is wrong.
   */
  private static <T extends Activity> T start(Intent intent) throws Exception {
    @SuppressWarnings("unchecked") T a = (T) AppRunner.start(intent);
    AppRunner.idle(300);
    return a;
  }

  private static NavigationView drawer(Activity home) {
    return home.findViewById(R.id.nav_view);
  }

  /** Taps a drawer entry and returns the screen it opens. */
  private static <T extends Activity> T tapMenu(Activity home, int id) throws Exception {
    // The menu handler's startActivity is only recorded, so the recorded intent is fetched and
    // started here; if nothing was started the intent is null and start throws on getComponent.
    drawer(home).getMenu().performIdentifierAction(id, 0);
    return start(shadowOf(AppRunner.app()).getNextStartedActivity());
  }

  private void table(String name, JSONObject row) throws Exception {
    // Writes the row as a one-element JSON array, e.g. table("FeedBack", row) gives
    // bmob/FeedBack.json holding [row], replacing any earlier file of that table.
    Files.write(new File(tmp.getRoot(), "bmob/" + name + ".json").toPath(), ("[" + row + "]").getBytes(StandardCharsets.UTF_8));
  }

  /** The home screen over a shelf of one book, 3__1, of this name. */
  private XWFrameActivity homeWithShelfBook(String name) throws Exception {
    // Seeded before the activity starts, so the shelf shows the book on its first load.
    XWorkFavBook book = new XWorkFavBook();
    book.setBookId("3__1");
    book.setName(name);
    db.createOrUpdateFavReadBook(book);
    return start(XWFrameActivity.Instance(AppRunner.app()));
  }

  private static void longPressAndTap(XWFrameActivity home, FTGridView grid, int entry) {
    // Calls the grid's long-click listener directly for position 0, then idles so the manage
    // dialog fragment is added before it is looked up by its class-name tag.
    grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
    AppRunner.idle(300);
    ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag(FavReadsManageDialog.class.getName()))
        .getDialog().findViewById(entry).performClick();
  }

  private static String shelfTitle(Activity home) {
    // Reads the title as the first tile draws it, so it reflects any script conversion rather than
    // the stored name.
    return ((TextView) ((FTGridView) home.findViewById(R.id.gv_shelf)).getChildAt(0).findViewById(R.id.txt_core_name)).getText().toString();
  }

  private static String row(ListView list, int i) {
    // Asks the adapter for a fresh row view (no convertView), so it works before the list lays
    // out; each row view must be a TextView.
    return ((TextView) list.getAdapter().getView(i, null, list)).getText().toString();
  }

  @Test
  public void shelfFromLocalDb_tapOpensReader_longPressRemoves() throws Exception {
    XWFrameActivity home = homeWithShelfBook("Book 1");
    FTGridView grid = home.findViewById(R.id.gv_shelf);
    assertEquals(1, grid.getAdapter().getCount());
    assertEquals("Book 1", ((XWorkFavBook) grid.getAdapter().getItem(0)).getName());
    grid.performItemClick(grid.getChildAt(0), 0, 0);
    // Only the recorded intent is checked: it targets the reader and carries the book's id in a
    // ReadBookInfo under the start key.
    Intent read = shadowOf(AppRunner.app()).getNextStartedActivity();
    assertEquals(XWNovelReadActivity.class.getName(), read.getComponent().getClassName());
    assertEquals("3__1", ((ReadBookInfo) read.getSerializableExtra("ft_read_start_key")).book_id);

    BaseBook cached = new BaseBook();
    cached.bookId = "3__1";
    // The path is computed from a bare BaseBook with the same id, so it is the same file the
    // reader's cache uses for that chapter.
    File chapter = new File(BookContentFetcherCollection.getChapterLocalCachePath(cached, "/1/1.html"));
    chapter.getParentFile().mkdirs();
    Files.write(chapter.toPath(), "第一章".getBytes(StandardCharsets.UTF_8));
    longPressAndTap(home, grid, R.id.txt_core_clear_cache);
    AppRunner.idle(300);
    assertFalse(chapter.exists()); // the cached chapters go, so the reader fetches them anew

    longPressAndTap(home, grid, R.id.txt_core_remove);
    AppRunner.idle(300);
    assertEquals(0, grid.getAdapter().getCount()); // the last book leaves the shelf too
    assertTrue(db.loadAllFavReadings().isEmpty());
  }

  /** A shelf sync, of all books or of one, leaves what the user does on the shelf meanwhile in place. */
  @Test
  public void shelfSyncKeepsABookAddedWhileItFetches() throws Exception {
    // The handler adds the second book only while the in-memory shelf still holds one, so the
    // first page request plays a user adding a book mid-sync and later requests add nothing.
    XWorkFavBook stored = new XWorkFavBook();
    stored.setBookId("3__1");
    db.createOrUpdateFavReadBook(stored);
    final XWorkFavBook added = new XWorkFavBook();
    added.setBookId("3__2");
    HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    site.createContext("/", ex -> {
      if (ShelfDataSyncService.getFavBooks().size() == 1) ShelfDataSyncService.addFavBooks(added);
      byte[] page = "<html><body>书页</body></html>".getBytes(StandardCharsets.UTF_8);
      ex.sendResponseHeaders(200, page.length);
      ex.getResponseBody().write(page);
      ex.close();
    });
    site.start();
    ParserModel rules = ParserModel.newDefault();
    // Points the fetches of parser type 3 at the local server so the sync's page requests reach
    // the handler above.
    rules.getParserByType(3).baseUrl = "http://127.0.0.1:" + site.getAddress().getPort();
    XApp.getInstance().setParserModel(rules);
    try {
      assertEquals(1, ShelfDataSyncService.getFavBooks().size());
      ShelfDataSyncService.syncShelfData();
      // The book added during the fetch must survive in both the database and the in-memory list
      // after the sync writes its results.
      assertTrue(db.loadAllFavReadings().contains(added));
      assertTrue(ShelfDataSyncService.getFavBooks().contains(added));

      // Holds the monitor of the private static singleton; a null field would make the
      // synchronized block throw.
      Field instance = ShelfDataSyncService.class.getDeclaredField("mInstance");
      instance.setAccessible(true);
      // Still alive after a 3 s join shows the one-book refresh blocks on that same monitor; once
      // the block exits, the untimed join lets it finish.
      Thread refresh = new Thread(() -> ShelfDataSyncService.syncShelfBookCallBack("3__1", null));
      synchronized (instance.get(null)) {
        refresh.start();
        refresh.join(3000);
        assertTrue(refresh.isAlive()); // the one-book refresh waits for the shelf's lock
      }
      refresh.join();
    } finally {
      // Stopped in finally so the port is freed even when an assertion fails.
      site.stop(0);
    }
  }

  @Test
  public void nightModeAndSettingsAreSavedAndReadBackByTheApp() throws Exception {
    XWFrameActivity home = homeWithShelfBook("星河剑主");
    ViewGroup content = home.findViewById(android.R.id.content);
    // Counts the content's children first, so turning night mode on must add exactly one overlay
    // view.
    int views = content.getChildCount();
    home.findViewById(R.id.btn_app_night_mode).performClick();
    assertEquals(views + 1, content.getChildCount()); // the dim mask

    // The restart proves the toggle was persisted: night mode reads back on, and the reading theme
    // switched to NIGHT with it.
    AppStartTest.restartApp();
    assertTrue(XApp.getInstance().isNightMode());
    assertEquals(ReadThemeName.NIGHT, XApp.getInstance().getAppSetting().getReadStyle());
    home = start(XWFrameActivity.Instance(AppRunner.app()));
    assertTrue(home.findViewById(R.id.btn_app_night_mode).isSelected());
    FTGridView grid = home.findViewById(R.id.gv_shelf);
    grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
    AppRunner.idle(300);
    FavReadsManageDialog manage = (FavReadsManageDialog) home.getSupportFragmentManager()
        .findFragmentByTag(FavReadsManageDialog.class.getName());
    // The child count with the mask in place; after dismiss and a second show of the same instance
    // it must match, so the mask is neither lost nor stacked twice.
    int masked = ((ViewGroup) manage.getView()).getChildCount();
    manage.dismiss();
    AppRunner.idle(300);
    manage.show(home); // the same dialog shown again lays its night mask over the content again
    AppRunner.idle(300);
    assertEquals(masked, ((ViewGroup) manage.getView()).getChildCount());

    // Both switches start checked: night mode from the earlier toggle, and the traditional-script
    // switch as the screen loads it.
    SettingsActivity settings = tapMenu(home, R.id.nav_setting);
    CompoundButton night = settings.findViewById(R.id.sw_night_mode);
    CompoundButton traditional = settings.findViewById(R.id.sw_trans_lan);
    assertTrue(night.isChecked());
    assertTrue(traditional.isChecked());
    night.performClick();
    // With the traditional switch still on, the shelf title shows the converted name.
    assertEquals("星河劍主", shelfTitle(home));
    traditional.performClick();
    AppRunner.idle(300);
    // Idled so the shelf, already on screen, redraws in the simplified form.
    assertEquals("星河剑主", shelfTitle(home)); // the shelf already shown takes the script chosen

    // The restart checks that both switches turned off were saved, and that night off brings the
    // reading theme back to CLASSIC.
    AppStartTest.restartApp();
    assertFalse(XApp.getInstance().isNightMode());
    assertEquals(ReadThemeName.CLASSIC, XApp.getInstance().getAppSetting().getReadStyle());
    assertFalse(AppSettings.getInstance().isTransLanMode());
    Activity help = start(X_TextHelpActivity.InstanceForApp(AppRunner.app()));
    assertTrue(((TextView) help.findViewById(R.id.txt_content)).getText().toString().contains("书架"));
  }

  @Test
  public void drawerScreensOpenWithTheirData() throws Exception {
    // The feedback row carries this device's installation id, so the feedback screen lists it as
    // the user's own.
    String me = new BmobInstallation().getInstallationId();
    table("FeedBack", new JSONObject().put("objectId", "f1").put("installationId", me).put("content", "Q1").put("reply", "A1"));
    table("BBCopyRight", new JSONObject().put("objectId", "c1").put("type", BBCopyRight.help).put("onLine", true)
        .put("content", "<b>Online help</b>"));
    XNovelReadRecord read = new XNovelReadRecord();
    read.bookId = "3__9";
    read.name = "Read novel";
    // setLastReadTime returns the record, so the call stores it with that time.
    db.createOrUpdateReadRecord(read.setLastReadTime(1));
    BBTale tale = new BBTale();
    tale.id = "t1";
    tale.title = "Fav tale";
    db.addFavTale(tale);
    XWFrameActivity home = start(XWFrameActivity.Instance(AppRunner.app()));

    Activity feedback = tapMenu(home, R.id.nav_feedback);
    ListView replies = feedback.findViewById(R.id.list);
    assertEquals("我：Q1\n回复：A1", row(replies, 0));
    ((TextView) feedback.findViewById(R.id.edt_feedback)).setText("Q2");
    feedback.findViewById(R.id.btn_send).performClick();
    // Waits up to 50 × 100 ms for the sent question to appear as a second row.
    for (int i = 0; i < 50 && replies.getAdapter().getCount() < 2; i++) AppRunner.idle(100);
    assertEquals("我：Q2\n回复：暂无回复", row(replies, 0)); // newest first
    JSONObject sent = new JSONArray(new String(Files.readAllBytes(
        new File(tmp.getRoot(), "bmob/FeedBack.json").toPath()), StandardCharsets.UTF_8)).getJSONObject(1);
    // One comparison checks both fields the app wrote: this installation id and the device type.
    assertEquals(me + DeviceType.Instance(), sent.getString("installationId") + sent.getString("device"));

    // The help row's content is HTML, so the shown text has the tags rendered away.
    assertEquals("Online help", ((TextView) tapMenu(home, R.id.nav_help).findViewById(R.id.txt_content)).getText().toString());

    Activity channels = tapMenu(home, R.id.nav_read_sublist);
    // The channel list's first row wraps the first channel tag's name in brackets.
    assertEquals("【" + XApp.getInstance().getTaleChannelTagList().get(0).name + "】", row(channels.findViewById(R.id.list), 0));

    X_XWHistoryActivity history = tapMenu(home, R.id.nav_read_history);
    ListView[] tabs = new ListView[2];
    // The tabs' fragment order is not relied on: the favourite-tale list goes to index 1, any
    // other fragment's list to index 0.
    for (android.support.v4.app.Fragment f : history.getSupportFragmentManager().getFragments()) {
      tabs[f instanceof XFavTaleFragment ? 1 : 0] = f.getView().findViewById(R.id.list);
    }
    assertEquals("Read novel", row(tabs[0], 0));
    assertEquals("Fav tale", row(tabs[1], 0));
    // Reuses the tale with a new id, so the database now holds two favourites.
    tale.id = "t2";
    db.addFavTale(tale);
    XMessage added = XMessage.obtain(272);
    added.arg1 = 1; // a favourite added, as the tale reader posts it
    HermesEventBus.getDefault().post(added);
    AppRunner.idle(200);
    // A count of 2 shows the tab reloaded from the database on the event, rather than keeping its
    // first load.
    assertEquals(2, tabs[1].getAdapter().getCount());
  }

  @Test
  public void diamondsBuyVipOnlyWhenTheAccountHoldsEnough() throws Exception {
    XWFrameActivity home = start(XWFrameActivity.Instance(AppRunner.app()));
    // Read before anything else, as it sets the diamonds seeded below.
    int price = XApp.getInstance().getAppConfig().vip1Price;
    drawer(home).getMenu().performIdentifierAction(R.id.nav_exchange_vip, 0);
    AppRunner.idle(200);
    // No dialog shows because the new account has too few diamonds.
    assertNull(ShadowDialog.getLatestDialog()); // a toast tells the diamonds are too few
    assertFalse(AccountSyncService.isVIP());

    // Holds price + 5 diamonds, with an update time a minute after now.
    table("AppUser", new JSONObject().put("objectId", "u1").put("uid", AccountSyncService.getAppUser().getUid())
        .put("diamonds", price + 5).put("updateTime", System.currentTimeMillis() + 60000));
    drawer(home).getHeaderView(0).findViewById(R.id.v_account).performClick(); // syncs the account
    // Waits up to about 5 s for the account sync to bring the diamonds in.
    for (int i = 0; i < 50 && AccountSyncService.getAppUser().getDiamonds() == 0; i++) AppRunner.idle(100);
    drawer(home).getMenu().performIdentifierAction(R.id.nav_exchange_vip, 0);
    Dialog confirm = ShadowDialog.getLatestDialog();
    assertTrue(confirm.isShowing());
    // Confirming spends the price, e.g. a price of 100 leaves 105 − 100 = 5, and grants VIP.
    confirm.findViewById(R.id.txt_vip).performClick();
    assertEquals(5, AccountSyncService.getAppUser().getDiamonds());
    assertTrue(AccountSyncService.isVIP());
  }
}
