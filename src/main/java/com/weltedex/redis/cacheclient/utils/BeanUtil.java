/*
 * Reflection helpers that turn beans into maps and back, convert names between camel case and
 * upper-case underscore column form, and convert values to a field's type. Field and method lists
 * are computed once per class by walking from the class up to, but not including, Object, and are
 * kept in static concurrent maps for later lookups. getFieldsMap, getField, getPropertyValue and
 * setPropertyValue all build on getFields. Writes go through setPropertyValue, which finds a field
 * by name and runs the value through cast. Name conversions are memoised in a shared string cache.
 */
package com.weltedex.redis.cacheclient.utils;

import java.beans.Transient;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.beanutils.PropertyUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class BeanUtil {
    private static final Logger logger = LoggerFactory.getLogger(BeanUtil.class);

    /**
     * Caches keyed by class, filled on first request and never evicted; the cached list or map
     * itself is handed to callers, so a caller that modifies it changes what later lookups see.
     */
    private static final Map<Class, Map<String, Field>> _fieldMap = new ConcurrentHashMap<>();
    private static final Map<Class, List<Field>> _fieldList = new ConcurrentHashMap<>();
    private static final Map<Class, List<Method>> _methodList = new ConcurrentHashMap<>();
    /**
     * Memo for underscoreName results, keyed by "DB#" plus the input name.
     */
    private static final Map<String, String> cache = new ConcurrentHashMap<>();

    private BeanUtil() {
    }

    /**
     * 将实例转换成成Map，Key为数据库字段名称
     *
     * @param bean JavaBean
     * @return Map Map&lt;String(数据库字段名称,Object(值)&gt;
     */
    public static Map<String, Object> toDbMap(Object bean) {
        // Walks from the bean's class up through its superclasses, skipping static fields and
        // fields annotated with java.beans.Transient; unlike getFields, fields with the transient
        // modifier are kept. Each value is read through PropertyUtils.getProperty, that is through
        // the bean's getter, and stored under the underscoreName of the field, so createTime
        // becomes key CREATE_TIME. A field whose read fails is logged and left out, so the map may
        // be partial.
        Map<String, Object> map = new HashMap<>();
        Class clazz = bean.getClass();
        Class superClass = clazz;
        while (superClass != Object.class) {
            Field[] fields = superClass.getDeclaredFields();
            for (Field field : fields) {
                if (field.isAnnotationPresent(Transient.class)) {
                    continue;
                }

                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers)) {
                    continue;
                }

                field.setAccessible(true);

                try {
                    String fieldName = field.getName();
                    String propertyName = underscoreName(fieldName);
                    Object val = PropertyUtils.getProperty(bean, fieldName);
                    map.put(propertyName, val);
                } catch(Exception e) {
                    logger.error(clazz + " to map faild!", e);
                }
            }
            superClass = superClass.getSuperclass();
        }
        return map;
    }

    /**
     * 获取类字段清单(包含父类)
     *
     * @param clz 类
     * @return List 字段清单
     */
    public static List<Field> getFields(Class<?> clz) {
        // On the first request, lists the fields declared on the class and then those of each
        // superclass in turn, leaving out static, transient-modifier and @Transient fields.
        List<Field> list = _fieldList.get(clz);
        if (list == null) {
            list = new ArrayList<>();
            // The walk reassigns clz, so the original class is kept aside as the cache key.
            Class<?> cacheKey = clz;
            while (!clz.equals(Object.class)) {
                Field[] allFields = clz.getDeclaredFields();
                for (Field field : allFields) {
                    int modifiers = field.getModifiers();
                    if (Modifier.isStatic(modifiers) ||
                            Modifier.isTransient(modifiers) ||
                            field.getAnnotation(Transient.class) != null) {
                        continue;
                    }
                    list.add(field);
                }
                clz = clz.getSuperclass();
            }
            _fieldList.put(cacheKey, list);
            return list;
        } else {
            return list;
        }
    }

    /**
     * 获取字段Map
     *
     * @param clz 类
     * @return Map Key为字段名称,Value为Field实例
     */
    public static Map<String, Field> getFieldsMap(Class<?> clz) {
        // Built in getFields order, so if a subclass and a superclass both declare a field with
        // the same name, the superclass's field is added later and is the one kept.
        Map<String, Field> map = _fieldMap.get(clz);
        if (map == null) {
            map = new ConcurrentHashMap<>();
            List<Field> list = getFields(clz);
            for (Field field : list) {
                map.put(field.getName(), field);
            }
            _fieldMap.put(clz, map);
            return map;
        } else {
            return map;
        }
    }

    /**
     * 返回属性字段
     *
     * @param clz      类型
     * @param property 属性
     * @return 属性字段
     */
    public static Field getField(Class clz, String property) {
        Map<String, Field> map = getFieldsMap(clz);
        // Normalises the name before the exact lookup: "userName" goes to USER_NAME and back to
        // userName and is found. "username" becomes USERNAME and then username, misses, and is
        // matched by the case-insensitive scan below. If several fields match there, the last one
        // seen wins.
        String lowerProperty = camelName(underscoreName(property));
        Field f = map.get(lowerProperty);
        if (f == null) {
            for (Field field : map.values()) {
                if (field.getName().equalsIgnoreCase(property)) {
                    f = field;
                }
            }
        }
        return f;
    }

    /**
     * 用途：获得类(包含父类)的非静态方法
     *
     * @param clz 类
     * @return 方法清单
     */
    public static List<Method> getMethods(Class<?> clz) {
        // Same upward walk as getFields, but over declared methods, leaving out static ones and
        // those annotated @Transient; a method a subclass overrides appears again from the
        // superclass, after the subclass's version.
        List<Method> list = _methodList.get(clz);
        if (list == null) {
            list = new ArrayList<Method>();
            Class<?> cacheKey = clz;
            while (!clz.equals(Object.class)) {
                Method[] allMethods = clz.getDeclaredMethods();
                for (Method method : allMethods) {
                    int modifiers = method.getModifiers();
                    if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || method.getAnnotation(Transient.class) != null) {
                        continue;
                    } else {
                        list.add(method);
                    }
                }
                clz = clz.getSuperclass();
            }
            _methodList.put(cacheKey, list);
            return list;
        } else {
            return list;
        }
    }

    /**
     * 获取JavaBean Getter Method
     *
     * @param clz      class
     * @param property 属性
     * @return Method
     */
    static Method getReadMethod(Class clz, String property) {
        List<Method> list = getMethods(clz);
        // Matches "get" or "is" plus the property, ignoring case and not checking parameters or
        // return type, and returns the first hit. Because subclass methods come first, an override
        // is found before the method it overrides. Gives null when nothing matches.
        for (Method m : list) {
            if (m.getName().equalsIgnoreCase("get".concat(property)) ||
                    m.getName().equalsIgnoreCase("is".concat(property))) {
                return m;
            }
        }
        return null;
    }

    /**
     * 获取JavaBean Setter Method
     *
     * @param clz      class
     * @param property 属性
     * @return Method
     */
    static Method getWriteMethod(Class clz, String property) {
        List<Method> list = getMethods(clz);
        // Same search for "set" plus the property; with overloaded setters, whichever comes first
        // in getMethods is returned.
        for (Method m : list) {
            if (m.getName().equalsIgnoreCase("set".concat(property))) {
                return m;
            }
        }
        return null;
    }

    /**
     * 取对象字段值
     *
     * @param obj      对象
     * @param property 属性
     * @return 属性值
     */
    public static Object getPropertyValue(Object obj, String property) {
        Class clz = null;
        try {
            clz = obj.getClass();
            // Reads the field directly, bypassing any getter. A missing field, a null obj (its
            // exception is caught) or a failed read all give null, just like a field that holds
            // null.
            Field field = getField(clz, property);
            if (field == null) {
                return null;
            }
            field.setAccessible(true);
            Object val = field.get(obj);
            return val;
        } catch (Exception e) {
            logger.error("getPropertyValue:" + property + " from " + clz, e);
            return null;
        }
    }

    /**
     * 设置类属性值
     *
     * @param obj      对象实例
     * @param property 属性
     * @param value    值
     */
    public static void setPropertyValue(Object obj, String property, Object value) {
        Class clz = null;
        try {
            clz = obj.getClass();
            // A null value leaves the field as it was.
            if (value == null) {
                return;
            }
            // After lowering, getField's exact lookup only hits all-lowercase field names; a field
            // such as userName is then found through its case-insensitive fallback.
            property = property.toLowerCase();
            Field field = getField(clz, property);
            // An unknown property is silently ignored.
            if (field != null) {
                field.setAccessible(true);
                // An empty string clears the field to null, and any other value is converted to
                // the field's declared type by cast. Putting null into a primitive field, or a
                // failed conversion, throws an exception that is only logged at info level, so the
                // caller is not told.
                field.set(obj, cast(value.equals("") ? null : value, field.getType()));
            }
            if (logger.isTraceEnabled()) {
                logger.debug("setProperty:" + property + " value:" + value + " to " + clz);
            }
            return;
        } catch (Exception e) {
            logger.info("Failed setProperty by Field:" + property + " value:" + value + " to " + clz, e);
            return;
        }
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
        // Only a value of exactly the target class passes through unchanged; a subclass instance
        // goes on to the conversions below. For char types the first character of the string form
        // is used, so "yes" becomes 'y', and an empty string throws.
        if (o == null) {
            return null;
        }
        if (o.getClass() == type) {
            return (T) o;
        }
        if (type == char.class || type == Character.class) {
            return (T) (Character) o.toString().charAt(0);
        } else if (type == Timestamp.class) {
            // A Long is taken as milliseconds since the epoch; anything else is turned into text
            // and parsed by DateUtil.toDate with the pattern yyyy-MM-dd HH:mm:ss.
            if (o instanceof Long) {
                Long ms = (Long) o;
                return (T) new Timestamp(ms);
            }
            return (T) new Timestamp(DateUtil.toDate(o.toString(), "yyyy-MM-dd HH:mm:ss").getTime());
        } else if (type == java.util.Date.class) {
            if (o instanceof Long) {
                Long ms = (Long) o;
                return (T) new Date(ms);
            }
            return (T) DateUtil.toDate(o.toString(), "yyyy-MM-dd HH:mm:ss");
        }
        // Every other target type, numbers and booleans included, is produced by
        // JsonUtils.unmarshalFromString from the value's string form.
        return JsonUtils.unmarshalFromString(o.toString(), type);
    }

    /**
     * 取beam所有字段，用于批量操作实例字段值
     *
     * @param bean 实例
     * @return map名值对,key全小写
     */
    public static Map<String, Object> toMap(Object bean) {
        // Reads fields directly through getFields and keys them by lowercased name, so userName
        // becomes username. Fields whose names differ only in case collapse to one key, and the
        // later one in getFields order wins.
        Map<String, Object> map = new HashMap<>();
        if (bean == null) {
            return map;
        }
        Class clz = bean.getClass();
        List<Field> fields = getFields(clz);
        for (Field field : fields) {
            try {
                field.setAccessible(true);
                map.put(field.getName().toLowerCase(), field.get(bean));
            } catch (Exception e) {
                // A field that cannot be read is printed to stderr and left out.
                e.printStackTrace();
            }
        }
        return map;
    }

    /**
     * 将名值对map转化为bean
     *
     * @param <T>
     * @param map
     * @param clz
     * @return
     */
    public static <T> T toBean(Map<String, Object> map, Class<T> clz) {
        try {
            if (map == null) {
                return null;
            }
            // Needs an accessible no-argument constructor; if construction fails, the error is
            // logged and null is returned. Each entry goes through setPropertyValue, so null
            // values are skipped, empty strings clear the field, unknown keys are ignored, and a
            // failure on one field does not stop the others.
            T bean = clz.newInstance();
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                setPropertyValue(bean, entry.getKey(), entry.getValue());
            }
            return bean;
        } catch (Exception e) {
            logger.error("copy values to bean:" + clz, e);
            return null;
        }
    }

    /**
     * 将名值对map转化为bean，map为空时返回null
     *
     * @param map
     * @param clz
     * @param <T>
     * @return
     */
    public static <T> T toBeanValStr(Map<String, String> map, Class<T> clz) {
        try {
            // Unlike toBean, an empty map also gives null instead of a bean left at its defaults.
            if (map == null || map.isEmpty()) {
                return null;
            }
            T bean = clz.newInstance();
            for (Map.Entry<String, String> entry : map.entrySet()) {
                setPropertyValue(bean, entry.getKey(), entry.getValue());
            }
            return bean;
        } catch (Exception e) {
            logger.error("copy values to bean:" + clz, e);
            return null;
        }
    }

    /**
     * 取JavaBean的所有字段(包含父类的)
     *
     * @param clz JavaBean对象
     * @return List Bean字段
     */
    public static List<String> getBeanFields(Class<?> clz) {
        List<String> list = new ArrayList<>();
        List<Field> fields = getFields(clz);
        for (Field f : fields) {
            list.add(f.getName());
        }
        return list;
    }

    /**
     * 取JavaBean的所有字段(包含父类的)对应的数据库字段名称
     *
     * @param clz JavaBean对象
     * @return List 数据库字段
     */
    public static List<String> getDbFields(Class<?> clz) {
        // Field names in getFields order, each passed through underscoreName, so createTime
        // becomes CREATE_TIME.
        List<String> list = new ArrayList<>();
        List<Field> fields = getFields(clz);
        for (Field f : fields) {
            list.add(underscoreName(f.getName()));
        }
        return list;
    }

    /**
     * 转换成JavaBean名称
     *
     * @param columns 属性
     * @return 属性
     */
    public static List<String> getBeanFields(List<String> columns) {
        // Turns column names back into camel case, so USER_NAME becomes userName; a name without
        // underscores is only lowered, so CREATETIME becomes createtime.
        List<String> fields = new ArrayList<>();
        for (String column : columns) {
            fields.add(camelName(column));
        }
        return fields;
    }

    /**
     * 转换成数据库字段名称
     *
     * @param fields 属性
     * @return 属性
     */
    public static List<String> getDbFields(List<String> fields) {
        List<String> columns = new ArrayList<>();
        for (String field : fields) {
            columns.add(underscoreName(field));
        }
        return columns;
    }

    /**
     * 将beans合并到dst目的bean中
     *
     * @param src 数据Bean
     * @param dst 目的Bean
     */
    public static void copyToBean(Object src, Object dst) {
        // Copies each non-null source field into the field of dst with a matching name, converting
        // it with cast. Source nulls never overwrite dst, and names missing from dst are ignored.
        // An empty-string source value still clears the matching dst field.
        Map<String, Object> map = toMap(src);
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            try {
                if (entry.getValue() != null) {
                    setPropertyValue(dst, entry.getKey(), entry.getValue());
                }
            } catch (Exception e) {
                logger.error("copy property:" + entry.getKey() + " value:" + entry.getValue()
                        + " from " + src.getClass() + " to " + dst.getClass(), e);
            }
        }
    }

    public static String getFileName() {
        // Index 0 is getStackTrace itself and 1 is this method, so index 2 is the caller's frame;
        // its class name is returned.
        return Thread.currentThread().getStackTrace()[2].getClassName();
    }

    public static String getMethodName() {
        return Thread.currentThread().getStackTrace()[2].getMethodName();
    }

    /**
     * 将字段名转换成大写+下划线的形式
     *
     * @param name
     * @return
     */
    public static String underscoreName(String name) {
        // Repeated conversions of the same name become a single map lookup.
        String dbFieldName = cache.get("DB#".concat(name));
        if (dbFieldName != null) {
            return dbFieldName;
        }
        StringBuilder result = new StringBuilder();
        // Each ASCII upper-case letter (codes 65 to 90) is lowered by adding 32 and, unless it
        // comes first, gets an underscore in front; the whole result is then upper-cased. So
        // "createTime" gives create_time and then CREATE_TIME, "URL" gives U_R_L, and an existing
        // underscore is kept, so "a_B" gives A__B.
        if (name != null && name.length() > 0) {
            boolean isFirst = true;
            for (char s : name.toCharArray()) {
                if (isFirst) {
                    isFirst = false;
                    if (s >= 65 && s <= 90) { //大写字母
                        result.append((char) (s + 32));  //还原为小写字母
                    } else {
                        result.append(s);
                    }
                } else {
                    if (s >= 65 && s <= 90) { //大写字母
                        result.append("_");
                        result.append((char) (s + 32));  //还原为小写字母
                    } else {
                        result.append(s);
                    }
                }
            }
        }
        dbFieldName = result.toString().toUpperCase();
        cache.put("DB#".concat(name), dbFieldName);
        return dbFieldName;
    }

    /**
     * 转化为扣峰
     *
     * @param name
     * @return
     */
    public static String camelName(String name) {
        return camelName(name, false);
    }

    /**
     * java 转化 扣峰
     *
     * @param name
     * @return
     */
    public static String camelName(String name, boolean upperFirst) {
        StringBuilder result = new StringBuilder();
        // 快速检查
        if (name == null || name.isEmpty()) {
            // 没必要转换
            return "";
        }

        // The input is lowered first, so camel-case input without underscores loses its humps:
        // "userName" becomes "username".
        name = name.toLowerCase();
        if (!name.contains("_")) {
            if (upperFirst) {
                return name.substring(0, 1).toUpperCase().concat(name.substring(1));
            } else {
                return name.substring(0, 1).toLowerCase().concat(name.substring(1));
            }
        }

        // Empty pieces from leading, trailing or doubled underscores are skipped. The first kept
        // piece stays lower case and each later one gets a capital first letter, so "CREATE_TIME"
        // becomes createTime and "__a_b" becomes aB.
        String[] camels = name.split("_");
        for (String camel : camels) {
            if (camel.isEmpty()) {
                continue;
            }

            // 处理真正的驼峰片段
            if (result.length() == 0) {
                // 第一个驼峰片段，全部字母都小写
                result.append(camel.toLowerCase());
            } else {
                // 其他的驼峰片段，首字母大写
                result.append(camel.substring(0, 1).toUpperCase());
                result.append(camel.substring(1).toLowerCase());
            }
        }

        name = result.toString();
        // upperFirst only sets the case of the first letter, giving CreateTime for the same input.
        if (upperFirst) {
            return name.substring(0, 1).toUpperCase().concat(name.substring(1));
        } else {
            return name.substring(0, 1).toLowerCase().concat(name.substring(1));
        }
    }
}
