/*
 * Builds the reader's overlay menu and wires each control to XWNovelReadActivity, which carries
 * out the actions; the menu itself mostly swaps panel visibility and refreshes labels. The
 * constructor inflates the layout hidden, init must run once to bind the views and build the theme
 * and flip rows, and show must run before actions that need the current book, such as the bookmark
 * list. Reading settings are written to XApp's SettingInfoV1, and the auto-read panel is a
 * separate mode opened by doShowAutoRead.
 */
package com.milevia.xw.ui.view.readmenu;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.api.bb.BBNovel;
import com.api.content.BookContentFetcherCollection;
import com.download.RemoteDownloadState;
import com.milevia.base.Tools;
import com.milevia.base.model.BookMarkInfo;
import com.milevia.base.model.setting.FlipType;
import com.milevia.base.model.setting.ReadTheme;
import com.milevia.base.model.setting.SettingInfoV1;
import com.milevia.ui.XApp;
import com.milevia.ui.XWNovelReadActivity;
import com.milevia.xw.ui.util.AppSettings;
import com.milevia.xw.ui.util.ToastUtil;
import com.wmxx.reads.R;

import java.util.List;

/**
 * The reader's overlay menu: a top bar (back, bookmark, shelf, change source, refresh) and a
 * bottom panel (chapter progress, index, bookmarks, settings, auto-read, simplified/traditional,
 * download). Settings (brightness, font size, theme, flip mode) and the auto-read panel open in
 * the bottom panel. Every action goes through the activity.
 */
public class ReadContextMenu extends FrameLayout implements View.OnClickListener {

  /**
   * Bounds for the font size; the minus and plus buttons move it by 2 inside them.
   */
  private static final int MIN_FONT = 12;
  private static final int MAX_FONT = 40;

  /**
   * Set in init; handlers call into it, so the menu cannot be used before init runs.
   */
  private XWNovelReadActivity activity;
  /**
   * The book from the last show(), read by the bookmark list and the download-state lookup.
   */
  private BBNovel book;
  private View topBar, settingsPanel, autoPanel, mainPanel;
  private TextView title, bookmarkBtn, favBtn, sourceBtn, lanBtn, downloadBtn, fontSize;
  private SeekBar progressBar, lightBar, speedBar;
  private CheckBox lightAuto;
  private LinearLayout themes;
  private RadioGroup flips;

  public ReadContextMenu(Context context) {
    this(context, null);
  }

  public ReadContextMenu(Context context, AttributeSet attrs) {
    super(context, attrs);
    inflate(context, R.layout.read_menu_main, this);
    // Starts hidden; show or doShowAutoRead make it visible.
    setVisibility(GONE);
  }

  public void init(XWNovelReadActivity activity) {
    this.activity = activity;
    topBar = findViewById(R.id.read_menu_top);
    settingsPanel = findViewById(R.id.read_menu_settings);
    autoPanel = findViewById(R.id.read_menu_auto_panel);
    mainPanel = findViewById(R.id.read_menu_main_panel);
    title = findViewById(R.id.read_menu_title);
    bookmarkBtn = findViewById(R.id.read_menu_bookmark);
    favBtn = findViewById(R.id.read_menu_fav);
    sourceBtn = findViewById(R.id.read_menu_source);
    lanBtn = findViewById(R.id.read_menu_lan);
    downloadBtn = findViewById(R.id.read_menu_download);
    fontSize = findViewById(R.id.read_menu_font_size);
    progressBar = findViewById(R.id.read_menu_progress);
    lightBar = findViewById(R.id.read_menu_light);
    lightAuto = findViewById(R.id.read_menu_light_auto);
    speedBar = findViewById(R.id.read_menu_auto_speed);
    themes = findViewById(R.id.read_menu_themes);
    flips = findViewById(R.id.read_menu_flips);
    // Every id here is routed to onClick below and must exist in the inflated layout, since
    // findViewById would return null otherwise.
    int[] buttons = {R.id.read_menu_blank, R.id.read_menu_back, R.id.read_menu_bookmark, R.id.read_menu_fav,
        R.id.read_menu_source, R.id.read_menu_refresh, R.id.read_menu_prev, R.id.read_menu_next,
        R.id.read_menu_index, R.id.read_menu_marks, R.id.read_menu_setting, R.id.read_menu_auto,
        R.id.read_menu_lan, R.id.read_menu_download, R.id.read_menu_font_minus, R.id.read_menu_font_plus,
        R.id.read_menu_auto_stop};
    for (int id : buttons) {
      findViewById(id).setOnClickListener(this);
    }
    progressBar.setOnSeekBarChangeListener(new SeekBarStopListener() {
      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
        // Acts only when the drag ends, passing the bar position on the scale that show set from
        // the read progress.
        activity.gotoPercentlyPositionInSameChapter(seekBar.getProgress());
      }
    });
    lightBar.setOnSeekBarChangeListener(new SeekBarStopListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags act, so the setProgress call in refreshSettings does not turn off auto
        // brightness; a drag unchecks auto and applies the level live.
        if (fromUser) {
          lightAuto.setChecked(false);
          // At least 1, because a negative value stands for auto in refreshSettings; a bar at 0
          // stores 1.
          setting().setScreenlight(Math.max(1, progress));
          activity.setBrightness(Math.max(1, progress));
        }
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
        // Saves once at the end of the drag instead of on every step.
        setting().flush();
      }
    });
    lightAuto.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // Checked stores -1 for auto, unchecked stores the bar level (at least 1); after saving,
        // initSetting(true) re-applies the settings.
        setting().setScreenlight(lightAuto.isChecked() ? -1 : Math.max(1, lightBar.getProgress()));
        setting().flush();
        activity.initSetting(true);
      }
    });
    speedBar.setOnSeekBarChangeListener(new SeekBarStopListener() {
      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
        // Speed is at least 1 even when the bar is at 0.
        activity.setAutoReadSpeed(Math.max(1, seekBar.getProgress()));
      }
    });
    // One equal-width swatch per theme, colored from the theme itself; the tag holds the theme
    // name so refreshSettings can mark the chosen one.
    for (final ReadThemeName name : ReadThemeName.values()) {
      TextView item = new TextView(getContext());
      ReadTheme theme = ReadTheme.getReadTheme(name);
      item.setBackgroundColor(theme.bgColor);
      item.setTextColor(theme.textFontColor);
      item.setGravity(android.view.Gravity.CENTER);
      item.setTag(name);
      item.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          // Stores the style, has the activity reload settings and restyle the page, then redraws
          // the check marks.
          setting().setReadStyle(name);
          activity.initSetting(true);
          activity.doChangeStyle(true);
          refreshSettings();
        }
      });
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
      lp.setMargins(6, 6, 6, 6);
      item.setPadding(0, 16, 0, 16);
      themes.addView(item, lp);
    }
    for (final FlipType type : FlipType.values()) {
      // auto_read is not offered as a flip mode here; auto-read starts from its own button through
      // doStartAutoRead.
      if (type == FlipType.auto_read) {
        continue;
      }
      RadioButton item = new RadioButton(getContext());
      item.setText(flipLabel(type));
      item.setTextColor(getResources().getColor(R.color.read_menu_text));
      // The tag lets refreshSettings check the button that matches the saved flip type.
      item.setTag(type);
      item.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          setting().setReadFlipType(type);
          activity.doChangeStyle(true);
        }
      });
      flips.addView(item);
    }
  }

  private static String flipLabel(FlipType type) {
    switch (type) {
      case none:
        return "无";
      case slide:
        return "平移";
      case cover:
        return "覆盖";
      default:
        // Any other flip type uses its enum name as the label.
        return type.name();
    }
  }

  private SettingInfoV1 setting() {
    // Fetched from XApp on each call rather than kept in a field.
    return XApp.getInstance().getAppSetting();
  }

  public boolean isShowing() {
    return getVisibility() == VISIBLE;
  }

  /**
   * Shows the menu for book, with the settings panel open when showSettings; animate fades it in.
   */
  public void show(BBNovel book, boolean showSettings, boolean animate) {
    this.book = book;
    topBar.setVisibility(VISIBLE);
    mainPanel.setVisibility(VISIBLE);
    autoPanel.setVisibility(GONE);
    // The auto panel is always closed here, so show leaves auto-panel mode; showSettings opens the
    // settings panel straight away.
    settingsPanel.setVisibility(showSettings ? VISIBLE : GONE);
    title.setText(activity.getReadingChapter());
    bookmarkBtn.setText(activity.isHasBookmark() ? R.string.read_menu_del_mark : R.string.read_menu_add_mark);
    favBtn.setText(activity.isFavBook() ? R.string.read_menu_del_shelf : R.string.read_menu_add_shelf);
    // The source button appears only for books whose fetcher supports switching source.
    sourceBtn.setVisibility(BookContentFetcherCollection.supportedChangeSource(book.getId()) ? VISIBLE : GONE);
    lanBtn.setText(AppSettings.getInstance().isTransLanMode() ? R.string.read_menu_to_simple : R.string.read_menu_to_trad);
    // Resets the download label first, then overwrites it with a percentage if this book is
    // downloading.
    updateBookDownloadFinishedUI();
    RemoteDownloadState state = activity.getDownloadState(book.getId());
    if (state != null && state.isDownloading()) {
      updateBookDownloadStateUI(state.getProgress(), state.getMax());
    }
    // first is used as the position and second as the total, both rounded: 12.6 and 40.2 give
    // progress 13 of max 40; a null pair leaves the bar as it was.
    Pair<Float, Float> progress = activity.getReadProgress();
    if (progress != null) {
      progressBar.setMax(Math.round(progress.second));
      progressBar.setProgress(Math.round(progress.first));
    }
    refreshSettings();
    appear(animate);
  }

  private void appear(boolean animate) {
    setVisibility(VISIBLE);
    if (animate) {
      // Alpha starts at 0 so the 200 ms fade runs from transparent; without animate the alpha
      // stays at its current value.
      setAlpha(0f);
      animate().alpha(1f).setDuration(200).start();
    }
  }

  private void refreshSettings() {
    SettingInfoV1 setting = setting();
    int light = setting.getScreenlight();
    lightAuto.setChecked(light < 0);
    // Auto brightness (below 0) checks the box and parks the bar at 50; otherwise the bar shows
    // the stored level.
    lightBar.setProgress(light < 0 ? 50 : light);
    fontSize.setText(String.valueOf(setting.getFontSize()));
    for (int i = 0; i < themes.getChildCount(); i++) {
      TextView item = (TextView) themes.getChildAt(i);
      // Every theme other than NIGHT is labelled 经典; the saved one gets a ✓ prefix.
      String label = item.getTag() == ReadThemeName.NIGHT ? "夜间" : "经典";
      item.setText(item.getTag() == setting.getReadStyle() ? "✓" + label : label);
    }
    for (int i = 0; i < flips.getChildCount(); i++) {
      RadioButton item = (RadioButton) flips.getChildAt(i);
      // If the saved type is auto_read, which has no button, none is checked.
      item.setChecked(item.getTag() == setting.getReadFlipType());
    }
  }

  /** The auto-read panel alone: speed and stop. Closing the menu resumes auto-read. */
  public void doShowAutoRead() {
    topBar.setVisibility(GONE);
    mainPanel.setVisibility(GONE);
    settingsPanel.setVisibility(GONE);
    autoPanel.setVisibility(VISIBLE);
    // Shows the speed stored in AppSettings, while changes go through the activity's
    // setAutoReadSpeed.
    speedBar.setProgress(AppSettings.getInstance().getAutoReadSpeed());
    appear(false);
  }

  public void hide(Runnable onHidden) {
    // Read before the visibility changes, since isShowing depends on it and would always be false
    // afterwards.
    boolean wasAutoPanel = isShowing() && autoPanel.getVisibility() == VISIBLE;
    setVisibility(GONE);
    // Only closing the auto panel while auto-read mode is on resumes reading; other closes do not.
    if (wasAutoPanel && activity.isAutoReadMode()) {
      activity.resumeAutoRead();
    }
    if (onHidden != null) {
      // Runs after the menu is gone and any resume has been requested.
      onHidden.run();
    }
  }

  /** done of total chapters cached; total below 1 counts as 100, as on the shelf. */
  public void updateBookDownloadStateUI(int done, int total) {
    // Integer division: 30 of 120 gives 25; a total of 0 divides by 100, so 30 done shows 30.
    int percent = done * 100 / (total < 1 ? 100 : total);
    downloadBtn.setText(getResources().getString(R.string.read_menu_downloading, percent));
  }

  public void updateBookDownloadFinishedUI() {
    downloadBtn.setText(R.string.read_menu_download);
  }

  private void showBookmarks() {
    // A null or empty list shows a toast instead of an empty dialog.
    final List<BookMarkInfo> marks = XApp.getInstance().getDBHelper().getBookMarks(book.getId());
    if (marks == null || marks.isEmpty()) {
      ToastUtil.showToast(getContext(), getResources().getString(R.string.read_menu_no_marks));
      return;
    }
    String[] items = new String[marks.size()];
    for (int i = 0; i < items.length; i++) {
      // Each entry puts the chapter name and the mark's first line on two lines; the dialog's
      // which indexes marks in the same order.
      items[i] = marks.get(i).getChapterName() + "\n" + marks.get(i).getFirstLine();
    }
    new AlertDialog.Builder(activity).setTitle(R.string.read_menu_marks)
        .setItems(items, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // triggleMenu runs before the jump, as in the other actions here that leave the menu.
            activity.triggleMenu();
            activity.gotoPositionInSameChapter(marks.get(which));
          }
        }).show();
  }

  @Override
  public void onClick(View v) {
    int id = v.getId();
    // The blank area around the panels toggles the menu, which is showing whenever it can be
    // tapped.
    if (id == R.id.read_menu_blank) {
      activity.triggleMenu();
    } else if (id == R.id.read_menu_back) {
      activity.doClose();
    } else if (id == R.id.read_menu_bookmark) {
      // triggleBookmark's result picks the label: true shows the remove text, false the add text.
      bookmarkBtn.setText(activity.triggleBookmark() ? R.string.read_menu_del_mark : R.string.read_menu_add_mark);
    } else if (id == R.id.read_menu_fav) {
      activity.doChangeFavBook();
      // The label is read back from isFavBook after the change rather than assumed.
      favBtn.setText(activity.isFavBook() ? R.string.read_menu_del_shelf : R.string.read_menu_add_shelf);
    } else if (id == R.id.read_menu_source) {
      activity.triggleMenu();
      activity.showExchangeSourceDialog();
    } else if (id == R.id.read_menu_refresh) {
      activity.triggleMenu();
      activity.doRefresh();
    } else if (id == R.id.read_menu_prev) {
      activity.previousChapter(false);
    } else if (id == R.id.read_menu_next) {
      activity.nextChapter();
    } else if (id == R.id.read_menu_index) {
      activity.triggleMenu();
      activity.showCategory();
    } else if (id == R.id.read_menu_marks) {
      showBookmarks();
    } else if (id == R.id.read_menu_setting) {
      // Toggles only the settings panel; the rest of the menu stays up.
      settingsPanel.setVisibility(settingsPanel.getVisibility() == VISIBLE ? GONE : VISIBLE);
    } else if (id == R.id.read_menu_auto) {
      activity.doStartAutoRead();
    } else if (id == R.id.read_menu_lan) {
      activity.doChangeLanMode();
      // The label is read back from AppSettings after the activity switches the mode.
      lanBtn.setText(AppSettings.getInstance().isTransLanMode() ? R.string.read_menu_to_simple : R.string.read_menu_to_trad);
    } else if (id == R.id.read_menu_download) {
      activity.downloadBook();
    } else if (id == R.id.read_menu_font_minus || id == R.id.read_menu_font_plus) {
      // Steps of 2 clamped to 12..40: plus at 40 computes 42 and stays at 40, and minus at 13
      // computes 11 and becomes 12.
      int size = setting().getFontSize() + (id == R.id.read_menu_font_plus ? 2 : -2);
      setting().setFontSize(Math.max(MIN_FONT, Math.min(MAX_FONT, size)));
      // Reads the stored size back so the label shows the clamped value.
      fontSize.setText(String.valueOf(setting().getFontSize()));
      activity.doChangeStyle(true);
    } else if (id == R.id.read_menu_auto_stop) {
      activity.stopAutoRead();
      activity.triggleMenu();
    }
  }

  /** A SeekBar listener that only needs some of the callbacks. */
  private static class SeekBarStopListener implements SeekBar.OnSeekBarChangeListener {
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
  }
}
