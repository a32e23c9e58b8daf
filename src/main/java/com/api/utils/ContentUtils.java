package com.api.utils;

import com.ibm.icu.text.Transliterator;

import java.util.regex.Pattern;

/**
 * Chapter text helpers: paragraph layout and simplified/traditional Chinese conversion.
 */
public class ContentUtils {
    private static final Pattern LINE_BREAK_TAG = Pattern.compile("(?i)<br\\s*/?>|</p\\s*>");
    private static final Pattern TAG = Pattern.compile("</?[a-zA-Z!][^>]*>");
    private static Transliterator sS2T;
    private static Transliterator sT2S;

    /**
     * One paragraph per line, each indented with two ideographic spaces; line ends normalised to
     * "\n", HTML leftovers (entities, tags) decoded or dropped, lines trimmed and empty lines
     * removed. Applying it to its own result changes nothing.
     */
    public static String formatParagraph(String text) {
        if (text == null) {
            return "";
        }
        String s = text;
        String prev;
        do {
            prev = s;
            s = LINE_BREAK_TAG.matcher(s).replaceAll("\n");
            s = TAG.matcher(s).replaceAll("");
            s = s.replace("&nbsp;", "\u00a0").replace("&lt;", "<").replace("&gt;", ">")
                    .replace("&quot;", "\"").replace("&amp;", "&");
        } while (!s.equals(prev));
        StringBuilder sb = new StringBuilder(s.length() + 64);
        for (String line : s.replace("\r\n", "\n").replace('\r', '\n').split("\n")) {
            int start = 0;
            int end = line.length();
            while (start < end && isBlank(line.charAt(start))) {
                start++;
            }
            while (end > start && isBlank(line.charAt(end - 1))) {
                end--;
            }
            if (start < end) {
                if (sb.length() > 0) {
                    sb.append('\n');
                }
                sb.append("\u3000\u3000").append(line, start, end);
            }
        }
        return sb.toString();
    }

    private static boolean isBlank(char c) {
        return Character.isWhitespace(c) || Character.isSpaceChar(c) || c == '\ufeff';
    }

    /** Simplified to traditional; the result has the same length, char for char. */
    public static String s2t(String text) {
        synchronized (ContentUtils.class) {
            if (sS2T == null) {
                sS2T = Transliterator.getInstance("Hans-Hant");
            }
            return convert(sS2T, text);
        }
    }

    /** Traditional to simplified; the result has the same length, char for char. */
    public static String t2s(String text) {
        synchronized (ContentUtils.class) {
            if (sT2S == null) {
                sT2S = Transliterator.getInstance("Hant-Hans");
            }
            return convert(sT2S, text);
        }
    }

    /**
     * Reading offsets are char indexes into the text, so a conversion that would change the length
     * falls back to converting each character alone and keeping only same-length results.
     */
    private static String convert(Transliterator t, String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        String whole = t.transliterate(text);
        if (whole.length() == text.length()) {
            return whole;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); ) {
            int n = Character.charCount(text.codePointAt(i));
            String c = text.substring(i, i + n);
            String r = t.transliterate(c);
            sb.append(r.length() == n ? r : c);
            i += n;
        }
        return sb.toString();
    }
}
