/*
 * Parses date text with SimpleDateFormat, defaulting to the "yyyy-MM-dd HH:mm:ss" pattern, and
 * logs and returns null instead of throwing.
 */
package com.weltedex.redis.cacheclient.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DateUtil {
    private static final Logger logger = LoggerFactory.getLogger(DateUtil.class);

    private DateUtil() {
    }

    public static Date toDate(String s) {
        return toDate(s, "yyyy-MM-dd HH:mm:ss");
    }

    public static Date toDate(String s, String pattern) {
        try {
            // A new formatter is built on every call, so no formatter instance is shared between
            // threads; any parse error, including a null input, ends in the catch.
            return new SimpleDateFormat(pattern).parse(s);
        } catch (Exception e) {
            logger.error("toDate failed:" + s + " with " + pattern, e);
            return null;
        }
    }
}
