// Replacement for the Kotlin runtime's collection helpers under their shrunk name; hands on to kotlin-stdlib.
package kotlin.collections;

import java.util.List;

public final class a {
    public static <T> boolean K(Iterable<? extends T> items, T element) {
        return CollectionsKt.contains(items, element);
    }

    public static <T> List<T> N(Iterable<? extends T> items) {
        return CollectionsKt.toList(items);
    }
}
