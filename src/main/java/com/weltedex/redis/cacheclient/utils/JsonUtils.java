/*
 * Converts objects to and from JSON text through one shared Jackson ObjectMapper. Any failure is
 * logged and turned into a null result, so callers must check for null.
 */
package com.weltedex.redis.cacheclient.utils;

import com.fasterxml.jackson.databind.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class JsonUtils {
    private static final Logger logger = LoggerFactory.getLogger(JsonUtils.class);

    /**
     * Created once and reused by both methods, because building a mapper is costly while reading
     * and writing with it are safe across threads.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    private JsonUtils() {
    }

    public static String marshalToString(Object o) {
        try {
            return mapper.writeValueAsString(o);
        } catch (Exception e) {
            logger.error("marshal failed:" + o, e);
            // Null here means marshalling failed.
            return null;
        }
    }

    public static <T> T unmarshalFromString(String s, Class<T> type) {
        try {
            return mapper.readValue(s, type);
        } catch (Exception e) {
            logger.error("unmarshal failed:" + s + " to " + type, e);
            // Null here means the text was malformed or did not fit the type.
            return null;
        }
    }
}
