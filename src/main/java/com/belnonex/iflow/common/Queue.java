package com.belnonex.iflow.common;

import java.util.LinkedList;

/**
 * A thread-safe FIFO queue between the notification adapters, which append, and the dispatcher
 * threads, which wait in remove. After shutdown the queue drops what it holds, ignores appends and
 * releases every waiting dispatcher with null.
 */
public class Queue {

    private final LinkedList items = new LinkedList();
    private boolean shutdown = false;

    public synchronized void append(Object obj) {
        if (shutdown)
            return;
        items.addLast(obj);
        notifyAll();
    }

    /**
     * Takes the oldest object off the queue, waiting while it is empty.
     * @return the object, or null once the queue is shut down
     */
    public synchronized Object remove() throws InterruptedException {
        // A loop, not an if: notifyAll wakes every dispatcher, and another one may take the item
        // first, so each one checks again before removing.
        while (items.isEmpty() && !shutdown)
            wait();
        // Shutdown is tested first so that it wins over any items. Items is empty by then anyway,
        // because shutdown clears it and append ignores new ones.
        if (shutdown)
            return null;
        return items.removeFirst();
    }

    public synchronized void shutdown() {
        shutdown = true;
        items.clear();
        notifyAll();
    }
}
