package com.api.content;

import org.mozilla.universalchardet.UniversalDetector;

import java.nio.charset.Charset;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.ByteBuffer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Guesses the charset of a fetched page. The answer is always a name that new String(bytes, name)
 * accepts.
 */
public class CharsetDetector {
    private static final Pattern META_CHARSET = Pattern.compile("charset\\s*=\\s*[\"']?([A-Za-z0-9_\\-]+)",
            Pattern.CASE_INSENSITIVE);

    /**
     * Order: the charset the page declares in its first 2 KB; UTF-8 if the bytes are valid UTF-8;
     * juniversalchardet's guess when it names a Chinese charset (GB18030, Big5...); else GBK, as
     * the sites are Chinese (short GBK text is often guessed as a single-byte charset). GB2312 is
     * read as its superset GBK.
     */
    public static String guessEncoding(byte[] bytes) {
        String head = new String(bytes, 0, Math.min(bytes.length, 2048), Charset.forName("ISO-8859-1"));
        Matcher m = META_CHARSET.matcher(head);
        String name = m.find() ? m.group(1) : null;
        if (!isSupported(name) && isUtf8(bytes)) {
            name = "UTF-8";
        }
        if (!isSupported(name)) {
            UniversalDetector detector = new UniversalDetector(null);
            detector.handleData(bytes, 0, bytes.length);
            detector.dataEnd();
            name = detector.getDetectedCharset();
            if (!isSupported(name) || !(name.toUpperCase().startsWith("GB") || name.toUpperCase().startsWith("BIG5"))) {
                name = "GBK";
            }
        }
        return name.equalsIgnoreCase("gb2312") ? "GBK" : name;
    }

    private static boolean isSupported(String name) {
        try {
            return name != null && Charset.isSupported(name);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private static boolean isUtf8(byte[] bytes) {
        try {
            Charset.forName("UTF-8").newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes));
            return true;
        } catch (CharacterCodingException e) {
            return false;
        }
    }
}
