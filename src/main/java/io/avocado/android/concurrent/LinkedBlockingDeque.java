/*
 * Adapts the JDK linked blocking deque to this package's BlockingDeque by overriding each timed
 * method that takes the package's TimeUnit and forwarding it to the inherited JDK overload.
 */
package io.avocado.android.concurrent;

/**
 * An optionally bounded {@link BlockingDeque} backed by linked nodes: the JDK's
 * {@link java.util.concurrent.LinkedBlockingDeque}, taking this package's {@link TimeUnit}.
 */
public class LinkedBlockingDeque<E> extends java.util.concurrent.LinkedBlockingDeque<E> implements BlockingDeque<E> {

    private static final long serialVersionUID = 1L;

    public LinkedBlockingDeque() {
        super();
    }

    public LinkedBlockingDeque(int capacity) {
        super(capacity);
    }

    @Override
    public boolean offerFirst(E e, long timeout, TimeUnit unit) throws InterruptedException {
        // The JDK TimeUnit argument selects the inherited overload, so this does not recurse;
        // converting to nanoseconds first lets one JDK unit carry any duration.
        return offerFirst(e, unit.toNanos(timeout), java.util.concurrent.TimeUnit.NANOSECONDS);
    }

    @Override
    public boolean offer(E e, long timeout, TimeUnit unit) throws InterruptedException {
        return offer(e, unit.toNanos(timeout), java.util.concurrent.TimeUnit.NANOSECONDS);
    }

    @Override
    public E poll(long timeout, TimeUnit unit) throws InterruptedException {
        return poll(unit.toNanos(timeout), java.util.concurrent.TimeUnit.NANOSECONDS);
    }
}
