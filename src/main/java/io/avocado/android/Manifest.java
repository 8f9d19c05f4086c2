/*
 * Holds the app's custom permission names as string constants, so code can refer to them without
 * repeating the literals.
 */
package io.avocado.android;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="io.avocado.android.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="io.avocado.android.permission.MAPS_RECEIVE";
        public static final String WRITE_AVOCADO="io.avocado.android.permission.WRITE_AVOCADO";
    }
}
