/*
 * A typed configuration entry: a key and a default whose runtime class decides how a found string
 * is converted by PropertiesUtil.cast; when the key is absent, the default itself is returned.
 */
package com.weltedex.redis.cacheclient.utils;

import java.util.Properties;

public class Property<V> {

    private final Properties holder;

    private final String key;

    private final Object defaultValue;

    public Property(Properties holder, String key, V v, String note) {
        this.holder = holder;
        this.key = key;
        this.defaultValue = v;
    }

    public Property(String key, V v, String note) {
        this(null, key, v, note);
    }

    public String getKey() {
        return key;
    }

    public V getValue() {
        return getValue(holder);
    }

    public V getValue(Properties holder) {
        String v = holder.getProperty(key);
        if (v != null) {
            // The default must be non-null once the key is present, since its class picks the
            // conversion; an Integer default of 30 with "60" stored asks cast for an Integer.
            return (V) PropertiesUtil.cast(v, defaultValue.getClass());
        }
        return (V) defaultValue;
    }

}
