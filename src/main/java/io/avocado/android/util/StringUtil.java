package io.avocado.android.util;

import android.text.TextUtils;

/**
 * Provides null-tolerant string checks: emptiness via TextUtils, and equality that is false
 * whenever either side is null, even when both are.
 */
public final class StringUtil {
    public static boolean isNullOrEmpty(CharSequence st) {
        return TextUtils.isEmpty(st);
    }

    public static boolean equals(String str1, String str2) {
        boolean result = false;
        if (str1 != null && str2 != null) {
            result = str1.equals(str2);
        }
        return result;
    }
}
