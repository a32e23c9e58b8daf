/*
 * Drives the reader screen over a sixty-paragraph chapter written into the local chapter cache,
 * and checks how its BookView pages it. open() builds the book, launches a ReadActivity subclass
 * that records chapter jumps instead of making them, and waits until the view reports the
 * chapter's full length. Each test then sends taps, swipes and volume keys through key() and
 * touch(). It reads back the offset of the page's first character, the activity's saved offset,
 * bookmarks and settings. The jumps list shows when paging runs off either end of the chapter.
 */
package com.milevia.base.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.api.bb.BBNovel;
import com.api.bb.BaseBook;
import com.api.content.BookContentFetcherCollection;
import com.api.content.Chapter;
import com.api.utils.ContentUtils;
import com.milevia.base.model.BookMarkInfo;
import com.milevia.base.model.ReadBookInfo;
import com.milevia.base.model.setting.FlipType;
import com.milevia.base.model.setting.ReadTheme;
import com.milevia.ui.XApp;
import com.milevia.ui.XWNovelReadActivity;
import com.milevia.xw.ui.util.AppSettings;
import com.wmxx.reads.AppRunner;
import com.wmxx.reads.R;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** A cached chapter opened by the reader screen and paged by its BookView. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BookViewTest {

  /** The reader with its chapter jumps recorded: the jumps themselves are the activity's job. */
  public static class ReadActivity extends XWNovelReadActivity {
    /**
     * Filled in call order; tests take entries with remove(0), so the oldest jump is checked
     * first.
     */
    final List<String> jumps = new ArrayList<>();

    @Override
    public void nextChapter() {
      jumps.add("next");
    }

    @Override
    public void previousChapter(boolean isReachedEnd) {
      // The flag goes into the entry, so a test sees both the direction and how previousChapter
      // was called, e.g. "previous true".
      jumps.add("previous " + isReachedEnd);
    }
  }

  /**
   * Used both to build the chapter's cache path and to look up bookmarks in
   * bookmarkIsAddedFoundAndDeleted.
   */
  private static final String BOOK = "4__reader_test";
  private String text;
  private ReadActivity activity;
  private BookView view;

  @Before
  public void open() throws Exception {
    // Simplified mode is set first so the displayed lines match text as written;
    // traditionalSwitchKeepsTheOffset toggles it and checks the converted form.
    AppSettings.getInstance().saveTransLanMode(false);
    StringBuilder sb = new StringBuilder();
    // Sixty lines, each opening with two ideographic spaces and ending in a newline, give several
    // pages, so paging forward and back inside the chapter has room.
    for (int i = 1; i <= 60; i++) {
      sb.append("\u3000\u3000第").append(i).append("段：这个国家的历史很长，后来发生了许多变化。\n");
    }
    text = sb.toString();
    BBNovel book = new BBNovel();
    book.id = BOOK;
    book.title = "测试书";
    book.dirId = "/book1-";
    book.chapter_count = 3;
    // Written as the fetchers write a chapter: UTF-16, low byte first.
    BookContentFetcherCollection.convertCacheFileFormat(text,
        BookContentFetcherCollection.getChapterLocalCachePath(BaseBook.createBaseBook(book), "1"));
    // The id matches the "1" the cache file was written under; the error case later uses an id
    // with no cache file.
    Chapter chapter = new Chapter();
    chapter.setId("1");
    chapter.setName("第一章");
    Intent intent = XWNovelReadActivity.InstanceForDirectory(AppRunner.app(), book, chapter);
    // Keeps the extras InstanceForDirectory put in, but points the intent at the recording
    // subclass.
    intent.setClass(AppRunner.app(), ReadActivity.class);
    activity = Robolectric.buildActivity(ReadActivity.class, intent).setup().get();
    view = (BookView) ((ViewGroup) activity.findViewById(R.id.f_container)).getChildAt(0);
    // The activity checks the cache on its background thread and opens on the main looper.
    for (int i = 0; i < 100 && view.getReadProgress().second == 0; i++) {
      AppRunner.idle(50);
    }
    // Delta 0 against the full length shows the cached chapter came back with no characters lost
    // or added.
    assertEquals(text.length(), view.getReadProgress().second, 0);
  }

  /**
   * Sends a down and then an up, as a real press does, so handlers on either event see it.
   */
  private void key(int code) {
    activity.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
    activity.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
  }

  /**
   * fromX and toX are fractions of the view width: 0.9 to 0.9 taps near the right edge, 0.8 to 0.2
   * swipes leftwards across the middle line.
   */
  private void touch(float fromX, float toX) {
    float y = view.getHeight() / 2f;
    view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX * view.getWidth(), y, 0));
    view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, toX * view.getWidth(), y, 0));
    // Idling the main looper for a second runs what the turn posted before the test reads the
    // offset.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
  }

  @Test
  public void pagesTheChapterAndAsksForNeighbours() throws Exception {
    assertEquals(0, view.getOffset());
    // The first line must be a real prefix of the chapter longer than five characters, so an empty
    // or stub line fails.
    assertTrue(view.getFirstLine().length() > 5 && text.startsWith(view.getFirstLine()));
    AppRunner.screenshot(activity, new File("target/reader/first-page.png"));
    // Draws into its own bitmap and counts pixels exactly in the theme's text colour; more than
    // 500 means glyphs were painted, not only the background.
    Bitmap page = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
    view.draw(new Canvas(page));
    int textColor = ReadTheme.getReadTheme(XApp.getInstance().getAppSetting().getReadStyle()).textFontColor;
    int inked = 0;
    for (int y = 0; y < page.getHeight(); y++) {
      for (int x = 0; x < page.getWidth(); x++) {
        inked += page.getPixel(x, y) == textColor ? 1 : 0;
      }
    }
    assertTrue("no text drawn", inked > 500);

    touch(0.9f, 0.9f);                       // tap on the right: next page
    int second = view.getOffset();
    // The new first line must occur in the chapter at the new offset, tying the offset to the text
    // shown.
    assertTrue(second > 0 && text.startsWith(view.getFirstLine(), second));
    // The activity's reading info follows each turn, not only the view.
    assertEquals(second, activity.getReadingBookInfo().readOffset);
    touch(0.8f, 0.2f);                       // swipe left: next page
    assertTrue(view.getOffset() > second);
    key(KeyEvent.KEYCODE_VOLUME_UP);
    // Volume up goes back exactly one page, to the offset the swipe left.
    assertEquals(second, view.getOffset());
    touch(0.1f, 0.1f);                       // tap on the left: previous page
    assertEquals(0, view.getOffset());
    // Paging back to offset 0 inside the chapter must not ask the activity for another chapter.
    assertTrue(activity.jumps.isEmpty());
    // From the first page, one more page back falls through to previousChapter with true.
    key(KeyEvent.KEYCODE_VOLUME_UP);
    assertEquals("previous true", activity.jumps.remove(0));

    // Jumps to the page holding the last character; progress.first then equals that page's offset.
    activity.gotoPercentlyPositionInSameChapter(text.length() - 1);
    int last = view.getOffset();
    assertTrue(last > second && view.getReadProgress().first == last);
    // On the last page volume down leaves the offset alone and asks for the next chapter instead.
    key(KeyEvent.KEYCODE_VOLUME_DOWN);
    assertEquals(last, view.getOffset());
    assertEquals("next", activity.jumps.remove(0));

    // The previous chapter opens at its last page.
    ReadBookInfo info = ReadBookInfo.Clone(activity.getReadingBookInfo());
    info.readOffset = 0;
    // readOffset 0 alone would mean the first page; the true argument wins, giving the same offset
    // as the jump to the final character.
    view.openBookWithContentCachedReady(info, true);
    assertEquals(last, view.getOffset());

    // BACK closes the menu first.
    activity.triggleMenu();
    assertTrue(activity.isOpenMenu());
    key(KeyEvent.KEYCODE_BACK);
    assertFalse(activity.isOpenMenu());

    // A chapter not in the cache ends in the activity's error dialog.
    info.chapterId = "9";
    view.openBookWithContentCachedReady(info, false);
    assertNotNull(ShadowDialog.getLatestDialog());
    assertTrue(ShadowDialog.getLatestDialog().isShowing());
  }

  @Test
  public void bookmarkIsAddedFoundAndDeleted() {
    // Moves off the first page so the bookmark has a nonzero offset.
    key(KeyEvent.KEYCODE_VOLUME_DOWN);
    int offset = view.getOffset();
    assertFalse(activity.isHasBookmark());
    // triggleBookmark returns true when it added a mark and false when it removed one, as the two
    // calls in this test show.
    assertTrue(activity.triggleBookmark());
    List<BookMarkInfo> marks = XApp.getInstance().getDBHelper().getBookMarks(BOOK);
    assertEquals(1, marks.size());
    assertEquals(offset, marks.get(0).getOffset());
    assertEquals("1", marks.get(0).getChapterId());
    assertTrue(activity.isHasBookmark());
    // On the next page the mark no longer applies: isHasBookmark follows the page shown.
    key(KeyEvent.KEYCODE_VOLUME_DOWN);
    assertFalse(activity.isHasBookmark());
    // Back on the marked page, the toggle removes the mark and the store is left empty.
    key(KeyEvent.KEYCODE_VOLUME_UP);
    assertFalse(activity.triggleBookmark());
    assertTrue(XApp.getInstance().getDBHelper().getBookMarks(BOOK).isEmpty());
  }

  @Test
  public void traditionalSwitchKeepsTheOffset() {
    key(KeyEvent.KEYCODE_VOLUME_DOWN);
    key(KeyEvent.KEYCODE_VOLUME_DOWN);
    int offset = view.getOffset();
    String line = view.getFirstLine();
    activity.doChangeLanMode();
    assertTrue(AppSettings.getInstance().isTransLanMode());
    // The switch must leave the offset alone; only the characters shown change, to
    // ContentUtils.s2t of the simplified line.
    assertEquals(offset, view.getOffset());
    assertNotEquals(line, view.getFirstLine());
    assertEquals(ContentUtils.s2t(line), view.getFirstLine());
    // Switching back restores the exact simplified line.
    activity.doChangeLanMode();
    assertEquals(line, view.getFirstLine());
  }

  @Test
  public void heightChangeKeepsTheReadingPlace() {
    key(KeyEvent.KEYCODE_VOLUME_DOWN);
    key(KeyEvent.KEYCODE_VOLUME_DOWN);
    int offset = view.getOffset();
    // Growing by 100 px and shrinking back relays the pages twice; the reading place must survive
    // the round trip in both the view and the activity.
    view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom() + 100);
    view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom() - 100);
    assertEquals(offset, activity.getReadingBookInfo().readOffset);
    assertEquals(offset, view.getOffset());
  }

  @Test
  public void menuFontSizeLaysThePagesOutAgain() {
    // Read before the click, so the check below is relative to whatever size the settings held.
    int size = XApp.getInstance().getAppSetting().getFontSize();
    key(KeyEvent.KEYCODE_VOLUME_DOWN);
    int offset = view.getOffset();
    activity.triggleMenu();
    activity.findViewById(R.id.read_menu_font_plus).performClick();
    // The menu click's work is posted; a second of looper time lets it and the relayout run.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertEquals(size + 2, XApp.getInstance().getAppSetting().getFontSize());
    // Back to the start and one page on: the second page now begins earlier than before.
    activity.gotoPercentlyPositionInSameChapter(0);
    key(KeyEvent.KEYCODE_VOLUME_DOWN);
    assertTrue("bigger text holds fewer chars a page", view.getOffset() < offset);
  }

  @Test
  public void autoReadTurnsPagesAsTimePasses() {
    activity.doStartAutoRead();
    // Time passes only as the main looper's clock is advanced, so 14 s and then 13 s must each
    // bring at least one automatic turn.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
    int first = view.getOffset();
    assertTrue(first > 0);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(13));
    assertTrue(view.getOffset() > first);

    activity.triggleMenu();                  // the menu pauses auto-read and hides the banner
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the page laid out again without it
    int paused = view.getOffset();
    // With the menu open, thirty seconds pass with no turn.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
    assertEquals(paused, view.getOffset());
    activity.triggleMenu();                  // closing it goes on
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

    // From the last page the next automatic turn asks the activity for the next chapter.
    activity.gotoPercentlyPositionInSameChapter(text.length() - 1);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
    assertEquals("next", activity.jumps.remove(0));

    activity.stopAutoRead();
    // Stopping switches the stored flip type away from auto_read.
    assertNotEquals(FlipType.auto_read, XApp.getInstance().getAppSetting().getReadFlipType());
  }
}
