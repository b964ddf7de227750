/*
 * Checks that UniqueLinkedBlockingQueue keeps FIFO order but rejects an element already waiting in
 * the queue.
 */
package com.weltedex.redis.cacheclient.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UniqueLinkedBlockingQueueTest {

    @Test
    public void queuesEachKeyOnceInOrder() throws Exception {
        UniqueLinkedBlockingQueue<String> queue = new UniqueLinkedBlockingQueue<>();
        assertTrue(queue.offer("a"));
        assertTrue(queue.offer("b"));
        // "a" is still queued, so the duplicate offer is refused and the size stays 2.
        assertFalse(queue.offer("a"));
        assertEquals(2, queue.size());
        assertEquals("a", queue.take());
        // Once taken, "a" can be queued again.
        assertTrue(queue.offer("a"));
        assertEquals("b", queue.take());
        queue.clear();
        assertEquals(0, queue.size());
    }
}
