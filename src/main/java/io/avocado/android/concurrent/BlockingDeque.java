package io.avocado.android.concurrent;

import java.util.Deque;

/**
 * A {@link Deque} that is also a {@link BlockingQueue}: besides the queue operations at the tail,
 * elements can be inserted at the head, waiting for space if necessary.
 */
public interface BlockingDeque<E> extends BlockingQueue<E>, Deque<E> {

    /**
     * Inserts <code>e</code> at the head of this deque, waiting up to the specified wait time if
     * necessary for space to become available.
     *
     * @return <code>true</code> if the element was added, <code>false</code> if the wait time
     *         elapsed first
     * @throws InterruptedException if interrupted while waiting
     */
    boolean offerFirst(E e, long timeout, TimeUnit unit) throws InterruptedException;
}
