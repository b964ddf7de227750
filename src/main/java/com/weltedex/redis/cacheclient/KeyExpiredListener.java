package com.weltedex.redis.cacheclient;

import com.weltedex.redis.cacheclient.utils.UniqueLinkedBlockingQueue;

import redis.clients.jedis.JedisPubSub;

/**
 * listen key expired events, offer the expired key to the queue
 */
public class KeyExpiredListener extends JedisPubSub {

  private final UniqueLinkedBlockingQueue<String> queue;

  public KeyExpiredListener(UniqueLinkedBlockingQueue<String> queue) {
    this.queue = queue;
  }

  /**
   * The queue drops a key that is already waiting, so repeated expiry events for the same key are
   * queued only once.
   */
  @Override
  public void onPMessage(String pattern, String channel, String message) {
    // message 为过期的key
    queue.offer(message);
  }

}
