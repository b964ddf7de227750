/*
 * Looks up one row by a single key column in a MySQL table through Spring's JdbcTemplate and
 * returns it as a column-to-value map, or null when no single row matches. The main method runs
 * one such lookup against a c3p0 pooled data source.
 */
package com.weltedex.redis.cacheclient.dao;

import com.mchange.v2.c3p0.ComboPooledDataSource;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * select data from mysql
 */
public class MysqlDao {

  protected static Logger logger = LoggerFactory.getLogger(MysqlDao.class);

  private JdbcTemplate jdbcTemplate = null;

  public MysqlDao(JdbcTemplate jt) {
    this.jdbcTemplate = jt;
  }

  public Map<String, Object> queryForMap(String schema, String tableName, String pkKey,
      String pkVal) {
    StringBuffer sql = new StringBuffer("select * from ");
    sql.append(schema);
    sql.append(".");
    sql.append(tableName);
    sql.append(" where ");
    sql.append(pkKey);
    sql.append(" = ?");

    Map<String, Object> queryForMap = null;
    try {
      // The value is bound to the single '?' placeholder. queryForMap throws
      // IncorrectResultSizeDataAccessException when the query yields zero rows or more than one
      // row, and both cases become null below.
      queryForMap = this.jdbcTemplate.queryForMap(sql.toString(), new String[] {pkVal});
    } catch (IncorrectResultSizeDataAccessException e) {
      return null;
    }
    return queryForMap;
  }

  public static void main(String[] args) {
    ComboPooledDataSource ds = new ComboPooledDataSource();
    MysqlDao mysqlDao = new MysqlDao(new JdbcTemplate(ds));

    Map<String, Object> map = mysqlDao.queryForMap("iov", "service_objs", "obj_id", "123456");

    System.out.println(map);
  }

}
