package com.taldelor.live.core.utils;

import java.nio.charset.Charset;

public class StringUtil {

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * The UTF-8 text of the bytes; empty for none.
     */
    public static String getString(byte[] bytes) {
        return bytes == null ? "" : new String(bytes, UTF_8);
    }
}
