/*
 * Tests BeanUtil's mapping between bean fields and upper-case underscore database column maps,
 * value casting when filling beans, bean copying, and name conversion. Row supplies fields of
 * several types plus one static field.
 */
package com.weltedex.redis.cacheclient.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class BeanUtilTest {

    /**
     * The static field table is excluded from every mapping, so Row has five mapped fields.
     */
    public static class Row {
        private static String table = "t";
        private String userName;
        private int age;
        private Date birthday;
        private Timestamp updated;
        private char grade;

        public String getUserName() {
            return userName;
        }

        public int getAge() {
            return age;
        }

        public Date getBirthday() {
            return birthday;
        }

        public Timestamp getUpdated() {
            return updated;
        }

        public char getGrade() {
            return grade;
        }
    }

    @Test
    public void beanToDbMap() {
        Row row = new Row();
        row.userName = "tom";
        row.age = 3;
        Map<String, Object> map = BeanUtil.toDbMap(row);
        assertEquals("tom", map.get("USER_NAME"));
        assertEquals(3, map.get("AGE"));
        // Size 5 means the null fields birthday and updated are still included as keys.
        assertEquals(5, map.size());
    }

    @Test
    public void dbMapToBeanCastsValues() {
        Map<String, Object> map = new HashMap<>();
        map.put("USER_NAME", "tom");
        // The string "42" is cast to the int field.
        map.put("AGE", "42");
        map.put("BIRTHDAY", "2020-01-02 03:04:05");
        map.put("UPDATED", 1000L);
        // "Abc" becomes the char 'A', because only the first character is taken.
        map.put("GRADE", "Abc");
        Row row = BeanUtil.toBean(map, Row.class);
        assertEquals("tom", row.userName);
        assertEquals(42, row.age);
        assertEquals(DateUtil.toDate("2020-01-02 03:04:05"), row.birthday);
        assertEquals(new Timestamp(1000L), row.updated);
        assertEquals('A', row.grade);

        // 空串为null, 不能转换的值不设置
        map.put("USER_NAME", "");
        // "x" cannot become an int, so age keeps its default of 0.
        map.put("AGE", "x");
        // A date string is also accepted for the Timestamp field, giving the same instant as
        // birthday.
        map.put("UPDATED", "2020-01-02 03:04:05");
        row = BeanUtil.toBean(map, Row.class);
        assertNull(row.userName);
        assertEquals(0, row.age);
        assertEquals(new Timestamp(row.birthday.getTime()), row.updated);
        assertNull(BeanUtil.toBean(null, Row.class));
        // Both a null map and an empty map produce null rather than a blank bean.
        assertNull(BeanUtil.toBeanValStr(new HashMap<String, String>(), Row.class));
    }

    @Test
    public void copyToBeanCopiesNonNullFields() {
        Row src = new Row();
        src.userName = "tom";
        Row dst = new Row();
        dst.age = 7;
        BeanUtil.copyToBean(src, dst);
        assertEquals("tom", dst.userName);
        // The 0 in src.age overwrites 7, since a primitive value is never null.
        assertEquals(0, dst.age);
        assertEquals("tom", BeanUtil.getPropertyValue(dst, "userName"));
        assertNull(BeanUtil.getPropertyValue(dst, "missing"));
    }

    @Test
    public void nameConversions() {
        assertEquals("USER_NAME", BeanUtil.underscoreName("userName"));
        assertEquals("userName", BeanUtil.camelName("USER_NAME"));
        // The doubled underscore yields no empty segment, and true capitalises the first letter.
        assertEquals("UserName", BeanUtil.camelName("user__name", true));
        assertEquals("Age", BeanUtil.camelName("age", true));
        assertEquals("", BeanUtil.camelName(null));
        // Field names come back in declaration order, without the static field.
        assertEquals(Arrays.asList("userName", "age", "birthday", "updated", "grade"), BeanUtil.getBeanFields(Row.class));
        assertEquals(Arrays.asList("USER_NAME", "AGE"), BeanUtil.getDbFields(Arrays.asList("userName", "age")));
        assertEquals(Arrays.asList("userName"), BeanUtil.getBeanFields(Arrays.asList("USER_NAME")));
    }
}
