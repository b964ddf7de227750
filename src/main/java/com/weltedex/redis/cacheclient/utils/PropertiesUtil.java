/*
 * Loads java.util.Properties from a filesystem path or, when no file exists there, from the class
 * path, expands ${key} placeholders using keys of the same set, and prints or logs the result. The
 * varargs loader merges several sources, with later ones overriding earlier keys, can lay JVM
 * system properties on top, and resolves placeholders once everything is merged. The other static
 * helpers save properties to a file and turn nullable values into typed ones with defaults; cast
 * works like BeanUtil.cast but without the Long-to-date branch.
 */
package com.weltedex.redis.cacheclient.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PropertiesUtil {
    private static final Logger logger = LoggerFactory.getLogger(PropertiesUtil.class);

    public static Properties loadProperties(String filePath) {
        Properties properties = new Properties();
        InputStream inputStream = null;
        try {
            File file = new File(filePath);
            URL resource = null;

            // A path that exists on disk wins; otherwise the path is tried as a class-path
            // resource, and a null stream means it was found in neither place.
            if (file.exists()) {
                resource = new URL("file", "", filePath);
                inputStream = new FileInputStream(file);

            } else {
                resource = PropertiesUtil.class.getClassLoader().getResource(filePath);
                inputStream = PropertiesUtil.class.getClassLoader().getResourceAsStream(filePath);
            }

            if (resource == null || inputStream == null) {
                System.err.println("Failed to load properties, file[" + filePath + "] not exists, please check it !!!!!!!!!\n");
                // A missing source returns the empty set at once, skipping the dump below.
                return properties;
            } else {
                properties.load(inputStream);
                // 设置可替换参数，替换 ${key} 为配置中实际的 key 所对应的 value
                Pattern pattern = Pattern.compile("\\$\\{(.[^\\{\\}]*)\\}");
                for (Object key : properties.keySet()) {
                    String value = (String) properties.get(key);
                    Matcher matcher = pattern.matcher(value);
                    while (matcher.find()) {
                        if (properties.get(matcher.group(1)) == null) {
                            continue;
                        }
                        // replace swaps every occurrence of the matched text, and the value is
                        // stored back after each substitution.
                        value = value.replace(matcher.group(), (CharSequence) properties.get(matcher.group(1)));
                        properties.setProperty((String) key, value);
                    }
                }
            }

        } catch (Exception e) {
            // Load errors only go to stderr; whatever had been read is still printed and returned.
            System.err.println("Failed load properties file[" + filePath + "], please check it !!!!!!!!!\n");
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        System.out.println("--------------------- load properties from " + filePath + " ---------------------");
        for (Object key : properties.keySet()) {
            System.out.println(key + "=" + properties.get(key));
        }
        System.out.println("--------------- finish load properties " + filePath + " sucess !!!! -------------");
        return properties;
    }

    public static Properties loadProperties(boolean includeSystemProperties, String... resourcesPaths) {
        Properties props = new Properties();
        for (String resourcesPath : resourcesPaths) {
            InputStream inputStream = null;
            try {
                File file = new File(resourcesPath);
                URL resource = null;

                if (file.exists()) {
                    resource = new URL("file", "", resourcesPath);
                    inputStream = new FileInputStream(file);

                } else {
                    resource = PropertiesUtil.class.getClassLoader().getResource(resourcesPath);
                    inputStream = PropertiesUtil.class.getClassLoader().getResourceAsStream(resourcesPath);
                }

                // A missing source is logged and skipped, so the remaining paths still load.
                if (resource == null || inputStream == null) {
                    logger.warn("Failed to load properties, file[" + resourcesPath + "] not exists !!!!!!!!!");
                } else {
                    // Later paths overwrite keys loaded from earlier ones.
                    props.load(inputStream);
                }

            } catch (IOException ex) {
                ex.printStackTrace();
            } finally {
                StreamUtil.safeClose(inputStream);
            }
        }
        if (includeSystemProperties) {
            // System properties are copied in last, so they override file values with the same key
            // and can also feed placeholders.
            props.putAll(System.getProperties());
        }
        // 设置可替换参数，替换 ${key} 为配置中实际的 key 所对应的 value
        Pattern pattern = Pattern.compile("\\$\\{(.[^\\{\\}]*)\\}");
        keys:
        for (Object key : props.keySet()) {
            String value = (String) props.get(key);
            Matcher matcher = pattern.matcher(value);
            int count = 0;
            while (matcher.find()) {
                // An unresolvable placeholder ends work on this key; its value keeps the
                // substitutions already made, and the remaining placeholders stay as text.
                if (props.get(matcher.group(1)) == null) {
                    logger.error("properties null for " + key + "=" + value + " with " + matcher.group(1));
                    continue keys;
                }
                value = value.replace(matcher.group(), (CharSequence) props.get(matcher.group(1)));
                props.setProperty((String) key, value);
                // count is checked before it is incremented, so work on a key stops after its
                // 202nd replacement.
                if (count++ > 200) {
                    logger.error("properties dead loop for " + key + "=" + value + " with " + matcher.group(1));
                    continue keys;
                }
            }
        }
        if (logger.isInfoEnabled()) {
            logger.info("====================================================================================");
            for (Object key : props.keySet()) {
                logger.info(key + " = " + props.get(key));
            }
            logger.info("====================================================================================");
        }
        return props;
    }

    public static Properties saveProperties(String filePath, Properties properties) {
        try {
            // Overwrites the file. A failure is logged at warn without its cause, and the same
            // object is returned either way.
            properties.store(new FileOutputStream(new File(filePath)), null);
            logger.info("Success save properties to " + filePath);
        } catch (Exception e) {
            logger.warn("Error save properties to " + filePath);
        }
        return properties;
    }

    /**
     * 解析参数到int
     */
    public static int getInt(Integer i, int defaultV) {
        return i == null ? defaultV : i.intValue();
    }

    /**
     * 解析参数到int，并且要满足最小最大值要求
     */
    public static int getInt(Integer i, int min, int max, int defaultV) {
        // Bounds are inclusive: getInt(10, 1, 10, 5) gives 10, while getInt(11, 1, 10, 5) and
        // getInt(null, 1, 10, 5) give 5.
        return i != null && i <= max && i >= min ? i.intValue() : defaultV;
    }

    public static String getStr(String s, String defaultV) {
        return s == null ? defaultV : s;
    }

    public static Date getDate(String d, Date defaultV) {
        // A non-null string is parsed by the one-argument DateUtil.toDate.
        return d == null ? defaultV : DateUtil.toDate(d);
    }

    /**
     * 类型强制转换
     *
     * @param o    对象
     * @param type 类型
     * @param <T>  泛型
     * @return 强制转换后的对象
     */
    public static <T> T cast(Object o, Class<T> type) {
        if (o == null) {
            return null;
        }
        // Strings meant for Date or Timestamp must be text in yyyy-MM-dd HH:mm:ss form; other
        // target types are built by JsonUtils.unmarshalFromString from the string form.
        if (o.getClass() == type) {
            return (T) o;
        }
        if (type == char.class || type == Character.class) {
            return (T) (Character) o.toString().charAt(0);
        } else if (type == Timestamp.class) {
            return (T) new Timestamp(DateUtil.toDate(o.toString(), "yyyy-MM-dd HH:mm:ss").getTime());
        } else if (type == Date.class) {
            return (T) DateUtil.toDate(o.toString(), "yyyy-MM-dd HH:mm:ss");
        }

        return JsonUtils.unmarshalFromString(o.toString(), type);
    }

    private PropertiesUtil() {
    }

    // 测试举例
    public static void main(String[] args) {
        PropertiesUtil.loadProperties("mq.properties");
    }
}
