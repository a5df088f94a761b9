/*
 * Static checks that throw IllegalStateException whenever they fail, plus a null-safe equality
 * test.
 */
package check;

/** Argument and state checks that throw when they fail. */
public final class Checks {
    private Checks() {
    }

    /**
     * Returns the value, so a check can sit inline in an assignment or call.
     */
    public static <T> T notNull(T value, String message) {
        if (value == null) {
            throw new IllegalStateException(message);
        }
        return value;
    }

    public static void isTrue(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }

    /** Null-safe equality. */
    public static boolean areEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
