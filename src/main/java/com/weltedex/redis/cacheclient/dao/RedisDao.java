/*
 * Wraps a pool of Jedis connections, built either for one host or through sentinels, and offers
 * cache writes, deletes, sorted-set range reads, key-expiry subscriptions and a token-based lock.
 * Most operations borrow a connection with getJedis, run their commands and hand the connection
 * back in a finally block through closeResource. Cache writes use keys shaped schema:table:pk and
 * also add the key to the sorted set schema:table:PERSIST, scored by the current time in
 * milliseconds. Deletes through del and delBatch store a JSON marker instead of removing the key.
 * Methods that take an index select that numbered database first.
 */
package com.weltedex.redis.cacheclient.dao;

import com.weltedex.redis.cacheclient.CacheClient;
import com.weltedex.redis.cacheclient.KeyExpiredListener;
import com.weltedex.redis.cacheclient.utils.JsonUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.JedisSentinelPool;
import redis.clients.jedis.Pipeline;
import redis.clients.util.Pool;

public class RedisDao {

  protected static final Logger logger = LoggerFactory.getLogger(RedisDao.class);

  private String ADDR = "192.168.200.41";// configurable
  private int PORT = 6379;// configurable
  private int MAX_ACTIVE = 1024;// configurable
  private int MAX_IDLE = 200;
  private int MAX_WAIT = 10000;
  private int TIME_OUT = 2000;// configurable

  /**
   * Expiry in seconds, 12 hours = 43200. It is used by del, delBatch and the two-argument setex.
   */
  protected int expireTime = 60 * 60 * 12;


  /**
   * Holds either a JedisPool or a JedisSentinelPool, depending on which constructor ran.
   */
  protected Pool<Jedis> pool;
  private static final String OK = "OK";

  /**
   * "OK" is the reply SET gives when it stored the value; 1 is the count DEL returns from the
   * release script.
   */
  private static final String LOCK_SUCCESS = "OK";
  private static final String SET_IF_NOT_EXIST = "NX";
  private static final String SET_WITH_EXPIRE_TIME = "PX";
  private static final Long RELEASE_SUCCESS = 1L;
  /**
   * Suffix of the per-table sorted set that records when each key was last written.
   */
  private static final String PERSIST = "PERSIST";

  /**
   * Connects to one host. MAX_IDLE (200) and MAX_WAIT (10000 ms) stay fixed, so a borrow waits up
   * to 10 s when all maxActive connections are in use.
   */
  public RedisDao(String addr, int port, int maxActive, int timeOut) {
    // 建立连接池配置参数
    JedisPoolConfig config = new JedisPoolConfig();

    // 设置参数
    ADDR = addr;
    PORT = port;
    TIME_OUT = timeOut;
    MAX_ACTIVE = maxActive;

    // 设置连接池属性: 最大连接数, 最大空闲连接数, 最大等待毫秒数, 借出连接时不检查可用性
    config.setMaxTotal(MAX_ACTIVE);
    config.setMaxIdle(MAX_IDLE);
    config.setMaxWaitMillis(MAX_WAIT);
    config.setTestOnBorrow(false);
    this.pool = new JedisPool(config, ADDR, PORT, TIME_OUT);
  }

  /**
   * ADDR and PORT keep their field values and are not used here; the sentinels locate the current
   * master named masterName, and the password applies to the master connections.
   */
  public RedisDao(String masterName, Set<String> sentinels, int maxActive, int timeOut,
      String password) {
    // 建立连接池配置参数
    JedisPoolConfig config = new JedisPoolConfig();

    // 设置参数
    MAX_ACTIVE = maxActive;
    TIME_OUT = timeOut;

    config.setMaxTotal(MAX_ACTIVE);
    config.setMaxIdle(MAX_IDLE);
    config.setMaxWaitMillis(MAX_WAIT);
    config.setTestOnBorrow(false);
    // connect master by sentinel.
    this.pool = new JedisSentinelPool(masterName, sentinels, config, TIME_OUT, password);
  }

  /**
   * 获取Jedis实例
   * 
   * @return
   */
  public Jedis getJedis() {
    // Returns null and logs when no pool exists. Otherwise the caller owns the borrowed connection
    // and must pass it to closeResource.
    Jedis jedis = null;
    try {
      if (pool != null) {
        jedis = pool.getResource();
      } else {
        logger.error("JedisPool can't be null, Please init first");
        return null;
      }
    } catch (Exception e) {
      throw e;
    }
    return jedis;
  }

  /**
   * If select fails, the connection goes back to the pool before the exception is rethrown, so a
   * failed call does not hold a connection.
   */
  public Jedis getJedis(int index) {
    Jedis jedis = null;
    try {
      if (pool != null) {
        jedis = pool.getResource();
        if (jedis != null) {
          jedis.select(index);
        }
      } else {
        logger.error("JedisPool can't be null, Please init first");
        return null;
      }
    } catch (Exception e) {
      closeResource(jedis);
      throw e;
    }
    return jedis;
  }

  /**
   * For a pooled connection, close returns it to the pool. Errors are only logged, so a failure
   * here cannot replace an exception already leaving a caller's try block.
   */
  public void closeResource(Jedis jedis) {
    try {
      if (jedis != null) {
        jedis.close();
      }
    } catch (Exception e) {
      logger.error("closeResource failed.", e);
    }
  }

  /**
   * 删除指定的key
   * 
   * @param key
   * @return
   */
  public Long del(String key) {
    // Soft delete: the key is overwritten with {IS_DEL:"1"} for expireTime seconds rather than
    // removed. Example: key "iov:service_objs:42" also gets a fresh score in
    // "iov:service_objs:PERSIST". The pipeline sends both commands in one round trip at sync. A
    // key with no ':' makes substring(0, -1) throw StringIndexOutOfBoundsException. Returns 1, or
    // 0 when no pool exists.
    Jedis jedis = null;
    Long rows = 0L;
    try {
      jedis = this.getJedis();
      if (jedis != null) {
        Pipeline pipeline = jedis.pipelined();

        Map<String, String> hashMap = new HashMap<String, String>();

        hashMap.put(CacheClient.IS_DEL, "1");
        String json = JsonUtils.marshalToString(hashMap);

        pipeline.setex(key, expireTime, json);

        // zadd
        // key = schema:tablename:pk,prefix=schema:tablename
        String sortedSetKey = key.substring(0, key.lastIndexOf(":")) + ":" + PERSIST;
        pipeline.zadd(sortedSetKey, System.currentTimeMillis(), key);

        pipeline.sync();
        rows = 1L;
      }
    } catch (Exception e) {
      throw e;
    } finally {
      closeResource(jedis);
    }
    return rows;
  }

  /**
   * 批量删除指定的key
   * 
   * @param keys
   * @return
   */
  public int delBatch(Set<String> keys) {
    // Queues the same marker write and sorted-set entry for every key in one pipeline and returns
    // keys.size(). An empty set sends nothing and returns 0.
    Jedis jedis = null;
    int rows = 0;
    try {
      jedis = this.getJedis();
      if (jedis != null) {

        Pipeline pipeline = jedis.pipelined();

        for (String key : keys) {
          Map<String, String> hashMap = new HashMap<String, String>();

          hashMap.put(CacheClient.IS_DEL, "1");
          String json = JsonUtils.marshalToString(hashMap);
          pipeline.setex(key, expireTime, json);

          // zadd
          // key = schema:tablename:pk,prefix=schema:tablename
          String sortedSetKey = key.substring(0, key.lastIndexOf(":")) + ":" + PERSIST;
          pipeline.zadd(sortedSetKey, System.currentTimeMillis(), key);
        }

        pipeline.sync();
        rows = keys.size();
      }
    } catch (Exception e) {
      throw e;
    } finally {
      closeResource(jedis);
    }
    return rows;
  }

  /**
   * redis string get
   * 
   * @param key
   * @return
   */
  public String stringGet(String key) {
    // Null both when the key is absent and when no pool exists.
    Jedis jedis = null;
    String lastVal = null;
    try {
      jedis = this.getJedis();
      if (jedis != null) {
        lastVal = jedis.get(key);
      }
    } catch (Exception e) {
      throw e;
    } finally {
      closeResource(jedis);
    }
    return lastVal;
  }

  /**
   * redis setex
   * 
   * @param key
   * @param value
   * @param expired second
   * @param index
   * @return
   */
  public String setex(String key, String value, int expired, int index) {
    // Writes into database index without touching any PERSIST set. Returns the Redis reply,
    // normally "OK", or null when no pool exists.
    Jedis jedis = null;
    String lastVal = null;
    try {
      jedis = this.getJedis(index);
      if (jedis == null) {
        return lastVal;
      }
      String res = jedis.setex(key, expired, value);
      return res;
    } catch (Exception e) {
      throw e;
    } finally {
      closeResource(jedis);
    }
  }

  /**
   * delete delKey, then setex key
   * 
   * @param key
   * @param value
   * @param expired second
   * @param index
   * @param delKey
   * @return
   */
  public String reSetex(String key, String value, int expired, int index, String delKey) {
    // DEL is queued before SETEX, so if delKey equals key the new value survives. The method
    // returns OK once sync completes without an exception; the individual replies are not checked.
    Jedis jedis = null;
    String lastVal = null;
    try {
      jedis = this.getJedis(index);
      if (jedis == null) {
        return lastVal;
      }
      Pipeline pipeline = jedis.pipelined();
      pipeline.del(delKey);

      pipeline.setex(key, expired, value);

      pipeline.sync();
    } catch (Exception e) {
      throw e;
    } finally {
      closeResource(jedis);
    }
    return OK;
  }

  /**
   * setex
   * 
   * @param key
   * @param value
   * @return
   */
  public int setex(String key, String value) {
    // Writes with the default expireTime in the default database and records the key's write time
    // in its table's PERSIST set. Returns 1, or 0 when no pool exists.
    Jedis jedis = null;
    int i = 0;
    try {
      jedis = this.getJedis();
      if (jedis != null) {

        Pipeline pipeline = jedis.pipelined();
        pipeline.setex(key, expireTime, value);

        // zadd
        // key = schema:tablename:pk,prefix=schema:tablename
        String sortedSetKey = key.substring(0, key.lastIndexOf(":")) + ":" + PERSIST;
        pipeline.zadd(sortedSetKey, System.currentTimeMillis(), key);

        pipeline.sync();
        i = 1;
      }
    } catch (Exception e) {
      throw e;
    } finally {
      closeResource(jedis);
    }
    return i;
  }

  /**
   * delete key in db index
   * 
   * @param key
   * @param index
   * @return
   */
  public Long delEx(String key, int index) {
    // Returns how many keys DEL removed, 0 or 1, or 0 when no pool exists.
    Jedis jedis = null;
    Long lastVal = 0L;
    try {
      jedis = this.getJedis(index);
      if (jedis != null) {
        Long del = jedis.del(key);
        lastVal = del;
      }
    } catch (Exception e) {
      throw e;
    } finally {
      closeResource(jedis);
    }
    return lastVal;
  }

  /**
   * batch delete keys in db index
   * 
   * @param index
   * @param key
   * @return
   */
  public Long batchDelEx(int index, String... key) {
    // All keys go to one DEL command; the result counts only keys that existed.
    Jedis jedis = null;
    Long lastVal = 0L;
    try {
      jedis = this.getJedis(index);
      if (jedis != null) {
        Long del = jedis.del(key);
        lastVal = del;
      }
    } catch (Exception e) {
      throw e;
    } finally {
      closeResource(jedis);
    }
    return lastVal;
  }

  /**
   * 添加有序set
   * 
   * @param key
   * @param val
   */
  public void addOrderSet(String key, String val) {
    // The score is the current millisecond time; adding an existing member only moves its score.
    Jedis jedis = null;
    try {
      jedis = this.getJedis();
      if (jedis != null) {
        // 当前时间戳
        long timestamp = System.currentTimeMillis();
        jedis.zadd(key, timestamp, val);
      }
    } catch (Exception e) {
      throw e;
    } finally {
      closeResource(jedis);
    }
  }

  /**
   * 获取有序set
   * 
   * @param key
   * @param start
   * @param end
   */
  public Set<String> getOrderSet(String key, Long start, Long end) {
    // Returns members whose score lies in [start, end], both inclusive, in ascending score order.
    // For example, timestamps from the last minute are now-60000 to now.
    Jedis jedis = null;
    try {
      jedis = this.getJedis();
      Set<String> set = jedis.zrangeByScore(key, start, end);
      return set;
    } catch (Exception e) {
      throw e;
    } finally {
      closeResource(jedis);
    }
  }

  /**
   * String bounds accept forms such as "-inf", "+inf" or "(123" for an exclusive bound. Any
   * failure, including a missing pool, is logged and yields null.
   */
  public Set<String> getOrderSet(String key, String start, String end) {

    Jedis jedis = null;
    try {
      jedis = this.getJedis();
      Set<String> set = jedis.zrangeByScore(key, start, end);
      return set;
    } catch (Exception e) {
      logger.error("getOrderSet failed:", e);
    } finally {
      closeResource(jedis);
    }
    return null;
  }

  /**
   * 根据模式订阅
   * 
   * @param listener
   * @param patterns 例如 __key@1__:expired 表示数据库index为1上发生了键过期, 可以使用通配符 *
   */
  public void psubscribe(KeyExpiredListener listener, String patterns) {
    // psubscribe blocks this thread and holds the connection until the listener unsubscribes.
    // Expiry events arrive only if the server has keyspace notifications enabled.
    Jedis jedis = null;
    try {
      jedis = this.getJedis();
      if (jedis != null) {
        jedis.psubscribe(listener, patterns);
      }
    } catch (Exception e) {
      throw e;
    } finally {
      closeResource(jedis);
    }
  }

  /**
   * 尝试获取分布式锁
   * 
   * @param lockKey 锁
   * @param token 请求标识
   * @param expireTime 超期时间
   * @return 是否获取成功
   */
  public boolean tryGetDistributedLock(String lockKey, String token, int expireTime) {

    // The expireTime parameter hides the field and is in milliseconds, because of PX.
    Jedis jedis = null;
    try {
      jedis = this.getJedis();
      if (jedis == null) {
        return false;
      }

      // NX stores the token only when lockKey is absent. When the key exists the reply is null, so
      // the check below yields false.
      String result = jedis.set(lockKey, token, SET_IF_NOT_EXIST, SET_WITH_EXPIRE_TIME, expireTime);

      if (!LOCK_SUCCESS.equals(result)) {
        return false;
      }

    } catch (Exception e) {
      throw e;
    } finally {
      closeResource(jedis);
    }

    return true;
  }

  /**
   * 释放分布式锁
   * 
   * @param lockKey 锁
   * @param token 请求标识
   * @return 是否释放成功
   */
  public boolean releaseDistributedLock(String lockKey, String token) {

    Jedis jedis = null;
    try {
      jedis = this.getJedis();
      if (jedis == null) {
        return false;
      }
      // The compare and the delete run atomically in one script, so a caller whose lock already
      // expired and was taken under another token cannot delete the new holder's lock.
      String script = "if redis.call('get', KEYS[1]) == ARGV[1] then return redis.call('del', KEYS[1]) else return 0 end";
      Object result =
          jedis.eval(script, Collections.singletonList(lockKey), Collections.singletonList(token));

      // eval returns 1 when the key was deleted and 0 when the token did not match or the key was
      // gone.
      if (!RELEASE_SUCCESS.equals(result)) {
        return false;
      }

    } catch (Exception e) {
      throw e;
    } finally {
      closeResource(jedis);
    }

    return true;
  }

  /**
   * Demo: the sentinel list comes from the "sentinels" system property as comma-separated
   * host:port pairs. It writes a key to database 12 with a 1-second expiry, deletes it and prints
   * the key's table prefix.
   */
  public static void main(String[] args) {

    int maxActive = 1024;
    int timeOut = 1000;
    Set<String> sentinels = new HashSet<String>();

    String hostAndPort1 = "192.168.200.41:26379";

    String hostAndPort2 = "192.168.200.42:26379";

    // -Dsentinels=host:port,host:port
    Collections.addAll(sentinels,
        System.getProperty("sentinels", hostAndPort1 + "," + hostAndPort2).split(","));

    String clusterName = "mymaster";

    String password = "your-password";

    RedisDao redisDao = new RedisDao(clusterName, sentinels, maxActive, timeOut, password);

    String schema = "iov";
    String tableName = "service_objs";
    String pk = "TESTVIN0000000001";

    String key = schema.toLowerCase() + ":" + tableName.toLowerCase() + ":" + pk;

    String stringSet = redisDao.setex(key, "aaaaa", 1, 12);

    redisDao.delEx(key, 12);
    String set = redisDao.getJedis().set("11", "11");
    System.out.println("set:" + set);
    System.out.println(stringSet);

    // key = schema:tablename:pk,prefix=schema:tablename
    String sortedSetKey = key.substring(0, key.lastIndexOf(":"));
    // Prints "iov:service_objs"; the cache methods append ":PERSIST" to this prefix.
    System.out.println(sortedSetKey);
  }
}
