/*
 * Scrapes a site where each book has a directory page. getBook reads the book page's og: meta tags
 * for metadata, plus two list items picked by position for update time and completion.
 * getDirectoryFromNetAndSaveSync fetches the book's mulu.htm, turns each list item into a Chapter
 * whose id is the link path or the marker volume, and caches the list.
 * getChapterContentFromNetAndSaveSync appends a chapter id to the base URL, then parses and caches
 * the text. The constructor's type picks the configured parser whose baseUrl these calls use, and
 * a static table maps category names to numeric ids.
 */
package com.api.content.d1d;

import android.text.TextUtils;

import com.api.bb.BBNovel;
import com.api.bb.BaseBook;
import com.api.content.BaseBookContentFetcher;
import com.api.content.Chapter;
import com.api.exception.BookOffLineException;
import com.api.exception.ChapterContentSyncException;
import com.api.exception.UIException;
import com.api.net.NetWorkUtil;
import com.milevia.ui.XApp;
import com.milevia.ui.XWNovelReadActivity;
import com.wmxx.reads.R;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class Du1DuBookContentFetcher extends BaseBookContentFetcher {

	public Du1DuBookContentFetcher() {
		// Type 3 selects this site's parser entry.
		this(3);
	}

	/**
	 * For directory-page sites that share this site's shape (types 7, 16, 17, 18, 19 and 21).
	 */
	protected Du1DuBookContentFetcher(int type) {
		super(type);
	}

	@Override
	public void getChapterContentFromNetAndSaveSync(BaseBook book,
			String chapterId) throws UIException, ChapterContentSyncException,
			BookOffLineException {

		String baseUrl = XApp.getInstance().getParserModel()
				.getParserByType(type).baseUrl;
		// Chapter ids are link paths taken from the directory, so they are joined to the base URL
		// with exactly one slash.
		String url = baseUrl
				+ (chapterId.startsWith("/") ? chapterId : ("/" + chapterId));
		String string = null;
		try {

			// Each stage logs the URL, so the last log line shows which of fetch, parse or cache
			// was reached.
			XWNovelReadActivity.logRead("du1du getChapterContentFromNetAndSaveSync url:"
					+ url);
			
			string = NetWorkUtil.getNetString(url);
			
			XWNovelReadActivity.logRead("du1du getChapterContentFromNetAndSaveSync parseChapter:"
					+ url);
			
			String str = parseChapter(getBookId(book), chapterId, string);
			
			XWNovelReadActivity.logRead("du1du getChapterContentFromNetAndSaveSync saveCache:"
					+ url);
			
			saveCache(book, chapterId, str);
			System.gc();
		} catch (UnknownHostException e) {
			// An unknown host and other I/O failures become UIException with separate localized
			// messages.
			throw new UIException(XApp.getInstance().getResources()
					.getString(R.string.txt_server_error));
		} catch (IOException e) {
			throw new UIException(XApp.getInstance().getResources()
					.getString(R.string.txt_io_error));
		}

	}

	@Override
	public List<Chapter> getDirectoryFromNetAndSaveSync(BaseBook book) {
		List<Chapter> chapters = new ArrayList<Chapter>();

		String bookId = getBookId(book);
		// The id is stripped of one leading and one trailing slash, so /abc/ becomes abc and the
		// URL is baseUrl/abc/mulu.htm.
		if (bookId.startsWith("/")) {
			bookId = bookId.replaceFirst("/", "");
		}
		if (bookId.endsWith("/")) {
			bookId = bookId.substring(0, bookId.length() - 1);
		}

		String baseUrl = XApp.getInstance().getParserModel()
				.getParserByType(type).baseUrl;
		String bookUrl = baseUrl + "/" + bookId + "/mulu.htm";

		try {
			Document doc = Jsoup.parse(NetWorkUtil.getNetString(bookUrl));
			Elements els = doc.select("ul[id=chapters-list]").select("li");
			for (Element el : els) {
				Chapter chapter = new Chapter();

				// Items with class volumn are volume headings; they keep their page order in the
				// list but get the id volume so they can be told apart from chapters.
				if (el.hasAttr("class") && el.attr("class").equals("volumn")) {
					chapter.id = "volume";
					chapter.name = el.text().trim();
				} else {
					// An item with no link is still added, with an empty id, since attr on an
					// empty jsoup selection returns an empty string.
					if (el.select("a") != null) {
						chapter.id = el.select("a").attr("href");
						chapter.name = el.text().trim();
					}
				}

				chapters.add(chapter);
			}
			// The list is cached only after every item is built; any failure returns null and
			// caches nothing.
			cacheDir(book, chapters);
			return chapters;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public boolean checkBookMetaDataValided(BaseBook book) {
		// Every book is accepted here, since the directory is fetched from the book id alone.
		return true;
	}

	@Override
	public boolean needCacheDir() {
		return true;
	}

	@Override
	public BBNovel getBook(String bookId, String url) throws UIException {

		String bookPath = getBookId(bookId);

		// Same slash stripping as for the directory, giving the URL baseUrl/path/.
		if (bookPath.startsWith("/")) {
			bookPath = bookPath.replaceFirst("/", "");
		}
		if (bookPath.endsWith("/")) {
			bookPath = bookPath.substring(0, bookPath.length() - 1);
		}

		String baseUrl = XApp.getInstance().getParserModel()
				.getParserByType(type).baseUrl;
		url = baseUrl + "/" + bookPath + "/";
		BBNovel novelItem;
		try {
			Document doc = Jsoup.parse(NetWorkUtil.getNetString(url));
			String brief = doc
					.select("meta[property=og:description]")
					.attr("content");
			String cover = doc.select("meta[property=og:image]").attr(
					"content");
			String title = doc.select("meta[property=og:novel:book_name]")
					.attr("content");
			String author = doc.select("meta[property=og:novel:author]")
					.attr("content");
			String category = doc
					.select("meta[property=og:novel:category]").attr(
							"content");
			String latest_chapter_name = doc
					.select("meta[property=og:novel:latest_chapter_name]")
					.attr("content");
			String latest_chapter_url = doc
					.select("meta[property=og:novel:latest_chapter_url]").attr("content");

			// Removes the base URL so the latest chapter id has the same site-relative form as
			// directory ids.
			latest_chapter_url = latest_chapter_url.replaceAll(baseUrl, "");

			novelItem = new BBNovel();
			novelItem.author = author;
			novelItem.brief = brief;
			novelItem.title = title;
			novelItem.cover = cover;
			novelItem.id = bookId;
			novelItem.category = category;
			novelItem.latestChapterId = latest_chapter_url;
			novelItem.latestChapterName = latest_chapter_name;

			// Fallback text used when no update time is found; a parse failure replaces it with a
			// second fallback below.
			String updateDate = "2017-10-10 00:00";
			String lastUpdate = null;
			try {
				// The third of these list items holds the update time after its label; if it is
				// missing, lastUpdate stays null.
				lastUpdate = doc.select("div[class=col-xs-8]")
						.select("li[class=col-xs-4 list-group-item no-border]")
						.get(2).text().replaceAll("更新时间：", "");
			} catch (Exception e) {
				e.printStackTrace();
			}
			Date lastUpdateTime = new Date();
			try {
				// On failure, lastUpdateTime keeps the current time while updateDate gets the
				// second fallback text.
				lastUpdateTime = updateDateFormat.parse(lastUpdate);
				if (lastUpdateTime != null) {
					updateDate = updateDateFormat.format(lastUpdateTime);
				}
			} catch (Exception e) {
				e.printStackTrace();
				updateDate = "2014-10-10 00:00";
			}
			novelItem.updateDate = updateDate;
			novelItem.lastUpdateTime = lastUpdateTime.getTime();

			novelItem.cover = cover;

			String progress = "";
			try {
				// The second list item holds the writing progress; the book counts as finished
				// when it contains either of the two completion markers.
				progress = doc
						.select("div[class=col-xs-8]")
						.select("li[class=col-xs-4 list-group-item no-border]")
						.get(1).text().replaceAll("写作进度：", "");
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (progress.contains("完本") || progress.contains("完结")) {
				novelItem.isFinished = true;
			} else {
				novelItem.isFinished = false;
			}
		} catch (UIException e1) {
			// A UIException raised inside the block maps to the server-error message, and anything
			// else maps to the book-info error.
			throw new UIException(XApp.getInstance().getResources()
					.getString(R.string.txt_server_error));
		} catch (Exception e) {
			throw new UIException(
					XApp.getInstance()
							.getResources()
							.getString(R.string.ft_hint_get_book_info_error));
		}
		// Words are chapter_count times a random 3000 to 4999, using a clock-seeded generator.
		try {
			novelItem.id = bookId;
			// Word count is estimated per chapter
			novelItem.words = novelItem.chapter_count
					* (3000 + new Random(System.currentTimeMillis())
							.nextInt(2000));
		} catch (Exception e) {

		}
		return novelItem;
	}

	@Override
	protected boolean preParseChapterContent(String bookId, Document doc) {

		return true;
	}

	/**
	 * Maps each of the site's 18 category names to ids 0 through 17.
	 */
	public static Map<String, Integer> categoryList = new HashMap<String, Integer>();
	static {
		categoryList.put("玄幻小说", 0);
		categoryList.put("奇幻小说", 1);
		categoryList.put("修真小说", 2);
		categoryList.put("都市小说", 3);
		categoryList.put("言情小说", 4);
		categoryList.put("历史小说", 5);
		categoryList.put("同人小说", 6);
		categoryList.put("武侠小说", 7);
		categoryList.put("科幻小说", 8);
		categoryList.put("游戏小说", 9);
		categoryList.put("军事小说", 10);
		categoryList.put("竞技小说", 11);
		categoryList.put("灵异小说", 12);
		categoryList.put("商战小说", 13);
		categoryList.put("校园小说", 14);
		categoryList.put("官场小说", 15);
		categoryList.put("职场小说", 16);
		categoryList.put("其他小说", 17);
	}

	/**
	 * Empty, null or unlisted names return 0, which is also the first category's id.
	 */
	public static synchronized int getCategoryId(String name) {
		if (TextUtils.isEmpty(name) || categoryList == null
				|| categoryList.isEmpty()) {
			return 0;
		}

		Integer ret = categoryList.get(name);

		return ret != null ? ret : 0;
	}

}
