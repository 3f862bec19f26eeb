/*
 * Null-safe emptiness check: true only for a non-null collection holding at least one element.
 */
package cn.obdevik.common.util;

import java.util.Collection;

public final class CollectionUtil {

    private CollectionUtil() {
    }

    public static boolean isNotEmpty(Collection<?> collection) {
        return collection != null && !collection.isEmpty();
    }
}
