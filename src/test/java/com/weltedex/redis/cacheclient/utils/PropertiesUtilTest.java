/*
 * Tests PropertiesUtil: loading from a file path or the classpath, ${...} substitution across
 * several files and system properties, saving and reloading, typed getters with defaults, string
 * casting, and the Property holder.
 */
package com.weltedex.redis.cacheclient.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Properties;

import org.junit.Test;

public class PropertiesUtilTest {

    @Test
    public void loadsFileOrClasspathWithSubstitution() {
        Properties file = PropertiesUtil.loadProperties("src/test/resources/mq.properties");
        assertEquals("amqp://127.0.0.1:5672", file.getProperty("mq.url"));
        // The bare name resolves on the classpath to the same content as the file path.
        Properties classpath = PropertiesUtil.loadProperties("mq.properties");
        assertEquals(file, classpath);
        // A missing file yields an empty Properties, not null or an exception.
        assertTrue(PropertiesUtil.loadProperties("no-such.properties").isEmpty());
    }

    @Test
    public void loadsSeveralFilesWithSystemPropertiesThenSavesAndReloads() throws Exception {
        File dir = new File("target");
        File a = new File(dir, "a.properties");
        Properties p = new Properties();
        p.setProperty("home", "${user.dir}/x");
        p.setProperty("url", "${mq.url}/${missing}");
        p.setProperty("name", "a");
        p.setProperty("path", "${missing}/${name}");
        PropertiesUtil.saveProperties(a.getPath(), p);
        // A single-file load fills ${name} from the same file but leaves the unknown ${missing}
        // untouched.
        assertEquals("${missing}/a", PropertiesUtil.loadProperties(a.getPath()).getProperty("path"));

        // With true, system properties such as user.dir, along with keys from the other files,
        // fill placeholders; the missing file is skipped.
        Properties all = PropertiesUtil.loadProperties(true, a.getPath(), "mq.properties", "no-such.properties");
        assertEquals(System.getProperty("user.dir") + "/x", all.getProperty("home"));
        assertEquals("amqp://127.0.0.1:5672/${missing}", all.getProperty("url"));

        // With false, no substitution happens, so the loaded values equal the saved ones.
        Properties plain = PropertiesUtil.loadProperties(false, a.getPath());
        assertEquals(p, plain);
    }

    @Test
    public void gettersAndCast() {
        assertEquals(5, PropertiesUtil.getInt(null, 5));
        assertEquals(3, PropertiesUtil.getInt(3, 1, 3, 9));
        // 3 is among the trailing values and comes back unchanged, while 4 is not and gives 9.
        assertEquals(9, PropertiesUtil.getInt(4, 1, 3, 9));
        assertEquals("d", PropertiesUtil.getStr(null, "d"));
        assertEquals(DateUtil.toDate("2020-01-02 03:04:05"), PropertiesUtil.getDate("2020-01-02 03:04:05", null));
        assertNull(PropertiesUtil.getDate("bad", null));
        assertEquals(Integer.valueOf(42), PropertiesUtil.cast("42", Integer.class));
        assertEquals(Boolean.TRUE, PropertiesUtil.cast("true", Boolean.class));
        assertEquals(Character.valueOf('x'), PropertiesUtil.cast("xy", Character.class));
        // Unparsable input casts to null instead of throwing.
        assertNull(PropertiesUtil.cast("x", Integer.class));
    }

    @Test
    public void propertyValueOrDefault() {
        Properties holder = new Properties();
        Property<Integer> port = new Property<>(holder, "port", 80, "端口");
        assertEquals(Integer.valueOf(80), port.getValue());
        holder.setProperty("port", "8080");
        // The Property reads its holder on each getValue, so a later setProperty is seen.
        assertEquals(Integer.valueOf(8080), port.getValue());
        // This form takes the Properties at call time, and an absent key falls back to the default
        // of 80.
        assertEquals(Integer.valueOf(80), new Property<>("port", 80, "端口").getValue(new Properties()));
    }
}
