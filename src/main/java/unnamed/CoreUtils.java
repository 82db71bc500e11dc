/*
 * Shared helpers for null-safe equality and for building ordered sets from arrays.
 */
package unnamed;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

public final class CoreUtils {
    /**
     * Null-safe equals.
     */
    public static boolean areEqual(Object first, Object second) {
        return Objects.equals(first, second);
    }

    /**
     * Drops repeats and keeps first-seen order, so {a, b, a} gives [a, b].
     */
    public static <T> Set<T> setOf(T[] items) {
        return new LinkedHashSet<>(Arrays.asList(items));
    }
}
