/*
 * Hands off to Objects.equals, which calls a.equals(b) only when a is not null.
 */
package unnamed;

import java.util.Objects;

public final class ObjectUtils {
    private ObjectUtils() {
    }

    // Null-safe: two nulls are equal, a null and a value are not.
    public static boolean equals(Object a, Object b) {
        return Objects.equals(a, b);
    }
}
