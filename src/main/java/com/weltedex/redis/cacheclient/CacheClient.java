package com.weltedex.redis.cacheclient;

/**
 * cache client constants
 */
public class CacheClient {

  /**
   * 缓存行中标记已删除的字段名
   */
  public static final String IS_DEL = "is_del";

}
