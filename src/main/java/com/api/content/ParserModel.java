/*
 * Maps integer source types to BookModelParser entries, and builds a default table of ten, each
 * stored under the same type it is constructed with. ShelfSyncWorkThread builds a fresh instance
 * with the plain constructor and fills parserMap from fetched parsers, so a model may hold only
 * what the server returned. Lookups go through getParserByType, which returns null for any type
 * not in the map.
 */
package com.api.content;

import com.api.bb.BookModelParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ParserModel
{
    /**
     * Public and mutable; a put on an existing type replaces the earlier parser, so the last entry
     * added for a type wins.
     */
    public Map<Integer, BookModelParser> parserMap = new HashMap<>();

    /**
     * Builds a fixed table; calling it twice yields two independent models with separate maps and
     * string lists.
     */
    public static ParserModel newDefault()
    {
        ParserModel instance = new ParserModel();

        List<String> script4 = new ArrayList<>();
        // The map key and the parser's own type are the same number, so a lookup by type returns a
        // parser built for that type.
        instance.parserMap.put(4, new BookModelParser(4, "http://www.bixiange.org", "div[id=mycontent]", script4));

        List<String> script5 = new ArrayList<>();
        instance.parserMap.put(5, new BookModelParser(5, "http://www.fanfanxiaoshuo.org", "div[class=content]", script5));

        List<String> script9 = new ArrayList<>();
        instance.parserMap.put(9, new BookModelParser(9, "http://www.jjxs.la", "div[id=view_content_txt]", script9));

        List<String> script3 = new ArrayList<>();
        // Each parser gets its own string list; most are left empty, and a few carry fixed strings
        // kept exactly as written.
        script3.add("<script type=\"text/javascript\">try {applySetting();} catch(ex){}</script>");
        instance.parserMap.put(3, new BookModelParser(3, "http://du1du.org", "div[id=txtContent]", script3));

        List<String> script7 = new ArrayList<>();
        script7.add("<script language=\"javascript\">setFontSize();</script>");
        instance.parserMap.put(7, new BookModelParser(7, "http://ewenxue.org", "div[id=cContent]", script7));

        List<String> script19 = new ArrayList<>();
        instance.parserMap.put(19, new BookModelParser(19, "http://www.qiushu.cc", "div[id=content]", script19));

        List<String> script21 = new ArrayList<>();
        instance.parserMap.put(21, new BookModelParser(21, "https://www.du1du.la", "div[id=content]", script21));

        List<String> script17 = new ArrayList<>();
        script17.add("<!--go-->");
        script17.add("<!--over-->");
        script17.add("御宅屋https://www.yushuwu.pro");
        script17.add("<!--over-->");
        script17.add("&nbsp;&nbsp;&nbsp;&nbsp;&lt;div style=&quot;width:750px;height:250px;padding:10px;rgin:auto;&quot;&gt;&lt;script type=&quot;text/javascript&quot;&gt;");
        script17.add("&nbsp;&nbsp;&nbsp;&nbsp;(indo:&quot;0&quot;,pih:&quot;0&quot;,ptp:&quot;0&quot;}");
        script17.add("&nbsp;&nbsp;&nbsp;&nbsp;&lt;script src=&quot;cpro.baidustatic./cpro/ui/c.js&quot; type=&quot;text/javascript&quot;&gt;");
        script17.add("&nbsp;");
        instance.parserMap.put(17, new BookModelParser(17, "https://www.yushuwu.pro", "div[id=_chapter]", script17));

        List<String> script18 = new ArrayList<>();
        instance.parserMap.put(18, new BookModelParser(18, "http://www.52blwen.com", "div[id=arctext]", script18));

        List<String> script16 = new ArrayList<>();
        instance.parserMap.put(16, new BookModelParser(16, "http://www.blnovel.com", "div[id=content]", script16));

        return instance;
    }

    /**
     * Returns null when no parser is registered for srcType, for example type 1 in the default
     * table, so callers must check the result.
     */
    public BookModelParser getParserByType(int srcType)
    {
        return parserMap.get(srcType);
    }
}
