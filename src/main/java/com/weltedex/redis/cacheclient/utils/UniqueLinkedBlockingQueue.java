/*
 * A first-in first-out queue that refuses an element equal, by equals and hashCode, to one already
 * waiting; every method synchronises on the queue itself. offer adds to both the list and the set
 * and wakes waiters, and take removes from both, after which an equal element may be offered
 * again.
 */
package com.weltedex.redis.cacheclient.utils;

import java.util.HashSet;
import java.util.LinkedList;

public class UniqueLinkedBlockingQueue<T> {

    private final LinkedList<T> list = new LinkedList<>();

    private final HashSet<T> keySet = new HashSet<>();

    public synchronized int size() {
        return list.size();
    }

    public synchronized boolean offer(T t) {
        if (keySet.contains(t)) {
            return false;
        }
        list.add(t);
        keySet.add(t);
        this.notifyAll();
        return true;
    }

    public synchronized T take() throws InterruptedException {
        // The loop rechecks after each wake-up, because notifyAll wakes every waiting taker but
        // each element goes to only one of them.
        while (list.size() == 0) {
            this.wait();
        }
        T key = list.removeFirst();
        keySet.remove(key);
        return key;
    }

    public synchronized void clear() {
        list.clear();
        keySet.clear();
    }

}
