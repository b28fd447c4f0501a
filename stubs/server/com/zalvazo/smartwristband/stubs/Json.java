/*
 * Part of the stand-in for the app's server (see AppServer): the little JSON that server reads
 * and writes, done by hand so that the server needs nothing outside the JDK.
 */
package com.zalvazo.smartwristband.stubs;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A JSON reader and writer for maps, lists, strings, numbers, booleans and null. */
final class Json {
    /**
     * Read position in mText; every reader method starts at it and leaves it just past what it
     * consumed.
     */
    private final String mText;
    private int mPos;

    private Json(String text) {
        mText = text;
    }

    /**
     * Parses JSON text into LinkedHashMap (key order kept), ArrayList, String, BigDecimal (which
     * keeps the number as written, e.g. 170.0), Boolean or null.
     *
     * @throws IllegalArgumentException when the text is not JSON
     */
    static Object parse(String text) {
        // One value is read, then trailing whitespace is skipped. Any text still left makes parse
        // fail. For example, "{} x" stops at 3 and throws "expected the end of the text at 3".
        Json json = new Json(text);
        Object value = json.value();
        json.skipSpace();
        if (json.mPos != text.length()) {
            throw json.error("the end of the text");
        }
        return value;
    }

    /** Writes a value of the kinds parse gives (or any Map, List and Number) as JSON text. */
    static String write(Object value) {
        StringBuilder out = new StringBuilder();
        write(out, value);
        return out.toString();
    }

    /**
     * Chooses the reader from the first non-space character. Anything that is not an object,
     * array, string or literal is read as a number.
     */
    private Object value() {
        skipSpace();
        if (mPos >= mText.length()) {
            throw error("a value");
        }
        char c = mText.charAt(mPos);
        if (c == '{') {
            return object();
        } else if (c == '[') {
            return array();
        } else if (c == '"') {
            return string();
        }
        // String.valueOf turns these three into the words true, false and null, so each literal is
        // matched by its own spelling.
        for (Object literal : new Object[] {Boolean.TRUE, Boolean.FALSE, null}) {
            String word = String.valueOf(literal);
            if (mText.startsWith(word, mPos)) {
                mPos += word.length();
                return literal;
            }
        }
        // Takes the longest run of number characters and lets BigDecimal judge it. A run such as
        // 1.2.3, or an empty run at a letter like x, throws NumberFormatException here and is
        // reported as "expected a value".
        int start = mPos;
        while (mPos < mText.length() && "+-.eE0123456789".indexOf(mText.charAt(mPos)) >= 0) {
            mPos++;
        }
        try {
            return new BigDecimal(mText.substring(start, mPos));
        } catch (NumberFormatException e) {
            throw error("a value");
        }
    }

    /**
     * Called with mPos on the '{'. Keys must be quoted strings. A repeated key keeps its first
     * place in the LinkedHashMap but takes the later value.
     */
    private Map<String, Object> object() {
        Map<String, Object> map = new LinkedHashMap<>();
        mPos++;
        if (next('}')) {
            return map;
        }
        do {
            skipSpace();
            if (mPos >= mText.length() || mText.charAt(mPos) != '"') {
                throw error("a key");
            }
            String key = string();
            expect(':');
            map.put(key, value());
        } while (next(','));
        expect('}');
        return map;
    }

    /**
     * Called with mPos on the '['. A trailing comma, as in [1,], fails because value() then finds
     * ']'.
     */
    private List<Object> array() {
        List<Object> list = new ArrayList<>();
        mPos++;
        if (next(']')) {
            return list;
        }
        do {
            list.add(value());
        } while (next(','));
        expect(']');
        return list;
    }

    private String string() {
        StringBuilder out = new StringBuilder();
        mPos++;
        while (mPos < mText.length()) {
            char c = mText.charAt(mPos++);
            if (c == '"') {
                return out.toString();
            } else if (c != '\\' || mPos >= mText.length()) {
                out.append(c);
                continue;
            }
            char escaped = mText.charAt(mPos++);
            int index = "nrtbf".indexOf(escaped);
            if (index >= 0) {
                out.append("\n\r\t\b\f".charAt(index));
            } else if (escaped == 'u' && mPos + 4 <= mText.length()) {
                out.append((char) Integer.parseInt(mText.substring(mPos, mPos + 4), 16));
                mPos += 4;
            } else {
                out.append(escaped);
            }
        }
        throw error("a closing quote");
    }

    /**
     * Skips whitespace first, so no caller has to skip before punctuation.
     */
    private boolean next(char c) {
        skipSpace();
        if (mPos < mText.length() && mText.charAt(mPos) == c) {
            mPos++;
            return true;
        }
        return false;
    }

    private void expect(char c) {
        if (!next(c)) {
            throw error("'" + c + "'");
        }
    }

    private void skipSpace() {
        while (mPos < mText.length() && Character.isWhitespace(mText.charAt(mPos))) {
            mPos++;
        }
    }

    private IllegalArgumentException error(String expected) {
        return new IllegalArgumentException("JSON: expected " + expected + " at " + mPos);
    }

    /**
     * Map keys go through String.valueOf. Values that are not a Map, List or String use
     * append(Object), so null gives null, Booleans give true or false, and BigDecimal gives its
     * toString, which keeps 170.0 as written. Any other object's toString is written unquoted.
     */
    private static void write(StringBuilder out, Object value) {
        if (value instanceof Map) {
            out.append('{');
            String comma = "";
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                out.append(comma);
                quote(out, String.valueOf(entry.getKey()));
                out.append(':');
                write(out, entry.getValue());
                comma = ",";
            }
            out.append('}');
        } else if (value instanceof List) {
            out.append('[');
            String comma = "";
            for (Object item : (List<?>) value) {
                out.append(comma);
                write(out, item);
                comma = ",";
            }
            out.append(']');
        } else if (value instanceof String) {
            quote(out, (String) value);
        } else {
            out.append(value);
        }
    }

    private static void quote(StringBuilder out, String text) {
        out.append('"');
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c == '\n') {
                out.append("\\n");
            } else if (c < 0x20) {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        out.append('"');
    }
}
