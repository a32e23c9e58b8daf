/*
 * Gives each book site's fetcher a shared base, where the integer type picks the cache folder
 * CACHE_PATH/__type/, the parser model and the book-id prefix to strip. Chapter text goes to one
 * file per chapter under the book's folder. The chapter list goes to a read.dir file in the same
 * folder, holding one JSON Chapter per line, written through a temporary file and then renamed.
 * getDirectoryFromPrimaryCacheSync reads that list when the subclass wants it cached, and falls
 * back to the subclass's network fetch. parseChapter turns a fetched HTML page into formatted
 * chapter text, saveCache writes text to a chapter file, and formatBrief is a static helper that
 * trims book summaries.
 */
package com.api.content;

import android.text.TextUtils;

import com.api.bb.BBNovel;
import com.api.bb.BaseBook;
import com.api.bb.BookModelParser;
import com.api.exception.BookOffLineException;
import com.api.exception.ChapterContentSyncException;
import com.api.exception.DirectoryNotFoundException;
import com.api.exception.UIException;
import com.api.utils.ContentUtils;
import com.api.utils.FileHelper;
import com.google.gson.Gson;
import com.milevia.PathUtil;
import com.milevia.ui.XApp;
import com.wmxx.reads.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public abstract class BaseBookContentFetcher {
	public static SimpleDateFormat updateDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	/**
	 * Site number: it names the cache folder "__" + type, picks the parser model in parseChapter,
	 * and is the "type__" prefix removed from book ids.
	 */
	protected final int type;

	/**
	 * 内部构造函数，由各个被继承的类调用
	 * 
	 * @param type 站点类型
	 */
	public BaseBookContentFetcher(int type) {
		this.type = type;
	}

	/**
	 * Formats the text into paragraphs, then writes it two bytes per char to the chapter's cache
	 * path, creating the book folder if needed; write errors surface as IOException.
	 */
	public void saveCache(BaseBook book, String chapId, String content) throws UIException, IOException {
		BookContentFetcherCollection.convertCacheFileFormat(ContentUtils.formatParagraph(content), getChapterCachePath(book, chapId));
	}

	/**
	 * Book folder: for type 4 and book id "4__abc" this is CACHE_PATH/__4/abc, with the id passed
	 * through formatStringForPath.
	 */
	public String getCacheRootPath(BaseBook book) {
		return PathUtil.CACHE_PATH + "/__" + type + "/" + PathUtil.formatStringForPath(getBookId(book));
	}

	/**
	 * The book folder plus the formatted chapter id; this is the file saveCache fills and
	 * hasCached in the collection checks.
	 */
	protected String getChapterCachePath(BaseBook book, String chapId) {
		return PathUtil.CACHE_PATH + "/__" + type + "/" + PathUtil.formatStringForPath(getBookId(book)) + "/"
				+ PathUtil.formatStringForPath(chapId);
	}

	/**
	 * Deletes only the read.dir chapter-list file, not the chapter texts, and only for fetchers
	 * that cache the list, so the next directory request goes to the network.
	 */
	public void clearCacheDir(BaseBook book) {
		if (needCacheDir()) {
			FileHelper.deleteFileSafely(new File(getCacheDirPath(book)));
		}
	}

	/**
	 * Chapter-list file that sits beside the chapter files; cacheDir writes it through read.dir_t.
	 */
	private String getCacheDirPath(BaseBook book) {
		return PathUtil.CACHE_PATH + "/__" + type + "/" + PathUtil.formatStringForPath(getBookId(book)) + "/read.dir";
	}

	/**
	 * 初始化path
	 */
	public void initBasePath() {
		// Creates only the type folder; book folders are made when a chapter or list is written.
		FileHelper.creatDirs(PathUtil.CACHE_PATH + "/__" + type + "/");
	}

	/**
	 * 先从本地缓存读取目录，没有的话再从网络上获取。 同步调用，里面没有开线程，如果要UI上开，需要自己开线程
	 * 
	 * @param book 书籍
	 * @return 章节目录
	 * @throws DirectoryNotFoundException
	 */
	public final List<Chapter> getDirectoryFromPrimaryCacheSync(BaseBook book)
			throws UIException, DirectoryNotFoundException {
		// A cached list is used only when it has at least one chapter; a missing file, an I/O
		// error or a bad line all fall through to the network fetch below.
		if (needCacheDir()) {
			try {
				List<Chapter> chapters = new ArrayList<Chapter>();
				loadDirFromLocalCache(book, chapters);
				if (!chapters.isEmpty()) {
					return chapters;
				}
			} catch (FileNotFoundException e) {
				// 此处无需体现出来
				e.printStackTrace();
			} catch (UIException e) {
				e.printStackTrace();
			}
		}
		// Network failures reach the caller as UIException or DirectoryNotFoundException, with no
		// cached fallback at this point.
		List<Chapter> chapters = getDirectoryFromNetAndSaveSync(book);

		// 书架上的缓存书，新章节数清零
		BBNovel book_shelf = XApp.getInstance().getDBHelper().getCacheBook(book.getId());
		if (book_shelf != null) {
			book_shelf.newChapterCount = 0;
			XApp.getInstance().getDBHelper().syncCacheBook(book_shelf);
		}
		return chapters;
	}

	/**
	 * Fills the caller's list instead of returning one, so on a bad line the list is cleared in
	 * place. Lines are read until end of file or the first empty line, and anything after an empty
	 * line is ignored.
	 */
	private void loadDirFromLocalCache(BaseBook book, List<Chapter> chapters) throws UIException, FileNotFoundException {
		String newPathString = getCacheDirPath(book);
		File file = new File(newPathString);
		if (!file.exists()) {
			throw new FileNotFoundException();
		}
		FileHelper.creatDirs(file.getParent());
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "utf-8"));
			String line = null;
			Gson gson = new Gson();
			while (true) {
				line = reader.readLine();
				if (line == null || TextUtils.isEmpty(line)) {
					break;
				}
				chapters.add(gson.fromJson(line, Chapter.class));
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			throw e;
		} catch (IOException e) {
			e.printStackTrace();
			// The message is empty because the caller in this class only logs it.
			throw new UIException("");
		} catch (Exception e) {
			e.printStackTrace();
			// A bad line makes the whole file a miss, so the directory is fetched again.
			chapters.clear();
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Writes each chapter as one JSON line, the format loadDirFromLocalCache reads back. An empty
	 * list gives an empty file, which the loader treats as a miss.
	 */
	public void cacheDir(BaseBook book, List<Chapter> dirs) {
		String newPathString = getCacheDirPath(book);
		File tempFile = new File(newPathString + "_t");
		if (tempFile.exists()) {
			tempFile.delete();
		}
		FileHelper.creatDirs(tempFile.getParent());
		BufferedWriter writer = null;
		try {
			writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tempFile), "utf-8"));
			Gson gson = new Gson();
			for (Chapter d : dirs) {
				writer.write(gson.toJson(d));
				writer.newLine();
			}
			writer.flush();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			// A partly written file must not replace the good one.
			tempFile.delete();
		} finally {
			try {
				if (writer != null) {
					writer.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// 写入临时文件成功后再替换正式目录文件
		if (tempFile.exists()) {
			FileHelper.renameFile(newPathString + "_t", newPathString);
		}
	}

	public abstract List<Chapter> getDirectoryFromNetAndSaveSync(BaseBook book)
			throws UIException, DirectoryNotFoundException;

	/**
	 * 同步从网络上拉取关于本章的网络内容，并存储到SD卡上。
	 * 
	 * @param book 书籍
	 * @param chatperId 章节ID
	 */
	public abstract void getChapterContentFromNetAndSaveSync(BaseBook book, String chatperId)
			throws FileNotFoundException, UIException, ChapterContentSyncException, BookOffLineException;

	/**
	 * 是否需要缓存目录
	 * 
	 * @return 需要缓存时返回true
	 */
	public abstract boolean needCacheDir();

	/**
	 * 对于子模块的解析页解析的内容预处理
	 * 
	 * @param url 章节标识
	 * @param doc 解析后的文档
	 * @return 预处理成功返回true
	 */
	protected abstract boolean preParseChapterContent(String url, Document doc) throws BookOffLineException;

	/**
	 * 处理章节内容的解析，显示在页面上的
	 * 
	 * @param id 章节标识
	 * @param url 章节地址
	 * @param content 网页内容
	 * @return 格式化后的章节正文
	 */
	protected String parseChapter(String id, String url, String content)
			throws UIException, ChapterContentSyncException, BookOffLineException {
		if (TextUtils.isEmpty(content)) {
			throw new UIException(XApp.getInstance().getResources().getString(R.string.txt_data_format_error));
		}
		Document doc = Jsoup.parse(content);
		if (doc == null) {
			throw new UIException(XApp.getInstance().getResources().getString(R.string.txt_data_format_error));
		}
		// The chapter id is passed as the hook's url argument; a false return from the subclass
		// aborts with ChapterContentSyncException.
		if (!preParseChapterContent(id, doc)) {
			throw new ChapterContentSyncException(
					XApp.getInstance().getResources().getString(R.string.ft_hint_get_chapter_content_err));
		}
		// The type's parser model supplies divkey, a CSS selector for the text container, and
		// replaceKey, strings removed literally from its HTML.
		BookModelParser parserModel = XApp.getInstance().getParserModel().getParserByType(type);
		List<String> keyList = parserModel.replaceKey;
		String output = doc.select(parserModel.divkey).html();
		for (String key : keyList) {
			output = output.replace(key, "");
		}
		// Example: <p>A</p><p>B<br>C</p> becomes "A\nB\nC\n". These are regex replacements, but
		// the patterns hold no special characters.
		output = output.replaceAll("<p>", "");
		output = output.replaceAll("<br>", "\n");
		output = output.replaceAll("</p>", "\n");
		// Only output that is empty after stripping counts as a failure; whitespace-only text
		// passes.
		if (TextUtils.isEmpty(output)) {
			throw new ChapterContentSyncException(
					XApp.getInstance().getResources().getString(R.string.ft_hint_get_chapter_content_err));
		}
		return ContentUtils.formatParagraph(output);
	}

	/**
	 * Returns a fixed default for null or empty input. Each marker is searched from the end, and
	 * the text up to and including it is dropped, so later steps only see what follows; "【简介】好故事"
	 * becomes "好故事".
	 */
	public static String formatBrief(String brief) {
		if (TextUtils.isEmpty(brief)) {
			return "大神之作、精彩内容";
		}
		int v = -1;
		if ((v = brief.lastIndexOf("【简介】")) >= 0) {
			brief = brief.substring(v + 4);
		}
		if ((v = brief.lastIndexOf("内容简介：")) >= 0) {
			brief = brief.substring(v + 5);
		}
		if ((v = brief.lastIndexOf("简介：")) >= 0) {
			brief = brief.substring(v + 3);
		}
		// Runs after the colon form, so for "简介：abc" the cut is already done; it still cuts at any
		// later bare occurrence.
		if ((v = brief.lastIndexOf("简介")) >= 0) {
			brief = brief.substring(v + 2);
		}
		if ((v = brief.lastIndexOf("文案：")) >= 0) {
			brief = brief.substring(v + 3);
		}
		if ((v = brief.lastIndexOf("【文案】")) >= 0) {
			brief = brief.substring(v + 4);
		}
		if ((v = brief.lastIndexOf("文案一")) >= 0) {
			brief = brief.substring(v + 3);
		}
		if ((v = brief.lastIndexOf("文案一")) >= 0) {
			brief = brief.substring(v + 3);
		}
		if ((v = brief.lastIndexOf("【文案1")) >= 0) {
			// Cuts five characters, the four of this marker plus the one after it.
			brief = brief.substring(v + 5);
		}
		if ((v = brief.lastIndexOf("【文案2】")) >= 0) {
			brief = brief.substring(v + 5);
		}
		// After the bracketed and numbered markers, so their brackets and numbers are cut too.
		if ((v = brief.lastIndexOf("文案")) >= 0) {
			brief = brief.substring(v + 2);
		}
		if ((v = brief.lastIndexOf("内容介绍")) >= 0) {
			brief = brief.substring(v + 4);
		}

		// Line breaks are unified: br tags, runs of \r, tabs and form feeds become single \n. Then
		// a newline, optional whitespace and newline run is removed entirely, joining the lines
		// around it, so "a\n \nb" becomes "ab".
		brief = brief.replaceAll("<br />", "\n");
		brief = brief.replaceAll("<br/>", "\n");
		brief = brief.replaceAll("\r+", "\n");
		brief = brief.replaceAll("\t", "\n");
		brief = brief.replaceAll("\n+", "\n");
		brief = brief.replaceAll("\f+", "\n");
		brief = brief.replaceAll(" \u3000\u3000", "  ");
		brief = brief.replaceAll("\n\\s*\n", "");

		// A fixed list of words is deleted wherever it appears, including inside longer words.
		brief = brief.replaceAll("潇湘", "");
		brief = brief.replaceAll("晋江", "");
		brief = brief.replaceAll("连城", "");
		brief = brief.replaceAll("VIP", "");
		brief = brief.replaceAll("起点", "");
		brief = brief.replaceAll("阅文", "");
		brief = brief.replaceAll("17k", "");
		brief = brief.replaceAll("悠空网", "");
		brief = brief.replaceAll("女生网", "");

		return brief;
	}

	/**
	 * Removes every "type__" occurrence, not just a leading one; with type 4, "4__abc" gives
	 * "abc", and a null id gives an empty string.
	 */
	public String getBookId(BaseBook book) {
		String bookId = book.bookId;
		return bookId != null ? bookId.replace(type + "__", "") : "";
	}

	public String getBookId(String bookId) {
		return bookId != null ? bookId.replace(type + "__", "") : "";
	}

	public abstract boolean checkBookMetaDataValided(BaseBook book);

	/**
	 * 获取书的基本信息，默认实现返回null
	 * 
	 * @param bookId 书籍ID
	 * @param url 书籍地址
	 * @return 书籍信息
	 * @throws UIException
	 */
	public BBNovel getBook(String bookId, String url) throws UIException {
		// Sites without a book-info lookup keep this default, so callers must handle null.
		return null;
	}

	public int getType() {
		return type;
	}

}
