/*
 * Keeps one fetcher per site type in a singleton map and routes every static call to the fetcher
 * chosen by the book id's "N__" prefix. Init must run before any lookup with a non-empty id, since
 * getContentFetcher dereferences the instance directly; Destroy drops it. Chapter text can come
 * from the local cache, a built-in asset, the site's own fetcher, or a third-party source parsed
 * by XPath. All of it ends in the same per-chapter file that convertCacheFileFormat writes at two
 * bytes per char. hasCached reads that file's size to decide whether a fetch is needed.
 */
package com.api.content;

import android.text.TextUtils;

import com.api.bb.BaseBook;
import com.api.client.BookContent3RdSource;
import com.api.content.blnovel.BLNovelBookContentFetcher;
import com.api.content.blwenku.BLWenkuBookContentFetcher;
import com.api.content.bxg.BXGBookContentFetcher;
import com.api.content.d1d.Du1DuBookContentFetcher;
import com.api.content.d1dla.Du1DuLaBookContentFetcher;
import com.api.content.ewenxue.EWenxueBookContentFetcher;
import com.api.content.fanfan.FFBookContentFetcher;
import com.api.content.jj.JJBookContentFetcher;
import com.api.content.qiushu.QiushuBookContentFetcher;
import com.api.content.yushuwu.YuShuWuBookContentFetcher;
import com.api.exception.BookOffLineException;
import com.api.exception.ChapterContentSyncException;
import com.api.exception.UIException;
import com.api.net.NetWorkUtil;
import com.milevia.base.model.ReadBookInfo;
import com.milevia.ui.XApp;
import com.milevia.ui.XWNovelReadActivity;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.htmlcleaner.BaseToken;
import org.htmlcleaner.ContentNode;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;
import org.htmlcleaner.XPatherException;

/**
 * 管理各个站点书籍目录/内容的
 *
 */
public final class BookContentFetcherCollection {
	/**
	 * Set only by Init and cleared by Destroy; lookups read it without a null check.
	 */
	private static BookContentFetcherCollection mInstance;
	/**
	 * Keys are the numeric prefixes of book ids. Types 6 and 8 are routed to but never registered,
	 * so their lookups yield null.
	 */
	private Map<Integer, BaseBookContentFetcher> moduleMap = new ConcurrentHashMap<Integer, BaseBookContentFetcher>();

	private BookContentFetcherCollection() {

	}

	private void registerAllModules() {
		moduleMap.put(4, new BXGBookContentFetcher());
		moduleMap.put(5, new FFBookContentFetcher());
		moduleMap.put(9, new JJBookContentFetcher());
		moduleMap.put(3, new Du1DuBookContentFetcher());
		moduleMap.put(19, new QiushuBookContentFetcher());
		moduleMap.put(21, new Du1DuLaBookContentFetcher());
		moduleMap.put(7, new EWenxueBookContentFetcher());
		moduleMap.put(17, new YuShuWuBookContentFetcher());
		moduleMap.put(18, new BLWenkuBookContentFetcher());
		moduleMap.put(16, new BLNovelBookContentFetcher());
	}

	/**
	 * Creates and fills the registry once; later calls do nothing until Destroy sets the instance
	 * back to null.
	 */
	public static void Init() {
		if (mInstance == null) {
			mInstance = new BookContentFetcherCollection();
			mInstance.registerAllModules();
		}
	}

	/**
	 * Makes each site's cache folder with throwaway fetchers, so it does not depend on Init.
	 */
	public static void initPath() {
		new BXGBookContentFetcher().initBasePath();
		new FFBookContentFetcher().initBasePath();
		new JJBookContentFetcher().initBasePath();
		new Du1DuBookContentFetcher().initBasePath();
		new QiushuBookContentFetcher().initBasePath();
		new Du1DuLaBookContentFetcher().initBasePath();
		new EWenxueBookContentFetcher().initBasePath();
		new YuShuWuBookContentFetcher().initBasePath();
		new BLWenkuBookContentFetcher().initBasePath();
		new BLNovelBookContentFetcher().initBasePath();
	}

	/**
	 * Precondition: Init has run, since the instance is used without a null check.
	 */
	public static void Destroy() {
		mInstance.moduleMap.clear();
		mInstance = null;
	}

	private BaseBookContentFetcher getFetcher(int type) {
		return moduleMap.get(type);
	}

	public static BaseBookContentFetcher getContentFetcher(BaseBook book) {
		return getContentFetcher(book.getId());
	}

	/**
	 * Null or empty ids give null. Prefix tests include the separator, so "19__x" never matches
	 * "9__". Ids with no known prefix fall back to type 4's fetcher, and prefixes 6 and 8 give
	 * null because nothing is registered for them.
	 */
	public static BaseBookContentFetcher getContentFetcher(String bookId) {
		if (TextUtils.isEmpty(bookId)) {
			return null;
		}
		if (bookId.startsWith("4__")) {
			return mInstance.getFetcher(4);
		} else if (bookId.startsWith("3__")) {
			return mInstance.getFetcher(3);
		} else if (bookId.startsWith("5__")) {
			return mInstance.getFetcher(5);
		} else if (bookId.startsWith("6__")) {
			return mInstance.getFetcher(6);
		} else if (bookId.startsWith("7__")) {
			return mInstance.getFetcher(7);
		} else if (bookId.startsWith("8__")) {
			return mInstance.getFetcher(8);
		} else if (bookId.startsWith("9__")) {
			return mInstance.getFetcher(9);
		} else if (bookId.startsWith("19__")) {
			return mInstance.getFetcher(19);
		} else if (bookId.startsWith("21__")) {
			return mInstance.getFetcher(21);
		} else if (bookId.startsWith("17__")) {
			return mInstance.getFetcher(17);
		} else if (bookId.startsWith("16__")) {
			return mInstance.getFetcher(16);
		} else if (bookId.startsWith("18__")) {
			return mInstance.getFetcher(18);
		}
		// 此处如果找不到书了，直接返回bxg的fetcher吧
		return mInstance.getFetcher(4);
	}

	/**
	 * True only for the five listed prefixes.
	 */
	public static boolean supportedChangeSource(String bookId) {
		if (TextUtils.isEmpty(bookId)) {
			return false;
		}
		return bookId.startsWith("3__") || bookId.startsWith("6__") || bookId.startsWith("7__")
				|| bookId.startsWith("21__") || bookId.startsWith("19__");
	}

	/**
	 * Uses the same prefix table as getContentFetcher but returns numbers: -1 for null or empty, 4
	 * for unknown, and 6 or 8 even though no fetcher exists for them.
	 */
	public static int getBookType(String bookId) {
		if (TextUtils.isEmpty(bookId)) {
			return -1;
		}
		if (bookId.startsWith("4__")) {
			return 4;
		} else if (bookId.startsWith("3__")) {
			return 3;
		} else if (bookId.startsWith("5__")) {
			return 5;
		} else if (bookId.startsWith("6__")) {
			return 6;
		} else if (bookId.startsWith("7__")) {
			return 7;
		} else if (bookId.startsWith("8__")) {
			return 8;
		} else if (bookId.startsWith("9__")) {
			return 9;
		} else if (bookId.startsWith("19__")) {
			return 19;
		} else if (bookId.startsWith("21__")) {
			return 21;
		} else if (bookId.startsWith("18__")) {
			return 18;
		} else if (bookId.startsWith("16__")) {
			return 16;
		} else if (bookId.startsWith("17__")) {
			return 17;
		}
		// 此处如果找不到书了，直接返回bxg的类型吧
		return 4;
	}

	/**
	 * Null when the book's type has no fetcher.
	 */
	public static String getChapterLocalCachePath(BaseBook book, String chatperId) {
		BaseBookContentFetcher fetcher = getContentFetcher(book);
		if (fetcher != null) {
			return fetcher.getChapterCachePath(book, chatperId);
		}
		return null;
	}

	public static String getCacheRootPath(BaseBook book) {
		BaseBookContentFetcher fetcher = getContentFetcher(book);
		if (fetcher != null) {
			return fetcher.getCacheRootPath(book);
		}
		return null;
	}

	public static void getChapterContentFromNetSyncBySource(BookContent3RdSource src, BaseBook book, String chapId) throws UIException, FileNotFoundException, ChapterContentSyncException, BookOffLineException {
		// Blocks on the network; the page is cleaned by HtmlCleaner, and src.RegRule is evaluated
		// as XPath over it.
		String originHtml = NetWorkUtil.getNetString(src.Url);
		HtmlCleaner cleaner = new HtmlCleaner();
		TagNode rootNode = cleaner.clean(originHtml);
		Object[] objs = new Object[0];
		// An invalid XPath leaves the empty array, so the text built below is empty.
		try {
			objs = rootNode.evaluateXPath(src.RegRule);
		} catch (XPatherException e) {
			e.printStackTrace();
		}
		StringBuilder sb = new StringBuilder();
		if (objs != null && objs.length > 0) {
			for (int i = 0; i < objs.length; i++) {
				// For element matches, each direct text child is regex-replaced from
				// src.Replacement to src.ReplaceValue and ends with \r\n; text matches get the
				// same replacement but no line break.
				if (objs[i] instanceof TagNode) {
					TagNode tn = (TagNode) objs[i];
					for (BaseToken c : tn.getAllChildren()) {
						if (c instanceof ContentNode) {
							ContentNode cn = (ContentNode) c;
							sb.append(cn.getContent().replaceAll(src.Replacement, src.ReplaceValue));
							sb.append("\r\n");
						}
					}
				} else if (objs[i] instanceof ContentNode) {
					sb.append(objs[i].toString().replaceAll(src.Replacement, src.ReplaceValue));
				}
			}
		}
		String s = sb.toString();
		// Leftover markup is then cleaned: &nbsp;, <p> and <br /> vanish, while <br> and </p>
		// become newlines.
		s = s.replaceAll("&nbsp;", "");
		s = s.replaceAll("<p>", "");
		s = s.replaceAll("<br />", "");
		s = s.replaceAll("<br>", "\n");
		s = s.replaceAll("</p>", "\n");

		// The fetcher is chosen by the book's own id, so the file lands in the same cache path
		// that hasCached checks. Types without a fetcher (6, 8) have no cache, so nothing is saved.
		BaseBookContentFetcher fetcher = getContentFetcher(book.bookId);
		try {
			if (fetcher != null) {
				fetcher.saveCache(book, chapId, s);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Only a hint to the JVM to collect garbage.
		System.gc();

	}

	/**
	 * Replaces the cached text of info's chapter with the chosen source's text. True when a
	 * non-empty chapter was saved.
	 */
	public static boolean updateSourceChapterContent(BookContent3RdSource src, ReadBookInfo info)
			throws UIException, FileNotFoundException, ChapterContentSyncException, BookOffLineException {
		BaseBook book = BaseBook.createFromReadInfo(info);
		getChapterContentFromNetSyncBySource(src, book, info.chapterId);
		return hasCached(book, info.chapterId);
	}

	public static boolean hasCached(BaseBook book, String chapterId) {
		String path = getChapterLocalCachePath(book, chapterId);
		// Each char takes two bytes, so any non-empty chapter is at least 2 bytes; an empty file
		// counts as not cached. Types without a fetcher have no path, and an empty chapter id
		// names the book's folder: neither is a cached chapter.
		if (path != null && new File(path).isFile() && new File(path).length() > 1) {
			return true;
		}
		return false;
	}

	/**
	 * 同步 从网络上拉取数据,存储数据到本地
	 */
	public static void getChapterContentFromNetSync(BaseBook book, String chapterId)
			throws UIException, FileNotFoundException, ChapterContentSyncException, BookOffLineException {
		XWNovelReadActivity.logRead("getChapterContentFromNetSync + book:"+book.bookId+" chapterID:"+chapterId);
		// 还需要先去检查下asset里面有没有，如果有，需要从资源文件里面先转一下 转不了，下面去网络拿
		if (!hasCached(book, chapterId)) {
			if (XApp.getInstance().hasBuiltInChapter(book, chapterId)) {
				XApp.getInstance().copyAssetChapterContentToLocalCaceh(book, chapterId);
			}
		}

		// Checked again because the asset copy above may have filled the cache; if not, the site
		// fetcher downloads and saves the chapter. With no fetcher, as for types 6 and 8, the
		// method returns and nothing is cached.
		if (hasCached(book, chapterId)) {
			return;
		}
		BaseBookContentFetcher fetcher = getContentFetcher(book);
		if (fetcher != null) {
			fetcher.getChapterContentFromNetAndSaveSync(book, chapterId);
			System.gc();
		}
	}

	/**
	 * 将显示的文本，序列化成磁盘缓存的格式
	 * 
	 * @param content 文本内容
	 * @param dest 目标文件路径
	 * @throws IOException
	 */
	public static boolean convertCacheFileFormat(String content, String dest) throws IOException {
		// Writes UTF-16 code units little-endian with no byte-order mark, truncating any existing
		// file. "A" (0x0041) becomes bytes 0x41, 0x00, so a file is twice content.length() bytes,
		// which hasCached's size test relies on.
		File f = new File(dest);
		f.getParentFile().mkdirs();
		DataOutputStream out = new DataOutputStream(new FileOutputStream(dest));
		// 每个字符按低字节在前、高字节在后写入
		try {
			for (int i = 0; i < content.length(); i++) {
				char c = content.charAt(i);
				int h = c >> 8;
				int l = c & 0xFF;
				out.write((byte) l);
				out.write((byte) h);
			}
		} catch (IOException e) {
			// On a write error the stream is closed and the error passed on, leaving a partly
			// written file.
			out.close();
			throw e;
		}
		try {
			// Flush and close errors are ignored, so the method returns true whenever no write
			// failed.
			out.flush();
			out.close();
		} catch (Exception e) {

		}
		return true;
	}

	public static boolean checkBookMetaValided(BaseBook book) {
		BaseBookContentFetcher fetcher = getContentFetcher(book);
		if (fetcher != null) {
			// Returns false when no fetcher exists for the book's type.
			return fetcher.checkBookMetaDataValided(book);
		}
		return false;
	}

	public static String getTableName(int bookType) {
		// Types without a case, such as 4 or 5, keep this default table name.
		String tableName = "XBBook";
		switch (bookType) {
		case 3:
			tableName = "D1DBook";
			break;
		case 19:
			tableName = "QSBook";
			break;
		case 21:
			tableName = "D1DLaBook";
			break;
		case 7:
			tableName = "EWXBook";
			break;
		case 9:
			tableName = "JJ_Book";
			break;
		case 18:
			tableName = "BLWKBook";
			break;
		case 16:
			tableName = "BLNovelBook";
			break;
		case 17:
			tableName = "YSWBook";
			break;
		}
		return tableName;
	}
}
