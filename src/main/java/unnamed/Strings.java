/*
 * Compares two strings for equality, treating two nulls as equal.
 */
package unnamed;

import java.util.Objects;

public final class Strings {
    public static boolean equal(String a, String b) {
        return Objects.equals(a, b);
    }
}
