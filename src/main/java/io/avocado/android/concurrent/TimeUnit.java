package io.avocado.android.concurrent;

/**
 * A unit of time, with conversions between units; the time unit of {@link BlockingQueue} and
 * {@link BlockingDeque}. Conversions behave as those of {@link java.util.concurrent.TimeUnit}.
 */
public enum TimeUnit {
    NANOSECONDS,
    MICROSECONDS,
    MILLISECONDS,
    SECONDS,
    MINUTES,
    HOURS,
    DAYS;

    private java.util.concurrent.TimeUnit jdkUnit() {
        return java.util.concurrent.TimeUnit.valueOf(name());
    }

    public long toNanos(long duration) {
        return jdkUnit().toNanos(duration);
    }

    public long toMinutes(long duration) {
        return jdkUnit().toMinutes(duration);
    }

    public long toHours(long duration) {
        return jdkUnit().toHours(duration);
    }
}
