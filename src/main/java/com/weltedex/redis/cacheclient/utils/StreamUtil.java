/*
 * Closes a Closeable while tolerating null and swallowing any close error.
 */
package com.weltedex.redis.cacheclient.utils;

import java.io.Closeable;

public final class StreamUtil {

    private StreamUtil() {
    }

    /**
     * 关闭流, 可为null, 不抛异常
     */
    public static void safeClose(Closeable c) {
        try {
            // A null argument is skipped, so callers need no guard.
            if (c != null) {
                c.close();
            }
        } catch (Exception e) {
            // ignore
        }
    }
}
