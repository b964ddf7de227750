/*
 * Integration tests for RedisDao against a local Redis and Sentinel. They cover cached writes with
 * the PERSIST sorted set, soft deletes, commands that select a db index, sorted-set range queries,
 * expired-key notifications feeding a queue, the lock helpers, and reaching the master through
 * Sentinel. A @Before hook removes every key the tests touch, so the tests do not depend on run
 * order.
 */
package com.weltedex.redis.cacheclient.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.weltedex.redis.cacheclient.CacheClient;
import com.weltedex.redis.cacheclient.KeyExpiredListener;
import com.weltedex.redis.cacheclient.utils.JsonUtils;
import com.weltedex.redis.cacheclient.utils.UniqueLinkedBlockingQueue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.exceptions.JedisDataException;

/**
 * needs Redis on 127.0.0.1:6379 and the Sentinel on 127.0.0.1:26379 (scripts/services.sh)
 */
public class RedisDaoTest {

  /**
   * The arguments are host, port, and what appear to be a pool size and a timeout.
   */
  private RedisDao dao = new RedisDao("127.0.0.1", 6379, 8, 2000);

  @Before
  public void clean() {
    // Each connection taken from the DAO is handed back through closeResource so the pool is not
    // drained.
    Jedis jedis = dao.getJedis();
    jedis.del("iov:t:1", "iov:t:2", "iov:t:3", "iov:t:PERSIST", "orders", "lock");
    dao.closeResource(jedis);
  }

  @Test
  public void setexCachesAndRecordsPersist() {
    assertEquals(1, dao.setex("iov:t:1", "{\"a\":1}"));
    assertEquals("{\"a\":1}", dao.stringGet("iov:t:1"));
    Jedis jedis = dao.getJedis();
    assertNotNull(jedis.zscore("iov:t:PERSIST", "iov:t:1"));
    // The two-argument setex applies a default TTL of more than 11 hours, and it also records the
    // key in iov:t:PERSIST.
    assertTrue(jedis.ttl("iov:t:1") > 60 * 60 * 11);
    dao.closeResource(jedis);
  }

  @Test
  public void delMarksDeleted() {
    // del does not remove the key; it rewrites the value as JSON carrying is_del "1", and the key
    // stays listed in PERSIST.
    assertEquals(Long.valueOf(1), dao.del("iov:t:1"));
    assertEquals(2, dao.delBatch(new HashSet<>(Arrays.asList("iov:t:2", "iov:t:3"))));
    Jedis jedis = dao.getJedis();
    for (String key : Arrays.asList("iov:t:1", "iov:t:2", "iov:t:3")) {
      Map map = JsonUtils.unmarshalFromString(dao.stringGet(key), Map.class);
      assertEquals("1", map.get(CacheClient.IS_DEL));
      assertNotNull(jedis.zscore("iov:t:PERSIST", key));
    }
    dao.closeResource(jedis);
  }

  @Test
  public void keysInDbIndex() {
    assertEquals("OK", dao.setex("k1", "v1", 100, 15));
    // k1 was written to db 15, so a read through the default db finds nothing.
    assertNull(dao.stringGet("k1"));
    assertEquals("OK", dao.reSetex("k2", "v2", 100, 15, "k1"));
    Jedis jedis = dao.getJedis(15);
    assertFalse(jedis.exists("k1"));
    assertEquals("v2", jedis.get("k2"));
    dao.closeResource(jedis);
    assertEquals(Long.valueOf(1), dao.delEx("k2", 15));
    dao.setex("k3", "v", 100, 15);
    dao.setex("k4", "v", 100, 15);
    // Only k3 and k4 exist, so deleting three keys reports 2.
    assertEquals(Long.valueOf(2), dao.batchDelEx(15, "k3", "k4", "k5"));
    try {
      dao.getJedis(99);
    } catch (JedisDataException e) {
      // After a failed SELECT the connection must already be back in the pool, so no active
      // connections remain.
      assertEquals(0, dao.pool.getNumActive());
      return;
    }
    throw new AssertionError("select 99 did not fail");
  }

  @Test
  public void orderedSetByScore() {
    dao.addOrderSet("orders", "a");
    long now = System.currentTimeMillis();
    assertEquals(Collections.singleton("a"), dao.getOrderSet("orders", 0L, now));
    // The member's score is its insert time in milliseconds, so the range 0 to 1 excludes it.
    assertTrue(dao.getOrderSet("orders", 0L, 1L).isEmpty());
    assertEquals(Collections.singleton("a"), dao.getOrderSet("orders", "-inf", "+inf"));
    // Non-numeric bounds make the range query fail, and the DAO returns null for that.
    assertNull(dao.getOrderSet("orders", "x", "y"));
  }

  @Test(timeout = 10000)
  public void expiredKeyArrivesInQueue() throws Exception {
    Jedis jedis = dao.getJedis();
    // "Ex" turns on keyevent notifications for expired keys, which the subscription below depends
    // on.
    jedis.configSet("notify-keyspace-events", "Ex");
    dao.closeResource(jedis);
    UniqueLinkedBlockingQueue<String> queue = new UniqueLinkedBlockingQueue<>();
    final KeyExpiredListener listener = new KeyExpiredListener(queue);
    // psubscribe blocks until unsubscribed, so it runs on its own thread.
    Thread thread = new Thread(() -> dao.psubscribe(listener, "__keyevent@0__:expired"));
    thread.start();
    // Waiting for the subscription to be active before writing the key prevents the expiry event
    // from being missed.
    while (!listener.isSubscribed()) {
      Thread.sleep(10);
    }
    // The key is written to db 0 with a 1-second TTL, matching the __keyevent@0__ channel.
    dao.setex("iov:t:1", "v", 1, 0);
    assertEquals("iov:t:1", queue.take());
    // Unsubscribing ends the blocking psubscribe call, so join returns.
    listener.punsubscribe();
    thread.join();
  }

  @Test
  public void distributedLock() {
    assertTrue(dao.tryGetDistributedLock("lock", "me", 10000));
    // The lock is held by "me", so another owner neither acquires it nor releases it; only the
    // holder's value frees it.
    assertFalse(dao.tryGetDistributedLock("lock", "other", 10000));
    assertFalse(dao.releaseDistributedLock("lock", "other"));
    assertTrue(dao.releaseDistributedLock("lock", "me"));
    assertTrue(dao.tryGetDistributedLock("lock", "other", 10000));
  }

  @Test
  public void sentinelReachesMaster() {
    RedisDao master = new RedisDao("mymaster", Collections.singleton("127.0.0.1:26379"), 8, 2000,
        "your-password");
    Jedis jedis = master.getJedis();
    // Sentinel resolves "mymaster" to the master on port 6380, not the 6379 node used above.
    assertEquals(6380, jedis.getClient().getPort());
    master.closeResource(jedis);
    assertEquals("OK", master.setex("k1", "v1", 100, 0));
    assertEquals("v1", master.stringGet("k1"));
  }
}
