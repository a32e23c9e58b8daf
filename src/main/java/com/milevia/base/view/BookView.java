package com.milevia.base.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.Pair;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.api.bb.BaseBook;
import com.api.content.BookContentFetcherCollection;
import com.api.utils.ContentUtils;
import com.milevia.base.model.BookMarkInfo;
import com.milevia.base.model.ReadBookInfo;
import com.milevia.base.model.setting.FlipType;
import com.milevia.base.model.setting.ReadTheme;
import com.milevia.base.model.setting.SettingInfoV1;
import com.milevia.ui.XApp;
import com.milevia.ui.XWNovelReadActivity;
import com.milevia.xw.ui.util.AppSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The page renderer of the reader. It reads one cached chapter (UTF-16, low byte first, as
 * BookContentFetcherCollection.convertCacheFileFormat writes it), breaks it into lines and pages
 * with the current SettingInfoV1, and turns pages on taps, swipes, volume keys and auto-read.
 * Offsets are char indexes into the chapter; s2t/t2s map char for char, so they stay valid.
 */
public class BookView extends View {

  /** True while a page-turn animation runs; the activity clears it on pause. */
  public boolean isFlipPageAnimation = false;

  private final XWNovelReadActivity activity;
  private ReadBookInfo info;
  /** The chapter as stored, and as shown (after s2t or t2s). */
  private String rawText;
  private String text;
  private String title = "";
  /** Start offset of each line, and the index of the first line of each page. */
  private final List<Integer> lineStarts = new ArrayList<>();
  private final List<Integer> lineEnds = new ArrayList<>();
  private final List<Integer> pageFirstLines = new ArrayList<>();
  private int linesPerPage = 1;
  private int curPage = 0;
  /** Set by an open before the view has a size, applied by the first layout. */
  private boolean pendingLayout = false;
  private boolean pendingToEnd = false;

  private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint infoPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private int bgColor = Color.WHITE;
  private float lineHeight;
  private float padding;
  private float headerHeight;
  private FlipType flipType = FlipType.none;

  private ValueAnimator flipAnimator;
  private int flipFromPage;
  private int flipDirection;
  private float flipFraction;

  private boolean autoReading = false;
  private boolean autoPaused = false;
  private float autoProgress = 0;
  private static final int AUTO_TICK = 50;

  private float downX, downY;
  private final float swipeSlop;

  public BookView(XWNovelReadActivity activity) {
    super(activity);
    this.activity = activity;
    swipeSlop = dp(24);
    initSetting(false);
  }

  private float dp(float v) {
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
  }

  /* ********************************** open and layout ********************************** */

  /**
   * Opens info's cached chapter at info.readOffset, or at its last page when isReachedEnd, then
   * calls exactly one of the activity's open-ok or open-failed methods.
   */
  public void openBookWithContentCachedReady(ReadBookInfo info, boolean isReachedEnd) {
    this.info = info;
    String content = null;
    try {
      String path = BookContentFetcherCollection.getChapterLocalCachePath(BaseBook.createFromReadInfo(info), info.chapterId);
      content = readCacheFile(path);
    } catch (Exception e) {
      e.printStackTrace();
    }
    if (TextUtils.isEmpty(content)) {
      close();
      activity.doAterOpenBookContentFailed();
      return;
    }
    rawText = content;
    applyLan();
    pendingToEnd = isReachedEnd;
    layoutPages(isReachedEnd ? -1 : info.readOffset);
    activity.doAfterOpenBookContentOk();
    if (isAutoReadMode() && !autoPaused) {
      doInitAutoRead();
    }
  }

  /** Reads a chapter cache file: two bytes a char, low byte first, no header. */
  static String readCacheFile(String path) throws IOException {
    File file = new File(path);
    if (!file.isFile()) {
      return null;
    }
    byte[] bytes = new byte[(int) file.length()];
    InputStream in = new FileInputStream(file);
    try {
      int n = 0;
      while (n < bytes.length) {
        int r = in.read(bytes, n, bytes.length - n);
        if (r < 0) {
          break;
        }
        n += r;
      }
    } finally {
      in.close();
    }
    char[] chars = new char[bytes.length / 2];
    for (int i = 0; i < chars.length; i++) {
      chars[i] = (char) ((bytes[2 * i] & 0xFF) | ((bytes[2 * i + 1] & 0xFF) << 8));
    }
    return new String(chars);
  }

  /** Shows the text and title in traditional chars in trans mode, else in simplified ones. */
  private void applyLan() {
    boolean trans = AppSettings.getInstance().isTransLanMode();
    text = trans ? ContentUtils.s2t(rawText) : ContentUtils.t2s(rawText);
    String name = info.chapterName == null ? "" : info.chapterName;
    title = trans ? ContentUtils.s2t(name) : ContentUtils.t2s(name);
  }

  public void close() {
    stopAutoTimer();
    endFlipAnimation();
    rawText = null;
    text = null;
    lineStarts.clear();
    lineEnds.clear();
    pageFirstLines.clear();
    curPage = 0;
    pendingLayout = false;
    invalidate();
  }

  public void onDestroy() {
    autoReading = false;
    close();
  }

  /** Reloads font, spacing, colours and flip type; with relayout the pages are broken again. */
  public void initSetting(boolean relayout) {
    SettingInfoV1 setting = XApp.getInstance().getAppSetting();
    ReadTheme theme = ReadTheme.getReadTheme(setting.getReadStyle());
    bgColor = theme.bgColor;
    textPaint.setColor(theme.textFontColor);
    textPaint.setTextSize(dp(setting.getFontSize()));
    infoPaint.setColor(theme.textFontColor);
    infoPaint.setAlpha(160);
    infoPaint.setTextSize(dp(12));
    lineHeight = textPaint.getFontSpacing() * setting.getLineSpacing();
    padding = dp(16);
    headerHeight = dp(32);
    flipType = setting.getReadFlipType();
    if (relayout && text != null) {
      layoutPages(getOffset());
    }
  }

  public void repaint() {
    invalidate();
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    if (text != null) {
      // Shows the page holding the reading place; a new size does not move the place itself.
      int readOffset = info.readOffset;
      boolean toEnd = pendingLayout && pendingToEnd;
      layoutPages(toEnd ? -1 : readOffset);
      if (!toEnd) {
        info.readOffset = readOffset;
      }
    }
  }

  /**
   * Breaks the text into lines that fit the width and pages that fit the height, then shows the
   * page holding offset (-1: the last page).
   */
  private void layoutPages(int offset) {
    lineStarts.clear();
    lineEnds.clear();
    pageFirstLines.clear();
    float width = getWidth() - 2 * padding;
    float height = getHeight() - 2 * headerHeight;
    if (width <= 0 || height <= 0) {
      pendingLayout = true;
      return;
    }
    pendingLayout = false;
    int len = text.length();
    int start = 0;
    while (start < len) {
      int nl = text.indexOf('\n', start);
      int paraEnd = nl < 0 ? len : nl;
      if (paraEnd == start) {
        start = paraEnd + 1;
        continue;
      }
      int pos = start;
      while (pos < paraEnd) {
        int n = Math.max(1, textPaint.breakText(text, pos, paraEnd, true, width, null));
        lineStarts.add(pos);
        lineEnds.add(pos + n);
        pos += n;
      }
      start = paraEnd + 1;
    }
    linesPerPage = Math.max(1, (int) (height / lineHeight));
    for (int i = 0; i < lineStarts.size(); i += linesPerPage) {
      pageFirstLines.add(i);
    }
    curPage = offset < 0 ? Math.max(0, pageFirstLines.size() - 1) : pageOf(offset);
    updateReadOffset();
    invalidate();
  }

  private int pageOf(int offset) {
    int page = 0;
    for (int i = 0; i < pageFirstLines.size(); i++) {
      if (lineStarts.get(pageFirstLines.get(i)) <= offset) {
        page = i;
      }
    }
    return page;
  }

  private int pageStart(int page) {
    return lineStarts.get(pageFirstLines.get(page));
  }

  private int pageEnd(int page) {
    return page + 1 < pageFirstLines.size() ? pageStart(page + 1) : text.length();
  }

  private void updateReadOffset() {
    if (info != null && !pageFirstLines.isEmpty()) {
      info.readOffset = getOffset();
    }
  }

  /* ********************************** position ********************************** */

  public int getOffset() {
    if (pageFirstLines.isEmpty()) {
      return info != null ? info.readOffset : 0;
    }
    return pageStart(curPage);
  }

  public String getFirstLine() {
    if (pageFirstLines.isEmpty()) {
      return "";
    }
    int line = pageFirstLines.get(curPage);
    return text.substring(lineStarts.get(line), lineEnds.get(line)).trim();
  }

  /** (offset of the current page, chapter length), both in chars. */
  public Pair<Float, Float> getReadProgress() {
    return new Pair<>((float) getOffset(), (float) (text == null ? 0 : text.length()));
  }

  public void gotoPosition(int offset) {
    if (pageFirstLines.isEmpty()) {
      return;
    }
    endFlipAnimation();
    curPage = pageOf(offset);
    updateReadOffset();
    autoProgress = 0;
    invalidate();
  }

  /* ********************************** turning pages ********************************** */

  public void nextPage() {
    if (pageFirstLines.isEmpty()) {
      return;
    }
    if (curPage + 1 < pageFirstLines.size()) {
      turnTo(curPage + 1);
    } else {
      activity.nextChapter();
    }
  }

  public void prevPage() {
    if (pageFirstLines.isEmpty()) {
      return;
    }
    if (curPage > 0) {
      turnTo(curPage - 1);
    } else {
      activity.previousChapter(true);
    }
  }

  private void turnTo(int page) {
    endFlipAnimation();
    flipFromPage = curPage;
    flipDirection = page > curPage ? 1 : -1;
    curPage = page;
    updateReadOffset();
    autoProgress = 0;
    if (flipType == FlipType.none || flipType == FlipType.auto_read) {
      invalidate();
      return;
    }
    isFlipPageAnimation = true;
    flipFraction = 0;
    flipAnimator = ValueAnimator.ofFloat(0f, 1f).setDuration(300);
    flipAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
        flipFraction = (Float) animation.getAnimatedValue();
        invalidate();
      }
    });
    flipAnimator.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animation) {
        isFlipPageAnimation = false;
        invalidate();
      }
    });
    flipAnimator.start();
  }

  private void endFlipAnimation() {
    if (flipAnimator != null) {
      flipAnimator.cancel();
      flipAnimator = null;
    }
    isFlipPageAnimation = false;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        downX = event.getX();
        downY = event.getY();
        return true;
      case MotionEvent.ACTION_UP:
        if (pageFirstLines.isEmpty()) {
          return true;
        }
        float dx = event.getX() - downX;
        if (isAutoReadMode()) {
          activity.triggleMenu();
        } else if (Math.abs(dx) > swipeSlop && Math.abs(dx) > Math.abs(event.getY() - downY)) {
          if (dx < 0) {
            nextPage();
          } else {
            prevPage();
          }
        } else if (downX < getWidth() / 3f) {
          prevPage();
        } else if (downX > getWidth() * 2 / 3f) {
          nextPage();
        } else {
          activity.triggleMenu();
        }
        return true;
      default:
        return true;
    }
  }

  /**
   * Gets every key event of the activity. BACK closes the menu or the reader, MENU toggles the
   * menu, the volume keys turn pages; each is consumed on down and up. Other keys are not.
   */
  public boolean onKey(int keyCode, KeyEvent event) {
    boolean up = event.getAction() == KeyEvent.ACTION_UP;
    switch (keyCode) {
      case KeyEvent.KEYCODE_BACK:
        if (up) {
          if (activity.isOpenMenu()) {
            activity.triggleMenu();
          } else {
            activity.doClose();
          }
        }
        return true;
      case KeyEvent.KEYCODE_MENU:
        if (up) {
          activity.triggleMenu();
        }
        return true;
      case KeyEvent.KEYCODE_VOLUME_DOWN:
        if (!up) {
          nextPage();
        }
        return true;
      case KeyEvent.KEYCODE_VOLUME_UP:
        if (!up) {
          prevPage();
        }
        return true;
      default:
        return false;
    }
  }

  /* ********************************** drawing ********************************** */

  @Override
  protected void onDraw(Canvas canvas) {
    if (pageFirstLines.isEmpty()) {
      canvas.drawColor(bgColor);
      return;
    }
    int w = getWidth();
    if (isFlipPageAnimation) {
      float f = flipFraction;
      if (flipType == FlipType.cover) {
        // The later page lies under the earlier one, which slides off to the left or back in.
        int under = Math.max(flipFromPage, curPage);
        int over = Math.min(flipFromPage, curPage);
        float x = flipDirection > 0 ? -f * w : -(1 - f) * w;
        drawPage(canvas, under, 0);
        drawPage(canvas, over, x);
      } else {
        drawPage(canvas, flipFromPage, -flipDirection * f * w);
        drawPage(canvas, curPage, flipDirection * (1 - f) * w);
      }
    } else if (autoReading && !autoPaused && curPage + 1 < pageFirstLines.size() && autoProgress > 0) {
      // Auto-read uncovers the next page from the top down to a moving line.
      float y = autoProgress * getHeight();
      drawPage(canvas, curPage, 0);
      canvas.save();
      canvas.clipRect(0, 0, w, y);
      drawPage(canvas, curPage + 1, 0);
      canvas.restore();
      canvas.drawRect(0, y - dp(1), w, y + dp(1), infoPaint);
    } else {
      drawPage(canvas, curPage, 0);
    }
  }

  private void drawPage(Canvas canvas, int page, float x) {
    canvas.save();
    canvas.translate(x, 0);
    canvas.clipRect(0, 0, getWidth(), getHeight());
    canvas.drawColor(bgColor);
    canvas.drawText(title, 0, title.length(), padding, headerHeight * 0.7f, infoPaint);
    Paint.FontMetrics fm = textPaint.getFontMetrics();
    float y = headerHeight - fm.ascent;
    int first = pageFirstLines.get(page);
    int last = Math.min(lineStarts.size(), first + linesPerPage);
    for (int i = first; i < last; i++) {
      canvas.drawText(text, lineStarts.get(i), lineEnds.get(i), padding, y, textPaint);
      y += lineHeight;
    }
    float footY = getHeight() - headerHeight * 0.3f;
    String time = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date());
    canvas.drawText(time, padding, footY, infoPaint);
    String progress = String.format(Locale.US, "%d/%d  %.1f%%", page + 1, pageFirstLines.size(),
        pageEnd(page) * 100f / Math.max(1, text.length()));
    canvas.drawText(progress, getWidth() - padding - infoPaint.measureText(progress), footY, infoPaint);
    canvas.restore();
  }

  /* ********************************** simplified / traditional ********************************** */

  /** Switches simplified/traditional and shows the same position in the other script. */
  public void doChangeLanMode() {
    AppSettings.getInstance().saveTransLanMode(!AppSettings.getInstance().isTransLanMode());
    if (text != null) {
      int offset = getOffset();
      applyLan();
      layoutPages(offset);
    }
  }

  /* ********************************** bookmarks ********************************** */

  private List<BookMarkInfo> bookMarksOnPage() {
    List<BookMarkInfo> result = new ArrayList<>();
    if (info == null || pageFirstLines.isEmpty()) {
      return result;
    }
    int start = pageStart(curPage);
    int end = pageEnd(curPage);
    List<BookMarkInfo> marks = XApp.getInstance().getDBHelper().getBookMarks(info.getId());
    if (marks != null) {
      for (BookMarkInfo mark : marks) {
        if (TextUtils.equals(mark.getChapterId(), info.chapterId) && mark.getOffset() >= start
            && (mark.getOffset() < end || end == text.length())) {
          result.add(mark);
        }
      }
    }
    return result;
  }

  /** Saves a bookmark at the first char of the current page. */
  public void addBookMark(ReadBookInfo bookInfo) {
    if (pageFirstLines.isEmpty()) {
      return;
    }
    bookInfo.readOffset = getOffset();
    BookMarkInfo mark = new BookMarkInfo();
    mark.setBookId(bookInfo.getId());
    mark.setChapterId(bookInfo.chapterId);
    mark.setOffset(getOffset());
    mark.dirId = bookInfo.dirId;
    mark.setChapterName(bookInfo.chapterName);
    mark.setChapter_count(bookInfo.chapter_count);
    mark.setFirstLine(getFirstLine());
    mark.setTime(System.currentTimeMillis());
    XApp.getInstance().getDBHelper().addBookMark(mark);
    invalidate();
  }

  /** Deletes the bookmarks that fall on the current page. */
  public void deleteBookMark() {
    for (BookMarkInfo mark : bookMarksOnPage()) {
      XApp.getInstance().getDBHelper().deleteBookMark(mark);
    }
    invalidate();
  }

  public boolean hasBookmark() {
    return !bookMarksOnPage().isEmpty();
  }

  /* ********************************** auto-read ********************************** */

  public boolean isAutoReadMode() {
    return XApp.getInstance().getAppSetting().getReadFlipType() == FlipType.auto_read;
  }

  /** Starts auto-read from the current page. */
  public void doInitAutoRead() {
    endFlipAnimation();
    autoReading = true;
    autoPaused = false;
    autoProgress = 0;
    startAutoTimer();
  }

  public void pauseAutoReading() {
    autoPaused = true;
    stopAutoTimer();
    invalidate();
  }

  /** Resumes unless the menu is over the page. */
  public void resumeAutoReading() {
    if (!isAutoReadMode() || activity.isOpenMenu()) {
      return;
    }
    autoReading = true;
    autoPaused = false;
    startAutoTimer();
  }

  public void stopAutoRead() {
    autoReading = false;
    autoPaused = false;
    autoProgress = 0;
    stopAutoTimer();
    invalidate();
  }

  public void setAutoReadSpeed(int speed) {
    AppSettings.getInstance().saveAutoReadSpeed(speed);
  }

  /** One page takes 2.5 s at speed 100 and 27 s at speed 1; the default 60 gives 12.5 s. */
  private long autoPageMillis() {
    int speed = Math.max(1, Math.min(100, AppSettings.getInstance().getAutoReadSpeed()));
    return (110 - speed) * 250L;
  }

  private final Runnable autoTick = new Runnable() {
    @Override
    public void run() {
      if (!autoReading || autoPaused || pageFirstLines.isEmpty()) {
        return;
      }
      autoProgress += (float) AUTO_TICK / autoPageMillis();
      if (autoProgress >= 1f) {
        autoProgress = 0;
        if (curPage + 1 < pageFirstLines.size()) {
          curPage++;
          updateReadOffset();
        } else {
          // The next chapter's open starts the timer again.
          activity.nextChapter();
          return;
        }
      }
      invalidate();
      postDelayed(this, AUTO_TICK);
    }
  };

  private void startAutoTimer() {
    removeCallbacks(autoTick);
    postDelayed(autoTick, AUTO_TICK);
  }

  private void stopAutoTimer() {
    removeCallbacks(autoTick);
  }
}
