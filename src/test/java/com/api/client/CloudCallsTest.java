/*
 * Drives the app's cloud calls against a local setup rooted in a temporary folder, which
 * StandIns.start brings up and the tear-down stops. The first test checks that the user's app
 * state is inserted once, then updated in place, and that its rating flag is found again when the
 * splash screen starts. The second test works through the API host folder: parser rules appear
 * only once parsers.json exists, reports are appended to reports.jsonl, and sources.json decides
 * which sites the change-source dialog lists. The third test feeds source-list answers that lack a
 * data array straight to the parser.
 */
package com.api.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.api.bb.BBNovel;
import com.api.bb.BookModelParser;
import com.api.bb.UserAppState;
import com.api.exception.NetErrorException;
import com.api.network.JSONHandle;
import com.ft.core.dialog.ChangeSourceDialog;
import com.milevia.base.model.ReadBookInfo;
import com.milevia.ui.SplashActivity;
import com.milevia.ui.XApp;
import com.milevia.ui.XWNovelReadActivity;
import com.milevia.xw.ui.util.AppSettings;
import com.wmxx.reads.AppRunner;
import com.wmxx.reads.R;
import com.wmxx.reads.StandIns;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import space.sye.z.library.RefreshRecyclerView;

/** The app's calls to its cloud table store and to its own API host, as the stand-ins answer them. */
@RunWith(RobolectricTestRunner.class)
public class CloudCallsTest {
  /**
   * A fresh folder per test, so files written under apihost and the saved app state never carry
   * over to the next test.
   */
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @After
  public void tearDown() {
    StandIns.stop();
  }

  @Test
  public void appStateIsSavedThenUpdatedAndFoundAtTheNextStart() throws Exception {
    // The temporary root passed here is what the API host folder and the saved data live under;
    // start must come before any XApp cloud call.
    StandIns.start(tmp.getRoot());
    UserAppState state = XApp.getInstance().getAppUserState();
    XApp.getInstance().updateUserAppState();
    // Gives the save time to finish, so the objectId assigned to the new row can be read on the
    // next line.
    AppRunner.idle(300);
    String objectId = state.getObjectId();
    assertNotNull(objectId);
    // Rating the app: the same row is updated, not a second one added.
    state.setValue("rateState", true);
    // The state already has an objectId, so this call must update that row; an unchanged id after
    // idling shows no second row was added.
    XApp.getInstance().updateUserAppState();
    AppRunner.idle(300);
    assertEquals(objectId, state.getObjectId());

    // Clearing the flag only locally means the true seen after the splash start can only come from
    // the saved row being read back.
    XApp.getInstance().setUserRateState(false);
    Activity splash = AppRunner.start(new Intent(AppRunner.app(), SplashActivity.class));
    // Grants the permissions the splash screen asks for, then idles long enough for its start-up
    // work to read the saved state.
    AppRunner.grantAsked(splash);
    AppRunner.idle(1000);
    assertTrue(AppSettings.getInstance().isUserHasRateUs());
  }

  @Test
  public void apiHostServesParserRulesTakesReportsAndListsSources() throws Exception {
    File host = new File(tmp.getRoot(), "apihost");
    host.mkdirs();
    StandIns.start(tmp.getRoot());
    // With no parsers.json the call must throw NetErrorException; the AssertionError is reached
    // only if it returns.
    try {
      APIUtil.getAllParser();
      throw new AssertionError("no rules file, yet rules");
    } catch (NetErrorException expected) {
    }
    write(new File(host, "parsers.json"), "[{\"srcType\":4,\"baseUrl\":\"http://127.0.0.1:1/\",\"divkey\":\"div[id=c]\",\"replaceKey\":[\"ad\"]}]");
    List<BookModelParser> rules = APIUtil.getAllParser();
    assertEquals(4, rules.get(0).srcType);
    assertEquals("div[id=c]", rules.get(0).divkey);
    assertEquals(Collections.singletonList("ad"), rules.get(0).replaceKey);

    // The host appends each report as a line of reports.jsonl, so the check reads the whole file
    // and looks for the logs field and the message text.
    ClientUserData log = ClientUserData.instanceForBookOffline("chapter 3 missing");
    assertTrue(APIUtil.reportBookError(Collections.singletonList(log)));
    String reports = new String(Files.readAllBytes(new File(host, "reports.jsonl").toPath()), StandardCharsets.UTF_8);
    assertTrue(reports.contains("\"logs\"") && reports.contains("chapter 3 missing"));

    // Two rows for one book and author that differ only in chapter. Rows are matched on name,
    // author and chapter together: 第1章 起 lists SiteA then SiteB in their order, 第2章 lists only
    // SiteA's a2, and an unknown chapter or another author lists nothing, giving "".
    write(new File(host, "sources.json"), "[{\"name\":\"剑 来\",\"author\":\"烽火\",\"chapter\":\"第1章 起\",\"sources\":["
        + "{\"WebName\":\"SiteA\",\"Url\":\"http://127.0.0.1:1/a1\"},{\"WebName\":\"SiteB\",\"Url\":\"http://127.0.0.1:1/b1\"}]},"
        + "{\"name\":\"剑 来\",\"author\":\"烽火\",\"chapter\":\"第2章\",\"sources\":[{\"WebName\":\"SiteA\",\"Url\":\"http://127.0.0.1:1/a2\"}]}]");
    assertEquals("SiteA http://127.0.0.1:1/a1,SiteB http://127.0.0.1:1/b1", sources("剑 来", "烽火", "第1章 起"));
    assertEquals("SiteA http://127.0.0.1:1/a2", sources("剑 来", "烽火", "第2章"));
    assertEquals("", sources("剑 来", "烽火", "第3章"));
    assertEquals("", sources("剑 来", "别人", "第1章 起"));
  }

  @Test
  public void sourceListAnswerWithoutDataIsAnEmptyList() throws Exception {
    // One answer has no data key and the other has a null data value; both must give an empty list
    // rather than throw.
    assertTrue(JSONHandle.parseSourceList("{\"info\":\"success\"}").isEmpty());
    assertTrue(JSONHandle.parseSourceList("{\"info\":\"success\",\"data\":null}").isEmpty());
  }

  /** The web names, each with its Url, the reader's change-source dialog lists for a book's chapter. */
  private static String sources(String name, String author, String chapter) {
    // The activity is built but never created; it serves only as the dialog's context.
    XWNovelReadActivity reader = Robolectric.buildActivity(XWNovelReadActivity.class).get();
    BBNovel book = new BBNovel();
    book.title = name;
    book.author = author;
    ReadBookInfo info = new ReadBookInfo(book);
    info.chapterName = chapter;
    ChangeSourceDialog dialog = new ChangeSourceDialog(reader, info);
    dialog.show();
    AppRunner.idle(1000);
    RecyclerView list = ((RefreshRecyclerView) dialog.findViewById(R.id.recyclerView)).real();
    // Only the title is read from each bound row, so each Url comes from the dialog's item list at
    // the same index.
    List<BookContent3RdSource> items = ReflectionHelpers.getField(dialog, "mListItems");
    StringBuilder names = new StringBuilder();
    for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
      // Each row is created and bound by hand, so its title is the text the adapter sets and no
      // layout pass is needed.
      RecyclerView.ViewHolder h = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(i));
      list.getAdapter().bindViewHolder(h, i);
      names.append(i > 0 ? "," : "").append(((TextView) h.itemView.findViewById(R.id.txt_title)).getText())
          .append(' ').append(items.get(i).Url);
    }
    // Dismissed so each call builds its own dialog for the next chapter asked about.
    dialog.dismiss();
    return names.toString();
  }

  private static void write(File f, String text) throws Exception {
    Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
  }
}
