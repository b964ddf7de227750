/*
 * Integration test that builds a c3p0-pooled JdbcTemplate on a local MariaDB, recreates a table
 * with one row, and checks MysqlDao.queryForMap lookups by primary key.
 */
package com.weltedex.redis.cacheclient.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.mchange.v2.c3p0.ComboPooledDataSource;

import java.util.Map;

import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * needs MariaDB on 127.0.0.1:3306 with database iov, user iov/iov (scripts/services.sh)
 */
public class MysqlDaoTest {

  @Test
  public void queryForMapByPk() {
    ComboPooledDataSource ds = new ComboPooledDataSource();
    ds.setJdbcUrl("jdbc:mysql://127.0.0.1:3306/iov");
    ds.setUser("iov");
    ds.setPassword("iov");
    JdbcTemplate jt = new JdbcTemplate(ds);
    // Dropping and recreating the table makes the test repeatable, with exactly one known row.
    jt.execute("drop table if exists iov.cache_test");
    jt.execute("create table iov.cache_test (obj_id varchar(32) primary key, name varchar(32))");
    jt.update("insert into iov.cache_test values ('123456', 'car')");
    MysqlDao dao = new MysqlDao(jt);

    Map<String, Object> row = dao.queryForMap("iov", "cache_test", "obj_id", "123456");
    assertEquals("car", row.get("name"));
    // Two entries means the map holds every column of the row, obj_id and name, keyed by column
    // name.
    assertEquals(2, row.size());
    // An absent key gives null rather than an empty map or an exception.
    assertNull(dao.queryForMap("iov", "cache_test", "obj_id", "none"));
    ds.close();
  }
}
