/*
 * Checks the model and utility rules directly, without starting screens: chapter text formatting,
 * the chapter and directory caches and their paths, simplified/traditional conversion and pinyin
 * initials, book identity and update detection. It also covers settings persistence and defaults,
 * the cached paid user, network fetch decoding and error types, and blockwise RSA encryption. The
 * tests share only the app's singletons and storage; the network test serves pages from a local
 * HTTP server on a free port.
 */
package com.wmxx.reads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.api.bb.BBNovel;
import com.api.bb.BaseBook;
import com.api.bb.XNovelReadRecord;
import com.api.bb.XWorkFavBook;
import com.api.content.BaseBookContentFetcher;
import com.api.content.BookContentFetcherCollection;
import com.api.content.Chapter;
import com.api.exception.NetErrorException;
import com.api.exception.NetErrorResourceNotFoundException;
import com.api.net.NetWorkUtil;
import com.api.network.RSAUtils;
import com.api.utils.ContentUtils;
import com.ft.core.utils.CommonSettings;
import com.milevia.PathUtil;
import com.milevia.api.beans.AppUser;
import com.milevia.base.model.setting.SettingInfoV1;
import com.milevia.ppdata.PayLoadUtil;
import com.milevia.ui.XApp;
import com.milevia.xw.ui.util.AppSettings;
import com.milevia.xw.ui.view.readmenu.ReadThemeName;
import com.milevia.xw.util.encrypt.Base64Utils;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules of the model and utility layer that the reading, settings, account and pay jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class ModelLayerTest {

  @Test
  public void chapterAndDirectoryCacheRoundTrip() throws Exception {
    BaseBook book = new BaseBook();
    // An id with slashes tests the path escaping; the expected path below spells out how the id
    // and chapter url map to folders and a file name.
    book.setBookId("3__/123/");
    BaseBookContentFetcher fetcher = BookContentFetcherCollection.getContentFetcher(book);
    // a chapter as parseChapter leaves it, saved the way every fetcher saves (formatParagraph again)
    String parsed = ContentUtils.formatParagraph("<div>第一段&nbsp;</div>\r\n  \u3000\u3000第二段&amp;三\r\r<br/>1<2 &lt;b&gt;");
    // Tags, the trailing no-break space and the escaped tag after 1<2 are dropped, &amp; is
    // decoded, and each paragraph gets two ideographic spaces and its own line.
    assertEquals("\u3000\u3000第一段\n\u3000\u3000第二段&三\n\u3000\u30001<2", parsed);
    // The cache saves through formatParagraph again, so a second pass must leave formatted text
    // unchanged.
    assertEquals(parsed, ContentUtils.formatParagraph(parsed));
    fetcher.saveCache(book, "/1/2.html", parsed);
    String path = BookContentFetcherCollection.getChapterLocalCachePath(book, "/1/2.html");
    assertEquals(PathUtil.CACHE_PATH + "/__3/_123_/_1_2.html", path);
    // The cache file is written in UTF-16LE, so it must be read back in that charset.
    assertEquals(parsed, new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_16LE));
    assertTrue(BookContentFetcherCollection.hasCached(book, "/1/2.html"));
    // A chapter url of read.dir, formatted for a path, does not come out as that name.
    assertNotEquals("read.dir", PathUtil.formatStringForPath("read.dir"));

    // the directory cache (read.dir) comes back as Chapters that a probe holding only the id finds
    Chapter volume = chapter("volume", "第一卷");
    fetcher.cacheDir(book, Arrays.asList(volume, chapter("/1/1.html", "一"), chapter("/1/2.html", "二")));
    List<Chapter> dir = fetcher.getDirectoryFromPrimaryCacheSync(book);
    assertEquals(3, dir.size());
    assertTrue(dir.get(0).isVolume());
    // A probe with only the id finds index 2, so chapter equality ignores the name.
    assertEquals(2, dir.indexOf(chapter("/1/2.html", null)));
    assertEquals("二", dir.get(2).getName());
  }

  @Test
  public void chineseConversionKeepsOffsets() {
    String simple = "斗破苍穹，头发发展后面。<b>Text 123</b>";
    String trad = ContentUtils.s2t(simple);
    assertEquals("鬥破蒼穹，頭髮發展後面。<b>Text 123</b>", trad);
    // Each character converts to exactly one character, so offsets in the simplified text stay
    // valid in the traditional one.
    assertEquals(simple.length(), trad.length());
    assertEquals(simple, ContentUtils.t2s(trad));
    // the shelf sorts by the pinyin initials of the name
    XWorkFavBook fav = new XWorkFavBook();
    fav.setName("斗破苍穹2");
    // The sort key is the lower-case initials with digits kept, giving dpcq2.
    assertEquals("dpcq2", fav.getPinYinHeadChar());
  }

  @Test
  public void sameBookIdsHashAlikeAndSameUpdateDateIsNoNews() {
    XWorkFavBook fav = new XWorkFavBook();
    XWorkFavBook favAgain = new XWorkFavBook();
    fav.setBookId("3__Ab");
    favAgain.setBookId("3__aB");
    XNovelReadRecord read = new XNovelReadRecord();
    XNovelReadRecord readAgain = new XNovelReadRecord();
    read.bookId = "3__Ab";
    readAgain.bookId = "3__aB";
    // Ids that differ only in letter case count as one book, for both shelf entries and read
    // records.
    assertEquals(1, new HashSet<>(Arrays.asList(fav, favAgain)).size());
    assertEquals(1, new HashSet<>(Arrays.asList(read, readAgain)).size());

    // a type-3 book fetched with the cached copy's update date has no news; a newer date has
    BBNovel fetched = new BBNovel();
    BBNovel cached = new BBNovel();
    fetched.id = cached.id = "3__1";
    fetched.updateDate = cached.updateDate = "2019-06-02 08:00";
    // An equal update date leaves isUpdate false; after the cached date is set a day earlier, the
    // same call sets it true.
    fetched.syncBookUpdateState(cached);
    assertFalse(fetched.isUpdate());
    cached.updateDate = "2019-06-01 08:00";
    fetched.syncBookUpdateState(cached);
    assertTrue(fetched.isUpdate());
  }

  @Test
  public void settingsSurviveRestart() {
    SettingInfoV1 setting = XApp.getInstance().getAppSetting();
    setting.setReadStyle(ReadThemeName.NIGHT);
    setting.setFontSize(24);
    // flush saves the setting, and AppSettings reads the same values back.
    setting.flush();
    SettingInfoV1 loaded = AppSettings.getInstance().getAppSettingInfo();
    assertEquals(ReadThemeName.NIGHT, loaded.getReadStyle());
    assertEquals(24, loaded.getFontSize());
    // a copy saved before a field existed loads that field's default
    AppSettings.getInstance().saveStr("ft_app_setting_info_v1x", "{\"fontSize\":20}");
    loaded = AppSettings.getInstance().getAppSettingInfo();
    assertEquals(3, loaded.getCachingChapterNum());
    assertEquals(ReadThemeName.CLASSIC, loaded.getReadStyle());

    CommonSettings a = new CommonSettings();
    a.saveInt("t_int", 7);
    a.saveLong("t_long", 1L << 40);
    a.saveBool("t_bool", true);
    a.saveStr("t_str", "书");
    // A second instance reads what the first saved, so the two share storage; an absent string key
    // reads as an empty string rather than null.
    CommonSettings b = new CommonSettings();
    assertEquals(7, b.readInt("t_int", 0));
    assertEquals(1L << 40, b.readLong("t_long", 0));
    assertTrue(b.readBool("t_bool", false));
    assertEquals("书", b.readStr("t_str"));
    assertEquals("", b.readStr("t_absent"));
  }

  @Test
  public void paidUserSurvivesLostFile() {
    AppUser user = AppUser.getDefaultDeviceUser();
    user.addVIPDays(30);
    AppSettings.getInstance().saveCacheUser(user);
    assertTrue(AppSettings.getInstance().getCacheUser().isVIP());
    // With this file gone, getCacheUser still returns the same uid and the paid state.
    assertTrue(new File(PathUtil.DOWNLOAD_INFO_PATH, ".pi").delete());
    AppUser loaded = AppSettings.getInstance().getCacheUser();
    assertTrue(loaded.isVIP());
    assertEquals(user.getUid(), loaded.getUid());
  }

  @Test
  public void netStringDecodesAndTypesErrors() throws Exception {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", ex -> {
      // The body is GBK-encoded, so the decoded text matching shows the fetch does not assume
      // UTF-8.
      byte[] body = "第一章 风起".getBytes("GBK");
      // Only /missing answers 404, which must map to the not-found error type.
      ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/missing") ? 404 : 200, body.length);
      try (OutputStream out = ex.getResponseBody()) {
        out.write(body);
      }
    });
    server.start();
    String base = "http://127.0.0.1:" + server.getAddress().getPort();
    try {
      assertEquals("第一章 风起", NetWorkUtil.getNetString(base + "/1.html"));
      try {
        NetWorkUtil.getNetString(base + "/missing");
        fail();
      } catch (NetErrorResourceNotFoundException expected) {
      }
      ConnectivityManager cm = (ConnectivityManager) XApp.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
      // With no active network, the fetch fails with the general network error, not the not-found
      // subtype.
      shadowOf(cm).setActiveNetworkInfo(null);
      try {
        NetWorkUtil.getNetString(base + "/1.html");
        fail();
      } catch (NetErrorException expected) {
        assertFalse(expected instanceof NetErrorResourceNotFoundException);
      }
    } finally {
      server.stop(0);
    }
  }

  @Test
  public void longPayloadEncryptsBlockwise() throws Exception {
    KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
    // With a 1024-bit key, each block is 128 bytes, so the 300-byte input comes out as three
    // blocks, 384 bytes.
    gen.initialize(1024);
    KeyPair pair = gen.generateKeyPair();
    byte[] data = new byte[300];
    Arrays.fill(data, (byte) 'x');
    byte[] enc = RSAUtils.encryptByPublicKey(data, Base64Utils.encode(pair.getPublic().getEncoded()));
    assertEquals(3 * 128, enc.length);
    assertTrue(Arrays.equals(data, RSAUtils.decryptByPrivateKey(enc, Base64Utils.encode(pair.getPrivate().getEncoded()))));
    // the purchase payload (longer than one block) encrypts with the app's key
    String payload = PayLoadUtil.payLoad("item_vip_super", null);
    // The purchase payload is Base64 of the encrypted bytes and decodes to 256 bytes.
    assertEquals(256, Base64Utils.decode(payload).length);
  }

  private static Chapter chapter(String id, String name) {
    Chapter c = new Chapter();
    c.setId(id);
    c.setName(name);
    return c;
  }
}
