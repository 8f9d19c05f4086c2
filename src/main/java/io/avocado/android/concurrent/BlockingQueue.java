package io.avocado.android.concurrent;

import java.util.Collection;
import java.util.Queue;

/**
 * Special form of a {@link Queue}, which has a blocking {@code take} method.
 * Typically used for <em>producer-consumer</em> queues.
 */
public interface BlockingQueue<E> extends Queue<E> {

    /**
     * Inserts <code>e</code> at the tail of this queue if possible,
     * without blocking.
     *
     * @param e the element to be added to this queue
     * @return <code>true</code> if the element is added successfully.
     *
     * @throws NullPointerException if the specified element is <code>null</code>
     */
    boolean add(E e);

    /**
     * Inserts the element into this queue, if possible, returning <code>true</code>
     * upon success, <code>false</code> upon failure; failure can indicate that the
     * queue is at full capacity, or that the queue is closed.
     *
     * @param e the element to be inserted to this queue
     * @return <code>true</code> if the element is added successfully.
     *         See method description for failure cases.
     *
     * @throws NullPointerException if the specified element is <code>null</code>
     */
    boolean offer(E e);

    /**
     * Inserts <code>e</code> at the tail of this queue, waiting up to the specified
     * wait time if necessary for space to become available.
     *
     * @param e the element to be added to this queue
     * @param timeout how long to wait before giving up
     * @param unit an enumeration of time units
     * @return <code>true</code> if the element is added successfully.
     *         See method description for timeout cases.
     *
     * @throws NullPointerException if the specified element is <code>null</code>
     * @throws InterruptedException if interrupted while waiting
     */
    boolean offer(E e, long timeout, TimeUnit unit) throws InterruptedException;

    /**
     * Inserts <code>e</code> at the tail of this queue, waiting if necessary for space to become
     * available.
     *
     * @param e the element to be added to this queue
     * @throws NullPointerException if the specified element is <code>null</code>
     * @throws InterruptedException if interrupted while waiting
     */
    void put(E e) throws InterruptedException;

    /**
     * Retrieves <code>e</code> at the head of this queue, waiting if necessary until an element becomes
     * available.
     *
     * @return <code>e</code> at the head of the queue
     * @throws InterruptedException if interrupted while waiting
     */
    E take() throws InterruptedException;

    /**
     * Retrieves <code>e</code> at the head of this queue, waiting up to the specified
     * wait time if necessary for an element to become available.
     *
     * @param timeout how long to wait before giving up
     * @param unit a <code>TimeUnit</code> determining how to interpret the
     *        timeout parameter
     * @return <code>e</code> at the head of the queue or {@code null}
     *         if the specified waiting time elapses before an element is available
     * @throws InterruptedException if interrupted while waiting
     */
    E poll(long timeout, TimeUnit unit) throws InterruptedException;

    /**
     * Returns the number of additional elements that this queue can ideally
     * (in the absence of memory or resource constraints) accept without
     * blocking. This is always equal to the initial capacity of this queue
     * less the current <code>size</code> of this queue.
     *
     * <p> Note that you <em>cannot</em> always tell if an attempt to insert
     * an element will succeed by inspecting <code>remainingCapacity</code>
     * because it may be the case that another thread is about to
     * insert or remove an element.</p>
     *
     * @return the remaining capacity
     */
    int remainingCapacity();

    /**
     * Removes the specified element from this queue, if it is present.
     * More formally, removes an element <code>e</code> such that
     * <code>o.equals(e)</code>, if this queue contains one or more such
     * elements.
     * Returns <code>true</code> if this queue contained the specified element
     * (or equivalently, if this queue changed as a result of the call).
     *
     * @param o the element to be removed from this queue, if present
     * @return <code>true</code> if this queue changed as a result of the call
     * @throws NullPointerException if <code>o</code> is null
     */
    boolean remove(Object o);

    /**
     * Returns <code>true</code> if this queue contains the specified element.
     *
     * @param o object to be checked for containment in this queue
     * @return <code>true</code> if this queue contains the specified element
     */
    public boolean contains(Object o);

    /**
     * Removes at most the given number of available elements from
     * this queue and adds them to the given collection.  A failure
     * encountered while attempting to add elements to
     * collection (such as the collection being at full capacity, or the {@code close)}
     * method being called before draining was completed)
     * results in behaviour similar to {@code offer}.  Further, an
     * attempt to <code>drainTo</code> a collection {@code c} results in
     * an {@code IllegalArgumentException} if attempting to {@code add}
     * an element to {@code c} throws an {@code IllegalArgumentException}.
     * If this queue is full and {@code this == c},
     * <code>drainTo</code> stops draining without attempting to itself
     * for full capacity.
     *
     * @param <code>c</code> the collection to contain the drained elements
     * @return number of elements drained from this queue to {@code c}
     * @throws NullPointerException     if {@code c} is null
     * @throws IllegalArgumentException if {@code this} is the same
     * queue as {@code c}
     */
    int drainTo(Collection<? super E> c);

    /**
     * Removes at most the given number of available elements from
     * this queue and adds them to the given collection.  A failure
     * encountered while attempting to add elements to
     * collection (such as the collection being at full capacity, or the {@code close)}
     * method being called before draining was completed)
     * results in behaviour similar to {@code offer}.  Further, an
     * attempt to <code>drainTo</code> a collection {@code c} results in
     * an {@code IllegalArgumentException} if attempting to {@code add}
     * an element to {@code c} throws an {@code IllegalArgumentException}.
     * If this queue is full and {@code this == c},
     * <code>drainTo</code> stops draining without attempting to itself
     * for full capacity.
     *
     * @param <code>c</code> the collection to contain the drained elements
     * @param maxElements the maximum number of elements to transfer
     * @return number of elements drained from this queue to {@code c}
     * @throws NullPointerException     if {@code c} is null
     * @throws IllegalArgumentException if {@code this} is the same
     * queue as {@code c}
     */
    int drainTo(Collection<? super E> c, int maxElements);
}
