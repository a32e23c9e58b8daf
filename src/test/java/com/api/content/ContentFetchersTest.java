/*
 * Checks the site content fetchers against pages kept in a static map and served by a JDK
 * HttpServer on a free local port. Before each test the map is cleared, and every parser in a
 * default ParserModel has its base URL set to that server and is saved to AppSettings, so fetchers
 * and selectors read back through XApp resolve there. The tests read book pages and directories
 * for page-count sites and directory-page sites, check how id prefixes choose type, fetcher and
 * table, follow 404s and pages without text into their exceptions, check the User-Agent header,
 * and replace a cached chapter from another source. Chapter files are read back as UTF-16LE text.
 */
package com.api.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.api.bb.BBNovel;
import com.api.bb.BaseBook;
import com.api.bb.BookModelParser;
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
import com.api.exception.ChapterContentSyncException;
import com.api.exception.NetErrorResourceNotFoundException;
import com.api.network.ConnectUtil;
import com.milevia.base.model.ReadBookInfo;
import com.milevia.ui.XApp;
import com.milevia.xw.ui.util.AppSettings;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * The site fetchers against pages served from 127.0.0.1, with every site's base URL pointed there
 * through the saved parser model, the way the app reads the server's rules.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentFetchersTest {
    /**
     * Keyed by request path; a concurrent map because the server thread reads it while the test
     * thread writes it.
     */
    private static final Map<String, String> pages = new ConcurrentHashMap<>();
    private static HttpServer server;
    /**
     * Scheme, host and port with no trailing slash, so paths starting with "/" can be appended
     * directly.
     */
    private static String base;
    /** The User-Agent of the last request the server took. */
    private static volatile String agent;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system pick a free port; the real one is read back after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            agent = ex.getRequestHeaders().getFirst("User-Agent");
            String path = ex.getRequestURI().getPath();
            // A path ending in "/" is looked up as its index page: "/d3/" is served from the
            // "/d3/index.html" entry.
            String page = pages.get(path.endsWith("/") ? path + "index.html" : path);
            byte[] body = (page != null ? page : "<html>not found</html>").getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            // Any path not in the map answers 404 with a small body, which the error-path test
            // relies on for pages it never puts.
            ex.sendResponseHeaders(page != null ? 200 : 404, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Before
    public void pointSitesHere() {
        // Cleared first so pages put by an earlier test cannot answer this one.
        pages.clear();
        // Every parser in the default model is pointed at the local server, so all site types are
        // covered, not just the ones a test names.
        ParserModel model = ParserModel.newDefault();
        for (BookModelParser p : model.parserMap.values()) {
            p.baseUrl = base;
        }
        AppSettings.getInstance().saveParserModel(model);
    }

    /** A chapter page with the text inside the element the site's selector names. */
    private static String chapterPage(int type, String text) {
        // The selector is read back from the saved model, so the page matches whatever the site's
        // rule names. Only the shape div[attr=value] with word characters is handled, and the
        // assertion fails with the key as its message for any other shape.
        String key = XApp.getInstance().getParserModel().getParserByType(type).divkey;
        Matcher m = Pattern.compile("div\\[(\\w+)=(\\w+)]").matcher(key);
        assertTrue(key, m.matches());
        // The nav div comes before the text element, and its words are absent from every expected
        // cached text, so the cache must hold only what the selector picks out.
        return "<html><body><div id=\"nav\">目录 下一页</div><div " + m.group(1) + "=\"" + m.group(2) + "\">"
                + text + "</div></body></html>";
    }

    /** The chapter file read back in the layout convertCacheFileFormat writes (UTF-16LE, no BOM). */
    private static String cached(BaseBook book, String chapterId) throws Exception {
        // The path comes from the same collection method the fetchers use, so the file read is the
        // one they wrote.
        File f = new File(BookContentFetcherCollection.getChapterLocalCachePath(book, chapterId));
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_16LE);
    }

    @Test
    public void pageCountSitesNumberTheirChaptersFromTheBookPage() throws Exception {
        // Types 5 and 9; the id "5__b5" is the type, "__", then the book page's key, which is
        // served at "/b5".
        for (int t : new int[] {5, 9}) {
            String id = t + "__b" + t;
            pages.put("/b" + t, "<html><body><div class=\"info-left\"><div class=\"cover\"><img alt=\"书" + t
                    + "\" src=\"/c.jpg\"></div></div><div class=\"info-right\"><div class=\"desc\">"
                    + "<div class=\"descInfo\">简介：好书</div><div class=\"descTip\"><span>分类：玄幻</span>"
                    + "<span>大小：3KB</span><span>作者：某人</span><span>时间：2020-01-02</span></div></div></div>"
                    + "<div class=\"catalog\"><ul class=\"clearfix\"><li><a href=\"/book/" + t + "-1.html\">一</a></li>"
                    + "<li><a href=\"/book/" + t + "-2.html\">二</a></li></ul></div></body></html>");
            // Only chapter 2 is served; chapter 1 is listed in the catalog but never fetched.
            pages.put("/book/" + t + "-2.html", chapterPage(t, "第一段<br>第二段"));

            // The title comes from the cover image's alt text, and dirId is the chapter link with
            // its number and ".html" removed: "/book/5-1.html" gives "/book/5-".
            BBNovel novel = BookContentFetcherCollection.getContentFetcher(id).getBook(id, null);
            assertEquals(id, novel.id);
            assertEquals("书" + t, novel.title);
            assertEquals("/book/" + t + "-", novel.dirId);
            BaseBook book = BaseBook.createBaseBook(novel);
            BaseBookContentFetcher fetcher = BookContentFetcherCollection.getContentFetcher(book);
            assertEquals(t, fetcher.getType());
            assertTrue(BookContentFetcherCollection.checkBookMetaValided(book));

            // The directory is built from the catalog's two links: ids are plain numbers and names
            // are made as 第N章, so the second entry is "2" and "第2章" rather than the link text 二.
            List<Chapter> dir = fetcher.getDirectoryFromPrimaryCacheSync(book);
            assertEquals(2, dir.size());
            assertEquals("2", dir.get(1).getId());
            assertEquals("第2章", dir.get(1).getName());

            BookContentFetcherCollection.getChapterContentFromNetSync(book, "2");
            // Each <br>-separated paragraph gets two U+3000 indents, and paragraphs are joined by
            // "\n".
            assertEquals("\u3000\u3000第一段\n\u3000\u3000第二段", cached(book, "2"));
        }
    }

    @Test
    public void directoryPageSitesReadAndCacheTheirDirectory() throws Exception {
        // Each type reads the same index and mulu pages, each served under its own "/dN/" path.
        for (int t : new int[] {3, 19, 21, 7, 17, 18, 16}) {
            String path = "/d" + t + "/";
            String id = t + "__" + path;
            // The meta tags give title and author; the list items give the update time and
            // 写作进度：完本, which sets isFinished.
            pages.put(path + "index.html", "<html><head><meta property=\"og:novel:book_name\" content=\"书" + t + "\">"
                    + "<meta property=\"og:novel:author\" content=\"某人\"></head><body><div class=\"col-xs-8\"><ul>"
                    + "<li class=\"col-xs-4 list-group-item no-border\">作者：某人</li><li class=\"col-xs-4 list-group-item"
                    + " no-border\">写作进度：完本</li><li class=\"col-xs-4 list-group-item no-border\">更新时间：2019-06-02 08:00"
                    + "</li></ul></div></body></html>");
            // The volume item counts as a directory entry, so two chapter links give three
            // entries, with the first marked as a volume.
            pages.put(path + "mulu.htm", "<html><body><ul id=\"chapters-list\"><li class=\"volumn\">第一卷</li>"
                    + "<li><a href=\"" + path + "1.html\">第一章</a></li><li><a href=\"" + path + "2.html\">第二章</a></li>"
                    + "</ul></body></html>");
            // Type 7's page also carries a script element, which must not appear in the cached
            // text.
            pages.put(path + "2.html", chapterPage(t, "正文<br>下一段"
                    + (t == 7 ? "<script language=\"javascript\">setFontSize();</script>" : "")));

            BBNovel novel = BookContentFetcherCollection.getContentFetcher(id).getBook(id, null);
            assertEquals(id, novel.id);
            assertEquals("书" + t, novel.title);
            assertEquals("某人", novel.author);
            assertEquals("2019-06-02 08:00", novel.updateDate);
            assertTrue(novel.isFinished);
            BaseBook book = BaseBook.createBaseBook(novel);
            BaseBookContentFetcher fetcher = BookContentFetcherCollection.getContentFetcher(book);
            assertEquals(t, fetcher.getType());

            List<Chapter> dir = fetcher.getDirectoryFromPrimaryCacheSync(book);
            assertEquals(3, dir.size());
            assertTrue(dir.get(0).isVolume());
            assertEquals(path + "2.html", dir.get(2).getId());
            assertEquals("第二章", dir.get(2).getName());
            // The second read comes from read.dir: the site no longer has the page.
            pages.remove(path + "mulu.htm");
            // Same third entry even though mulu.htm now answers 404, so it must come from the
            // cached directory.
            assertEquals(path + "2.html", fetcher.getDirectoryFromPrimaryCacheSync(book).get(2).getId());

            BookContentFetcherCollection.getChapterContentFromNetSync(book, path + "2.html");
            // The type is the assertion message, so a failure names the site.
            assertEquals(t + "", "\u3000\u3000正文\n\u3000\u3000下一段", cached(book, path + "2.html"));
            // The book's folder now exists, and an empty chapter id names it: not a chapter.
            assertFalse(BookContentFetcherCollection.hasCached(book, ""));
        }
    }

    @Test
    public void idPrefixesPickTypeFetcherAndTable() {
        // Each row holds an id, its expected type, fetcher class and table name. An id with no
        // number prefix falls to type 4, and types 4 and 5 share the XBBook table.
        Object[][] rows = {
                {"19__x", 19, QiushuBookContentFetcher.class, "QSBook"},
                {"9__x", 9, JJBookContentFetcher.class, "JJ_Book"},
                {"21__x", 21, Du1DuLaBookContentFetcher.class, "D1DLaBook"},
                {"5__x", 5, FFBookContentFetcher.class, "XBBook"},
                {"7__x", 7, EWenxueBookContentFetcher.class, "EWXBook"},
                {"17__x", 17, YuShuWuBookContentFetcher.class, "YSWBook"},
                {"18__x", 18, BLWenkuBookContentFetcher.class, "BLWKBook"},
                {"16__x", 16, BLNovelBookContentFetcher.class, "BLNovelBook"},
                {"3__x", 3, Du1DuBookContentFetcher.class, "D1DBook"},
                {"x", 4, BXGBookContentFetcher.class, "XBBook"},
        };
        for (Object[] r : rows) {
            String id = (String) r[0];
            int type = BookContentFetcherCollection.getBookType(id);
            assertEquals(id, r[1], type);
            BaseBookContentFetcher f = BookContentFetcherCollection.getContentFetcher(id);
            assertSame(id, r[2], f.getClass());
            assertEquals(id, type, f.getType());
            // The table is looked up from the type, not from the id.
            assertEquals(id, r[3], BookContentFetcherCollection.getTableName(type));
        }
        // Type 6 has a table but no fetcher: no cache path, and nothing is cached.
        BaseBook b6 = new BaseBook();
        // A prefix of 6 maps to a type with no fetcher, so the lookup below returns null.
        b6.setBookId("6__x");
        assertNull(BookContentFetcherCollection.getContentFetcher("6__x"));
        // Without a fetcher the book has no cache path, so the check must answer false rather than
        // throw.
        assertFalse(BookContentFetcherCollection.hasCached(b6, "1"));
    }

    /**
     * A 404 ends in the UIException subclass that the reader and the change-source dialog catch;
     * a page without the site's text ends in a content sync error, and nothing is cached.
     */
    @Test
    public void missingOrGarbagePagesEndInTheCaughtExceptions() throws Exception {
        BaseBook gone = new BaseBook();
        gone.setBookId("19__/gone/");
        // No page exists under "/gone/", so the directory read gives null rather than throwing.
        assertNull(BookContentFetcherCollection.getContentFetcher(gone).getDirectoryFromPrimaryCacheSync(gone));
        try {
            BookContentFetcherCollection.getChapterContentFromNetSync(gone, "/gone/1.html");
            fail();
        } catch (NetErrorResourceNotFoundException expected) {
        }
        BaseBook counted = new BaseBook();
        // A page-count book: dirId and chapterCount are set by hand, so chapter "1" is asked for
        // at "/book/c-1.html", which is not yet served and answers 404.
        counted.setBookId("9__c");
        counted.dirId = "/book/c-";
        counted.chapterCount = 3;
        try {
            BookContentFetcherCollection.getChapterContentFromNetSync(counted, "1");
            fail();
        } catch (NetErrorResourceNotFoundException expected) {
        }
        // Both pages now answer 200 but hold no element the site's selector finds.
        pages.put("/junk/1.html", "<html><body><p>广告</p></body></html>");
        pages.put("/book/c-1.html", "<html><body>502 Bad Gateway</body></html>");
        BaseBook junk = new BaseBook();
        junk.setBookId("21__/junk/");
        // Each row pairs a book with a chapter id: the directory-page book first, then the
        // page-count book from above.
        for (Object[] r : new Object[][] {{junk, "/junk/1.html"}, {counted, "1"}}) {
            try {
                BookContentFetcherCollection.getChapterContentFromNetSync((BaseBook) r[0], (String) r[1]);
                fail();
            } catch (ChapterContentSyncException expected) {
            }
            // A failed sync must leave no chapter file that a later read could take as cached.
            assertFalse(BookContentFetcherCollection.hasCached((BaseBook) r[0], (String) r[1]));
        }
    }

    /** Both clients, the usual and the long-timeout one, ask with one of the app's browser user agents. */
    @Test
    public void pagesAreAskedForWithABrowserUserAgent() throws Exception {
        pages.put("/ua.html", "<html><body>ua</body></html>");
        // The app's own list of user agents, read by reflection from ConnectUtil's static field.
        List<String> agents = ReflectionHelpers.getStaticField(ConnectUtil.class, "uaList");
        ConnectUtil conn = new ConnectUtil(XApp.getInstance());
        conn.get(base + "/ua.html", true, true);
        assertTrue(agent, agents.contains(agent));
        // Reset between the two requests so the second check cannot pass on the value the first
        // request left.
        agent = null;
        conn.getX(base + "/ua.html", true, true);
        assertTrue(agent, agents.contains(agent));
    }

    @Test
    public void changeSourceReplacesTheCachedChapter() throws Exception {
        pages.put("/src/1.html", "<html><body><div id=\"txt\">另一站的正文广告<br>第二行</div></body></html>");
        BBNovel novel = new BBNovel();
        novel.id = "19__/s/";
        ReadBookInfo info = new ReadBookInfo(novel);
        info.chapterId = "/s/1.html";
        BookContent3RdSource src = new BookContent3RdSource();
        src.Url = base + "/src/1.html";
        // An XPath rule; each match of Replacement is replaced by ReplaceValue, so "另一站的正文广告" is
        // cached as "另一站的正文".
        src.RegRule = "//div[@id='txt']";
        src.Replacement = "广告";
        src.ReplaceValue = "";

        assertTrue(BookContentFetcherCollection.updateSourceChapterContent(src, info));
        // The cache path comes from a book built from the read info, the same way the
        // change-source code locates it.
        assertEquals("\u3000\u3000另一站的正文\n\u3000\u3000第二行", cached(BaseBook.createFromReadInfo(info), "/s/1.html"));
        // A source whose rule finds nothing leaves no chapter behind.
        info.chapterId = "/s/2.html";
        src.RegRule = "//div[@id='none']";
        assertFalse(BookContentFetcherCollection.updateSourceChapterContent(src, info));
        // A type-6 book has no fetcher: nothing is saved, and the change fails without a crash.
        novel.id = "6__/s/";
        src.RegRule = "//div[@id='txt']";
        // The default ReplaceValue and rule from above still apply; only the book's type has
        // changed.
        assertFalse(BookContentFetcherCollection.updateSourceChapterContent(src, new ReadBookInfo(novel)));
    }
}
