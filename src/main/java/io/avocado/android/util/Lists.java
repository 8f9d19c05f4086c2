package io.avocado.android.util;

import java.util.ArrayList;

/**
 * Helpers for making {@link java.util.List}s.
 */
public final class Lists {
    private Lists() {
    }

    public static <E> ArrayList<E> newArrayList() {
        return new ArrayList<E>();
    }
}
