/*
 * Fetches books from a site whose chapters are numbered pages rather than a listed directory.
 * getBook scrapes a book page for metadata and derives dirId, a path prefix, from the first
 * catalog link. getDirectoryFromNetAndSaveSync then builds numbered chapters from the chapter
 * count. getChapterContentFromNetAndSaveSync builds each chapter URL from the base URL, dirId,
 * chapter number and .html, parses the page with the inherited parseChapter and caches the text.
 * The fetcher's type picks which configured parser supplies the base URL, so subclasses reuse this
 * flow for other sites.
 */
package com.api.content.bxg;

import android.text.TextUtils;

import com.api.bb.BBNovel;
import com.api.bb.BaseBook;
import com.api.content.BaseBookContentFetcher;
import com.api.content.Chapter;
import com.api.exception.BookOffLineException;
import com.api.exception.ChapterContentSyncException;
import com.api.exception.DirectoryNotFoundException;
import com.api.exception.UIException;
import com.api.net.NetWorkUtil;
import com.milevia.ui.XApp;
import com.wmxx.reads.R;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class BXGBookContentFetcher extends BaseBookContentFetcher {

	/**
	 * Parses the page's year-month-day date text in getBook; one static instance is shared by
	 * every instance of this class.
	 */
	private static final SimpleDateFormat webDateFormat = new SimpleDateFormat(
			"yyyy-MM-dd");

	public BXGBookContentFetcher() {
		// Type 4 selects this site's parser entry, whose baseUrl every request is built from.
		this(4);
	}

	/**
	 * For page-count sites that share this site's shape (types 5 and 9).
	 */
	protected BXGBookContentFetcher(int type) {
		super(type);
	}

	@Override
	public void getChapterContentFromNetAndSaveSync(BaseBook book,
			String chapterId) throws FileNotFoundException, UIException,
			ChapterContentSyncException, BookOffLineException {

		String dirId = book.getDirId();
		// Only a dirId shaped like the ones getBook produces, starting with /book and ending with
		// a dash, can take a chapter number on its end; any other dirId returns without fetching
		// or caching and without an exception.
		if (TextUtils.isEmpty(dirId) || !dirId.startsWith("/book")
				|| !dirId.endsWith("-")) {

			return;
		}

		String baseUrl = XApp.getInstance().getParserModel()
				.getParserByType(type).baseUrl;
		// Example: dirId /book/12- and chapter 3 give baseUrl + /book/12-3.html.
		String url = baseUrl + dirId + chapterId + ".html";
		String string = null;
		try {
			string = NetWorkUtil.getNetString(url);
			String str = parseChapter(getBookId(book), chapterId, string);
			saveCache(book, chapterId, str);
			System.gc();
		} catch (UnknownHostException e) {
			// An unknown host and other I/O failures are rewrapped as UIException, each with its
			// own localized message.
			throw new UIException(XApp.getInstance().getResources()
					.getString(R.string.txt_server_error));
		} catch (IOException e) {
			throw new UIException(XApp.getInstance().getResources()
					.getString(R.string.txt_io_error));
		}

	}

	@Override
	public List<Chapter> getDirectoryFromNetAndSaveSync(BaseBook book)
			throws UIException, DirectoryNotFoundException {
		List<Chapter> chapters = new ArrayList<Chapter>();
		// No network call is made: ids run from 1 to getChapterCount, matching the numeric page
		// suffix the content URL expects, and a count of zero yields an empty list.
		for (int i = 0; i < book.getChapterCount(); i++) {
			Chapter chapter = new Chapter();
			chapter.setId((i + 1) + "");
			chapter.setName("第" + (i + 1) + "章");
			chapters.add(chapter);
		}

		return chapters;
	}

	@Override
	public boolean checkBookMetaDataValided(BaseBook book) {
		// The generated directory and the content URLs depend on a positive chapter count and a
		// dirId, so a book missing either is reported invalid.
		if (book == null || book.getChapterCount() <= 0
				|| TextUtils.isEmpty(book.dirId)) {
			return false;
		}
		return true;
	}

	@Override
	public boolean needCacheDir() {
		// The directory is rebuilt from the chapter count on each call, so nothing needs caching.
		return false;
	}

	@Override
	public boolean preParseChapterContent(String bookId, Document doc)
			throws BookOffLineException {

		return true;
	}

	@Override
	public BBNovel getBook(String bookId, String url) throws UIException {
		String baseUrl = XApp.getInstance().getParserModel()
				.getParserByType(type).baseUrl;
		String bookPath = getBookId(bookId);
		// Ensures exactly one slash joins the base URL and the book path.
		url = baseUrl + (bookPath.startsWith("/") ? bookPath : ("/" + bookPath));
		try {
			Document doc = Jsoup.parse(NetWorkUtil.getNetString(url));
			Elements els = doc.select("div[class=info-left]").select(
					"div[class=cover]");
			String title = els.select("img").attr("alt");
			String image = baseUrl + els.select("img").attr("src");

			els = doc.select("div[class=info-right]").select(
					"div[class=desc]");
			String info = els.select("div[class=descInfo]").text().trim();
			els = els.select("div[class=descTip]").select("span");

			// The descTip spans are read by position: category, size, author, date. A missing
			// category or size span throws into the outer catch, while author and date have their
			// own fallbacks.
			String category = els.get(0).text().trim().replace("分类：", "");
			String size = els.get(1).text().trim().replace("大小：", "");
			// Word count is estimated from the listed file size
			float words = new Random().nextInt(1000) + 10000;
			// The starting value is random in 10000 to 10999 and is kept only when the size text
			// has no unit and is not a plain number.
			if (size.endsWith("MB")) {
				size = size.replace("MB", "").replaceAll(" ", "");
				// Assumes three bytes per character: 1.5MB gives 1.5 * 1000 * 1000 / 3 = 500000
				// words.
				words = Float.valueOf(size) * 1000f * 1000f / 3f;
			} else if (size.endsWith("KB")) {
				size = size.replace("KB", "").replaceAll(" ", "");
				// For example, 300KB gives 1000 * 300 / 3 = 100000 words.
				words = (1000f * Float.valueOf(size)) / 3f;
			}else {
				try {
					size = size.replace(" ", "");
					// A number with no unit is halved; text that fails to parse keeps the random
					// value.
					words = Float.valueOf(size)/2f;
				} catch (Exception e) {
					
				}
			}

			String author = null;
			try {
				author = els.get(2).text().trim().replace("作者：", "");
			} catch (Exception e) {
				e.printStackTrace();
			}

			// The current time is kept when the date span is missing or unparsable.
			Date lastUpdateDate = new Date();
			try {
				String dateStr = els.get(3).text().trim().replace("时间：", "");
				lastUpdateDate = webDateFormat.parse(dateStr);

			} catch (Exception e) {
				e.printStackTrace();
			}

			els = doc.select("div[class=catalog]").select("ul[class=clearfix]")
					.select("li");
			int count = els.size();
			BBNovel novelItem = new BBNovel();
			novelItem.id = bookId;
			novelItem.author = author;
			novelItem.brief = info;
			novelItem.category = category;
			novelItem.cover = image;
			novelItem.title = title;
			novelItem.chapter_count = count;
			novelItem.words = (int) words;
			novelItem.updateDate = updateDateFormat.format(lastUpdateDate);
			novelItem.lastUpdateTime = lastUpdateDate.getTime();

			if (els.size() > 0) {
				String latest = els.get(0).select("a").attr("href");
				// The first catalog link minus its trailing 1.html becomes dirId, e.g.
				// /book/12-1.html becomes /book/12-, the prefix that content fetching requires.
				latest = latest.replace("1.html", "");
				novelItem.dirId = latest;
			} else {
				// A page with no catalog entries yields null instead of a book.
				return null;
			}
			return novelItem;
		} catch (Exception e) {
			throw new UIException(
					XApp.getInstance()
							.getResources()
							.getString(R.string.ft_hint_get_book_info_error));
		}

	}

}
